/*
 * Plays a movie or a series episode by loading a source page in an embedded XWalkView, pulling the
 * first video element's src out of the element with id player, and handing that link to the in-app
 * BetterVideoPlayer, to an external player app chosen in settings, or to a connected Cast device.
 * The resource client's page callbacks do the extraction and report success or failure over
 * EventBus, and the activity's subscribers hide loaders, show errors and attach subtitles fetched
 * from a URL built from the device's own Wi-Fi address and a port from App. For series, per-source
 * episode lists from the intent feed playEpisode, which onCompletion calls to advance to the next
 * episode. Dpad and remote input, the toolbar menu and an options dialog map onto seek, play,
 * pause, volume, subtitle, download and exit actions, while a restarting countdown timer drives
 * interstitial ads. The shared playerReady flag stops repeated extraction once a link is found and
 * is cleared again for each new episode.
 */
package lanrimex.com.cinemax.activities;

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
 * Acts as the player's callback sink: setCallback(this) in onCreate routes BetterVideoPlayer
 * events (preparing, prepared, started, paused, completion, error, control toggles) to the
 * overrides below, which drive the loaders, resume positions and episode advance.
 */
public class XMoviesSeriesEpisodePlayer extends AppCompatActivity implements com.halilibo.bettervideoplayer.BetterVideoCallback {

    SeekBar volumeSeekBar;
    ImageView volumeIcon;
    /**
     * Current volume in the range 0 to 1; each volume press reloads it from the volume pref before
     * changing it, so this field only mirrors the last value written.
     */
    float volume = 1f;
    /**
     * Hides the volume overlay; each volume press removes the pending copy and reposts it, so the
     * overlay stays up until 2 s after the last press.
     */
    Runnable hideVolumeRunnable;
    /**
     * Handler used only for the volume overlay, kept apart from mainHandler, which times the
     * controls auto-hide, so removing one task never cancels the other.
     */
    android.os.Handler handler = new android.os.Handler();
    Animation slideDownAnimation;
    LinearLayout volumeControl;
    LinearLayout episodeLoader;
    /**
     * Zero-based index into the current source's episode list; it is shown to the user and
     * reported to the app as episodeIndex + 1.
     */
    int episodeIndex = 0;

    /**
     * Outcome of one link extraction, posted by PlayerResourceClient and handled on the main
     * thread by onMessageEvent(PlayerEvent).
     */
    public enum PlayerEvent {
        SUCCESS,
        ERROR
    }

    /**
     * Requests a fresh interstitial; the ad timer calls this when no ad is loaded yet, and also
     * for pro users instead of showing the loaded one.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Pending auto-hide task from onToggleControls, kept so a later show or a pause can cancel it
     * before it fires.
     */
    Runnable hideControlsRunnable;
    /**
     * Number of times the ad timer has finished; the timer restarts only while this stays below
     * App.maxRetries.
     */
    int adCount = 0;
    final android.os.Handler mainHandler = new android.os.Handler();
    ImageButton castButton;
    /**
     * When set, onStarted seeks a movie to seekPosition once and clears the flag, but skips it if
     * playback is resuming right after a pause.
     */
    boolean seekPending = false;
    int seekPosition = 0;
    MediaItem movie;
    List<KeyValue> playlist = new ArrayList<>();

    /**
     * Watches page loads in the XWalkView and extracts the playable link. Both load callbacks run
     * the same script while playerReady is false, so whichever returns usable markup first wins
     * and the other then finds playerReady already set.
     */
    class PlayerResourceClient extends XWalkResourceClient {
        /**
         * First failed finished load only sets this flag; every later failed one posts ERROR. It
         * lives on the single client installed by initWebView, so it carries over across page
         * loads, including later episodes.
         */
        boolean errorReported = false;
        public PlayerResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
        /**
         * Runs on each frame document load, which can arrive before the whole page finishes; once
         * a link has been found it does nothing.
         */
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            if (!playerReady && webView!=null) {
                // The script returns the inner HTML of the element with id player, delivered to
                // the callback as a string literal.
                webView.evaluateJavascript("(function(){var el = document.getElementById('player'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {

                    @Override
                    public void onReceiveValue(Object o) {
                        handleScriptResult((String) o);
                    }
                    void handleScriptResult(String scriptResult) {
                        // Results under 100 characters are treated as no player markup yet; the
                        // second playerReady test drops a result that arrives after the other
                        // callback has already succeeded.
                        if (scriptResult != null && scriptResult.length() >= 100) {
                            if (playerReady) return;
                            String html = null;
                            try {
                                // Backslash escapes from the script's string literal are undone so
                                // Jsoup sees real tags and quotes; if unescaping throws, this
                                // attempt is abandoned.
                                html = StringEscapeUtils.unescapeJava(scriptResult);
                            }catch (Exception e){e.printStackTrace();return;}
                            // Only the first video element's src is used; markup without a video
                            // element leaves playerReady false and nothing plays.
                            org.jsoup.select.Elements elements = org.jsoup.Jsoup.parse(html).getElementsByTag("video");
                            if (elements.size() > 0) {
                                String link = elements.get(0).attr("src");
                                // The src is percent-decoded, so %2F becomes a slash; downloadUrl
                                // keeps this decoded value for the download actions and the
                                // external player.
                                String finalUrl = URLDecoder.decode(link);
                                downloadUrl = finalUrl;

                                // A link counts as usable only if it is longer than 10 characters
                                // and contains http; an empty src still runs the code below but
                                // leaves playerReady false, so the in-app branch shows the loading
                                // error toast and the external branch does nothing.
                                if (link != null && link.length() > 10 && link.contains("http")) playerReady = true;
                                try {
                                    // Marks the episode watched with its one-based number, e.g.
                                    // episodeIndex 0 reports episode 1; failures are only logged.
                                    App.getInstance().syncWatchedState((MediaItem) XMoviesSeriesEpisodePlayer.this.getIntent().getSerializableExtra("movie"), episodeIndex + 1);
                                }catch (Exception ex){ex.printStackTrace();}
                            // Three destinations: with no Cast session and the change_player pref
                            // off the link plays in-app, with the pref on it goes to an external
                            // app, and with a Cast session it is cast.
                            if (castSession == null) {
                                if (!App.getInstance().prefs.getBoolean("change_player", false)) {
                                    // The subtitleServed flag from App decides whether the plain
                                    // /sub captions URL is attached before the video source.
                                    if (App.getInstance().subtitleServed) {
                                        try {

                                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                            // getIpAddress holds the address low byte first, so
                                            // the shifts read the octets in order: for 0x04030201
                                            // the host part becomes 1, 2, 3, 4, then the port and
                                            // /sub are appended.
                                            int ipAddress = wm.getConnectionInfo().getIpAddress();
                                            String ipString = String.format(
                                                    "http://%d.%d.%d.%d:" + App.subWebServerPort,
                                                    (ipAddress & 0xff),
                                                    (ipAddress >> 8 & 0xff),
                                                    (ipAddress >> 16 & 0xff),
                                                    (ipAddress >> 24 & 0xff));
                                            ipString += "/sub";
                                            videoPlayer.setCaptions(Uri.parse(ipString), CaptionsView.CMime.SUBRIP);
                                        }catch (Exception e){e.printStackTrace();}
                                    }
                                    // Made visible here because onCreate hides the player while a
                                    // Cast session or the external-player pref is active.
                                    videoPlayer.setVisibility(View.VISIBLE);

                                    Uri uri = null;
                                    try {
                                        uri = Uri.parse(finalUrl);
                                    }catch (Exception e){e.printStackTrace();}
                                    // The player is reset before the new source is set, so the
                                    // same view serves every episode this client extracts; a
                                    // non-http result shows the loading error toast instead.
                                    if (uri != null && finalUrl != null && finalUrl.contains("http")) {
                                        videoPlayer.reset();
                                        videoPlayer.setSource(uri);
                                    } else {
                                        Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                                    }
                                } else if (playerReady) {
                                    // The launch is posted 500 ms ahead while finish() below runs
                                    // at once; finishing does not remove the posted task, so the
                                    // external app still starts.
                                    new android.os.Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String type = "video/mp4";
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                // player_index 0 to 3 pins the intent to one fixed
                                                // app package; any other value, including the
                                                // default 4, leaves the package unset so Android
                                                // resolves any app that can view video/mp4 for the
                                                // URL.
                                                int index = App.getInstance().prefs.getInt("player_index", 4);
                                                if (index == 0) i.setPackage("com.mxtech.videoplayer.ad");
                                                else if (index == 1) i.setPackage("org.videolan.vlc");
                                                else if (index == 2) i.setPackage("com.mxtech.videoplayer.pro");
                                                else if (index == 3) i.setPackage("com.bsplayer.bspandroid.free");
                                                // Reads the downloadUrl field when the task runs,
                                                // which holds the decoded link set above.
                                                i.setDataAndType(Uri.parse(downloadUrl), type);
                                                startActivity(i);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, 500);
                                    try {
                                        // The ad timer is cancelled before leaving so no
                                        // interstitial fires while the external app plays.
                                        adTimer.cancel();
                                    }catch (Exception e){e.printStackTrace();}
                                    finish();
                                }
                            } else {
                                // Cast path: the local player is hidden and the decoded link goes
                                // to castToRemote, which finishes the activity if no session or
                                // remote client is available.
                                videoPlayer.setVisibility(View.GONE);
                                castToRemote(finalUrl);
                            }
                        }
                            // The frame callback only posts SUCCESS; errors are counted in
                            // onLoadFinished alone, so a partially loaded frame never reports a
                            // failure.
                            if (playerReady) {
                                try {
                                    EventBus.getDefault().post(PlayerEvent.SUCCESS);
                                }catch (Exception e){e.printStackTrace();}
                            }
                        }
                    }
                });
            }
        }
        /**
         * Same extraction as onDocumentLoadedInFrame, repeated once the whole page finishes, which
         * catches player markup that was not yet present when the frame documents loaded.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (!playerReady && webView!=null) {
                webView.evaluateJavascript("(function(){var el = document.getElementById('player'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {

                    @Override
                    public void onReceiveValue(Object o) {
                        handleScriptResult((String) o);
                    }
                    void handleScriptResult(String scriptResult) {
                        if (scriptResult != null && scriptResult.length() >= 100) {
                            if (playerReady) return;
                            String html = null;
                            try {
                                html = StringEscapeUtils.unescapeJava(scriptResult);
                            }catch (Exception e){e.printStackTrace();return;}
                            org.jsoup.select.Elements elements = org.jsoup.Jsoup.parse(html).getElementsByTag("video");
                            if (elements.size() > 0) {
                                String link = elements.get(0).attr("src");
                                String finalUrl = URLDecoder.decode(link);
                                downloadUrl = finalUrl;

                                if (link != null && link.length() > 10 && link.contains("http")) playerReady = true;
                                try {
                                    App.getInstance().syncWatchedState((MediaItem) XMoviesSeriesEpisodePlayer.this.getIntent().getSerializableExtra("movie"), episodeIndex + 1);
                                }catch (Exception ex){ex.printStackTrace();}
                            // Same three-way choice as the frame callback: in-app player, external
                            // app, or Cast receiver.
                            if (castSession == null) {
                                if (!App.getInstance().prefs.getBoolean("change_player", false)) {
                                    if (App.getInstance().subtitleServed) {
                                        try {
                                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                            int ipAddress = wm.getConnectionInfo().getIpAddress();
                                            String ipString = String.format(
                                                    "http://%d.%d.%d.%d:" + App.subWebServerPort,
                                                    (ipAddress & 0xff),
                                                    (ipAddress >> 8 & 0xff),
                                                    (ipAddress >> 16 & 0xff),
                                                    (ipAddress >> 24 & 0xff));
                                            ipString += "/sub";
                                                videoPlayer.setCaptions(Uri.parse(ipString), CaptionsView.CMime.SUBRIP);

                                        }catch (Exception e){e.printStackTrace();}
                                    }
                                    videoPlayer.setVisibility(View.VISIBLE);
                                    Uri uri = null;
                                    try {
                                        uri = Uri.parse(finalUrl);
                                    }catch (Exception e){e.printStackTrace();}
                                    if (uri != null && finalUrl != null && finalUrl.contains("http")) {
                                        videoPlayer.reset();
                                        videoPlayer.setSource(uri);
                                    } else {
                                        Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                                    }
                                } else if (playerReady) {
                                    new android.os.Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String type = "video/mp4";
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                int index = App.getInstance().prefs.getInt("player_index", 4);
                                                if (index == 0) i.setPackage("com.mxtech.videoplayer.ad");
                                                else if (index == 1) i.setPackage("org.videolan.vlc");
                                                else if (index == 2) i.setPackage("com.mxtech.videoplayer.pro");
                                                else if (index == 3) i.setPackage("com.bsplayer.bspandroid.free");
                                                i.setDataAndType(Uri.parse(downloadUrl), type);
                                                startActivity(i);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, 500);
                                    try {
                                        adTimer.cancel();
                                    }catch (Exception e){e.printStackTrace();}
                                    finish();
                                }
                            } else {
                                videoPlayer.setVisibility(View.GONE);
                                castToRemote(finalUrl);
                            }
                        }
                            // A usable link posts SUCCESS, which makes onMessageEvent load the
                            // backend page and hide the loader.
                            if (playerReady) {
                                try {
                                    EventBus.getDefault().post(PlayerEvent.SUCCESS);
                                }catch (Exception e){e.printStackTrace();}
                            } else {
                                // Report an error only on the second failed attempt
                                if (errorReported) {
                                    try {
                                        EventBus.getDefault().post(PlayerEvent.ERROR);
                                    }catch (Exception e){e.printStackTrace();}
                                }else {
                                    // The first failure is only recorded; e.g. a page that
                                    // finishes twice without a video src shows the error snackbar
                                    // on the second finish.
                                    errorReported = true;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Set by onPaused so the next onStarted skips the resume seeks once; onStarted clears it only
     * in the movie branch.
     */
    boolean wasPaused = false;
    /**
     * Movie length in ms, -1 until onStarted or the back-press save reads it from the player.
     */
    int duration = -1;
    /**
     * One Category per source, built in onCreate only for series; each holds that source's episode
     * list and a label with its episode count.
     */
    ArrayList<Category> servers;
    int serverIndex = 0;
    boolean loadingPending = false;
    /**
     * True once a usable link is found or playback starts; it gates extraction in both load
     * callbacks and playEpisode clears it so the next episode's page is extracted.
     */
    boolean playerReady = false;
    String url;
    XWalkView webView;
    ProgressBar loader;
    /**
     * Decoded link from the last extraction; it starts empty, so the length >= 10 checks keep
     * downloading disabled until a link exists.
     */
    String downloadUrl = "";
    int index = 0;
    boolean pendingFlag = false;
    private BetterVideoPlayer videoPlayer;
    CountDownTimer adTimer;
    /**
     * Same list object as App's subtitles, so the none entry added in onCreate is added to App's
     * list as well.
     */
    ArrayList<KeyedEntry> subtitles;
    /**
     * A single listener instance, so onPause removes the same object onResume added.
     */
    private final SessionManagerListener sessionListener = new SessionListener();
    private SessionManager sessionManager;
    private CastSession castSession;
    /**
     * Selected subtitle position in the dialog; it starts at 1, the first entry after the none
     * item, and names the served file in the SUB_READY URL.
     */
    int subtitleIndex = 1;
    /**
     * Suppresses auto-advance for one completion; it is cleared by the first onCompletion, by
     * playEpisode, or 10 s after onCreate.
     */
    boolean firstEpisodeGuard = true;
    boolean playingFromEpisodes = false;
    InterstitialAd interstitialAd;
    /**
     * Maps key and motion events to the action numbers switched on in onKeyUp and
     * onGenericMotionEvent.
     */
    DpadMapper keyMapper;
    View decorView;

    /**
     * Only started and resumed sessions matter here: both call invalidateOptionsMenu so the menu
     * is rebuilt; the other callbacks do nothing.
     */
    private class SessionListener implements SessionManagerListener {

        public void onSessionStarting(Session session) {
        }

        public void onSessionStarted(Session session, String sessionId) {
            invalidateOptionsMenu();
        }

        public void onSessionStartFailed(Session session, int error) {
        }

        public void onSessionEnding(Session session) {
        }

        public void onSessionResuming(Session session, String sessionId) {
        }

        public void onSessionResumed(Session session, boolean wasSuspended) {
            invalidateOptionsMenu();
        }

        public void onSessionResumeFailed(Session session, int error) {
        }

        public void onSessionSuspended(Session session, int reason) {
        }

        public void onSessionEnded(Session session, int error) {
        }
    }

    /**
     * Loads the given link on the current Cast receiver with title, episode label and poster
     * images from the intent, then waits for the first status update to open
     * ExpandedCastControlsActivity and finish. Without a session or a remote client the activity
     * just finishes.
     */
    void castToRemote(String url) {
        if (castSession == null) {
            finish();
        }else {

            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {finish();return;}

            // Removes itself after the first status update, so the expanded controls activity is
            // started only once per cast.
            final RemoteMediaClient.Listener listener = new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {
                    Intent intent = new Intent(XMoviesSeriesEpisodePlayer.this, ExpandedCastControlsActivity.class);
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
            };
            remoteMediaClient.addListener(listener);

            String movieTitle = getIntent().getStringExtra("title_simple");
            String poster = getIntent().getStringExtra("img_url");
            MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metaData.putString(MediaMetadata.KEY_TITLE, movieTitle);
            // The subtitle line is the episode extra when present, otherwise a fixed label.
            metaData.putString(MediaMetadata.KEY_SUBTITLE, getIntent().getStringExtra("episode") != null ? getIntent().getStringExtra("episode") : "FreeFlix HQ");
            metaData.addImage(new WebImage(Uri.parse(poster)));
            String custom_url = getIntent().getStringExtra("BIG_POSTER_URL");
            // The large poster is added as a second image only if it looks like a URL: longer than
            // 15 characters and containing http.
            if (custom_url != null && custom_url.length() > 15 && custom_url.contains("http"))
            metaData.addImage(new WebImage(Uri.parse(custom_url)));
            MediaInfo mediaInfo = new MediaInfo.Builder(url)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(metaData)
                    .build();

            // Autoplay is on and playback starts at position 0 ms.
            remoteMediaClient.load(mediaInfo, true, 0);
        }
    }

    /**
     * Posted by hideControlsRunnable five seconds after the controls appear; hides them only if
     * they are still shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerActivity.ControlsVisibility event) {
        if (videoPlayer.isControlsShown()) videoPlayer.hideControls();
    }

    /**
     * Both outcomes hide the loader. SUCCESS loads a backend page into the web view; the resource
     * client sees that load too, but playerReady is already true, so nothing is extracted from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent event) {
        if (event == PlayerEvent.ERROR) {
            try {
                Snackbar.make(findViewById(R.id.activity_web_player), getString(R.string.not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
            }catch (Exception e){e.printStackTrace();}
        }
        else if (event == PlayerEvent.SUCCESS) {

                    if (webView!=null) webView.loadUrl(App.backendServer+"/licence/foo.php");
        }

        loader.setVisibility(View.GONE);
    }
    /**
     * Runs when a subtitle download finishes; the served path is /sub plus subtitleIndex, e.g.
     * index 2 gives /sub2, unlike the plain /sub path attached during extraction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubtitleResult event) {
        if (event.status == SubtitleResult.SubtitleStatus.SUB_READY) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            String ipString = String.format(
                    "http://%d.%d.%d.%d:" + App.subWebServerPort,
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
            ipString += "/sub"+subtitleIndex;
            String url = ipString;
            // Hides the loader shown by showSubtitleDialog while the download ran; any other
            // status leaves it visible.
            loader.setVisibility(View.GONE);
            try {
                videoPlayer.setCaptions(Uri.parse(url), CaptionsView.CMime.SUBRIP);
            }catch (Exception e){e.printStackTrace();}
        }
    }

    /**
     * Re-reads the Cast session, since one may have started while paused, and re-adds the
     * listener; if Cast setup failed in onCreate the null sessionManager is caught and logged.
     */
    @Override
    protected void onResume() {
        try {
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        }catch (Exception e){e.printStackTrace();}
        super.onResume();
    }

    /**
     * Removes the listener added in onResume so session callbacks stop while the activity is
     * paused.
     */
    @Override
    protected void onPause() {
        try {
            sessionManager.removeSessionManagerListener(sessionListener);
        }catch (Exception e){e.printStackTrace();}
        super.onPause();
    }

    /**
     * Calls App.endCheckin every time the activity stops; errors are only logged.
     */
    @Override
    protected void onStop() {
        try {
            App.getInstance().endCheckin();
        }catch (Exception e){e.printStackTrace();}
        super.onStop();
    }

    /**
     * Cancels the ad timer, which would otherwise keep firing after the activity is gone, and
     * unregisters from EventBus to match the register call in onCreate.
     */
    @Override
    protected void onDestroy() {
        try {
            adTimer.cancel();
        }catch (Exception e){e.printStackTrace();}
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Immersive flags are reapplied each time the window regains focus, e.g. after a dialog
     * closes, so the system bars stay hidden during playback.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }


    /**
     * Loads an episode: starts a subtitle search, resets extraction state, stores the indices and
     * loads the episode page, whose extraction then starts playback through PlayerResourceClient.
     * index and serverIndex are zero-based and must lie within servers and that source's episode
     * list.
     */
    public void playEpisode(int index, int serverIndex) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayer.hideControls();
            }
        },300);

        // With captions on, searches subtitles for the season and the one-based episode number,
        // e.g. index 4 searches episode 5; an id of 3 or fewer characters falls back to
        // computeKey.
        if (App.getInstance().prefs.getBoolean("captions",true) && movie.isSeries()) {
            if (movie.getId()!=null && movie.getId().length()>3)
            App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(), ""+(index+1));
            else
                App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(), ""+(index+1));
        }

        // Clearing playerReady re-enables extraction in both load callbacks for the new page;
        // clearing firstEpisodeGuard lets this episode's completion advance.
        playerReady = false;
        firstEpisodeGuard = false;
        episodeLoader.setVisibility(View.VISIBLE);
        playingFromEpisodes = true;
        episodeIndex = index;
        this.serverIndex = serverIndex;
        // This local url shadows the field; the field keeps the first page loaded from onCreate.
        String url = servers.get(serverIndex).episodes.get(index).url;
        playlist.clear();
        webView.loadUrl(url);

        // Remembers the last chosen episode name under the provider name followed by episode.
        App.getInstance().prefs.edit().putString(movie.getProvider()+"episode", servers.get(serverIndex).episodes.get(index).name).apply();

        // Reports watched state with the intent's movie extra and the one-based number; the
        // extraction callback reports it again once a link is found.
        try {
            MediaItem m = (MediaItem) getIntent().getSerializableExtra("movie");
            App.getInstance().syncWatchedState(m, index+1);
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onBuffering(int i) {}

    // Hides the loaders, then sets the episode title or restores the saved movie position
    @Override
    public void onStarted(BetterVideoPlayer player) {
        // Series show the one-based episode in the title, e.g. episodeIndex 2 gives Episode 3; the
        // resume seeks below apply to movies only.
        player.hideControls();
        playerReady = true;
        loader.setVisibility(View.GONE);
        episodeLoader.setVisibility(View.GONE);
        if (movie.isSeries()) {
            player.getToolbar().setTitle(movie.getTitle()+" - Episode "+(episodeIndex+1));
        }else {
                if (seekPending && !wasPaused) {
                    player.seekTo(seekPosition);
                    seekPending = false;
                }

            String movieUrl = getIntent().getStringExtra("movie_url");
            // Resumes a movie from the position saved by onPaused or the back-press dialog, minus
            // 5 s: a saved 125000 ms seeks to 120000, and -1 means nothing was saved. Skipped
            // right after a pause so continuing does not jump back.
            if (movieUrl!=null && movieUrl.length()>10 && !wasPaused) {
                int val = App.getInstance().prefs.getInt(movieUrl, -1);
                if (val>-1) {
                    val -= 5000;
                    player.seekTo(val);
                }
            }
            // Cleared here so only the start directly after a pause skips the seeks.
            wasPaused = false;
            try {
                // Cached for the back-press save, which stores it as the movie's progress length.
                duration = player.getDuration();
            }catch (Exception e){e.printStackTrace();}
        }

    }

    /**
     * The loader is shown here only while loadingPending is set.
     */
    @Override
    public void onPreparing(BetterVideoPlayer betterVideoPlayer) {
        if (loadingPending) {
            loader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the episode loader and asks the user to pick another source; if the snackbar cannot be
     * shown, a toast carries the same message.
     */
    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        try {
            episodeLoader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.player), R.string.player_failed_load_movie_switch_another_source_or_change_server_mess, Snackbar.LENGTH_LONG).show();
        }catch (Exception ex){e.printStackTrace();
        Toast.makeText(getBaseContext(), getString(R.string.player_failed_load_movie_switch_another_source_or_change_server_mess), Toast.LENGTH_LONG).show();

        }
    }

    // Schedules hiding the controls five seconds after they are shown
    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
        // Cancelling the previous task means only the latest show counts: controls shown at 0 s
        // and again at 3 s are hidden at 8 s. Hiding goes through EventBus and
        // onMessageEvent(ControlsVisibility) on the main thread.
        if (isShowing) {
            if (hideControlsRunnable != null) {
                mainHandler.removeCallbacks(hideControlsRunnable);
            }
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(PlayerActivity.ControlsVisibility.HIDE);
                }
            };
            mainHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    // Applies the saved volume and starts playback
    @Override
    public void onPrepared(BetterVideoPlayer player) {
        // Uses the same volume pref the volume keys write, default 1 for full volume, applied to
        // both channels before starting.
        Log.i("PLAYER_PREPARING","Prepared");
        float audioLevel = App.getInstance().prefs.getFloat("volume", 1f);
        player.setVolume(audioLevel,audioLevel);
        player.start();
    }

    // Moves on to the next episode of the current source
    @Override
    public void onCompletion(BetterVideoPlayer player) {
        // A completion while the guard is still set is consumed without advancing, e.g. one
        // arriving in the first 10 s before any playEpisode call.
        player.hideControls();
        if (movie.isSeries()) {

            if (firstEpisodeGuard) {
                firstEpisodeGuard = false;
            }else {
                // Advances within the same source only; after its last episode the size check
                // fails and nothing else is loaded.
                episodeIndex++;
                if (episodeIndex < servers.get(serverIndex).episodes.size()) {
                    playEpisode(episodeIndex, serverIndex);
                }
            }
        }
    }

    /**
     * Builds the screen and state, then starts extraction. The movie, servers and player must
     * exist before initWebView loads the page, since the resource client's callbacks use them, and
     * EventBus registration comes before the load so its posts have a subscriber.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xmovies_series_episode_player);
        try {
            // If Cast setup throws, sessionManager and castSession stay null, so playback stays
            // local and the calls in onResume and onPause are caught.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        }catch (Exception e){e.printStackTrace();}

        // Slides the volume overlay down and hides it; posted 2 s after each volume press.
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                volumeControl.startAnimation(slideDownAnimation);
                volumeControl.setVisibility(View.GONE);
            }
        };

        volumeSeekBar = findViewById(R.id.seekbar_volume);
        volumeIcon = findViewById(R.id.volume_icon_image_view);
        volumeControl = findViewById(R.id.volume_control_player);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_down);

        // Ends the first-episode guard 10 s after creation, whether or not playback has started.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                firstEpisodeGuard = false;
            }
        },10000);

        keyMapper  = new DpadMapper();
        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        subtitles = App.getInstance().subtitles;
        KeyedEntry none = new KeyedEntry(); none.key = getString(R.string.none_label); none.id = getString(R.string.none_label);
        // The none entry is prepended only when hasNoneSubtitle reports none present, so index 0
        // is the none option in the subtitle dialog.
        if (!App.getInstance().hasNoneSubtitle(subtitles)) subtitles.add(0, none);

        episodeLoader = findViewById(R.id.loader_episode);
        castButton = findViewById(R.id.cast_logo);
        loader = (ProgressBar) findViewById(R.id.loader);
        // Initialises ads with the app id and sets the interstitial unit; the first ad is only
        // requested when the timer first finishes and calls loadAd.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        decorView = getWindow().getDecorView();
        // Initial fullscreen flags; onWindowFocusChanged later applies the full immersive set.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (movie.isSeries()) {
            // a caller without a default source (-1, the x series) starts on the first
            serverIndex = Math.max(getIntent().getIntExtra("server_default_index", 0), 0);
            episodeIndex = getIntent().getIntExtra("episode_index", 0);
            servers = new ArrayList<>();
            // Each source arrives as a parcelable list extra named server0, server1 and so on, up
            // to servers_size; e.g. servers_size 2 with 10 episodes in server0 labels the first
            // source SOURCE 1 [10 Episodes].
            int size = getIntent().getIntExtra("servers_size",0);
            for (int i=0;i<size;i++){
                ArrayList arrayList = getIntent().getParcelableArrayListExtra("server"+i);
                Category c = new Category();
                c.name = "SOURCE "+(i+1)+" ["+arrayList.size()+" Episodes]";
                c.id = "";
                c.episodes = arrayList;
                servers.add(c);
            }
        }

        // Runs for App.interstitialTimeout ms at a time: each finish shows a loaded ad to non-pro
        // users or requests one, then restarts while adCount stays below App.maxRetries, e.g.
        // maxRetries 3 gives three finishes in all.
        adTimer = new CountDownTimer(App.interstitialTimeout, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (interstitialAd.isLoaded()) {
                    if (!App.isProUser) interstitialAd.show();
                    else loadAd();
                }
                else {
                    loadAd();
                }
                adCount++;
                if (adCount < App.maxRetries) adTimer.start();
            }
        };
        adTimer.start();

        videoPlayer = findViewById(R.id.player);
        videoPlayer.setHideControlsDuration(App.maxServerIndex);
        // Tapping the player only shows the controls; hiding is left to the 5 s task and the
        // hide-on-play setting.
        videoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoPlayer.showControls();
            }
        });
        // Series get the episodes menu and movies get the captions menu.
        if (movie.isSeries())
        videoPlayer.getToolbar().inflateMenu(R.menu.player_menu_xmov_series);
        else
            videoPlayer.getToolbar().inflateMenu(R.menu.player_menu_xmov_captions);
        // Close asks to confirm, episodes opens the source sheet with the current indices,
        // captions opens the subtitle picker, and download starts only once a link of at least 10
        // characters exists; returning false leaves the click unconsumed.
        videoPlayer.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId()==R.id.action_close){
                    final AlertDialog alertDialog = new AlertDialog.Builder(XMoviesSeriesEpisodePlayer.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                videoPlayer.stop();
                            }catch (Exception e){e.printStackTrace();}
                            finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); //Remove dialog
                        }
                    });
                    alertDialog.show();
                }
                else if(item.getItemId()==R.id.action_episodes){
                    EpisodeSourcesSheet sheet = new EpisodeSourcesSheet();
                    sheet.setData(servers, serverIndex, episodeIndex, XMoviesSeriesEpisodePlayer.this);
                    sheet.show(getSupportFragmentManager(), sheet.getTag());
                }
                else if (item.getItemId() == R.id.action_captions){
                   showSubtitleDialog();
                }

                if (item.getItemId() == R.id.action_download) {
                    if (downloadUrl != null && downloadUrl.length() >= 10)
                    App.getInstance().startDownload(XMoviesSeriesEpisodePlayer.this, Uri.parse(downloadUrl), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                }
                return false;
            }
        });

        videoPlayer.setHideControlsOnPlay(true);
        try {
            // The title extra is percent-decoded for display; a missing extra throws, is caught
            // and leaves the toolbar title unset.
            videoPlayer.getToolbar().setTitle(URLDecoder.decode(getIntent().getStringExtra("title")));
        }catch (Exception e){e.printStackTrace();}
        videoPlayer.setCallback(this);
        videoPlayer.enableSwipeGestures();

        webView = (XWalkView) findViewById(R.id.webview);
        // url holds the first page to extract from, loaded by initWebView below.
        url = getIntent().getStringExtra("url");
        index = getIntent().getIntExtra("index",0);
        EventBus.getDefault().register(this);
        initWebView(url);

        // With a Cast session the screen locks to portrait, the local player is hidden and the
        // cast logo and label appear; extraction then sends the link to the receiver.
        if (castSession!=null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoPlayer.setVisibility(View.GONE);
            castButton.setVisibility(View.VISIBLE);
            findViewById(R.id.cast_label).setVisibility(View.VISIBLE);
        }
        // With the external-player pref on, the in-app view stays hidden; extraction then launches
        // the other app and finishes.
        if (App.getInstance().prefs.getBoolean("change_player",false)){
            videoPlayer.setVisibility(View.GONE);
        }

        try {
            // One-time hint 60 s after creation that subtitles may be out of sync; skipped if
            // already acknowledged, if captions are off, if there were no subtitles at creation,
            // or if nothing is playing then. The dialog cannot be cancelled, and only its button
            // sets subtitle_info_done, so the hint returns in later sessions until pressed.
            if (!App.getInstance().prefs.getBoolean("subtitle_info_done",false) && App.getInstance().prefs.getBoolean("captions",true) && App.getInstance().subtitles.size()>0)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!videoPlayer.isPlaying()) return;
                        final AlertDialog alertDialog = new AlertDialog.Builder(XMoviesSeriesEpisodePlayer.this).create();
                        alertDialog.setTitle(getString(R.string.sub_not_Sync_label));
                        alertDialog.setCancelable(false);
                        alertDialog.setIcon(R.drawable.ic_action_closed_caption);
                        alertDialog.setMessage(getString(R.string.pick_another_sub_mess));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.got_it), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); //Remove dialog;
                                App.getInstance().prefs.edit().putBoolean("subtitle_info_done",true).apply();
                            }
                        });
                        try {
                            alertDialog.show();
                        }catch (Exception ex){ex.printStackTrace();}
                    }
                },60000);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Maps controller motion through keyMapper to the same actions as onKeyUp, except that action
     * 11 is consumed here without opening the options dialog. Seek steps are 20 s: at 65000 ms a
     * seek back goes to 45000.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int action = keyMapper.getDirection(event);

        switch (action){
            // Directional seeks act only while playing and prepared, otherwise they return false
            // so the event is not consumed; rewind and fast forward below seek unconditionally.
            case 1: // seek back
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        videoPlayer.seekTo(videoPlayer.getCurrentPosition() - 20000);
                        return true;
                    }catch (Exception e){e.printStackTrace(); return true;}
                } else
                    return false;

            case 2: // seek forward
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        videoPlayer.seekTo(videoPlayer.getCurrentPosition() + 20000);
                        return true;
                    }catch (Exception e){e.printStackTrace(); return true;}
                } else
                    return false;
            // Pauses when playing, starts only if prepared, and shows the controls in both cases.
            case 5: // play / pause
                try {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    } else if (videoPlayer.isPrepared()) {
                        videoPlayer.start();
                    }
                    videoPlayer.showControls();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 4:
                videoPlayer.showControls();
                return true;
            case 7: // rewind
                try {
                    videoPlayer.seekTo(videoPlayer.getCurrentPosition() - 20000);
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 6: // fast forward
                try {
                    videoPlayer.seekTo(videoPlayer.getCurrentPosition() + 20000);
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 9: // pause
                try {
                    videoPlayer.pause();
                    videoPlayer.showControls();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 8: // play
                try {
                    videoPlayer.start();
                    videoPlayer.showControls();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            // Raises the volume by 0.1 and caps it at 1, e.g. 0.95 becomes 1.0 and the bar shows
            // 100; the value is saved to the pref onPrepared reads. When nothing is playing, break
            // passes the event to super.
            case 0: // volume up
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_up));
                    }catch (Exception e){e.printStackTrace();}
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume",1);
                    volume+=0.1f;
                    if (volume >= 1) volume = 1;
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume,volume);
                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;
            // Lowers the volume by 0.1 with a floor of 0, e.g. 0.05 becomes 0; the mute icon is
            // set for anything below 0.1 and the bar shows volume * 100 truncated to an int.
            case 3: // volume down
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume",1);
                    volume-=0.1f;
                    if (volume <= 0) volume = 0;
                    if (volume < 0.1f) {
                        try {
                            volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_off));
                        }catch (Exception e){e.printStackTrace();}
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume,volume);
                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;
            // Back goes through onBackPressed, which asks before leaving.
            case 10: // back
                onBackPressed();
                return true;
            case 11: // menu
                return true;
        }

        return super.onGenericMotionEvent(event);
    }
    /**
     * Configures the XWalkView with scripts on, file-URL access off and automatic window opening
     * off, installs the resource client, then loads the page; the client must be set before
     * loadUrl so that load's callbacks reach it.
     */
    void initWebView(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PlayerResourceClient(webView));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        this.playlist.clear();
        if (webView!=null) webView.loadUrl(url);
    }

    /**
     * Handles remote and keyboard keys on release using keyMapper's action numbers; unmapped
     * actions, and volume actions while nothing plays, go to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int action = keyMapper.getDirection(event);

        switch (action){
            case 1: // seek back
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        videoPlayer.seekTo(videoPlayer.getCurrentPosition() - 20000);
                        return true;
                    }catch (Exception e){e.printStackTrace(); return true;}
                } else
                    return false;

            case 2: // seek forward
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    try {
                        videoPlayer.seekTo(videoPlayer.getCurrentPosition() + 20000);
                        return true;
                    }catch (Exception e){e.printStackTrace(); return true;}
                } else
                    return false;
            case 5: // play / pause
                try {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    } else if (videoPlayer.isPrepared()) {
                        videoPlayer.start();
                    }
                    videoPlayer.showControls();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 4:
                videoPlayer.showControls();
                return true;
            case 7: // rewind
                try {
                    videoPlayer.seekTo(videoPlayer.getCurrentPosition() - 20000);
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 6: // fast forward
                try {
                    videoPlayer.seekTo(videoPlayer.getCurrentPosition() + 20000);
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 9: // pause
                try {
                    videoPlayer.pause();
                    videoPlayer.showControls();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 8: // play
                try {
                    videoPlayer.start();
                    videoPlayer.showControls();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
            case 0: // volume up
                    if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                        try {
                            volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_up));
                        }catch (Exception e){e.printStackTrace();}
                        handler.removeCallbacks(hideVolumeRunnable);
                        volumeControl.setVisibility(View.VISIBLE);
                        volume = App.getInstance().prefs.getFloat("volume",1);
                        volume+=0.1f;
                        if (volume >= 1) volume = 1;
                        App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                        videoPlayer.setVolume(volume,volume);

                        volumeSeekBar.setProgress((int) (volume * 100));
                        handler.postDelayed(hideVolumeRunnable, 2000);
                        return true;
                    }
                    break;
            case 3: // volume down
                if (videoPlayer.isPlaying() && videoPlayer.isPrepared()) {
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume",1);
                    volume-=0.1f;
                    if (volume <= 0) volume = 0;
                    if (volume < 0.1f) {
                        try {
                            volumeIcon.setImageDrawable(volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_off));
                        }catch (Exception e){e.printStackTrace();}
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    videoPlayer.setVolume(volume,volume);

                    volumeSeekBar.setProgress((int) (volume * 100));
                    handler.postDelayed(hideVolumeRunnable, 2000);
                    return true;
                }
                break;
            case 10: // back
                onBackPressed();
                return true;
            // Menu opens the options dialog, the one action onGenericMotionEvent does not perform.
            case 11: // menu
                try {
                    showOptionsDialog();
                    return true;
                }catch (Exception e){e.printStackTrace(); return true;}
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Lists subtitles as image | key, with the none entry shown by its label, and preselects
     * subtitleIndex. Picking a new real entry shows the loader and starts a background download
     * whose SUB_READY result attaches the captions; picking none removes them. Needs the captions
     * pref on and a non-empty list.
     */
    void showSubtitleDialog() {
        if (!App.getInstance().prefs.getBoolean("captions",true)) {
            Toast.makeText(getBaseContext(), getString(R.string.please_turn_on_subtitles), Toast.LENGTH_LONG).show();
            return;
        }
        if (subtitles == null || subtitles.size() == 0) {
            Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
            return;
        }
        CharSequence[] subs = new CharSequence[subtitles.size()];
        for (int i=0;i<subtitles.size();i++){
            if (subtitles.get(i).key.equals(getString(R.string.none_label))) subs[i] = getString(R.string.none_label);
            else
            subs[i] = subtitles.get(i).image + " | " + subtitles.get(i).key ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_sub_label));
        // Turning subtitles off removes the captions but leaves subtitleIndex, so the same entry
        // is preselected next time.
        builder.setNegativeButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    videoPlayer.removeCaptions();
                    dialogInterface.dismiss();
                }catch (Exception e){e.printStackTrace();}
            }
        });
        builder.setSingleChoiceItems(subs, subtitleIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Re-picking the selected item just closes the dialog, so the same subtitle is not
                // downloaded again.
                if (subtitleIndex == i) dialogInterface.dismiss();
                else {
                    // Updated before the download so the SUB_READY handler builds /sub plus this
                    // index.
                    subtitleIndex = i;
                    if (subtitles.get(i).id.equals(getString(R.string.none_label))) {
                        try {
                            videoPlayer.removeCaptions();
                        }catch (Exception e){e.printStackTrace();}
                        dialogInterface.dismiss();
                    }
                    else {
                        loader.setVisibility(View.VISIBLE);
                        try {
                            App.getInstance().downloadSubtitleInBackground(subtitles.get(i).id, subtitles.get(i).url, subtitles.get(i));
                        }catch (Exception e){e.printStackTrace();}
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
        builder.show();
    }

    /**
     * Remote-friendly menu opened from the menu key; item positions 0 to 5 match the switch cases
     * below, so reordering the array means reordering the cases too.
     */
    void showOptionsDialog() {
        CharSequence[] options = new CharSequence[]{
                getString(R.string.play_label),
                getString(R.string.pause_label),
                 "Episodes",
                getString(R.string.open_subtitles_label),

                getString(R.string.download_label),
                getString(R.string.exit_label)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.options_label));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Controls are shown for every choice before it runs.
                    videoPlayer.showControls();
                }catch (Exception e){e.printStackTrace();}
                dialog.dismiss();
                switch (which) {
                    case 0:
                        try {
                            if (videoPlayer.isPrepared() && !videoPlayer.isPlaying())
                            videoPlayer.start();
                        }catch (Exception e){e.printStackTrace();}
                        break;
                    case 1:
                        try {
                            videoPlayer.pause();
                        }catch (Exception e){e.printStackTrace();}
                        break;
                    case 2:
                        // Episodes does nothing for a movie, since servers is only built for
                        // series.
                        if (movie.isSeries()) {
                            EpisodeSourcesSheet sheet = new EpisodeSourcesSheet();
                            sheet.setData(servers, serverIndex, episodeIndex, XMoviesSeriesEpisodePlayer.this);
                            sheet.show(getSupportFragmentManager(), sheet.getTag());
                        }
                        break;
                    case 3:
                        showSubtitleDialog();
                        break;
                    case 4:
                        // Download needs an extracted link of at least 10 characters, as in the
                        // toolbar menu.
                        if (downloadUrl != null && downloadUrl.length() >= 10)
                        App.getInstance().startDownload(XMoviesSeriesEpisodePlayer.this, Uri.parse(downloadUrl), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                        break;
                    case 5:
                        final AlertDialog alertDialog = new AlertDialog.Builder(XMoviesSeriesEpisodePlayer.this).create();
                        alertDialog.setTitle(getString(R.string.exit_label));
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    videoPlayer.stop();
                                }catch (Exception e){e.printStackTrace();}
                                finish();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,getString(R.string.no_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); //Remove dialog
                            }
                        });
                        alertDialog.show();
                        break;
                }
            }

        });
        builder.show();
    }

    /**
     * Asks before leaving. On yes it stops playback and the ad timer and, for movies with a
     * movie_url longer than 10 characters, saves the current position under that URL and the
     * duration under the URL plus progress, which onStarted reads back next time; then the normal
     * back action runs.
     */
    @Override
    public void onBackPressed() {
        videoPlayer.showControls();
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exit_label));
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //Remove dialog
                videoPlayer.stop();
                adTimer.cancel();
                if (!movie.isSeries()) {
                    String movieUrl = getIntent().getStringExtra("movie_url");
                    if (movieUrl!=null && movieUrl.length()>10) {
                        App.getInstance().prefs.edit().putInt(movieUrl, videoPlayer.getCurrentPosition()).apply();
                        // Duration is read now if onStarted never recorded it; -1 is stored if
                        // that read fails.
                        if (duration == -1){
                            try {
                                duration = videoPlayer.getDuration();
                            }catch (Exception e){e.printStackTrace();}
                        }
                        App.getInstance().prefs.edit().putInt(movieUrl+"progress", duration).apply();
                    }
                }
                XMoviesSeriesEpisodePlayer.super.onBackPressed();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,getString(R.string.no_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //Remove dialog
            }
        });

        alertDialog.show();
    }

    // Saves the current position and pauses playback
    @Override
    public void onPaused(BetterVideoPlayer player) {
        // Makes the next onStarted skip the resume seeks, so continuing after a pause keeps the
        // current position.
        wasPaused = true;
            String movieUrl = getIntent().getStringExtra("movie_url");
            if (movieUrl!=null && movieUrl.length()>10) App.getInstance().prefs.edit().putInt(movieUrl, player.getCurrentPosition()).apply();
            player.pause();
        try {
            // A pause cancels the pending auto-hide so the controls stay up while paused.
            if (hideControlsRunnable != null) {
                mainHandler.removeCallbacks(hideControlsRunnable);
            }
        }catch (Exception e){e.printStackTrace();}
    }

}
