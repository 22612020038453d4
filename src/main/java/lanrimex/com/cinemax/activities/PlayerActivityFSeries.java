/*
 * Plays the episodes of a series. It loads a source page in an embedded XWalkView, pulls playable
 * video links out of that page into the resolutions list, and hands the chosen link either to a
 * BetterVideoPlayer or, when a cast session exists, to the cast receiver. onCreate builds the
 * servers list from intent extras and calls loadPage. The PlayerResourceClient callbacks then read
 * the loaded HTML and post a PlaybackEvent on the EventBus, which onMessageEvent turns into
 * playback. playEpisode restarts that path for another episode or server, and the flags
 * resolutionsLoaded, redirectedToDownload, videoTagMode and serverSwitching keep the asynchronous
 * steps in order.
 */
package lanrimex.com.cinemax.activities;

import org.jsoup.select.Elements;
import org.jsoup.nodes.Element;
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
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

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
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.subtitle.CaptionsView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.dialogs.EpisodeSourcesSheet;
import lanrimex.com.cinemax.helpers.DpadMapper;
import lanrimex.com.cinemax.helpers.SubtitleResult;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.KeyedEntry;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.ParcelLink;

/**
 * Receives the player's lifecycle callbacks through BetterVideoCallback. The EventBus registration
 * made in onCreate is matched by the unregister in onDestroy.
 */
public class PlayerActivityFSeries extends AppCompatActivity implements com.halilibo.bettervideoplayer.BetterVideoCallback {

    private BetterVideoPlayer videoPlayer;
    /**
     * Subtitle rows shown by showSubtitleDialog. The list is taken from App when a SubtitleResult
     * with SUB_READY arrives, and a none entry is placed at index 0 if App reports that one is
     * missing.
     */
    ArrayList<KeyedEntry> subtitleTracks;

    /**
     * Current cast session, or null. It is refreshed in onCreate and onResume, and while it is
     * non-null a chosen link goes to castStream instead of the local player.
     */
    private CastSession castSession;
    private SessionManager sessionManager;
    /**
     * Kept in a field so that the same listener instance is registered each time onResume runs.
     */
    private final SessionManagerListener sessionListener = new CastSessionCallback();
    SeekBar volumeSeekBar;
    ImageView volumeIcon;
    /**
     * Volume level in the range 0 to 1, mirrored in the "volume" preference so that onPrepared can
     * restore it on the next source.
     */
    float volume = 1;
    Animation slideDownAnimation;
    Handler handler = new Handler();
    /**
     * Hides the volume overlay. The key handlers remove it and post it again, so the overlay stays
     * up for 2 seconds after the last change.
     */
    Runnable hideVolumeRunnable;
    LinearLayout volumeLayout;
    /**
     * Zero-based position in the current server's episodes. The episode number that is displayed
     * and synced is this value plus one.
     */
    int episodeIndex = 0;
    /**
     * Number of times adTimer has finished; it is compared with App.maxRetries to decide whether
     * the timer restarts.
     */
    int adCount = 0;
    CountDownTimer adTimer;
    LinearLayout episodeLoader;
    InterstitialAd interstitialAd;
    View decorView;
    Runnable hideControlsRunnable;
    final Handler hideHandler = new Handler();
    /**
     * Set by showResolutionDialog so that onStarted jumps back to resumePosition, in milliseconds,
     * once the new source starts.
     */
    boolean seekPending = false;
    int resumePosition = 0;
    /**
     * Extracted links, each with a quality label as key and a possibly URL-encoded link as value.
     * The resource client rebuilds it for each page, and the quality, download and SUCCESS
     * handlers read it.
     */
    List<KeyValue> resolutions = new ArrayList<>();
    /**
     * True between onPaused and the next onStarted. This keeps onStarted from applying a pending
     * seek when playback simply resumes.
     */
    boolean paused = false;
    /**
     * Index into servers; it is -1 only until onCreate reads the server_default_index extra.
     */
    int serverIndex = -1;

    boolean loadDone = false;
    /**
     * True until the first playEpisode call. The SUCCESS handler uses it to choose which episode
     * number to sync.
     */
    boolean firstLoad = true;

    String url;
    /**
     * Set by playEpisode so that the next PlaybackEvent is acted on even while the previous
     * episode is still prepared or playing. It is cleared when that event is handled.
     */
    boolean serverSwitching = false;
    ProgressBar loader;
    ImageButton castButton;
    /**
     * Index into resolutions that is preselected in the quality and download dialogs. The SUCCESS
     * handler sets it to the last entry.
     */
    int selectedResolution = 0;
    /**
     * Requests a new interstitial. Only adTimer's onFinish calls it, so the first finish always
     * loads an ad, and an ad can show at the earliest on a later finish.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * One Category per source, each holding its episode links in order; built in onCreate from the
     * serverN extras.
     */
    ArrayList<Category> servers;
    MediaItem movie;
    XWalkView webView;
    /**
     * Set once the iframe id has been found and the download page requested, so
     * onDocumentLoadedInFrame does not redirect a second time for the same episode.
     */
    boolean redirectedToDownload = false;
    /**
     * Set once at least one link has been extracted. Both resource-client callbacks return early
     * while it is true, so later page loads cannot overwrite the list.
     */
    boolean resolutionsLoaded = false;
    /**
     * In fmoviesMode 2 this is false while the first page's iframe is sought. It becomes true once
     * the iframe's src has been loaded, and from then on the video tag is read instead.
     */
    boolean videoTagMode = false;
    /**
     * Shows the patience notice one second after the call. It is skipped once the user has chosen
     * not to see it again, which stores server_5_message_shown as true.
     */
    void showLoadingTipDialog(){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!App.getInstance().prefs.getBoolean("server_5_message_shown",false)) {
                    AlertDialog dialog = new AlertDialog.Builder(PlayerActivityFSeries.this).create();
                    dialog.setTitle(getString(R.string.loading_time_label));
                    dialog.setMessage(getString(R.string.load_movie_be_patient_mess));
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.do_not_show_this_again_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            App.getInstance().prefs.edit().putBoolean("server_5_message_shown",true).apply();
                        }
                    });
                    dialog.show();
                }
            }
        },1000);
    }
    @Override
    public void onBuffering(int position) {

    }
    /**
     * Switches to episode episodeIndex of server serverIndex, both zero-based. It resets the
     * scraping flags, requests subtitles, shows the episode loader and loads that episode's page
     * in the web view, reusing the existing resource client. That client's callbacks later post
     * the PlaybackEvent that starts playback. onCompletion calls it, and so does
     * EpisodeSourcesSheet, which receives this activity through setData.
     */
    public void playEpisode(int episodeIndex, int serverIndex){
        // These three flags must be cleared before the new page loads; otherwise the resource
        // client would treat the new page as already handled and skip it.
        resolutionsLoaded = false;
        redirectedToDownload = false;
        videoTagMode =false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayer.hideControls();
            }
        },300);

        // Subtitles are searched only for series while captions are on. An id longer than 3
        // characters is used directly; otherwise computeKey supplies the key. The episode is
        // passed as text, so index 4 becomes "5".
        if(App.getInstance().prefs.getBoolean("captions",true) && movie.isSeries()){
            if(movie.getId()!=null && movie.getId().length()>3){
                App.getInstance().searchSubtitles(movie.getId(),movie.extractSeason(),(episodeIndex+1)+"");
            }else{
                App.getInstance().searchSubtitles(movie.computeKey(),movie.extractSeason(),(episodeIndex+1)+"");
            }
        }
        firstLoad = false;
        episodeLoader.setVisibility(View.VISIBLE);
        // Without this flag the SUCCESS handler would return early, because the previous episode
        // is still prepared.
        serverSwitching = true;
        this.episodeIndex = episodeIndex;
        this.serverIndex =serverIndex;
        // Throws IndexOutOfBoundsException when either index falls outside servers or outside that
        // server's episodes.
        String eURL = servers.get(this.serverIndex).episodes.get(this.episodeIndex).url;
        resolutions.clear();
        webView.loadUrl(eURL);
        // The key is the provider string followed by "episode", so each provider keeps a single
        // last-played episode name.
        App.getInstance().prefs.edit().putString(movie.getProvider()+"episode",
                servers.get(this.serverIndex).episodes.get(this.episodeIndex).name).apply();
        // Watched state is synced for everything except anime. A missing or wrongly typed movie
        // extra is caught and only logged.
        try {
            if (!((MediaItem) getIntent().getSerializableExtra("movie")).isAnime()) {
                App.getInstance().syncWatchedState((MediaItem) getIntent().getSerializableExtra("movie"), episodeIndex + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides both loaders once playback begins. A seek requested by a quality change is applied
     * only when this start is not a resume from pause, and paused is then cleared, so a seek still
     * pending is applied on the next start.
     */
    @Override
    public void onStarted(BetterVideoPlayer player) {
        player.hideControls();
        episodeLoader.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        if(seekPending && !paused) {
            player.seekTo( resumePosition);
            seekPending = false;
        }
        paused = false;
    }
    /**
     * Shows the controls and a long snackbar anchored on the player view. If the snackbar cannot
     * be made, a toast carries the same message. The general loader is left as it is.
     */
    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        player.showControls();
        episodeLoader.setVisibility(View.GONE);
        try{
            Snackbar.make(findViewById(R.id.player), R.string.player_faild_load_movie_switch_source_mess,Snackbar.LENGTH_LONG).show();
        }catch (Exception ex){
            e.printStackTrace();
            Toast.makeText(getBaseContext(),getString(R.string.player_faild_load_movie_switch_source_mess),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * When the flag is true, replaces any pending hide runnable with one that posts
     * ControlsVisibility.HIDE after 5 seconds. onMessageEvent for that event then hides the
     * controls if they are still shown. When the flag is false, nothing is scheduled.
     */
    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isBuffering) {
        if (isBuffering){
            if (hideControlsRunnable != null) {
                hideHandler.removeCallbacks(hideControlsRunnable);
            }
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(PlayerActivity.ControlsVisibility.HIDE);
                }
            };
            hideHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    /**
     * Configures the web view, installs a new PlayerResourceClient and loads url. JavaScript must
     * stay enabled because the client reads each page by evaluating script. Clearing resolutions
     * first means every load starts from an empty list.
     */
    void loadPage(String url){
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PlayerResourceClient(webView));
        resolutions.clear();
        webView.loadUrl(url);
    }

    /**
     * Lists the quality labels with selectedResolution checked. Picking the current row while not
     * casting only closes the dialog. Any other pick, or any pick while casting, records the
     * position for onStarted, resets the player and either plays the link locally or sends it to
     * castStream. With an empty list the dialog has no rows.
     */
    void showResolutionDialog(){
        CharSequence[] names = new CharSequence[resolutions.size()];
        for (int i = 0; i < resolutions.size(); i++)
            names[i] = resolutions.get(i).key;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_resolution_label);
        builder.setSingleChoiceItems(names, selectedResolution, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(selectedResolution==which && castSession==null)
                    dialog.dismiss();
                else{
                    loader.setVisibility(View.VISIBLE);
                    seekPending = true;
                    resumePosition = videoPlayer.getCurrentPosition();
                    selectedResolution =which;
                    videoPlayer.reset();
                    // The stored value may be URL-encoded, so it is decoded first. A link without
                    // "http" in it is refused with a toast instead of being played.
                    String lnk = URLDecoder.decode(resolutions.get(which).value);
                    if(castSession==null) {
                        Uri uri = null;
                        try{
                            uri =Uri.parse(lnk);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if (uri != null && lnk != null && lnk.contains("http")) {
                            videoPlayer.reset();
                            videoPlayer.setSource(uri);
                        }else{
                            Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        castStream(lnk);
                    }
                    dialog.dismiss();
                }

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        builder.show();
    }
    /**
     * Saves the position in milliseconds under the movie_url extra itself, used as the preference
     * key. This happens only when that key is longer than 10 characters, so a short or missing URL
     * saves nothing. Any pending auto-hide of the controls is cancelled.
     */
    @Override
    public void onPaused(BetterVideoPlayer player) {
        paused = true;
        String movieURL = getIntent().getStringExtra("movie_url");
        if(movieURL!=null && movieURL.length()>10)
            App.getInstance().prefs.edit().putInt(movieURL,player.getCurrentPosition()).apply();
        player.pause();

        try {
            if (hideControlsRunnable != null)
                hideHandler.removeCallbacks(hideControlsRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sends url to the cast receiver as a buffered mp4 stream that starts at 0 and plays at once.
     * With no session or no remote client, the activity simply finishes. The listener reacts to
     * the first status update by opening ExpandedCastControlsActivity, removing itself so that it
     * runs once, and finishing this activity.
     */
    void castStream(final String url){
        if (castSession == null) {
            finish();
            return;
        } else {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                finish();
                return;
            }
            remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {

                    Intent intent = new Intent(PlayerActivityFSeries.this, ExpandedCastControlsActivity.class);
                    startActivity(intent);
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
            String movieTitle = getIntent().getStringExtra("title_simple");
            String imgURL = getIntent().getStringExtra("img_url");
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetadata.putString(MediaMetadata.KEY_TITLE, movieTitle);
            // The subtitle line uses the episode extra when it is present, and a fixed label
            // otherwise.
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE,getIntent().getStringExtra("episode")!=null?getIntent().getStringExtra("episode"):"FreeFlix HQ");
            movieMetadata.addImage(new WebImage(Uri.parse(imgURL)));
            String bigPoster = getIntent().getStringExtra("BIG_POSTER_URL");
            // The larger poster is added as a second image only when it looks like a full link:
            // longer than 15 characters and containing "http".
            if(bigPoster!=null && bigPoster.length()>15 && bigPoster.contains("http"))
                movieMetadata.addImage(new WebImage(Uri.parse(bigPoster)));
            MediaInfo mediaInfo = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4")
                    .setMetadata(movieMetadata)
                    .build();
            remoteMediaClient.load(mediaInfo, true, 0L);
        }
    }

    /**
     * Lists the same quality labels as the resolution dialog. Picking one hands the decoded link,
     * the title extra and the img_url extra to App.startDownload and closes the dialog; playback
     * is not touched.
     */
    void showDownloadDialog(){
        CharSequence[] names = new CharSequence[resolutions.size()];
        for (int i = 0; i < resolutions.size(); i++)
            names[i] = resolutions.get(i).key;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_download_res_label);
        builder.setSingleChoiceItems(names, selectedResolution, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String lnk = URLDecoder.decode(resolutions.get(which).value);
                App.getInstance().startDownload(PlayerActivityFSeries.this,
                        Uri.parse(lnk), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                dialog.dismiss();

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        builder.show();
    }
    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    /**
     * Menu opened by the remote's menu key. The order of names fixes the switch indexes: 0
     * subtitles, 1 quality, 2 episodes, 3 download, 4 exit. The controls are shown before each
     * action.
     */
    void showOptionsDialog(){

        CharSequence[] names = new CharSequence[]{getString(R.string.open_subtitles_label),
                getString(R.string.change_quality_beta_label),
                "Episodes", getString(R.string.download_label), getString(R.string.exit_label)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.options_label));
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    videoPlayer.showControls();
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
                    case 3:
                        showDownloadDialog();
                        break;
                    case 2:
                        // The episode sheet opens only for series; for a film this choice does
                        // nothing.
                        if (movie.isSeries()) {
                            EpisodeSourcesSheet sourcesSheet = new EpisodeSourcesSheet();
                            sourcesSheet.setData(servers, serverIndex, episodeIndex, PlayerActivityFSeries.this);
                            sourcesSheet.show(getSupportFragmentManager(), sourcesSheet.getTag());
                        }
                        break;
                    // Exit asks for confirmation. On yes it stops the player and finishes; the ad
                    // timer is then cancelled in onDestroy.
                    case 4:
                        final AlertDialog dialog1 = new AlertDialog.Builder(PlayerActivityFSeries.this).create();
                        dialog1.setTitle("Exit");
                        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                        dialog1.setMessage(getString(R.string.stop_playback_exit_mess));
                        dialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    videoPlayer.stop();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        });
                        dialog1.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog1.show();
                        break;
                }
            }
        });
        builder.show();
    }
    /**
     * Applies the saved volume to both channels (default 1) before starting, so a level chosen
     * with the remote carries over to each new source.
     */
    @Override
    public void onPrepared(BetterVideoPlayer player) {
        Log.i("PLAYER_PREPARING","Prepared");
        loader.setVisibility(View.GONE);
        float volume = App.getInstance().prefs.getFloat("volume",1);
        player.setVolume(volume,volume);
        player.start();
    }

    /**
     * Requires the captions preference and a non-empty track list; otherwise it shows a toast and
     * returns. Rows read "image | key", except the none row. Choosing none removes captions.
     * Choosing another track starts a background download through App, whose SubtitleResult event
     * later attaches the captions. Choosing the already selected row only closes the dialog.
     */
    void showSubtitleDialog() {

        if (!App.getInstance().prefs.getBoolean("captions",true)) {
            Toast.makeText(getBaseContext(), getString(R.string.please_turn_on_subtitles), Toast.LENGTH_LONG).show();
            return;
        }
        if(subtitleTracks==null || subtitleTracks.size()==0) {
            Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
            return;
        }

        CharSequence[] names = new CharSequence[subtitleTracks.size()];
        for (int i = 0; i < subtitleTracks.size(); i++) {
            if(subtitleTracks.get(i).key.equals(getString(R.string.none_label))){
                names[i] = getString(R.string.none_label);
            }else {
                names[i] = subtitleTracks.get(i).image + " | " + subtitleTracks.get(i).key;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_sub_label));
        builder.setNegativeButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                try{
                    videoPlayer.removeCaptions();
                    dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                try{
                    videoPlayer.removeCaptions();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        builder.setSingleChoiceItems(names, selectedSubtitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(selectedSubtitle==which) {
                    dialog.dismiss();
                }else {
                    selectedSubtitle = which;
                    // The none row is recognised by its id matching the none label, which is how
                    // the SubtitleResult handler builds it.
                    if(subtitleTracks.get(which).id.equals(getString(R.string.none_label))){
                        try {
                            loader.setVisibility(View.GONE);
                            videoPlayer.removeCaptions();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }else {
                        // The loader stays visible until the SubtitleResult handler hides it.
                        loader.setVisibility(View.VISIBLE);
                        try {
                            App.getInstance().downloadSubtitleInBackground(
                                    subtitleTracks.get(which).id,subtitleTracks.get(which).url,subtitleTracks.get(which));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    /**
     * Index of the chosen subtitle row. Starting at 1 selects the first row after the none entry.
     * The value also ends the /sub path of the caption URL.
     */
    int selectedSubtitle = 1;

    /**
     * For series, advances to the next episode on the same server when one exists. After the last
     * episode, episodeIndex is left one past the end and nothing more happens. For films only the
     * controls are hidden.
     */
    @Override
    public void onCompletion(BetterVideoPlayer player) {
        player.hideControls();
        if (movie.isSeries()) {
            episodeIndex++;
            if (episodeIndex < servers.get(serverIndex).episodes.size()) {
                playEpisode(episodeIndex, serverIndex);
            }
        }
    }

    /**
     * Maps motion input through DpadMapper to the same action codes that onKeyDown uses, and
     * performs the same actions. Volume requests made while not both playing and prepared, and
     * unmatched codes, go on to the superclass. Left and right in that state return false.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        switch (remoteKeyMapper.getDirection(event)) {
            case 0: // volume up
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        volumeIcon.setImageResource(R.drawable.ic_action_volume_up);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeLayout.setVisibility(View.VISIBLE);
                    // The level is reread from preferences rather than taken from the field, so
                    // both input handlers and onPrepared share one value. Example: 0.95 plus 0.1
                    // gives 1.05, which is clamped to 1, and the seek bar shows 100.
                    volume = App.getInstance().prefs.getFloat("volume", 1);
                    volume += 0.1f;
                    if (volume >= 1) {
                        volume = 1;
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume, volume);
                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;
            case 3: // volume down
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeLayout.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1);
                    volume -= 0.1f;
                    // Any result at or below 0 is clamped to 0, and any level under 0.1 switches
                    // the icon to muted. Only a volume-up press sets the up icon again.
                    if (volume <= 0) {
                        volume = 0;
                    }

                    if (volume < 0.1) {
                        try {
                            volumeIcon.setImageResource(R.drawable.ic_action_volume_off);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume, volume);
                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;
            case 6: // fast forward
                try {
                    // Jumps 20 seconds ahead of the current position in milliseconds, so 65000
                    // becomes 85000. Unlike left and right, this runs whether or not the player is
                    // playing.
                    int pos = videoPlayer.getCurrentPosition() + 20000;
                    videoPlayer.seekTo(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 7: // rewind
                try {
                    // Jumps back 20 seconds. Near the start the result can be negative, and it is
                    // passed to seekTo as it is.
                    int pos = videoPlayer.getCurrentPosition() - 20000;
                    videoPlayer.seekTo(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 1: // left
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        int pos = videoPlayer.getCurrentPosition() - 20000;
                        videoPlayer.seekTo(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                return false;
            case 2: // right
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        int pos = videoPlayer.getCurrentPosition() + 20000;
                        videoPlayer.seekTo(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                return false;
            case 4: // show controls
                videoPlayer.showControls();
                return true;
            case 5: // toggle play / pause
                // Pauses while playing; otherwise it starts only if the player is prepared, so a
                // press during loading just shows the controls.
                try {
                    if (videoPlayer.isPlaying())
                        videoPlayer.pause();
                    else if (videoPlayer.isPrepared())
                        videoPlayer.start();
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 9: // pause
                try {
                    videoPlayer.pause();
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 8: // play
                try {
                    videoPlayer.start();
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 11: // menu
                try {
                    showOptionsDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 10: // back
                onBackPressed();
                return true;
        }
        return super.onGenericMotionEvent(event);
    }
    /**
     * Shared by onKeyDown and onGenericMotionEvent to turn input into the numbered action codes
     * handled in their switch statements.
     */
    DpadMapper remoteKeyMapper = new DpadMapper();

    /**
     * Replaces the default back action with a confirmation dialog. Yes stops the player, cancels
     * the ad timer and then runs the superclass back handling. A failure while stopping is logged,
     * and the back action still runs.
     */
    @Override
    public void onBackPressed() {
        videoPlayer.showControls();
        final AlertDialog dialog = new AlertDialog.Builder(PlayerActivityFSeries.this).create();
        dialog.setTitle("Exit");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.setMessage(getString(R.string.stop_playback_exit_mess));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dial, int which) {
                dial.dismiss();
                try {
                    videoPlayer.stop();
                    adTimer.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }
                PlayerActivityFSeries.super.onBackPressed();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets up state in a fixed order: cast session, volume overlay, servers from extras, views and
     * ads, the repeating ad timer, the player and its toolbar menu, and then EventBus registration
     * followed by loadPage. The webView field must be assigned before loadPage uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_player);
        // Cast support is optional. If the shared CastContext cannot be obtained, the exception is
        // logged and sessionManager stays null.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        } catch (Exception e) {
            e.printStackTrace();
        }

        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                volumeLayout.startAnimation(slideDownAnimation);
                volumeLayout.setVisibility(View.GONE);
            }
        };

        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
        volumeIcon = (ImageView) findViewById(R.id.volume_icon_image_view);
        volumeLayout = (LinearLayout) findViewById(R.id.volume_control_player);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        servers = new ArrayList<>();
        // Source i arrives as a list extra named "server" plus i, and servers_size gives the
        // count; a count of 0 leaves servers empty. Each list must hold at least one link, because
        // the name of its first link is inspected.
        int episodesSize = getIntent().getIntExtra("servers_size",0);
        for(int i = 0 ; i< episodesSize;i++) {
            ArrayList<ParcelLink> links = getIntent().getParcelableArrayListExtra("server"+i);
            int startingIndex = 0;
            // Renumbers the links. If the first name contains "00", numbering starts at 0;
            // otherwise it starts at 1. Example: three links whose first name has 00 become
            // Episode 0, 1 and 2, and the source is labelled SOURCE 1 [3 Episodes].
            if(links.get(0).name.contains("00"))
                startingIndex = -1;
            for (ParcelLink category : links) {
                startingIndex +=1;
                category.name = "Episode " + startingIndex;
            }
            Category cat = new Category();
            cat.name = "SOURCE "+(i+1)+" ["+links.size()+" Episodes]";
            cat.id = "";
            cat.episodes = links;
            servers.add(cat);
        }
        serverIndex = getIntent().getIntExtra("server_default_index",0);
        episodeIndex = getIntent().getIntExtra("episode_index", 0);
        castButton = (ImageButton) findViewById(R.id.cast_logo);
        episodeLoader = (LinearLayout) findViewById(R.id.loader_episode);
        loader = (ProgressBar) findViewById(R.id.loader);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Counts down App.interstitialTimeout milliseconds and does nothing on each one-second
        // tick. On finish it shows a loaded ad to non-pro users and otherwise requests an ad. It
        // then restarts while adCount is below App.maxRetries. Example: with maxRetries 3 it
        // finishes three times, as adCount goes to 1, 2 and 3.
        adTimer = new CountDownTimer(App.interstitialTimeout,1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (interstitialAd.isLoaded()) {
                    if(!App.isProUser)
                        interstitialAd.show();
                    else
                        loadInterstitialAd();
                }else{
                    loadInterstitialAd();
                }
                adCount+=1;
                if(adCount<App.maxRetries)
                    adTimer.start();
            }
        };
        adTimer.start();

        videoPlayer = (BetterVideoPlayer) findViewById(R.id.player);
        videoPlayer.setHideControlsDuration(App.maxServerIndex);
        videoPlayer.setHideControlsOnPlay(true);
        try {
            // The title extra is URL-decoded. A missing or malformed extra is caught, and the
            // toolbar is left without a title.
            videoPlayer.getToolbar().setTitle(URLDecoder.decode(getIntent().getStringExtra("title")));
        }catch (Exception e){
            e.printStackTrace();
        }
        videoPlayer.getToolbar().inflateMenu(R.menu.menu_player_captions_cafe);
        // Toolbar actions. Quality and download do nothing until the scraper has filled
        // resolutions. Every branch returns false.
        videoPlayer.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId() ==R.id.action_captions){
                    showSubtitleDialog();
                }else if(menuItem.getItemId() ==R.id.action_download){
                    if(resolutions.size()>0) {
                        showDownloadDialog();
                    }
                }else if(menuItem.getItemId() ==R.id.action_quality){
                    if(resolutions.size()>0) {
                        showResolutionDialog();
                    }
                }else if(menuItem.getItemId() ==R.id.action_episodes){
                    EpisodeSourcesSheet sourcesSheet = new EpisodeSourcesSheet();
                    sourcesSheet.setData(servers, serverIndex, episodeIndex,PlayerActivityFSeries.this);
                    sourcesSheet.show(getSupportFragmentManager(), sourcesSheet.getTag());
                }
                else if(menuItem.getItemId() ==R.id.action_close){
                    final AlertDialog dialog = new AlertDialog.Builder(PlayerActivityFSeries.this).create();
                    dialog.setTitle(getString(R.string.exit_label));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    dialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dial, int which) {
                            try {
                                videoPlayer.stop();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                return false;
            }
        });

        videoPlayer.setCallback(this);
        videoPlayer.enableSwipeGestures();
        webView = (XWalkView) findViewById(R.id.webview);
        url = getIntent().getStringExtra("url");

        // The index extra gives the preselected quality row until the SUCCESS handler replaces it.
        selectedResolution =getIntent().getIntExtra("index",0);


        // Registered before the first page load, because the page callbacks report their result
        // through EventBus.
        EventBus.getDefault().register(this);
        loadPage(url);

        // While casting, the screen is locked to portrait and the local player is hidden; the cast
        // button and cast label are shown instead.
        if (castSession != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoPlayer.setVisibility(View.GONE);
            castButton.setVisibility(View.VISIBLE);
            findViewById(R.id.cast_label).setVisibility(View.VISIBLE);
        }

        // The change_player preference also hides the local player view, while the page is still
        // loaded and scraped.
        if(App.getInstance().prefs.getBoolean("change_player",false))
            videoPlayer.setVisibility(View.GONE);
        showLoadingTipDialog();
    }
    /**
     * Shows the controls on every key press, then handles the same action codes as
     * onGenericMotionEvent. Volume keys pressed while not both playing and prepared, and unmatched
     * codes, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        videoPlayer.showControls();
        switch (remoteKeyMapper.getDirection(event)) {
            case 0: // volume up
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        volumeIcon.setImageResource(R.drawable.ic_action_volume_up);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeLayout.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1);
                    volume += 0.1f;

                    if (volume >= 1) {
                        volume = 1;
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume, volume);
                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;

            case 3: // volume down
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeLayout.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1);
                    volume -= 0.1f;

                    if (volume <= 0) {
                        volume = 0;
                    }

                    if (volume < 0.1) {
                        try {
                            volumeIcon.setImageResource(R.drawable.ic_action_volume_off);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume, volume);
                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;

            case 5: // toggle play / pause
                try {
                    if (videoPlayer.isPlaying())
                        videoPlayer.pause();
                    else if (videoPlayer.isPrepared())
                        videoPlayer.start();
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 1: // left
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        int pos = videoPlayer.getCurrentPosition() - 20000;
                        videoPlayer.seekTo(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;

            case 2: // right
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        int pos = videoPlayer.getCurrentPosition() + 20000;
                        videoPlayer.seekTo(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            case 4: // show controls
                videoPlayer.showControls();
                return true;
            case 9: // pause
                try {
                    videoPlayer.pause();
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 8: // play

                try {
                    videoPlayer.start();
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 6: // fast forward

                try {
                    int pos = videoPlayer.getCurrentPosition() + 20000;
                    videoPlayer.seekTo(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 7: // rewind
                try {
                    int pos = videoPlayer.getCurrentPosition() - 20000;
                    videoPlayer.seekTo(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 11: // menu
                try {
                    showOptionsDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 10: // back
                onBackPressed();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the HIDE posts scheduled by onToggleControls, hiding the controls only if they are
     * still shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerActivity.ControlsVisibility event) {
        if(videoPlayer.isControlsShown())
            videoPlayer.hideControls();
    }
    /**
     * Receives the resource client's result on the main thread. Each event is ignored while the
     * current source is prepared or playing, unless playEpisode has set serverSwitching. ERROR
     * shows a snackbar. SUCCESS plays the last entry of resolutions locally, or opens the quality
     * dialog when casting. The general loader is hidden in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaybackEvent event) {
        if(event== PlaybackEvent.ERROR) {
            if ((videoPlayer.isPrepared() || videoPlayer.isPlaying()) && !serverSwitching)
                return;
            // Clearing the flag here means only the first event after a switch gets past the check
            // above.
            serverSwitching = false;
            try {
                Snackbar.make(findViewById(R.id.activity_web_player), R.string.not_avail_change_server_mess, Snackbar.LENGTH_LONG).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(event== PlaybackEvent.SUCCESS) {
            // The title shows the one-based episode, so index 2 gives Episode 3.
            videoPlayer.getToolbar().setTitle(movie.getTitle()+" - Episode "+(episodeIndex+1));
            // The resource client posts SUCCESS right after adding at least one entry, and the
            // last entry is the one taken for playback.
            String finalLnk = URLDecoder.decode(resolutions.get(resolutions.size() -1).value);
            try{
                // Moves the web view away from the scraped page once the links are in hand.
                // Because resolutionsLoaded is already true, the client ignores the pages that
                // follow.
                webView.loadUrl(App.fooLink);
            }catch (Exception e){
                e.printStackTrace();
            }

            if((videoPlayer.isPrepared() || videoPlayer.isPlaying()) && !serverSwitching)
                return;
            serverSwitching = false;
            try {
                // On the first load this uses the "episode_number" extra (default 1). After a
                // switch it uses the current episodeIndex, like playEpisode.
                if (!((MediaItem) getIntent().getSerializableExtra("movie")).isAnime()) {
                    App.getInstance().syncWatchedState((MediaItem) getIntent().getSerializableExtra("movie"),
                            firstLoad ? getIntent().getIntExtra("episode_number", 1) : episodeIndex + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(castSession==null) {
                // Plays the last extracted entry and marks it as checked for the quality dialog.
                selectedResolution =resolutions.size()-1;
                Uri uri = null;
                try{
                    uri =Uri.parse(finalLnk);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (uri != null && finalLnk != null && finalLnk.contains("http")) {
                    videoPlayer.reset();
                    videoPlayer.setSource(uri);
                }else{
                    Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                }
            }else{
                // When casting, the user picks a quality, and showResolutionDialog sends it to
                // castStream.
                showResolutionDialog();
            }
        }
        loader.setVisibility(View.GONE);
    }
    /**
     * Acts only on SUB_READY. It adopts App's subtitle list, puts a none entry first when App
     * reports one missing, hides the loader, and 200 ms later points the player at the caption URL
     * of the selected row as SubRip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubtitleResult result) {

        if (result.status == SubtitleResult.SubtitleStatus.SUB_READY) {
            subtitleTracks = App.getInstance().subtitles;

            KeyedEntry noneItem = new KeyedEntry();
            noneItem.key = getString(R.string.none_label);
            noneItem.id = getString(R.string.none_label);

            if(!App.getInstance().hasNoneSubtitle(subtitleTracks)) {
                subtitleTracks.add(0, noneItem);
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // The Wi-Fi address is an int with the first octet in the low byte, so 0x0101A8C0 is
            // written as 192.168.1.1. The port comes from App.subWebServerPort, and the path ends
            // with the selected row, for example /sub1.
            int ip = wm.getConnectionInfo().getIpAddress();
            // subtitles are served by the app's local web server on the device's wifi address
            final String ipString = String.format("http://%d.%d.%d.%d:"+App.subWebServerPort, (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff))+"/sub" + selectedSubtitle;
            loader.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        videoPlayer.setCaptions(Uri.parse(ipString),CaptionsView.CMime.SUBRIP);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            },200);
        }
    }
    /**
     * Refreshes castSession from the session manager and registers the session listener. When
     * sessionManager is null, the exception is logged and the superclass still runs.
     */
    @Override
    protected void onResume() {
        try {
            castSession = this.sessionManager.getCurrentCastSession();
            this.sessionManager.addSessionManagerListener(this.sessionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();

    }

    /**
     * Ends the App check-in each time the activity stops; a failure is only logged.
     */
    @Override
    protected void onStop() {
        try {
            App.getInstance().endCheckin();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Cancels the ad timer so that its onFinish no longer runs, and unregisters from EventBus to
     * pair with the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        adTimer.cancel();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * Applies immersive sticky full screen again each time the window regains focus, for example
     * after one of the dialogs closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Web view callbacks that pull video links out of loaded pages. Outside fmoviesMode 2,
     * onDocumentLoadedInFrame finds the first iframe and redirects to a download page built from
     * its id parameter, and onLoadFinished then collects that page's download links. In
     * fmoviesMode 2, onLoadFinished follows the first iframe and then reads the source tags of the
     * first video element.
     */
    class PlayerResourceClient extends XWalkResourceClient{
        /**
         * Set when the first iframe's src is null or at most 10 characters long.
         */
        boolean srcMissing =false;
        public PlayerResourceClient(XWalkView view) {
            super(view);
        }

        /**
         * Runs for each loaded frame. In mode 2 it does nothing, because all the work happens in
         * onLoadFinished.
         */
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            if(App.fmoviesMode==2 || PlayerActivityFSeries.this.webView==null) {
                return;
            }
            // The script result arrives as an escaped string literal, so unescapeJava restores the
            // markup before jsoup parses it.
            final String step = "document.documentElement.outerHTML";
            PlayerActivityFSeries.this.webView.evaluateJavascript(step, new ValueCallback() {
                public void handleResult(String code){
                    // Skips work once links are found or the redirect has been made. It also skips
                    // any document shorter than 10000 characters, so small frame documents are
                    // ignored.
                    if (PlayerActivityFSeries.this.resolutionsLoaded || PlayerActivityFSeries.this.redirectedToDownload || code==null
                            || code.length()<10000) {
                        return;
                    }
                    String javaStr = null;
                    try{
                        javaStr = StringEscapeUtils.unescapeJava(code);
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                    Document doc = org.jsoup.Jsoup.parse(javaStr);
                    org.jsoup.select.Elements links = doc.getElementsByTag("iframe");
                    // A large page that holds no iframe at all is reported as ERROR.
                    if (links.size()<1) {
                        try {
                            EventBus.getDefault().post(PlaybackEvent.ERROR);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else {
                        String item = links.get(0).attr("src");
                        if(item==null || item.length()<=10){
                            srcMissing =true;
                        }else{
                            try {
                                // The id value is cut at the next ampersand, so a src ending in
                                // id=abc&x=1 yields abc, which is appended to the download
                                // address. A src without id= leaves the current page in place.
                                if(item.contains("id=")){
                                    final String servName = "https://file.seriesonline.io/download?id="+item.split("id=")[1].split("&")[0].trim();
                                    redirectedToDownload = true;
                                    webView.loadUrl(servName);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }



                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String) value);
                }
            });
            super.onDocumentLoadedInFrame(view, frameId);
        }

        /**
         * Does nothing once links are loaded. Otherwise it evaluates script on the page just
         * finished, along one of two paths chosen by App.fmoviesMode.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if(resolutionsLoaded){
                return;
            }
            if(App.fmoviesMode==2) {

                String step = null;
                // The first load reads the first iframe. After its src has been followed,
                // videoTagMode makes the next load read the first video element instead.
                if(videoTagMode)
                    step = "document.getElementsByTagName('VIDEO')[0].outerHTML";
                else{
                    step = "document.getElementsByTagName('IFRAME')[0].outerHTML";
                }
                PlayerActivityFSeries.this.webView.evaluateJavascript(step, new ValueCallback() {
                    public void handleResult(String code){
                        // Short results, such as the value returned for a missing element, are
                        // ignored, and the client waits for another load.
                        if (code==null || code.length()<100) {
                            return;
                        }
                        String javaStr = null;
                        try{
                            javaStr = StringEscapeUtils.unescapeJava(code);
                        }catch (Exception e){
                            e.printStackTrace();
                            return;
                        }
                        Document doc = org.jsoup.Jsoup.parse(javaStr);
                        if(!videoTagMode) {

                            org.jsoup.select.Elements links = doc.getElementsByTag("iframe");
                            if (links.size() > 0){
                                videoTagMode = true;
                                String item = links.get(0).attr("src");
                                if(item.startsWith("//")) {
                                    item = "http://" + item.substring(2);
                                }
                                webView.loadUrl(item);
                            }else{
                                try {
                                    EventBus.getDefault().post(MovieDetailFMovies.LoadResult.ERROR);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            // Each source tag becomes one entry. A label of 720 gives the key
                            // 720p. A label containing auto has every p removed, so auto stays
                            // auto.
                            org.jsoup.select.Elements links = doc.getElementsByTag("source");

                            for (org.jsoup.nodes.Element bg : links) {
                                String finalLink = bg.attr("src");
                                String quality = bg.attr("label")+"p";
                                if(quality.contains("auto")){
                                    quality = quality.replace("p","");
                                }
                                KeyValue keyValue = new KeyValue();
                                keyValue.key = quality;
                                keyValue.value = finalLink;
                                resolutions.add(keyValue);
                            }
                            // The flag is set before SUCCESS is posted, which stops both callbacks
                            // from scanning later pages.
                            if(resolutions.size()>0){
                                resolutionsLoaded = true;
                                try {
                                    EventBus.getDefault().post(PlaybackEvent.SUCCESS);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else {
                                try {
                                    EventBus.getDefault().post(PlaybackEvent.ERROR);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }



                    @Override
                    public void onReceiveValue(Object value) {
                        handleResult((String) value);
                    }
                });
            }else if(PlayerActivityFSeries.this.webView!=null) {

                // Outside mode 2, the whole document is read. Only a page whose URL contains the
                // same host as the download address built in onDocumentLoadedInFrame is parsed.
                final String step = "document.documentElement.outerHTML";
                PlayerActivityFSeries.this.webView.evaluateJavascript(step, new ValueCallback() {
                    public void handleResult(String code){
                        if (PlayerActivityFSeries.this.resolutionsLoaded || code==null
                                || code.length()<100) {
                            return;
                        }
                        String javaStr = null;
                        try{
                            javaStr = StringEscapeUtils.unescapeJava(code);
                        }catch (Exception e){
                            e.printStackTrace();
                            return;
                        }
                        if(!PlayerActivityFSeries.this.webView.getUrl().contains("seriesonline")){
                            return;
                        }
                        Document doc = org.jsoup.Jsoup.parse(javaStr);
                        // Download blocks are found by their class attribute, and each block
                        // contributes the href of its first anchor. A block without an anchor
                        // makes get(0) throw.
                        org.jsoup.select.Elements links = doc.getElementsByClass("dowload");

                        if (links.size() < 1) {
                            try {
                                EventBus.getDefault().post(PlaybackEvent.ERROR);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // Cleared before adding, so a second pass over the same page cannot
                            // duplicate entries.
                            resolutions.clear();

                            for (org.jsoup.nodes.Element bg : links) {
                                org.jsoup.nodes.Element aHref = bg.getElementsByTag("A").get(0);
                                String finalLink = aHref.attr("href");
                                // Links to one excluded host are skipped. The quality label is the
                                // anchor text without the word Download, line breaks and
                                // parentheses, so Download (720p) becomes 720p. An href containing
                                // title= keeps only the part before it, so a?title=b becomes a?.
                                if(finalLink.contains("openload")){
                                    continue;
                                }else {
                                    String quality = aHref.text();
                                    quality = quality.replace("Download", "").replace("\n", "").replace("(", "").replace(")", "").trim();
                                    if (finalLink.contains("title=")) {
                                        String[] x = finalLink.split("title=");
                                        finalLink = x[0];
                                    }
                                    KeyValue keyValue = new KeyValue();
                                    keyValue.value = finalLink;
                                    keyValue.key = quality;
                                    resolutions.add(keyValue);
                                }
                            }
                            if(resolutions.size()>0){
                                resolutionsLoaded = true;
                                try {
                                    EventBus.getDefault().post(PlaybackEvent.SUCCESS);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    EventBus.getDefault().post(PlaybackEvent.ERROR);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onReceiveValue(Object value) {
                        handleResult((String) value);
                    }
                });

            }
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
    }
    /**
     * Registered in onResume. Starting or resuming a session invalidates the options menu, and the
     * other callbacks do nothing. castSession itself is refreshed only in onCreate and onResume.
     */
    private class CastSessionCallback implements SessionManagerListener {

        @Override
        public void onSessionStartFailed(Session session, int error) {
        }

        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionEnded(Session session, int i) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {

        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {

        }

        @Override
        public void onSessionSuspended(Session session, int i) {

        }
    }
    /**
     * Result of one scraping pass: PlayerResourceClient posts it, and onMessageEvent handles it on
     * the main thread.
     */
    public enum PlaybackEvent {
        SUCCESS, ERROR;
    }
}
