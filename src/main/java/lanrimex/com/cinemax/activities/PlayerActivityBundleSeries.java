/*
 * Plays one episode of a series inside an Android activity. It fetches the episode's stream links
 * from several servers over the network and plays the first direct link it finds. When only
 * embedded pages are found, it offers an external web player instead. playEpisode resets the
 * per-episode state, buildEpisodeRequests lists one lookup per server, resolveSources sends the
 * Volley requests, and lookupFinished posts a PlayerEvent that onMessageEvent handles on the main
 * thread. The shared lists sources and fallbackSources and the counters lookupGeneration and
 * pendingLookups tie these steps together, so stale responses from an earlier episode are dropped.
 * Subtitles, casting, quality and download pickers, D-pad and key controls, and an interstitial ad
 * timer are handled alongside the playback flow.
 */
package lanrimex.com.cinemax.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.subtitle.CaptionsView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.dialogs.EpisodeSourcesSheet;
import lanrimex.com.cinemax.helpers.DpadMapper;
import lanrimex.com.cinemax.helpers.SubtitleResult;
import lanrimex.com.cinemax.model.LabelValue;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.KeyedEntry;
import lanrimex.com.cinemax.model.KeyValue;

/**
 * The activity receives playback lifecycle callbacks from BetterVideoPlayer through
 * BetterVideoCallback; onCreate registers it with player.setCallback(this). It is also an EventBus
 * subscriber between onCreate and onDestroy.
 */
public class PlayerActivityBundleSeries extends AppCompatActivity implements BetterVideoCallback {

    private BetterVideoPlayer player;
    ImageButton castLogo;
    /**
     * Holds one Category per "server"+i list from the intent. buildEpisodeRequests treats the
     * episodes at the same position on different servers as alternative lookups for one episode.
     */
    ArrayList<Category> servers;
    MediaItem movie;
    ArrayList<KeyedEntry> subtitles;
    InterstitialAd interstitialAd;
    LinearLayout loaderLayout;
    ProgressBar loader;
    /**
     * Holds the last volume read from or written to the "volume" preference, kept in the range 0
     * to 1 by the volume steps.
     */
    float volume = 1.0f;
    /**
     * Drives hideVolumeRunnable. Each volume step removes any pending hide before posting a new
     * one, so the overlay stays visible for 2 s after the last step.
     */
    Handler handler = new Handler();
    /**
     * Zero-based position in the selected server's episode list. The toolbar title, the subtitle
     * search and syncWatchedState all use episodeIndex+1.
     */
    int episodeIndex=0 ;
    CountDownTimer adTimer;
    /**
     * Counts how often adTimer has reached onFinish. It is compared with App.maxRetries to decide
     * whether the timer starts again.
     */
    int adShowCount = 0;
    /**
     * Posts hideControlsRunnable. onToggleControls and onPaused cancel the pending one, so at most
     * one is pending through this handler.
     */
    final Handler controlsHandler = new Handler();
    Runnable hideControlsRunnable;
    XWalkView webView;
    /**
     * seekPending and seekPosition carry the playback position across a quality change made in
     * showResolutionDialog. onStarted applies the saved position once the new source starts.
     */
    boolean seekPending = false;
    int seekPosition = 0;
    /**
     * Set by onPaused and cleared by onStarted. While it is set, onStarted keeps a pending seek
     * for the next start.
     */
    boolean wasPaused = false;
    /**
     * The initial -1 is always replaced in onCreate by the "server_default_index" extra, which
     * defaults to 0.
     */
    int serverIndex =-1;
    private CastSession castSession;
    private SessionManager sessionManager;
    private final SessionManagerListener sessionListener = new CastSessionListener();
    boolean pendingLoad = false;
    /**
     * The URL most recently handed to the player or picked as an embed page. onError tests it for
     * substrings, and the external-player dialogs pass it to WebPlayerActivity.
     */
    String currentSourceUrl = "";
    /**
     * Starts as true, and playEpisode and onStarted set it to false. onCompletion only advances to
     * the next episode while it is false, so nothing advances before the first start. Nothing in
     * this class sets it back to true.
     */
    boolean notPlaying = true;
    /**
     * When true, the next PlayerEvent is acted on even if the player is already prepared or
     * playing. playEpisode sets it, and either event branch clears it once it is used.
     */
    boolean showErrorSnack = false;
    /**
     * The checked row in the quality and download dialogs. The lookup code updates it as direct
     * links arrive, and a choice in the quality dialog updates it too.
     */
    int selectedSourceIndex = 0 ;
    /**
     * Records the server chosen by onCreate or by the last playEpisode call.
     */
    int defaultServerIndex =0;
    boolean sourceResolved = false;
    boolean exiting = false;
    int resumePosition = 0;
    DpadMapper gestureDetector = new DpadMapper();
    /**
     * Index into subtitles for the checked row in the subtitle dialog. It also names the file
     * requested from the local subtitle server as /sub plus this index, so the default of 1
     * requests /sub1.
     */
    int subtitleIndex = 1;
    /**
     * Holds the lookup value of the selected server's entry for the current episode, written by
     * playEpisode.
     */
    String currentEpisodeId = "";
    String url;
    /**
     * Becomes true when the first direct link of the current episode is handed to the player.
     * Later links are then only listed, and the SUCCESS handler returns early without replacing
     * the source.
     */
    boolean sourceStarted = false;
    /**
     * Set to true by lookupFinished when at least one link exists, and cleared by playEpisode at
     * the start of each episode.
     */
    boolean linksReady = false;

    /**
     * Posted once per lookup round by lookupFinished: SUCCESS when sources ends up non-empty,
     * ERROR when it stays empty.
     */
    public enum PlayerEvent{SUCCESS,ERROR};

    /**
     * Lookup entries for the current episode; value is the episode id sent to the server and label
     * is the numeric source type as text.
     */
    ArrayList<LabelValue> episodeRequests = new ArrayList<>();
    /**
     * Number of two-request lookups of the current round that have not yet reached lookupFinished.
     * Embed lookups are not counted.
     */
    int pendingLookups = 0;
    /**
     * Increased by each resolveSources call. Every callback captures the value at send time and
     * compares it with this field to tell current responses from stale ones.
     */
    int lookupGeneration = 0;

    /**
     * Loads a fresh interstitial ad. adTimer's onFinish calls it when no ad is loaded yet or when
     * the user is a pro user.
     */
    private void requestAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Builds the lookup list for the current episode. The selected server's entry comes first,
     * then the same episodeIndex on every other server, taken in reverse server order. For
     * example, with three servers and serverIndex 1 the order is server 1, server 2, server 0.
     * Precondition: the selected server has at least episodeIndex+1 episodes, otherwise get()
     * throws IndexOutOfBoundsException. Other servers with fewer episodes are skipped.
     */
    void buildEpisodeRequests(){
        // Cleared here as well because onCreate calls this method directly, without going through
        // playEpisode.
        episodeRequests.clear();
        LabelValue labelValue = new LabelValue();// Default
        // The label takes the episode's info field, which resolveSources parses as the numeric
        // source type that picks the lookup path.
        labelValue.value = servers.get(serverIndex).episodes.get(episodeIndex).url;
        labelValue.label= servers.get(serverIndex).episodes.get(episodeIndex).info;
        episodeRequests.add(labelValue);

        // The reversal works on a copy, so servers keeps its order and serverIndex still points
        // into it.
        ArrayList<Category> reversedServers = new ArrayList<>();
        reversedServers.addAll(servers);
        Collections.reverse(reversedServers);
        for (Category k:reversedServers) {
            // Servers are matched by name. onCreate builds each name from the server's position,
            // such as "SOURCE 2 [10 Episodes]", so only the selected server's entry is skipped.
            if(!k.name.equalsIgnoreCase(servers.get(serverIndex).name) && episodeIndex < k.episodes.size()){
                labelValue = new LabelValue();
                labelValue.value = k.episodes.get(episodeIndex).url;
                labelValue.label= k.episodes.get(episodeIndex).info;
                episodeRequests.add(labelValue);
            }
        }
        // The lookups start at once, so the caller must have reset sources, fallbackSources and
        // the flags before calling this method.
        resolveSources(episodeRequests);
    }

    /**
     * Links found for the current episode. The lookups add direct links and EMBED entries here,
     * and lookupFinished copies in the fallback links when nothing else was found. The quality and
     * download dialogs list this list.
     */
    ArrayList<KeyValue> sources = new ArrayList<>();
    /**
     * Links whose file contains neither "blogspot" nor "google". lookupFinished uses them only
     * when sources is still empty once the last counted lookup ends.
     */
    ArrayList<KeyValue> fallbackSources = new ArrayList<>();


    @Override
    public void onBuffering(int i) {

    }

    /**
     * Switches playback to another episode or server and starts a new lookup round. onCompletion
     * calls it for auto-advance, and it is public so other objects handed this activity can call
     * it as well. Precondition: episodeIndex is valid on serverIndex's list, otherwise the get()
     * further down throws IndexOutOfBoundsException.
     */
    public void playEpisode(int episodeIndex,int serverIndex){
        sourceStarted = false;

        // The controls are hidden after a 300 ms delay instead of right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                player.hideControls();
            }
        },300);

        // load subtitles for the new episode
        if(App.getInstance().prefs.getBoolean("captions",true) && movie.isSeries()){
            // An id longer than three characters is used as it is; otherwise computeKey() supplies
            // the search key. The episode is sent as a one-based string, so episodeIndex 4
            // searches for "5". The result comes back later as a SubtitleResult event.
            if(movie.getId()!=null && movie.getId().length()>3){
                App.getInstance().searchSubtitles(movie.getId(),movie.extractSeason(),""+(episodeIndex+1));// load subtitles
            }else
                App.getInstance().searchSubtitles(movie.computeKey(),movie.extractSeason(),""+(episodeIndex+1));// load subtitles
        }
        // These flags are reset before any lookup starts, so the callbacks of the new round start
        // from a clean state. The loader shown here is hidden again by onStarted, lookupFinished
        // or the SUCCESS handler.
        linksReady = false;
        resumePosition =0;
        sourceResolved = false;
        notPlaying = false;
        loaderLayout.setVisibility(View.VISIBLE);
        showErrorSnack = true;
        this.episodeIndex  = episodeIndex;
        this.serverIndex = serverIndex;
        this.defaultServerIndex = serverIndex;
        // This get() throws when the index is out of range. By then the subtitle search has
        // already been issued and the flags above have already been reset.
        String episodeID = servers.get(this.serverIndex).episodes.get(this.episodeIndex).url;
        // Entries from the previous episode are dropped here. Responses still on their way for it
        // are ignored by the generation check in resolveSources.
        sources.clear();
        fallbackSources.clear();
        episodeRequests.clear();
        currentEpisodeId = episodeID;

        buildEpisodeRequests();

        // Stores the episode's name under the provider string plus "episode", so each provider
        // keeps its own last-watched episode.
        App.getInstance().prefs.edit().putString(movie.getProvider()+"episode", servers.get(this.serverIndex).episodes.get(this.episodeIndex).name).apply();
        try{

            // The movie is read again from the intent. Any exception here, including one from
            // syncWatchedState, is only logged, so it cannot stop the episode switch.
            if(!((MediaItem)getIntent().getSerializableExtra("movie")).isAdult()){
                App.getInstance().syncWatchedState((MediaItem) getIntent().getSerializableExtra("movie"),episodeIndex+1);
            }
        }catch (Exception e){
            e.printStackTrace();
      }
    }

    /**
     * Called when playback actually begins. It hides the loaders and, when needed, restores the
     * position saved by a quality change.
     */
    @Override
    public void onStarted(BetterVideoPlayer player) {
        player.hideControls();
        notPlaying = false;
        loaderLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        // Example: a quality change at 125000 ms sets seekPosition to 125000, and the new source
        // is then moved to 125000 when it starts. If the user had paused in between, the seek
        // stays pending and wasPaused is cleared, so the next onStarted applies it.
        if (seekPending && !wasPaused) {
            player.seekTo(seekPosition);
            seekPending = false;
        }
        wasPaused = false;
    }

    /**
     * Called when the player fails to load or play the current source. It shows a message and may
     * offer the external web player.
     */
    @Override
    public void onError(final BetterVideoPlayer player, Exception e) {
        player.showControls();
        loaderLayout.setVisibility(View.GONE);
        try {
            Snackbar.make(findViewById(R.id.player),
                    R.string.player_faild_load_movie_switch_source_mess,
                    Snackbar.LENGTH_LONG).show();
        } catch (Exception e1) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(),getString(R.string.player_faild_load_movie_switch_source_mess),Toast.LENGTH_LONG).show();
        }


        // URLs containing "google", "blogspot" or "m3u8" are given no external-player offer. Every
        // other failed URL gets a dialog that cannot be cancelled by tapping outside it.
        if(!currentSourceUrl.contains("google") && !currentSourceUrl.contains("blogspot") &&!currentSourceUrl.contains("m3u8")){// offer the external web player
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.external_player));
            dialog.setIcon(R.drawable.ic_stat_open_in_new);
            dialog.setMessage(getString(R.string.external_player_message));
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.no_thanks_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int arg1) {
                            di.dismiss();
                        }
                    });
            dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // decided to open in external player
                            Intent playerIntent = new Intent(PlayerActivityBundleSeries.this,WebPlayerActivity.class);
                            playerIntent.putExtra("url",currentSourceUrl);
                            startActivity(playerIntent);
                            // The activity finishes right after handing the URL to
                            // WebPlayerActivity, so going back does not return to this player.
                            finish();
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        }



    }

    /**
     * When the controls become visible (arg1 true), any pending auto-hide is replaced by a new one
     * 5000 ms later. The HIDE event is handled by onMessageEvent(ControlsVisibility), which hides
     * the controls only if they are still shown.
     */
    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean arg1) {
        if (arg1) {
            if (hideControlsRunnable != null)
                controlsHandler.removeCallbacks(hideControlsRunnable);
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(PlayerActivity.ControlsVisibility.HIDE);
                }
            };
            controlsHandler.postDelayed(hideControlsRunnable,5000);
        }
    }

    /**
     * Sends url to the current cast session and then hands over to the remote controls screen.
     * Without a session or a remote media client, the activity simply finishes.
     */
    void castUrl(final String url){
        RemoteMediaClient remoteMediaClient;
        if (castSession == null) {
                    finish();
        }else {
            remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                finish();
            } else {
                // The listener reacts to the first status update after load() by opening
                // ExpandedCastControlsActivity and closing this activity.
                remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                    @Override
                    public void onStatusUpdated() {
                        // open the remote player controls
                        Intent i1 = new Intent(PlayerActivityBundleSeries.this, ExpandedCastControlsActivity.class);
                        startActivity(i1);
                        // The listener removes itself so that later status updates do not open the
                        // controls screen again.
                        remoteMediaClient.removeListener(this);
                        finish();
                    }

                    @Override
                    public void onMetadataUpdated() {

                    }

                    @Override
                    public void onQueueStatusUpdated() {

                    }

                    @Override
                    public void onPreloadStatusUpdated() {

                    }

                    @Override
                    public void onSendingRemoteMediaRequest() {

                    }

                    @Override
                    public void onAdBreakStatusUpdated() {

                    }
                });
                String title = getIntent().getStringExtra("title_simple");
                String poster = getIntent().getStringExtra("img_url");
                MediaMetadata mReceiverMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                mReceiverMetaData.putString(MediaMetadata.KEY_TITLE, title);
                // The episode extra is used as the subtitle line when present; otherwise a fixed
                // text is shown.
                mReceiverMetaData.putString(MediaMetadata.KEY_SUBTITLE,getIntent().getStringExtra("episode")!=null ? getIntent().getStringExtra("episode"): "FreeFlix HQ");
                mReceiverMetaData.addImage(new WebImage(Uri.parse(poster)));
                String bigPoster = getIntent().getStringExtra("BIG_POSTER_URL");
                // The large poster is added as a second image only when it is longer than 15
                // characters and contains "http".
                if(bigPoster!=null && bigPoster.length()>15){
                    if(bigPoster.contains("http")){
                        mReceiverMetaData.addImage(new WebImage(Uri.parse(bigPoster)));
                    }
                }

                // The media is always described as a buffered "video/mp4" stream. load() autoplays
                // from position 0, so the local position is not carried over to the cast device.
                MediaInfo mediaInfo = new MediaInfo.Builder(url)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED )
                        .setContentType("video/mp4")
                        .setMetadata(mReceiverMetaData)
                        .build();
                remoteMediaClient.load(mediaInfo,true,0);
            }
        }
    }

    /**
     * Starts one asynchronous lookup per entry. The responses are handled on arrival, in any
     * order. The type is parsed from the trimmed string, and a missing or unparsable type counts as 0. Types
     * below 14 take the two-request path; 14 and above take the embed path.
     */
    void resolveSources(ArrayList<LabelValue> sourceIds){
        // The provider string is the page address that parseMediaId reduces to the media id sent
        // with every token request.
        String providerPref = movie.getProvider();
        String url;
        String mediaId = parseMediaId(providerPref);
        // Each callback below captures this generation. Once playEpisode starts a newer round,
        // their results are discarded.
        final int generation = ++lookupGeneration;
        // The count restarts at zero. Stale lookups still calling lookupFinished fail its
        // generation check before they decrement, so they do not disturb the new round's count.
        pendingLookups = 0;

        int type;

        for (int k =0 ; k<sourceIds.size();k++){
            // The type is reset for each entry, so a label that fails to parse counts as 0 and
            // does not inherit the previous entry's type.
            type = 0; // source type
            try{
                type = Integer.parseInt(sourceIds.get(k).label.trim());
            }catch (NumberFormatException | NullPointerException e){
                e.printStackTrace();
            }

              // Only this branch increments pendingLookups, so only these lookups take part in
              // deciding when the round is complete.
              if(type<14){
                  final String episodeId = sourceIds.get(k).value;
                  pendingLookups++;
                  // The token request carries the episode id, the media id and the current time in
                  // milliseconds, so each request URL differs even for the same episode.
                  String url1 = App.yesMoviesTokenLink+"eid="+sourceIds.get(k).value+"&mid="+mediaId+"&_="+System.currentTimeMillis();
                  StringRequest stringRequest = new StringRequest(Request.Method.GET,url1, new Response.Listener<String>() {
                      @Override
                      public void onResponse(String response) {
                          // Semicolons are removed and the body is split on commas. The first two
                          // fields are name=value pairs, and their values lose their quotes. For
                          // example, x='ab', y="cd"; gives one=ab and two=cd, so the URL ends
                          // ?x=ab&y=cd. A body with fewer than two fields, or a field without '=',
                          // ends this lookup. A value that itself contains '=' keeps only the part
                          // before it.
                          String one;
                          String two;
                          try{
                              String[] sourceData = response.replace(";","").split(",");
                              one = sourceData[0].trim().split("=")[1].trim().replaceAll("'","");
                              two = sourceData[1].trim().split("=")[1].trim().replaceAll("'","").replaceAll("\"","");
                          }catch (ArrayIndexOutOfBoundsException e){
                              e.printStackTrace();
                              lookupFinished(generation);
                              return;
                          }
                          String three = one.replaceAll("\"","");
                          // The second request puts the episode id in the path and the two parsed
                          // values in the x and y query parameters.
                          String sourceUrl = App.yesMoviesSourcesLink+episodeId+"?x="+three+"&y="+two;


                          StringRequest stringRequest2 = new StringRequest(Request.Method.GET, sourceUrl,
                                  new Response.Listener<String>() {
                                      @Override
                                      public void onResponse(String response) {
                                          // A stale response returns without calling
                                          // lookupFinished. Its round is already replaced, and the
                                          // new round's count does not include it.
                                          if(generation != lookupGeneration)
                                              return;
                                          // Bodies shorter than 100 characters are skipped
                                          // entirely. A skipped response, like a failed one, still
                                          // counts towards the completion check further down.
                                          if(response!=null && response.length()>=100){
                                              // Backslashes and one leading and one trailing
                                              // double quote are removed, so a quoted, escaped
                                              // body like "{\"playlist\":[]}" becomes
                                              // {"playlist":[]} before parsing.
                                              response = response.replaceAll("\\\\", "").replaceAll("^\"|\"$", "");
                                              try {
                                                  JSONObject jsonRootObject = new JSONObject(response);
                                                  //Get the instance of JSONArray that contains JSONObjects
                                                  JSONArray jsonArray = jsonRootObject.getJSONArray("playlist");
                                                  //Iterate the jsonArray and read the sources of each entry
                                                  for(int i=0; i < jsonArray.length(); i++){
                                                      JSONArray tracks = jsonArray.getJSONObject(i).getJSONArray("sources");
                                                      for (int j=0; j<tracks.length();j++){
                                                          JSONObject source = tracks.getJSONObject(j);
                                                          // label and type are optional and default to "".
                                                          // file is required. A missing file throws
                                                          // JSONException, which abandons the rest of this
                                                          // response's sources.
                                                          String label = "";
                                                          try{
                                                              label = source.getString("label");
                                                          }catch (JSONException e){
                                                              e.printStackTrace();
                                                          }
                                                          String file = source.getString("file");
                                                          String type = "";
                                                          try{
                                                              type = source.getString("type");
                                                          }catch (JSONException e){
                                                              e.printStackTrace();
                                                          }

                                                          // With label "720p" and type "mp4" the key becomes
                                                          // "720p - mp4". With no label, the key is the type
                                                          // alone, which may be empty.
                                                          if(label.length()>0)
                                                              type = label+" - "+type;
                                                          KeyValue keyValue = new KeyValue();
                                                          keyValue.key = type; // key = type
                                                          keyValue.value = file; //value
                                                          // Files containing "blogspot" or "google" count as
                                                          // direct links. An entry that contains() already
                                                          // reports in sources is skipped, and everything else
                                                          // goes to fallbackSources.
                                                          if((file.contains("blogspot") || file.contains("google")) && !sources.contains(keyValue)){
                                                              sources.add(keyValue);

                                                              if(file.endsWith("=m22")){// if 720p add 360p too
                                                                  KeyValue keyValue2 = new KeyValue();
                                                                  keyValue2.key = "360p";
                                                                  // For example, a file ending in "=m22" also yields
                                                                  // the same URL ending in "=m18", listed under the
                                                                  // key "360p" right after the original. This extra
                                                                  // entry is added without a contains() check.
                                                                  keyValue2.value = file.replace("=m22","=m18");
                                                                  sources.add(keyValue2);
                                                              }

                                                              // After each direct link is added,
                                                              // selectedSourceIndex points at it, so the dialogs
                                                              // check the link added last rather than the one
                                                              // playing.
                                                              selectedSourceIndex = sources.indexOf(keyValue);
                                                              // define what source to play first
                                                              if(!sourceStarted){
                                                                  player.reset();
                                                                  player.setSource(Uri.parse(keyValue.value));
                                                                  sourceStarted = true;
                                                                  currentSourceUrl = keyValue.value;
                                                              }
                                                          }else{
                                                              if(!fallbackSources.contains(keyValue))
                                                                  fallbackSources.add(keyValue);
                                                          }
                                                      }
                                                  }
                                              } catch (JSONException e) {
                                                  e.printStackTrace();
                                              }
                                          }
                                          // Reached both after parsing and after a skipped short
                                          // body, so each counted lookup ends with exactly one
                                          // lookupFinished call on this path.
                                          lookupFinished(generation);
                                      }
                                  },
                                  new Response.ErrorListener() {
                                      @Override
                                      public void onErrorResponse(VolleyError error) {
                                          lookupFinished(generation);
                                      }
                                  }
                          );
                          // Network request to URLS
                          App.getInstance().addRequest(stringRequest2, "MOVIES_App_UpdateFFHQ_FLIXANITY12");
                      }
                  },
                          new Response.ErrorListener(){
                              @Override
                              public void onErrorResponse(VolleyError error) {
                                  lookupFinished(generation);
                              }
                          });
                  // Network request to URLS
                  App.getInstance().addRequest(stringRequest, "MOVIES_App_UpdateFFHQ_FLIXANITY10");

              }else{
                  String id = sourceIds.get(k).value;
                  url = App.yesMoviesEmbedLink+id;
                  StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                          new Response.Listener<String>() {
                              @Override
                              public void onResponse(String response) {
                                  // Bodies shorter than 10 characters end the embed lookup
                                  // silently; no event is posted for it.
                                  if(response.length()<10)
                                      return;
                                  // The result is handled 1500 ms later, and the generation is
                                  // checked only after that delay, so an episode switch during the
                                  // wait still discards it.
                                  new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          if(generation != lookupGeneration)
                                              return;
                                          try {
                                              String src = new JSONObject(response).getString("src");
                                              KeyValue keyValue = new KeyValue();
                                              keyValue.key = "EMBED"; // key
                                              keyValue.value = src; //value
                                              // The EMBED entry is added only when src has at
                                              // least 10 characters. A body without "src" throws
                                              // JSONException and adds nothing.
                                              if(src!=null && src.length()>=10){

                                                  sources.add(keyValue);
                                                  // allSourcesEmbedded is true when every entry so far
                                                  // is EMBED, for example when this embed page arrives
                                                  // before any direct link. In that case the web
                                                  // player is offered at once.
                                                  if(allSourcesEmbedded()){ // only embedded sources: offer the external player
                                                      currentSourceUrl = src;
                                                      AlertDialog dialog = new AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                                                      dialog.setTitle(getString(R.string.external_player));
                                                      dialog.setIcon(R.drawable.ic_stat_open_in_new);
                                                      dialog.setMessage(getString(R.string.external_player_message));
                                                      dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.no_thanks_label),
                                                              new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface di, int arg1) {
                                                                      di.dismiss();
                                                                  }
                                                              });
                                                      dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label),
                                                              new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialogInterface, int i) {
                                                                      dialogInterface.dismiss();
                                                                      // decided to open in external player
                                                                      Intent playerIntent = new Intent(PlayerActivityBundleSeries.this,WebPlayerActivity.class);
                                                                      playerIntent.putExtra("url",currentSourceUrl);
                                                                      startActivity(playerIntent);
                                                                      finish();
                                                                  }
                                                              });
                                                      dialog.setCancelable(false);
                                                      dialog.show();
                                                      // The loader is hidden here because the embed path
                                                      // never reaches lookupFinished, which hides it on
                                                      // the counted path.
                                                      loader.setVisibility(View.GONE);
                                                  }
                                              }

                                          } catch (JSONException e) {
                                              e.printStackTrace();
                                          }
                                      }
                                  },1500);
                              }
                          },
                          new Response.ErrorListener() {
                              // Errors on the embed path are ignored and do not reach
                              // lookupFinished.
                              @Override
                              public void onErrorResponse(VolleyError error) {
                              }
                          }
                  );
                  App.getInstance().addRequest(stringRequest, "MOVIES_App_UpdateFFHQ_FLIXANITY1");
              }

        }
    }

    /**
     * Called once per finished two-request lookup of the current episode. When the last one is
     * done, the direct links, or else the fallback links, are announced with SUCCESS; with no
     * links at all, ERROR is posted.
     */
    private void lookupFinished(int generation){
        // The early return stops every call except the last one of the current round. With three
        // counted lookups, the count goes 3→2 and 2→1 (both return) and then 1→0, so only the
        // third call goes on to post the event.
        if(generation != lookupGeneration || --pendingLookups > 0)
            return;
        // Fallback links are copied in only when sources is empty at this moment, so any direct
        // link or earlier EMBED entry keeps them out.
        if(sources.size()==0)
            sources.addAll(fallbackSources);
        loaderLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        if(sources.size()>0)
            linksReady = true;
        try{
            // The posted event reaches onMessageEvent(PlayerEvent), which EventBus runs on the
            // main thread because of ThreadMode.MAIN.
            EventBus.getDefault().post(sources.size()>0 ? PlayerEvent.SUCCESS : PlayerEvent.ERROR);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    String parseMediaId(String providerPref){
        String mediaId = "";
        String[] urlSegments = providerPref.split("/");
        if (urlSegments.length == 7)
            mediaId  =urlSegments[urlSegments.length-3];
        if (urlSegments.length == 6)
            mediaId  =urlSegments[urlSegments.length-2];

        // the id is the last dash-separated part
        String[] segments = mediaId.split("-");
        mediaId  = segments[segments.length-1];
        mediaId = mediaId.replace("/","");
        return mediaId;
    }

    /**
     * Lists every entry of sources by key and switches playback to the chosen one. EMBED rows
     * instead ask whether to open the external web player.
     */
    void showResolutionDialog(){
        CharSequence[] source = new CharSequence[sources.size()];
        for (int i=0; i<sources.size(); i++)
        {
            source [i] = sources.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_resolution_label);
        // The checked row is selectedSourceIndex. If that index is outside the list, which can
        // happen when it comes from the intent's "index" extra, no row appears checked.
        builder.setSingleChoiceItems(source, selectedSourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface selectionDialog, int i) {
                // Stored values are URL-decoded before use, so an escape such as "%3D" becomes "="
                // before the value is parsed or opened.
                final String url = URLDecoder.decode(sources.get(i).value); //selected url
                // Unlike onError, choosing Yes here opens WebPlayerActivity without finishing this
                // activity, so going back returns to the player.
                if(sources.get(i).key.equalsIgnoreCase("EMBED")){
                    AlertDialog dialog = new AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                    dialog.setTitle(getString(R.string.external_player));
                    dialog.setIcon(R.drawable.ic_stat_open_in_new);
                    dialog.setMessage(getString(R.string.external_player_message));
                    dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.no_thanks_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int arg1) {
                                    di.dismiss();
                                    selectionDialog.dismiss();
                                }
                            });
                    dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    selectionDialog.dismiss();
                                    // decided to open in external player
                                    Intent playerIntent = new Intent(PlayerActivityBundleSeries.this,WebPlayerActivity.class);
                                    playerIntent.putExtra("url",url);
                                    startActivity(playerIntent);
                                }
                            });
                    dialog.show();
                }else {
                    loader.setVisibility(View.VISIBLE);
                    // The current position is saved so that onStarted can resume the new quality
                    // at the same point.
                    seekPending = true;
                    seekPosition = player.getCurrentPosition();
                    selectedSourceIndex = i;
                    player.reset();
                    // Without a cast session the choice plays locally. With one, castUrl sends it
                    // to the remote device, and castUrl may finish this activity.
                    if (castSession ==null) {
                        Uri source =null;
                        try {
                            source = Uri.parse(url);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Only values containing "http" are played; anything else shows an error
                        // toast and leaves the player reset.
                        if(source!=null && url !=null && url.contains("http")){
                            player.reset();
                            player.setSource(source);
                            currentSourceUrl = url;
                        }else{
                            Toast.makeText(getBaseContext(),getString(R.string.error_loading_mov_mess),Toast.LENGTH_LONG).show();
                        }
                    }else{
                        castUrl(url);// cast it
                    }

                    selectionDialog.dismiss();
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Saves the playback position whenever the player pauses. It also cancels the pending
     * auto-hide so the controls stay on screen while paused.
     */
    @Override
    public void onPaused(BetterVideoPlayer player) {
        wasPaused = true;
        String url = getIntent().getStringExtra("movie_url");
        // The position in milliseconds is stored under the "movie_url" extra itself as the
        // preference key, and only when that extra is longer than 10 characters.
        if(url!=null && url.length()>10){
            App.getInstance().prefs.edit().putInt(url, player.getCurrentPosition()).apply();
        }
        player.pause();
        try {
            if (hideControlsRunnable != null)
                controlsHandler.removeCallbacks(hideControlsRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists sources by key and passes the decoded URL of the chosen row to App.startDownload, with
     * the title and poster extras.
     */
    void showDownloadDialog(){
        CharSequence[] source = new CharSequence[sources.size()];
        for (int i=0; i<sources.size(); i++)
        {
            source [i] = sources.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_download_res_label);
        builder.setSingleChoiceItems(source, selectedSourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String url = URLDecoder.decode(sources.get(i).value);
                App.getInstance().startDownload(PlayerActivityBundleSeries.this,Uri.parse(url),getIntent().getStringExtra("title"),getIntent().getStringExtra("img_url"));
                dialogInterface.dismiss();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    /**
     * Row order decides the action: 0 subtitles, 1 quality, 2 episode sheet (series only), 3
     * download, 4 exit confirmation. Unlike the toolbar menu, rows 1 and 3 open their dialogs even
     * when sources is empty.
     */
    void showOptionsDialog(){
        CharSequence source[] = new CharSequence[] {
                getString(R.string.open_subtitles_label), getString(R.string.change_quality_beta_label), "Episodes",getString(R.string.download_label),
                getString(R.string.exit_label)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.options_label));
        builder.setItems(source, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The controls are shown again before the chosen action runs, and a failure
                    // here is only logged.
                    player.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialog.dismiss();

                switch (which){
                    case 0:
                        showSubtitleDialog();
                        break;
                    case 1:
                        showResolutionDialog();
                        break;
                    case 2:
                        if(movie.isSeries()){
                            EpisodeSourcesSheet bottomSheetFragment = new EpisodeSourcesSheet();
                            bottomSheetFragment.setData(servers,serverIndex,episodeIndex,PlayerActivityBundleSeries.this);
                            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
                        }
                        break;
                    case 3:
                        showDownloadDialog();
                        break;

                    case 4:
                        AlertDialog dialog1 = new AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                        dialog1.setTitle("Exit");
                        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                            }
                        });
                        dialog1.setMessage(getString(R.string.stop_playback_exit_mess));
                        dialog1.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            player.stop();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                });
                        dialog1.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.no_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        dialog1.show();
                        break;
                    default:
                        break;
                }

            }

        });
        builder.show();
    }

    /**
     * Called once the source is ready. It applies the stored volume, defaulting to 1, before
     * starting playback.
     */
    @Override
    public void onPrepared(BetterVideoPlayer player) {
        Log.i("PLAYER_PREPARING", "Prepared");
        loader.setVisibility(View.GONE);
        float volume = App.getInstance().prefs.getFloat("volume", 1f);
        player.setVolume(volume, volume);
        player.start();
    }

    /**
     * Shows the subtitle list only when the "captions" preference is on and subtitles is
     * non-empty; otherwise it shows a toast explaining why.
     */
    void showSubtitleDialog(){

        if(!App.getInstance().prefs.getBoolean("captions",true)){
            Toast.makeText(getBaseContext(),getString(R.string.please_turn_on_subtitles),Toast.LENGTH_LONG).show();
        }else if(subtitles == null || subtitles.size() ==0){
            Toast.makeText(getBaseContext(),getString(R.string.no_sub_avail_label),Toast.LENGTH_LONG).show();
        }else{ // show Dialog

            CharSequence[] source = new CharSequence[subtitles.size()];
            for (int i=0; i<subtitles.size(); i++)
            {
                // Rows are labelled "image | key", except the none entry, which shows only its
                // label.
                if(subtitles.get(i).key.equals(getString(R.string.none_label)))
                    source [i] = getString(R.string.none_label);
                else
                    source [i] = subtitles.get(i).image+" | "+subtitles.get(i).key;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.select_sub_label));
            builder.setNegativeButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        player.removeCaptions();
                        dialogInterface.dismiss();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            builder.setSingleChoiceItems(source, subtitleIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Tapping the row that is already checked just closes the dialog.
                    if(subtitleIndex == i){
                        dialogInterface.dismiss();
                    }else{
                        subtitleIndex = i;
                        // The turn-off case is detected by the entry's id, while the row label
                        // above is chosen by its key.
                        if(subtitles.get(i).id.equals(getString(R.string.none_label))) { // turn off sub
                            try{
                                loader.setVisibility(View.GONE);
                                player.removeCaptions();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        } else{
                            loader.setVisibility(View.VISIBLE);
                            try{
                                // The download result returns as a SubtitleResult event.
                                // subtitleIndex is already updated at that point, so the handler
                                // requests the newly chosen file.
                                App.getInstance().downloadSubtitleInBackground(subtitles.get(i).id,subtitles.get(i).url,subtitles.get(i));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        }
                    }
                }
            });


            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }


    }

    /**
     * Auto-advances a series to the next episode on the same server, but only after playback has
     * started at least once.
     */
    @Override
    public void onCompletion(BetterVideoPlayer player) {
        player.hideControls();
        if(movie.isSeries() && !notPlaying){

            // The index is incremented even past the last episode. In that case nothing more plays
            // and episodeIndex stays one beyond the list.
            episodeIndex++;
            if(episodeIndex < servers.get(serverIndex).episodes.size())
                playEpisode(episodeIndex,serverIndex);
        }

    }

    /**
     * Returns true when every key equals "embed" in any letter case, and also when sources is
     * empty.
     */
    public boolean allSourcesEmbedded(){
        boolean embedded = true;
        for(KeyValue s : sources){
            if(!s.key.equalsIgnoreCase("embed")){
                embedded = false;
                break;
            }
        }
        return embedded;
    }
    /**
     * Asks before leaving. On Yes, the web view (if present) loads a page under App.freeflixServer,
     * playback is stopped, the ad timer is cancelled, and only then does the normal back handling
     * run.
     */
    @Override
    public void onBackPressed() {
        player.showControls();
        AlertDialog dialog1 = new AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
        dialog1.setTitle("Exit");
        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog1.setMessage(getString(R.string.stop_playback_exit_mess));
        dialog1.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        exiting = true;
                        if(webView!=null)
                            webView.loadUrl(App.freeflixServer+"/licence/foo.php");
                        try {
                            player.stop();
                            adTimer.cancel();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        PlayerActivityBundleSeries.super.onBackPressed();
                    }
                });
        dialog1.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.no_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });
        dialog1.show();
    }


    /**
     * Rebuilds the server lists from the intent, sets up the ad timer, the player and its toolbar,
     * registers with EventBus, and starts the first lookup round.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_player);
        try{
            // If the cast framework fails here, sessionManager stays null, and the listener calls
            // in onResume and onPause fall into their catch blocks.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Slides the volume overlay out and hides it. The key and motion handlers post it 2 s
        // after each volume step.
        hideVolumeRunnable = new Runnable() {
            public void run() {
                volumeControl.startAnimation(slideDownAnimation);
                volumeControl.setVisibility(View.GONE);
            }
        };
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
        volumeIcon = (ImageView) findViewById(R.id.volume_icon_image_view);
        volumeControl = (LinearLayout) findViewById(R.id.volume_control_player);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        servers = new ArrayList<>();
        // The intent carries "servers_size" lists named "server0", "server1" and so on. A missing
        // list makes episodes null, and episodes.size() then throws.
        int size = getIntent().getIntExtra("servers_size",0);
        for (int i=0;i<size;i++){
            ArrayList episodes = getIntent().getParcelableArrayListExtra("server"+i);
            Category server = new Category();
            // The name includes the server's position, which keeps the names distinct for the name
            // check in buildEpisodeRequests.
            server.name = "SOURCE "+(i+1)+" ["+episodes.size()+" Episodes]";
            server.id = "";
            server.episodes = episodes;
            servers.add(server);
        }
        // The starting server and episode come from the intent and both default to 0.
        serverIndex = getIntent().getIntExtra("server_default_index",0);
        defaultServerIndex = serverIndex;
        episodeIndex = getIntent().getIntExtra("episode_index",0);
        // UI
        castLogo = (ImageButton) findViewById(R.id.cast_logo);
        loaderLayout = (LinearLayout) findViewById(R.id.loader_episode);
        loader = (ProgressBar) findViewById(R.id.loader);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        decorView = getWindow().getDecorView();

        // Only the fullscreen flags are set here; onWindowFocusChanged switches to sticky
        // immersive mode once the window has focus.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Fires every App.interstitialTimeout ms. The timer restarts itself until onFinish has run
        // App.maxRetries times; with a maximum of 3 it runs three times, and with 1 or less it
        // runs once.
        adTimer = new CountDownTimer(App.interstitialTimeout, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // show the loaded ad or load a new one
                if(interstitialAd.isLoaded()){
                    if(App.getInstance().isProUser){
                        requestAd();
                    }else{
                        interstitialAd.show();
                    }
                }else{// need to load it
                    requestAd();
                }
                adShowCount++;
                if(adShowCount<App.maxRetries)
                    adTimer.start(); // start the timer again
            }
        };
        adTimer.start();

        player = (BetterVideoPlayer) findViewById(R.id.player);
        player.setHideControlsDuration(App.maxServerIndex);
        player.setHideControlsOnPlay(true);
        try{
            // The title extra is URL-decoded. Any failure is only logged and leaves the toolbar
            // title as it was.
            player.getToolbar().setTitle(URLDecoder.decode(getIntent().getStringExtra("title")));
        }catch (Exception e){
            e.printStackTrace();
        }
        player.getToolbar().inflateMenu(R.menu.menu_player_captions_cafe);
        player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.action_captions)
                    showSubtitleDialog();
                else if(item.getItemId() == R.id.action_download){
                    // Quality and download open only once sources has entries; the Episodes item
                    // opens the sheet even for a non-series item.
                    if(sources.size()>0)
                        showDownloadDialog();
                }
                else if(item.getItemId() == R.id.action_quality){
                    if(sources.size()>0)
                        showResolutionDialog();
                }else if(item.getItemId() == R.id.action_episodes){
                    EpisodeSourcesSheet bottomSheetFragment = new EpisodeSourcesSheet();
                    bottomSheetFragment.setData(servers,serverIndex,episodeIndex,PlayerActivityBundleSeries.this);
                    bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
                }else if(item.getItemId() == R.id.action_close){
                    AlertDialog dialog = new AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                    dialog.setTitle(getString(R.string.exit_label));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    dialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        player.stop();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            });

                    dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.no_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dialog.show();
                }
                // Returning false reports the item as not consumed by this listener.
                return false;
            }
        });
        player.setCallback(this);
        player.enableSwipeGestures();
        webView = (XWalkView) findViewById(R.id.webview);
        url = getIntent().getStringExtra("url");
        selectedSourceIndex = getIntent().getIntExtra("index",0);


        // The activity registers before the first lookup, so the PlayerEvent posted by
        // lookupFinished reaches onMessageEvent.
        EventBus.getDefault().register(this);
        // This first round goes through buildEpisodeRequests directly. It therefore starts no
        // subtitle search and leaves showErrorSnack false.
        buildEpisodeRequests();
        // While casting, the local player is hidden and the cast logo and label take its place in
        // portrait orientation.
        if(castSession !=null){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            player.setVisibility(View.GONE);
            castLogo.setVisibility(View.VISIBLE);
            findViewById(R.id.cast_label).setVisibility(View.VISIBLE);
        }

        // With the "change_player" preference on, the player view is hidden.
        if(App.getInstance().prefs.getBoolean("change_player", false)){
            player.setVisibility(View.GONE);
        }
    }

    View decorView;
    Runnable hideVolumeRunnable;
    LinearLayout volumeControl;
    ImageView volumeIcon;
    SeekBar volumeSeekBar;
    Animation slideDownAnimation;
    /**
     * Maps game-controller motion to player actions through the direction code from DpadMapper.
     * Codes outside 0 to 11, and volume steps that do not apply, fall through to the default
     * handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        switch (gestureDetector.getDirection(event)){
            case 0: // volume up
                if(player.isPlaying() && player.isPrepared()){
                    try{
                        volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_up));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1f);
                    // For example, 0.95 plus 0.1 is clamped to 1.0 and shown as progress 100. The
                    // value is saved to preferences so onPrepared reuses it.
                    volume+=0.1f;// increase the volume
                    if (volume >= 1f)
                        volume = 1f;

                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    player.setVolume(volume, volume);
                    double percentage = volume * 100;
                    volumeSeekBar.setProgress((int) percentage);
                    // hide it after 2 secs
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;
            case 1: // seek back
                if(player.isPlaying() && player.isPrepared()){

                    try{
                        // Moves back 20000 ms from the current position. The target is passed
                        // unchanged, so it can be negative near the start.
                        int seekTo = player.getCurrentPosition() - 20_000;
                        player.seekTo(seekTo);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }

                // Cases 1 and 2 return false while not playing, so unlike the volume cases they
                // skip the superclass handling.
                return false;

            case 2: // seek forward
                if(player.isPlaying() && player.isPrepared()){

                    try{
                        int seekTo = player.getCurrentPosition() + 20_000;
                        player.seekTo(seekTo);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            case 3: // volume down
                if(player.isPlaying() && player.isPrepared()){
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1f);
                    volume -=0.1f;// decrease the volume
                    if (volume <= 0f)
                        volume = 0f;
                    // For example, 0.05 minus 0.1 is clamped to 0, which switches to the muted
                    // icon and sets progress to 0.
                    if(volume<0.1f){
                        try{
                            volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_off));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    player.setVolume(volume, volume);
                    double percentage = volume *100;
                    volumeSeekBar.setProgress((int) percentage);
                    // hide it after 2 secs
                    handler.postDelayed(hideVolumeRunnable,2000);
                    return true;
                }
                break;
            // Code 4 only shows the controls.
            case 4:
                player.showControls();
               return true;

            // Pauses while playing, otherwise starts the player if it is prepared, and always
            // shows the controls.
            case 5: // toggle playback
                try{
                    if(player.isPlaying())
                        player.pause();
                    else if(player.isPrepared())
                        player.start();

                    player.showControls();
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                    return true;
                }
            // Codes 6 and 7 seek by 20000 ms without the playing and prepared check used by codes
            // 1 and 2.
            case 6: // seek forward
                try{
                    int seekTo = player.getCurrentPosition() + 20_000;
                    player.seekTo(seekTo);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 7: // seek back
                try{
                    int seekTo = player.getCurrentPosition() - 20_000;
                    player.seekTo(seekTo);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            // Code 8 always starts and code 9 always pauses, each showing the controls; failures
            // are only logged.
            case 8:
                    try{
                        player.start();
                        player.showControls();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                return true;
            case 9:
                try{
                    player.pause();
                    player.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            // Goes through the same confirmation as the back button.
            case 10: // exit
                onBackPressed();
                return true;
            case 11: // options
                try{
                    showOptionsDialog();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
        }
        return super.onGenericMotionEvent(event);
    }
    /**
     * Key presses use the same direction codes and actions as onGenericMotionEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press shows the controls first, even one that ends up going to the superclass.
        player.showControls();
        switch (gestureDetector.getDirection(event)){
            case 0: // volume up
                if(player.isPlaying() && player.isPrepared()){
                    try{
                        volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_up));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1f);
                    volume+=0.1f;// increase the volume
                    if (volume >= 1f)
                        volume = 1f;
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    player.setVolume(volume, volume);
                    double percentage = volume * 100;
                    volumeSeekBar.setProgress((int) percentage);
                    // hide it after 2 secs
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;

            case 1: // seek back
                if(player.isPlaying() && player.isPrepared()){

                    try{
                        int seekTo = player.getCurrentPosition() - 20_000;
                        player.seekTo(seekTo);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;

            case 2: // seek forward
                if(player.isPlaying() && player.isPrepared()){
                    try{
                         int seekTo = player.getCurrentPosition() + 20_000;
                         player.seekTo(seekTo);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            case 3: // volume down
                if(player.isPlaying() && player.isPrepared()){
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1f);
                    volume -=0.1f;// decrease the volume
                    if (volume <= 0f)
                        volume = 0f;
                    if(volume<0.1f){
                        try{
                            volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_off));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    player.setVolume(volume, volume);
                    double percentage = volume *100;
                    volumeSeekBar.setProgress((int) percentage);
                    // hide it after 2 secs
                    handler.postDelayed(hideVolumeRunnable,2000);
                    return true;
                }
                break;
            case 4:
                player.showControls();
                return true;

            case 5: // toggle playback
                try{
                    if(player.isPlaying())
                        player.pause();
                    else if(player.isPrepared())
                        player.start();

                    player.showControls();
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                    return true;
                }
            case 6: // seek forward
                try{
                    int seekTo = player.getCurrentPosition() + 20_000;
                     player.seekTo(seekTo);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 7: // seek back
                try{
                    int seekTo = player.getCurrentPosition() - 20_000;
                    player.seekTo(seekTo);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 8:
                try{
                    player.start();
                    player.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 9:
                try{
                    player.pause();
                    player.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 10: // exit
                onBackPressed();
                return true;
            case 11: // options
                try{
                    showOptionsDialog();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the HIDE event posted 5000 ms after the controls appear. The event's value is not
     * read, and nothing happens if the controls are already hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerActivity.ControlsVisibility controlsEvent) {
        if (player.isControlsShown()) {
            player.hideControls();
        }
    }


    /**
     * Reacts to the end of a lookup round. ERROR may show a message, and SUCCESS plays the first
     * link when no direct link has started yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent playerEvent) {
        if(playerEvent == PlayerEvent.ERROR){
            // The message appears when nothing is prepared or playing, or once after playEpisode
            // set showErrorSnack.
            if((!player.isPrepared() && !player.isPlaying()) || showErrorSnack ){
                showErrorSnack = false;
                try {
                    Snackbar.make(findViewById(R.id.activity_web_player),
                            R.string.not_avail_change_server_mess,
                            Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(playerEvent == PlayerEvent.SUCCESS){
            loader.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.GONE);
            // The title shows the one-based episode number, for example "Title - Episode 3" for
            // episodeIndex 2.
            player.getToolbar().setTitle(movie.getTitle()+" - Episode "+(episodeIndex+1));
            // A direct link is already playing, so only the title and loaders are updated.
            if(sourceStarted)
                return;

            // Only the first entry is used; it is a direct link or, when none was found, the first
            // fallback link. SUCCESS is posted only when sources is non-empty.
            String source = URLDecoder.decode(sources.get(0).value);
            try{
                // A missing web view or a failed load is only logged and does not stop playback.
                webView.loadUrl(App.fooLink);
            }catch (Exception e){
                e.printStackTrace();
            }
            // The first link is played only while the player is idle, or when showErrorSnack
            // forces it once after an episode switch.
            if((!player.isPrepared() && !player.isPlaying()) || showErrorSnack ){
                showErrorSnack = false;
                try {
                    // This history call uses the one-based number of episodeIndex.
                    if(!((MediaItem)getIntent().getSerializableExtra("movie")).isAdult()){
                        App.getInstance().syncWatchedState((MediaItem) getIntent().getSerializableExtra("movie"), episodeIndex+1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            // Locally, the first link plays and becomes the checked row. While casting, the
            // quality dialog is shown instead so a link can be chosen to send.
            if (castSession ==null) {
                selectedSourceIndex = 0;
                Uri sourceUri =null;
                try {
                    sourceUri = Uri.parse(source);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(sourceUri!=null && source !=null && source.contains("http")){
                    player.reset();
                    player.setSource(sourceUri);
                    currentSourceUrl = source;
                }else{
                    Toast.makeText(getBaseContext(),getString(R.string.error_loading_mov_mess),Toast.LENGTH_LONG).show();
                }
            }else{ // show dialog
                showResolutionDialog();
            }
                }

        }
            }



    /**
     * When subtitles are ready, this copies the list, makes sure a none entry exists, and loads
     * the file at subtitleIndex from a local HTTP server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SubtitleResult result) {
        if(result.status == SubtitleResult.SubtitleStatus.SUB_READY){
            // read the result to arraylist and load the selected subtitle
            subtitles = App.getInstance().subtitles;
            KeyedEntry noneEntry = new KeyedEntry();
            noneEntry.key = getString(R.string.none_label);
            noneEntry.id = getString(R.string.none_label);
            // A none entry is inserted at position 0 when the list lacks one. That entry lets the
            // dialog turn captions off.
            if(!App.getInstance().hasNoneSubtitle(subtitles))
                subtitles.add(0,noneEntry);
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            String ip = String.format("http://%d.%d.%d.%d:"+App.subWebServerPort, (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));

            final String subtitleUrl = ip+"/sub"+subtitleIndex;
            loader.setVisibility(View.GONE);
            // The captions are applied 200 ms later, and a failure is only logged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        player.setCaptions(Uri.parse(subtitleUrl), CaptionsView.CMime.SUBRIP);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            },200);

        }
    }
    /////////// GENERAL
    @Override
    protected void onResume() {
        // CHECK IF CASTSESSION IS STILL OKAY
        try{
            // The session is read again on resume, since casting may have started or ended while
            // the activity was away. The listener is added here and removed in onPause.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        try{
            // Removing the listener here balances the add in onResume.
            sessionManager.removeSessionManagerListener(sessionListener);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        try{
            // Called on every stop; any failure is only logged.
            App.getInstance().endCheckin();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled and the subscriber unregistered so that neither calls into the
        // destroyed activity.
        adTimer.cancel();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * Reapplies sticky immersive fullscreen each time the window regains focus, for example after
     * a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Listens to cast session changes
     */
    private class CastSessionListener implements SessionManagerListener {

        @Override
        public void onSessionStarting(Session session) {

        }

        @Override
        public void onSessionStartFailed(Session session, int error) {

        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            // Starting or resuming a session only refreshes the options menu; the castSession
            // field is read again in onResume.
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {

        }

        @Override
        public void onSessionEnded(Session session, int errorCode) {

        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {

        }

        @Override
        public void onSessionSuspended(Session session, int error) {

        }
    }
}
