/*
 * Plays one episode of a series. An XWalkView loads the page for the chosen server's episode, and
 * injected JavaScript reads that page's video source tags and iframes into sourceList. A
 * PlaybackEvent posted on EventBus then either starts the first source in BetterVideoPlayer or,
 * when a Cast session exists, opens the quality dialog so a source can be cast. When a page yields
 * nothing, onLoadFinished routes through a backend page and walks the other servers for the same
 * episode index, counting attempts so the walk ends after one round. Shared fields such as
 * sourceList, serverIndex, episodeIndex, sourcesReady and castPending tie the web loading, dialogs
 * and player callbacks together, so playEpisode resets them before every load.
 */
package lanrimex.com.cinemax.activities;

import android.annotation.SuppressLint;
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
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.subtitle.CaptionsView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

/**
 * BetterVideoCallback lets the player report start, prepare, pause, error and completion back
 * here. Those callbacks hide the loaders, seek back after a quality switch, offer the external
 * player on failure and advance to the next episode when one finishes.
 */
public class EpisodePlayerActivity extends AppCompatActivity implements com.halilibo.bettervideoplayer.BetterVideoCallback {

    private BetterVideoPlayer videoPlayer;
    ProgressBar loader;
    XWalkView webView;
    /**
     * Schedules hiding of the volume overlay. onCreate assigns a fresh instance; the same one must
     * be used for removeCallbacks and postDelayed so a pending hide can be cancelled.
     */
    Handler handler = new Handler();
    String videoUrl;
    MediaItem movie;
    /**
     * Zero-based position of the playing episode inside the current server's episode list.
     * playEpisode sets it, onCompletion increments it, and the fallback walk reuses it to pick the
     * same episode on other servers.
     */
    int episodeIndex = 0;
    /**
     * One Category per server, rebuilt in onCreate from the intent extras "server0", "server1",
     * and so on. Each holds its own episode list, and those lists may differ in length.
     */
    ArrayList<Category> servers;
    /**
     * Server the user picked. The fallback loop in onLoadFinished stops once its own counter comes
     * back round to this value.
     */
    int serverIndex = -1;
    InterstitialAd interstitialAd;
    /**
     * Counts finished ad-timer rounds; the timer is restarted only while this stays below
     * App.maxRetries.
     */
    int adCounter = 0;
    CountDownTimer adTimer;
    ImageButton castLogo;
    LinearLayout loaderLayout;
    final Handler hideHandler = new Handler();
    Runnable hideControlsRunnable;
    View decorView;
    /**
     * Set by a quality switch. Together with resumePosition, it lets onStarted seek the new source
     * back to where the old one was.
     */
    boolean reloading = false;
    int resumePosition = 0;
    ImageView volumeIcon;
    SeekBar volumeSeekBar;
    LinearLayout volumeControl;
    /**
     * Playable sources scraped from the current page: key is the resolution label shown in
     * dialogs, value the address. Index 0 is what starts automatically on SUCCESS.
     */
    List<KeyValue> sourceList = new ArrayList<>();
    /**
     * Set by onPaused and cleared by onStarted. onStarted skips the resume seek when this is set.
     */
    boolean wasPaused = false;
    /**
     * Server the fallback walk is currently loading; it starts equal to serverIndex and moves
     * ahead with wrap-around.
     */
    int currentServerIndex = 0;
    /**
     * Row preselected in the quality and download dialogs. Local autoplay resets it to 0 because
     * it always plays sourceList[0].
     */
    int selectedSource = 0;
    Animation slideDownAnimation;
    Runnable hideVolumeRunnable;
    private CastSession castSession;
    private SessionManager sessionManager;

    /**
     * Registered in onResume and removed in onPause, so session callbacks only arrive while the
     * activity is in the foreground.
     */
    private final SessionManagerListener sessionListener = new CastSessionListener();
    /**
     * Starts an asynchronous interstitial load. The ad timer shows the ad on a later round once
     * isLoaded reports true.
     */
    private void requestAdvert() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Lists the scraped sources by label with the current one checked. Without a Cast session,
     * picking the current row only closes the dialog. Otherwise the chosen URL is decoded and sent
     * down one of three paths: the external-player offer, local replacement of the running source,
     * or castMedia.
     */
    void showQualityDialog() {
        CharSequence[] items = new CharSequence[sourceList.size()];
        for(int i = 0; i< sourceList.size(); i++) {
            items[i] = sourceList.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_resolution_label);
        builder.setSingleChoiceItems(items, selectedSource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // With a Cast session the current row is not short-circuited, so choosing it again
                // still sends that source to the receiver.
                if(selectedSource == which && castSession == null) {
                    dialog.dismiss();
                }else {
                    // URLDecoder turns %xx escapes back into characters and also turns any '+'
                    // into a space before the URL is checked or played.
                    final String url = URLDecoder.decode(sourceList.get(which).value);
                    // URLs containing the marker tested here leave local playback untouched. For
                    // every other choice the position is recorded before the reset so onStarted
                    // can resume there.
                    if(!url.contains("openload")) {
                        loader.setVisibility(View.VISIBLE);
                        reloading = true;
                        // Captured before reset so onStarted can seek the replacement source back
                        // to this point, in milliseconds.
                        resumePosition = videoPlayer.getCurrentPosition();
                        selectedSource = which;
                        videoPlayer.reset();
                    }
                    // Sources with this marker are not played in the app. The user may open them
                    // in WebPlayerActivity, and local playback is paused first.
                    if(url.contains("openload")) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(EpisodePlayerActivity.this).create();
                        alertDialog.setTitle(getString(R.string.external_player));
                        alertDialog.setIcon(R.drawable.ic_stat_open_in_new);
                        alertDialog.setMessage(getString(R.string.external_player_message));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                videoPlayer.pause();
                                Intent intent = new Intent(EpisodePlayerActivity.this, WebPlayerActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        });
                        alertDialog.show();
                        dialog.dismiss();
                    }else {
                        // Local playback needs a URL that parses and contains "http"; anything
                        // else only shows an error toast, and the old source stays reset.
                        if(castSession == null) {
                            Uri uri = null;
                            try {
                                uri = Uri.parse(url);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(uri!= null && url != null && url.contains("http")) {
                                videoPlayer.reset();
                                videoPlayer.setSource(uri);
                                // Remembered so onError can tell whether the failed source carries
                                // the external-player marker.
                                lastSourceUrl = url;
                            }else {
                                Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            //cast
                            castMedia(url);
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
    @Override
    public void onBuffering(int i) {

    }

    /**
     * Loads a new episode and server pair into the web view. The page scrape, not this method,
     * eventually starts playback through a PlaybackEvent. It also hides the controls after 300 ms,
     * requests subtitles, records the episode name and syncs watched state. onCompletion calls it,
     * and EpisodeSourcesSheet receives this activity through setData.
     */
    public void playEpisode(int episode, int index) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayer.hideControls();
            }
        },300);
        // Subtitles are searched only when the "captions" preference is on (default true) and the
        // item is a series. The episode number is sent 1-based, so index 4 searches for "5".
        if(App.getInstance().prefs.getBoolean("captions", true)) {
            if(movie.isSeries()) {
                // An id longer than three characters is used directly; otherwise computeKey
                // supplies the lookup key.
                if(movie.getId() != null && movie.getId().length() > 3) {
                    App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(), ""+(episode+1));
                }else {
                    App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(), ""+(episode+1));
                }
            }
        }
        // Resets fallback bookkeeping so onLoadFinished starts a fresh round of server attempts
        // for this episode, and clears initialLoad so completion can advance again.
        sourceAttempts = 0;
        sourcesReady = false;
        initialLoad = false;
        loaderLayout.setVisibility(View.VISIBLE);
        // Makes onMessageEvent act on the next PlaybackEvent even though the previous episode may
        // still be prepared or playing.
        castPending = true;
        this.episodeIndex = episode;
        this.serverIndex = index;
        currentServerIndex = index;
        // Throws IndexOutOfBoundsException when the chosen server has no entry at this episode
        // index, so callers must pass a pair that exists.
        String url = servers.get(serverIndex).episodes.get(this.episodeIndex).url;
        // Cleared because parseSources ignores new pages while the list is non-empty; stale
        // sources would otherwise block the scrape.
        sourceList.clear();
        webView.loadUrl(url);
        // Stores the last episode name under a key made from the provider plus "episode".
        App.getInstance().prefs.edit().putString(movie.getProvider()+"episode", servers.get(serverIndex).episodes.get(episodeIndex).name).apply();
        try {
            // Watched-state sync is skipped for anime. The catch covers a missing or wrong-typed
            // "movie" extra, since the cast and isAnime would then throw.
            if(!((MediaItem)getIntent().getSerializableExtra("movie")).isAnime()) {
                App.getInstance().syncWatchedState((MediaItem)getIntent().getSerializableExtra("movie"), (episode + 1));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when playback actually begins. It hides the controls and both loaders, and marks that
     * the first load has happened so onCompletion may auto-advance.
     */
    @Override
    public void onStarted(BetterVideoPlayer player) {
        player.hideControls();
        initialLoad = false;
        loaderLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        // Seeks only for a quality switch made while playing. After a pause the new source is not
        // moved, and wasPaused is cleared either way.
        if(reloading && !wasPaused) {
            player.seekTo(resumePosition);
            reloading = false;
        }
        wasPaused = false;
    }

    /**
     * Last URL handed to the local player, checked by onError for the external-player marker.
     */
    String lastSourceUrl = "";
    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        player.showControls();
        loaderLayout.setVisibility(View.GONE);
        try {
            // The Snackbar needs the player view as its anchor. If making it throws, a toast with
            // the same text is shown instead.
            Snackbar.make(findViewById(R.id.player), R.string.player_faild_load_movie_switch_source_mess,
                    Snackbar.LENGTH_LONG).show();
        }catch (Exception ex) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), getString(R.string.player_faild_load_movie_switch_source_mess), Toast.LENGTH_LONG).show();
        }
        if(lastSourceUrl.contains("openload")) {
            final AlertDialog alertDialog = new AlertDialog.Builder(EpisodePlayerActivity.this).create();
            alertDialog.setTitle(getString(R.string.external_player));
            alertDialog.setIcon(R.drawable.ic_stat_open_in_new);
            alertDialog.setMessage(getString(R.string.external_player_message));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(EpisodePlayerActivity.this, WebPlayerActivity.class);
                    intent.putExtra("url", lastSourceUrl);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

    }

    /**
     * Each time the controls appear, any pending hide is cancelled and a new one is scheduled 5 s
     * later. The hide goes through EventBus as ControlsVisibility.HIDE, which onMessageEvent
     * handles on the main thread, so repeated toggles never stack several hides.
     */
    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
        if(isShowing) {
            if(hideControlsRunnable != null) {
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
     * Turns on JavaScript and the database, turns off file-URL cross access and script-opened
     * windows, installs PlayerResourceClient so every loaded frame gets scraped, and loads the
     * page. Only onCreate calls this; later loads reuse the client installed here.
     */
    void loadSourcePage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PlayerResourceClient(webView));
        // Emptied so the first non-empty scrape of this page is accepted by parseSources.
        sourceList.clear();
        webView.loadUrl(url);

    }
    /**
     * Offers the same scraped sources for download. Any row, including the preselected one, starts
     * a download through App with the intent's title and image, and playback is not changed.
     */
    void showDownloadDialog() {
        CharSequence[] items = new CharSequence[sourceList.size()];
        for(int i = 0; i< sourceList.size(); i++) {
            items[i] = sourceList.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_download_res_label);
        builder.setSingleChoiceItems(items, selectedSource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String url = URLDecoder.decode(sourceList.get(which).value);
                App.getInstance().startDownload(EpisodePlayerActivity.this, Uri.parse(url),
                        getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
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
    /**
     * Saves the position under the "movie_url" extra so a later session can resume from it;
     * missing or short keys of ten characters or fewer skip the save. It also cancels the pending
     * auto-hide so the controls stay up while paused.
     */
    @Override
    public void onPaused(BetterVideoPlayer player) {
        wasPaused = true;
        String url = getIntent().getStringExtra("movie_url");
        if (url != null) {
            if (url.length() > 10) {
                App.getInstance().prefs.edit().putInt(url, player.getCurrentPosition()).apply();
            }
        }
        player.pause();
        try {
            if(hideControlsRunnable != null) {
                hideHandler.removeCallbacks(hideControlsRunnable);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    /**
     * Without a session or a remote client the activity simply finishes. Otherwise it registers a
     * one-shot listener, builds title, subtitle and image metadata from intent extras, and loads
     * the URL as a buffered MP4 that autoplays from 0 ms.
     */
    void castMedia(String url) {
        if(castSession == null) {
            finish();
        }else {
            final RemoteMediaClient client = castSession.getRemoteMediaClient();
            if(client == null) {
                finish();
                return;
            }
            client.addListener(new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {
                    Intent intent = new Intent(EpisodePlayerActivity.this, ExpandedCastControlsActivity.class);
                    startActivity(intent);
                    // Removing the listener inside its own callback means only the first status
                    // update opens ExpandedCastControlsActivity and finishes this activity.
                    client.removeListener(this);
                    finish();
                }

                @Override
                public void onMetadataUpdated() {}

                @Override
                public void onQueueStatusUpdated() {}

                @Override
                public void onPreloadStatusUpdated() {}

                @Override
                public void onSendingRemoteMediaRequest() {}

                @Override
                public void onAdBreakStatusUpdated() {}
            });
            String title = getIntent().getStringExtra("title_simple");
            String imgUrl = getIntent().getStringExtra("img_url");
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            // Falls back to a fixed label when the intent has no "episode" extra.
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, getIntent().getStringExtra("episode")!= null?
                    getIntent().getStringExtra("episode"):"FreeFlix HQ");
            mediaMetadata.addImage(new com.google.android.gms.common.images.WebImage(Uri.parse(imgUrl)));
            String posterUrl = getIntent().getStringExtra("BIG_POSTER_URL");
            // A second, larger image is added only when the poster URL is longer than 15
            // characters and contains "http".
            if(posterUrl != null && posterUrl.length() > 15 && posterUrl.contains("http")) {
                mediaMetadata.addImage(new com.google.android.gms.common.images.WebImage(Uri.parse(posterUrl)));
            }
            MediaInfo mediaInfo = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4").setMetadata(mediaMetadata).build();
            client.load(mediaInfo, true, 0);
        }
    }
    /**
     * The switch below depends on this row order: 0 subtitles, 1 quality, 2 episodes, 3 download,
     * 4 exit. Unlike the toolbar items, quality and download here open even while sourceList is
     * empty, showing an empty list.
     */
    void showOptionsDialog() {

        CharSequence[] items = {
                getString(R.string.open_subtitles_label),
                getString(R.string.change_quality_beta_label),"Episodes",
                getString(R.string.download_label),
                getString(R.string.exit_label)
        };
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.options_label));
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                switch (which) {
                    case 0:
                        showSubtitleDialog();
                        break;
                    case 1:
                        showQualityDialog();
                        break;
                    case 2:
                        // The episode sheet is offered only for series; for anything else this row
                        // does nothing.
                        if(movie.isSeries()) {
                            EpisodeSourcesSheet sheet = new EpisodeSourcesSheet();
                            sheet.setData(servers, serverIndex, episodeIndex, EpisodePlayerActivity.this);
                            sheet.show(getSupportFragmentManager(), sheet.getTag());
                        }
                        break;
                    case 3:
                        showDownloadDialog();
                        break;
                    case 4:
                        AlertDialog alertDialog = new AlertDialog.Builder(EpisodePlayerActivity.this).create();
                        alertDialog.setTitle("Exit");
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    videoPlayer.stop();
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        });
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        break;
                }
            }
        });
        alertDialogBuilder.show();
    }


    /**
     * Applies the stored volume, a 0..1 value defaulting to 1, to both channels before starting,
     * so the level chosen with the volume keys carries over between sources.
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
     * Auto-advances to the next episode on the same server when one exists. Nothing happens while
     * initialLoad is still true, that is before any onStarted or playEpisode.
     */
    @Override
    public void onCompletion(BetterVideoPlayer e) {
        e.hideControls();
        if(movie.isSeries() && !initialLoad) {
            // Incremented even past the end. For a 10-episode list at index 9 it becomes 10, the
            // bounds check fails, and playback simply stops.
            episodeIndex++;
            if(episodeIndex < servers.get(serverIndex).episodes.size() ) {
                playEpisode(episodeIndex, serverIndex);
            }
        }
    }

    /**
     * Filled from App.subtitles when SUB_READY arrives. It is the same list object, so the "none"
     * row inserted there also appears in App's list.
     */
    ArrayList<KeyedEntry> subtitleTracks;
    /**
     * Defaults to row 1, the first track after the "none" row that onMessageEvent inserts at index
     * 0. The subtitle URL path "/sub" plus this value is built from it.
     */
    int selectedSubtitle = 1;
    /**
     * Refuses with a toast when captions are off or no tracks have arrived. Otherwise rows read
     * "image | key", except the "none" row, which shows only its label.
     */
    void showSubtitleDialog() {
        if(!App.getInstance().prefs.getBoolean("captions", true)) {
            Toast.makeText(getBaseContext(), getString(R.string.please_turn_on_subtitles), Toast.LENGTH_LONG).show();
            return;
        }
        if(subtitleTracks == null) {
            Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
            return;
        }
        if(subtitleTracks.size() == 0) {
            Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
            return;
        }
        CharSequence[] items = new CharSequence[subtitleTracks.size()];
        for(int i = 0; i< subtitleTracks.size(); i++) {
            if(subtitleTracks.get(i).key.equals(getString(R.string.none_label))) {
                items[i] = getString(R.string.none_label);
            }else {
                items[i] = subtitleTracks.get(i).image+" | "+subtitleTracks.get(i).key;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_sub_label));
        builder.setNegativeButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    videoPlayer.removeCaptions();
                    dialog.dismiss();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setSingleChoiceItems(items, selectedSubtitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if(selectedSubtitle == which) {
                    dialog.dismiss();
                }else {
                    selectedSubtitle = which;
                    // The "none" row is recognised by an id equal to the localized none label,
                    // matching the entry built in the SubtitleResult handler.
                    if(subtitleTracks.get(which).id.equals(getString(R.string.none_label))) {
                        try {
                            loader.setVisibility(View.GONE);
                            videoPlayer.removeCaptions();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }else {
                        // The loader shown here is hidden again by the SubtitleResult handler when
                        // a SUB_READY result arrives.
                        loader.setVisibility(View.VISIBLE);
                    try {
                        App.getInstance().downloadSubtitleInBackground(subtitleTracks.get(which).id, subtitleTracks.get(which).url, subtitleTracks.get(which));
                    }catch (Exception e) {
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
     * Shows the controls and asks for confirmation. On yes it sets exiting so onLoadFinished stops
     * the server walk, sends the web view to the backend page, stops the player and ad timer, and
     * only then performs the normal back navigation.
     */
    @Override
    public void onBackPressed() {
        videoPlayer.showControls();
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Exit");
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exiting = true;
                if(webView != null) {
                    webView.loadUrl(App.backendServer+"/licence/foo.php");
                }
                try {
                    videoPlayer.stop();
                    // adTimer is created in onCreate, so it exists here; any exception from stop
                    // is caught together with this call.
                    adTimer.cancel();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                EpisodePlayerActivity.super.onBackPressed();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reads the episode, server and index data from the intent, wires up the views, the ad timer,
     * the player toolbar and callbacks, registers for EventBus, and starts scraping the first
     * page. With an active Cast session it switches to a portrait cast screen instead of the local
     * player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_player);
        slideDownAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_down);
        handler = new Handler();
        // If the Cast framework throws, sessionManager and castSession stay null. onResume and
        // onPause catch the failures this causes later.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        }catch (Exception e) {
            e.printStackTrace();
        }
        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        servers = new ArrayList<>();
        ArrayList episodes;
        int servers_size = getIntent().getIntExtra("servers_size", 0);
        // Builds one Category per server. The name shows a 1-based number and the episode count,
        // e.g. i=0 with 12 episodes gives "SOURCE 1 [12 Episodes]".
        for(int i = 0; i < servers_size; i++) {
            episodes = getIntent().getParcelableArrayListExtra("server"+i);
            Category category = new Category();
            category.name = "SOURCE "+ (i+1) + " ["+episodes.size()+" Episodes]";
            category.id = "";
            category.episodes = episodes;
            servers.add(category);
        }
        // Slides the volume overlay away; each volume step posts it 2 s later after cancelling the
        // previous one.
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                volumeControl.startAnimation(slideDownAnimation);
                volumeControl.setVisibility(View.GONE);
            }
        };
        volumeSeekBar = (SeekBar)findViewById(R.id.seekbar_volume);
        volumeIcon = (ImageView) findViewById(R.id.volume_icon_image_view);
        volumeControl = (LinearLayout) findViewById(R.id.volume_control_player);

        // Both indices start equal, so the fallback walk begins with the server after the chosen
        // one.
        serverIndex = getIntent().getIntExtra("server_default_index", 0);
        currentServerIndex = serverIndex;
        episodeIndex = getIntent().getIntExtra("episode_index", 0);
        castLogo = (ImageButton) findViewById(R.id.cast_logo);
        loaderLayout = (LinearLayout) findViewById(R.id.loader_episode);
        loader = (ProgressBar) findViewById(R.id.loader);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Every App.interstitialTimeout ms this checks the interstitial. A loaded ad is shown to
        // non-pro users, while pro users only trigger a new request. It restarts while adCounter <
        // App.maxRetries; with maxRetries 3 it finishes 3 times and then stops.
        adTimer = new CountDownTimer(App.interstitialTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {

                if(interstitialAd.isLoaded()) {
                    if( App.getInstance().isProUser) {
                        requestAdvert();
                    }else {
                        interstitialAd.show();
                    }
                }else {
                    requestAdvert();
                }

                adCounter++;
                if(adCounter < App.maxRetries) {
                    adTimer.start();
                }
            }
        };
        adTimer.start();
        videoPlayer = (BetterVideoPlayer)findViewById(R.id.player);
        videoPlayer.setHideControlsDuration(App.maxServerIndex);
        videoPlayer.setHideControlsOnPlay(true);
        try {
            // The title extra is URL-decoded; if that throws, the toolbar keeps its previous
            // title.
            videoPlayer.getToolbar().setTitle(URLDecoder.decode(getIntent().getStringExtra("title")));
        }catch (Exception e) {
            e.printStackTrace();
        }
        videoPlayer.getToolbar().inflateMenu(R.menu.menu_player_captions_cafe);
        videoPlayer.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if(item.getItemId() == R.id.action_captions) {
                    showSubtitleDialog();
                }else if(item.getItemId() == R.id.action_download) {
                    // Download and quality do nothing until at least one source has been scraped.
                    if(sourceList.size() > 0) {
                        showDownloadDialog();
                    }
                }else if(item.getItemId() == R.id.action_quality) {
                    if(sourceList.size() > 0) {
                        showQualityDialog();
                    }
                }else if(item.getItemId() == R.id.action_episodes) {
                    EpisodeSourcesSheet sheet = new EpisodeSourcesSheet();
                    sheet.setData(servers, serverIndex, episodeIndex, EpisodePlayerActivity.this);
                    sheet.show(getSupportFragmentManager(), sheet.getTag());
                }else if(item.getItemId() == R.id.action_close) {
                    AlertDialog alertDialog = new AlertDialog.Builder(EpisodePlayerActivity.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                videoPlayer.stop();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                // Returning false leaves the click reported as unhandled.
                return false;
            }
        });

        videoPlayer.setCallback(this);
        videoPlayer.enableSwipeGestures();
        webView = (XWalkView) findViewById(R.id.webview);
        videoUrl = getIntent().getStringExtra("url");
        selectedSource = getIntent().getIntExtra("index", 0);
        // Registered before the first page load so no PlaybackEvent or SubtitleResult from this
        // activity's work is missed.
        EventBus.getDefault().register(this);
        loadSourcePage(videoUrl);
        // With an active session the screen shows only the cast logo and label in portrait, and
        // the local player is hidden.
        if(castSession != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoPlayer.setVisibility(View.GONE);
            castLogo.setVisibility(View.VISIBLE);
            findViewById(R.id.cast_label).setVisibility(View.VISIBLE);
        }
        // The "change_player" preference, default false, hides the built-in player view.
        if(App.getInstance().prefs.getBoolean("change_player", false)) {
            videoPlayer.setVisibility(View.GONE);
        }
    }
    boolean playbackFlag = false;
    /**
     * Servers tried in the current fallback round; playEpisode resets it to 0.
     */
    int sourceAttempts = 0;
    /**
     * Once true, onLoadFinished stops walking servers for this episode.
     */
    boolean sourcesReady = false;
    /**
     * Set by the back-confirmation so a page load finishing during exit does not start another
     * server attempt.
     */
    boolean exiting = false;
    /**
     * Maps controller motion through DpadMapper to codes 0 to 11. Volume steps by 0.1 within 0..1,
     * and seeks move 20 s. Codes 1 and 2 act only while playing and prepared; 6 and 7 seek without
     * that check. Unmapped codes, and volume codes while not playing, go to the default handler.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // the cases are the key codes returned by DpadMapper
        switch(keyMapper.getDirection(event))
        {
            case 0: // volume up
                // A break rather than return, so the event falls through to
                // super.onGenericMotionEvent.
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) break;
                try {
                    volumeIcon.setImageResource(R.drawable.ic_action_volume_up);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(hideVolumeRunnable);
                volumeControl.setVisibility(View.VISIBLE);
                // Clamped at 1: a stored 0.95 becomes 1.05 and is saved as 1, with the seek bar at
                // full. The new value is stored so onPrepared applies it to later sources.
                float up = App.getInstance().prefs.getFloat("volume", 1f) + 0.1f;
                float t = up >= 1 ? 1 : up;
                App.getInstance().prefs.edit().putFloat("volume", t).apply();
                videoPlayer.setVolume(t, t);
                volumeSeekBar.setProgress((int) (t * 100f));
                handler.postDelayed(hideVolumeRunnable, 2000);
                return true;
            case 3: // volume down
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) break;
                handler.removeCallbacks(hideVolumeRunnable);
                volumeControl.setVisibility(View.VISIBLE);
                // Clamped at 0. Below 0.1 the icon switches to muted, e.g. 0.05 gives -0.05, which
                // is stored as 0.
                float down = App.getInstance().prefs.getFloat("volume", 1f) - 0.1f;
                float t2 = down <= 0 ? 0 : down;
                if(t2 < 0.1f) {
                    try {
                        volumeIcon.setImageResource(R.drawable.ic_action_volume_off);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                App.getInstance().prefs.edit().putFloat("volume", t2).apply();
                videoPlayer.setVolume(t2, t2);
                volumeSeekBar.setProgress((int) (t2 * 100f));
                handler.postDelayed(hideVolumeRunnable, 2000);
                return true;
            case 1: // seek back while playing
                // Returning false lets the default handler see the event when nothing is playing.
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) return false;
                try {
                    int current2 = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current2 - 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 2: // seek forward while playing
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) return false;
                try {
                    int current = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current + 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 7: // seek back
                try {
                    int current3 = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current3 - 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 6: // seek forward
                try {
                    int current4 = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current4 + 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 8: // play
                try {
                    videoPlayer.start();
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 9: // pause
                try {
                    videoPlayer.pause();
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 5: // toggle play / pause
                try {
                    if(videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }else if(videoPlayer.isPrepared()){
                        videoPlayer.start();
                    }
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 4:
                videoPlayer.showControls();
                return true;
            case 10: // back
                onBackPressed();
                return true;
            case 11: // options menu
                try {
                    showOptionsDialog();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

        }
        return super.onGenericMotionEvent(event);
    }
    /**
     * Shared by onGenericMotionEvent and onKeyDown, so both inputs use the same code table.
     */
    DpadMapper keyMapper = new DpadMapper();

    /**
     * Same mapping as onGenericMotionEvent, except that the controls are shown first for every
     * key, including unmapped keys passed on to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        videoPlayer.showControls();

        // the cases are the key codes returned by DpadMapper
        switch(keyMapper.getDirection(event))
        {
            case 0: // volume up
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) break;
                try {
                    volumeIcon.setImageResource(R.drawable.ic_action_volume_up);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(hideVolumeRunnable);
                volumeControl.setVisibility(View.VISIBLE);
                float up = App.getInstance().prefs.getFloat("volume", 1f) + 0.1f;
                float t = up >= 1 ? 1 : up;
                App.getInstance().prefs.edit().putFloat("volume", t).apply();
                videoPlayer.setVolume(t, t);
                volumeSeekBar.setProgress((int) (t * 100f));
                handler.postDelayed(hideVolumeRunnable, 2000);
                return true;
            case 3: // volume down
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) break;
                handler.removeCallbacks(hideVolumeRunnable);
                volumeControl.setVisibility(View.VISIBLE);
                float down = App.getInstance().prefs.getFloat("volume", 1f) - 0.1f;
                float t2 = down <= 0 ? 0 : down;
                if(t2 < 0.1f) {
                    try {
                        volumeIcon.setImageResource(R.drawable.ic_action_volume_off);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                App.getInstance().prefs.edit().putFloat("volume", t2).apply();
                videoPlayer.setVolume(t2, t2);
                volumeSeekBar.setProgress((int) (t2 * 100f));
                handler.postDelayed(hideVolumeRunnable, 2000);
                return true;
            case 1: // seek back while playing
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) return false;
                try {
                    int current2 = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current2 - 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 2: // seek forward while playing
                if(!videoPlayer.isPlaying() || !videoPlayer.isPrepared()) return false;
                try {
                    int current = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current + 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 7: // seek back
                try {
                    int current3 = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current3 - 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 6: // seek forward
                try {
                    int current4 = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(current4 + 20000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 8: // play
                try {
                    videoPlayer.start();
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 9: // pause
                try {
                    videoPlayer.pause();
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 5: // toggle play / pause
                try {
                    if(videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }else if(videoPlayer.isPrepared()){
                        videoPlayer.start();
                    }
                    videoPlayer.showControls();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 4:
                videoPlayer.showControls();
                return true;
            case 10: // back
                onBackPressed();
                return true;
            case 11: // options menu
                try {
                    showOptionsDialog();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True until the first onStarted or playEpisode; while true, onCompletion does not
     * auto-advance.
     */
    boolean initialLoad = true;
    /**
     * Forces the next PlaybackEvent to be acted on even if the player is busy; cleared once
     * handled.
     */
    boolean castPending = false;
    /**
     * After each frame finishes loading, two scripts run in the page: one reads the inner HTML of
     * the first VIDEO element, the other joins the outer HTML of every IFRAME. onLoadFinished, in
     * turn, decides whether to move on to another server.
     */
    class PlayerResourceClient extends XWalkResourceClient {

        boolean sourcesFound = false;
        public PlayerResourceClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            if(webView != null) {
                webView.evaluateJavascript("document.getElementsByTagName('VIDEO')[0].innerHTML", new ValueCallback() {
                    public void parseSources(String hmtl) {
                        // The first non-empty scrape wins. Results that are null or shorter than
                        // 500 characters are ignored as too small to hold source tags.
                        if(sourceList.size() > 0 || hmtl == null || hmtl.length() < 500) return;
                        String decoded = "";
                        try {
                            // unescapeJava turns escape sequences in the returned text back into
                            // characters so Jsoup sees real markup.
                            decoded = StringEscapeUtils.unescapeJava(hmtl);
                        }catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        org.jsoup.select.Elements sources = org.jsoup.Jsoup.parse(decoded).getElementsByTag("source");
                        if(sources.size() == 0) {
                            return;
                        }
                        org.jsoup.nodes.Element element;
                        Iterator<org.jsoup.nodes.Element> it = sources.iterator();
                        while (it.hasNext()) {
                            element = it.next();
                            KeyValue keyValue = new KeyValue();
                            String url = element.attr("src");
                            String res = element.attr("label");
                            if(App.isAllowedSource(url)) {
                                url = url.startsWith("//") ? "http:" + url : url;
                                if(res.equals("raw") || res.equals("RAW")) continue;
                                keyValue.key = res;
                                keyValue.value = url;
                                sourceList.add(keyValue);
                            }
                        }
                        // Marking sources ready stops the fallback walk in onLoadFinished, and
                        // SUCCESS makes onMessageEvent start playback.
                        if(sourceList.size() > 0) {
                            sourcesReady = true;
                            try {
                                EventBus.getDefault().post(PlaybackEvent.SUCCESS);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onReceiveValue(Object s) {
                        parseSources((String) s);
                    }
                });
                // Returns the outer HTML of all iframes joined by a br separator, or an empty
                // string when there are none.
                String javaScript = "(function()\n" +
                        "{\n" +
                        "  var ret = '';\n" +
                        "    var e = document.getElementsByTagName('IFRAME');\n" +
                        "    for (var i=0; i<e.length; i++) {\n"+
                        "        var f = e[i].outerHTML;\n"+
                        "      ret = ret + ' <br></br> ' + f;\n"+
                        "        \n" +
                        "    }\n"+
                        "return ret;    \n"+
                        "})()";
                webView.evaluateJavascript(javaScript, new ValueCallback() {
                    public void parseIframes(String html) {
                        // Results under 100 characters are ignored as too short to contain an
                        // iframe.
                        if(html == null || html.length() < 100) return;
                        String decoded = "";
                        try {
                            decoded = StringEscapeUtils.unescapeJava(html);
                        }catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        org.jsoup.select.Elements frames = org.jsoup.Jsoup.parse(decoded).getElementsByTag("iframe");
                        for (org.jsoup.nodes.Element frame : frames) {
                            // Only iframes whose src contains one of the two markers are kept. One
                            // is labelled so the quality dialog routes it to the external player;
                            // the other is labelled "Auto". These entries never post SUCCESS on
                            // their own.
                            if(frame.attr("src").contains("openload") ||
                                    frame.attr("src").contains("streamango")) {
                                KeyValue keyValue = new KeyValue();
                                String url = frame.attr("src");
                                String res = "Auto";
                                if(url.contains("openload")) {
                                    res = "openload";
                                }
                                keyValue.key = res;
                                keyValue.value = url;
                                // Duplicates are skipped as judged by KeyValue.equals.
                                if(!sourceList.contains(keyValue)) {
                                    sourceList.add(keyValue);
                                }
                            }
                        }
                    }
                    @Override
                    public void onReceiveValue(Object s) {
                        parseIframes((String) s);
                    }
                });
                super.onDocumentLoadedInFrame(view, frameId);
            }
        }
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
        /**
         * Drives the fallback while no sources are ready. A finished page whose URL has the first
         * marker sends the view to the backend page. A finished page whose URL contains "foo"
         * counts as the end of an attempt, which ends the round or loads the same episode on the
         * next server that has it.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if(webView != null && !sourcesReady) {
                if(url.contains("cafemovie")) {
                    if(webView != null) {
                        webView.loadUrl(App.backendServer+"/licence/foo.php");
                    }
                }else if(url.contains("foo")) {
                    // After as many attempts as there are servers the round ends: SUCCESS if
                    // anything was scraped, otherwise ERROR.
                    if(sourceAttempts >= servers.size()) {
                        if(sourceList.size() > 0) {
                            sourcesReady = true;
                            try {
                                EventBus.getDefault().post(PlaybackEvent.SUCCESS);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            try {
                                EventBus.getDefault().post(PlaybackEvent.ERROR);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }else if(exiting) {
                        return;
                    }
                    // Moves to the next server, wrapping to 0, and skips servers too short for
                    // episodeIndex. With 3 servers, serverIndex 1 and episode 5: server 2 has 4
                    // episodes and is skipped, the counter reaches 3 and wraps to 0, and server 0
                    // with 10 episodes is loaded.
                    do {
                        currentServerIndex++;
                        sourceAttempts++;
                        // Coming back to the chosen server means the others were tried; whatever
                        // sourceList holds decides the result.
                        if(currentServerIndex == serverIndex) {
                            loaderLayout.setVisibility(View.GONE);
                            if(sourceList.size() > 0) {

                                sourcesReady = true;
                                try {
                                    EventBus.getDefault().post(PlaybackEvent.SUCCESS);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else {
                                try {
                                    EventBus.getDefault().post(PlaybackEvent.ERROR);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }
                        if(currentServerIndex >= servers.size()) {
                            currentServerIndex = 0;
                        }
                    }while (episodeIndex >= servers.get(currentServerIndex).episodes.size());
                    webView.loadUrl(servers.get(currentServerIndex).episodes.get(episodeIndex).url);
                }
            }
        }
    }
    /**
     * Posted from the scraping client and handled on the main thread by onMessageEvent.
     */
    public enum PlaybackEvent {
        SUCCESS, ERROR
    }
    /**
     * ERROR only shows a message. SUCCESS hides the loaders, titles the toolbar "Episode n" with a
     * 1-based n, and moves the web view to App.fooLink. It then plays sourceList[0] locally or,
     * when casting, opens the quality dialog. Both branches act only when nothing is prepared or
     * playing, or when castPending was set by playEpisode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaybackEvent event) {
        if(event == PlaybackEvent.ERROR) {
            // && binds before ||, so this reads: (not prepared and not playing) or castPending.
            if(!videoPlayer.isPrepared() && !videoPlayer.isPlaying() || castPending) {
                castPending = false;
                try {
                    Snackbar.make(findViewById(R.id.activity_web_player), R.string.not_avail_change_server_mess,
                            Snackbar.LENGTH_LONG).show();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }else {//PlaybackEvent.SUCCESS
            loader.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.GONE);
            videoPlayer.getToolbar().setTitle(movie.getTitle() + " - Episode " + (episodeIndex + 1));

            // Every SUCCESS post in this file follows a non-empty check on sourceList.
            String episodeUrl = URLDecoder.decode(sourceList.get(0).value);
            try {
                webView.loadUrl(App.fooLink);
            }catch (Exception e) {
                e.printStackTrace();
            }
            if(!videoPlayer.isPrepared() && !videoPlayer.isPlaying() || castPending) {
                castPending = false;
                try {
                    if(!((MediaItem)getIntent().getSerializableExtra("movie")).isAnime()) {
                        App.getInstance().syncWatchedState((MediaItem)getIntent()
                                .getSerializableExtra("movie"), episodeIndex + 1);
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
                if(castSession == null) {
                    // Local autoplay always uses the first source, so the quality dialog's checked
                    // row is reset to match.
                    selectedSource = 0;
                    Uri uri = null;
                    try {
                        uri = Uri.parse(episodeUrl);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(uri!= null && episodeUrl != null && episodeUrl.contains("http")) {
                        videoPlayer.reset();
                        videoPlayer.setSource(uri);
                        lastSourceUrl = episodeUrl;
                    }else {
                        Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                    }
                }else {
                    //cast
                    showQualityDialog();
                }
            }
        }
    }
    /**
     * Posted by the runnable scheduled in onToggleControls; the controls are hidden only if they
     * are still shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerActivity.ControlsVisibility event) {
        if(videoPlayer.isControlsShown()) {
            videoPlayer.hideControls();
        }
    }

    /**
     * On SUB_READY this takes App's track list, adds a "none" row at index 0 when App reports none
     * present, and hides the loader. It then builds a URL to an HTTP server on the device's Wi-Fi
     * address at App.subWebServerPort with path "/sub" plus selectedSubtitle. 200 ms later that
     * URL is set as SubRip captions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubtitleResult event) {
        if(event.status == SubtitleResult.SubtitleStatus.SUB_READY) {
            subtitleTracks = App.getInstance().subtitles;
            KeyedEntry noneTrack = new KeyedEntry();
            noneTrack.key = getString(R.string.none_label);
            noneTrack.id = getString(R.string.none_label);
            if(!App.getInstance().hasNoneSubtitle(subtitleTracks)) {
                subtitleTracks.add(0, noneTrack);
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // WifiManager reports IPv4 as an int with the first octet in the lowest byte. For
            // example, 0x0A01A8C0 is formatted as 192.168.1.10.
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            @SuppressLint("DefaultLocale") final String ip = String.format("http://%d.%d.%d.%d:"+App.subWebServerPort,
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff)
            ) + "/sub"+selectedSubtitle;
            loader.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoPlayer.setCaptions(Uri.parse(ip), CaptionsView.CMime.SUBRIP);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * Only session start and resume refresh the options menu; every other session callback is a
     * no-op.
     */
    private class CastSessionListener implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {}
        @Override
        public void onSessionStarted(Session session, final String sessionId) {
            invalidateOptionsMenu();
        }
        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            invalidateOptionsMenu();
        }
        @Override
        public void onSessionStartFailed(Session session, int i) {}
        @Override
        public void onSessionEnded(Session session, int i) {}
        @Override
        public void onSessionEnding(Session session) {}
        @Override
        public void onSessionResuming(Session session, String s) {}
        @Override
        public void onSessionResumeFailed(Session session, int i) {}
        @Override
        public void onSessionSuspended(Session session, int i) {}
    }
    /**
     * Re-reads the current Cast session, since one may have started or ended while the activity
     * was away. If sessionManager is null because Cast failed in onCreate, the exception is
     * caught.
     */
    @Override
    protected void onResume() {
        try {
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();

    }

    /**
     * Pairs with onResume so the session listener is only registered while the activity is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        try {
            sessionManager.removeSessionManagerListener(sessionListener);
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }


    /**
     * Calls App.endCheckin every time the activity stops, including when another activity such as
     * WebPlayerActivity covers it.
     */
    @Override
    protected void onStop() {
        try {
            App.getInstance().endCheckin();
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Cancels the ad timer so onFinish cannot show an ad after the activity is gone, and
     * unregisters from EventBus, matching the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        if(adTimer != null) {
            adTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reapplies sticky immersive full screen whenever focus returns, e.g. after one of the dialogs
     * closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
