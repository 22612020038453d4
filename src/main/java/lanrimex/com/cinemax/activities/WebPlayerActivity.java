/*
 * Plays a web video page, passed as the "url" extra, in a fullscreen Crosswalk view and reacts to
 * downloads that the page starts. onCreate wires up the view, a repeating countdown that shows or
 * reloads an interstitial ad, and the current cast session. The download listener then offers a
 * cast-or-download dialog when a cast session exists, or a play-or-download dialog when the
 * "change_player" preference is on. Both dialogs can record the file size in the "dls" preference
 * set and start a download through App, or pass the link to a cast device or an external player.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.HashSet;
import java.util.Set;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.helpers.DpadMapper;

public class WebPlayerActivity extends AppCompatActivity {

    /**
     * Inflated from the layout in onCreate. It stays hidden behind progressLayout until
     * PageLoadClient reports the first finished load.
     */
    XWalkView webView;
    String url;
    LinearLayout progressLayout;
    View decorView;
    TextView loadingText;
    InterstitialAd interstitialAd;
    /**
     * Created and started in onCreate, and it restarts itself from onFinish until adRounds reaches
     * App.maxRetries. A confirmed back press and onDestroy cancel it.
     */
    CountDownTimer timer;
    /**
     * Counts finished countdown rounds. It is never reset, so the ad cycle runs at most
     * App.maxRetries rounds per activity instance.
     */
    int adRounds = 0;
    /**
     * Read once in onCreate and never refreshed. It stays null when no session is active or when
     * CastContext throws, and it decides which dialog a download opens.
     */
    private CastSession castSession;
    private SessionManager sessionManager;
    /**
     * Shared by every PageLoadClient callback, so the remote-help dialog appears at most once per
     * activity even when several pages finish loading.
     */
    boolean remoteHelpShown = false;


    DpadMapper inputHelper = new DpadMapper();


    /**
     * The interstitial is only requested here. Showing it happens in a later countdown round, once
     * isLoaded reports true.
     */
    private void loadInterstitialAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The argument is looked up as a package name. Any NameNotFoundException maps to false, so
     * only a successful lookup returns true.
     */
    private boolean isPackageInstalled(String uri) {
        boolean app_installed = false;
        try {
            getPackageManager().getPackageInfo(uri, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return app_installed;
    }

    /**
     * Sends a down event and then an up event at the view's top-left corner (0,0), the up timed
     * 100 ms after the down. A "touch" toast appears on every call.
     */
    void simulateTouch()
    {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        int x = 0;
        int y = 0;

        int metaState = 0;

        // This is the up event. It reuses downTime so that it pairs with the down event sent
        // below.
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState);
        Toast.makeText(getBaseContext(),"touch",Toast.LENGTH_SHORT).show();
        // The down event goes first so that the view receives a complete down/up pair rather than
        // a lone up.
        webView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, metaState));
        webView.dispatchTouchEvent(motionEvent);
    }


    /**
     * Uses the session captured in onCreate, so a session that connects after the activity started
     * is not seen here.
     */
    void castVideo(String videoLink) {
        castVideo(this, castSession, videoLink);
    }

    /** The same for any player: the activity's extras name the title and posters; it closes once the device plays. */
    static void castVideo(final Activity activity, CastSession castSession, String videoLink) {

        // With no session the activity simply closes and nothing is sent to a device.
        if (castSession == null ) {
            activity.finish();
        }else
        {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                // The activity stays open here, so the user can go back to the web player.
                Toast.makeText(activity, R.string.no_chromecast_found_mess, Toast.LENGTH_LONG).show();
            } else {
                // Registered before load() so that the first status update caused by the load
                // opens the expanded controls. The listener then removes itself, which makes the
                // handoff run only once.
                remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                    @Override
                    public void onStatusUpdated() {

                        Intent intent = new Intent(activity, ExpandedCastControlsActivity.class);

                        activity.startActivity(intent);

                        remoteMediaClient.removeListener(this);

                        activity.finish();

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

                // Title, poster, episode and big-poster values all come from the calling
                // activity's intent extras. The subtitle falls back to a fixed label when
                // "episode" is absent.
                final String title = activity.getIntent().getStringExtra("title_simple");
                final String img_url = activity.getIntent().getStringExtra("img_url");
                final MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                metaData.putString(MediaMetadata.KEY_TITLE,title);
                metaData.putString(MediaMetadata.KEY_SUBTITLE, activity.getIntent().getStringExtra("episode") != null ? activity.getIntent().getStringExtra("episode") :"FreeFlix HQ");
                if (img_url != null) metaData.addImage(new WebImage(Uri.parse(img_url)));
                String  imgUrlBig = activity.getIntent().getStringExtra("BIG_POSTER_URL");
                if (imgUrlBig != null && imgUrlBig.length() > 15 && imgUrlBig.contains("http"))
                {
                    metaData.addImage(new WebImage(Uri.parse(imgUrlBig)));
                }

                // The content type is always mp4, whatever the link actually serves.
                String  format = "video/mp4";
                MediaInfo mediaInfo = new MediaInfo.Builder(videoLink)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(format)
                        .setMetadata(metaData)
                        .build();
                // Autoplay is true and playback starts at position 0.
                remoteMediaClient.load(mediaInfo, true, 0);
            }
        }
    }

    /**
     * The positive button downloads the file and the negative button opens an external player.
     * fileSize is the content length reported by the download listener, as text.
     */
    void showPlayOrDownloadDialog(final String videoLink, final String fileSize)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.play_or_download_label));
        dialog.setIcon(R.drawable.play_circle);
        dialog.setMessage(getString(R.string.looks_activated_external_player_play_or_download_mess));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();

                try {
                    int permissionWrite = ContextCompat.checkSelfPermission(WebPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // On a denial the method only asks for the permissions. Nothing here resumes
                    // the download after a grant, so the user has to start it again.
                    if (permissionWrite == PackageManager.PERMISSION_DENIED)
                    {
                        Snackbar.make(findViewById(R.id.activity_web_player), R.string.please_grant_permissions_retry_mess, Snackbar.LENGTH_LONG).show();
                        // Permission was denied. Request permission
                        ActivityCompat.requestPermissions(WebPlayerActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                    else if (permissionWrite == PackageManager.PERMISSION_GRANTED)
                    {
                        // The stored set is copied before adding, because changing the instance
                        // returned by getStringSet is not reliably saved. Since it is a set, two
                        // downloads that both report 1048576 bytes leave a single entry.
                        Set<String> dlSet = new HashSet<>(App.getInstance().prefs.getStringSet("dls", new HashSet<String>()));
                        dlSet.add(""+fileSize);
                        App.getInstance().prefs.edit().putStringSet("dls",dlSet).apply();
                        App.getInstance().startDownload(WebPlayerActivity.this, Uri.parse(videoLink), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.play_external_player_mess), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Launching the player waits 200 ms after the dialog is dismissed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            Intent playIntent = new Intent(Intent.ACTION_VIEW);
                            // Indexes 0 to 3 pin the intent to one fixed player package each. The
                            // default of 4, or any other value, leaves the package unset, so the
                            // system picks a handler.
                            int index = App.getInstance().prefs.getInt("player_index",4);

                            if (index == 0)
                                playIntent.setPackage("com.mxtech.videoplayer.ad");
                            else if (index == 1)
                                playIntent.setPackage("org.videolan.vlc");
                            else if (index == 2)
                                playIntent.setPackage("com.mxtech.videoplayer.pro");
                            else if (index == 3)
                                playIntent.setPackage("com.bsplayer.bspandroid.free");

                            playIntent.setDataAndType(Uri.parse(videoLink), "video/mp4");
                            // If the pinned player is not installed, the failure lands in the
                            // catch below and the activity stays open. finish runs only after a
                            // successful launch.
                            startActivity(playIntent);
                            finish();

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                        }
                    }
                }, 200);
            }
        });
        dialog.show();
    }

    /**
     * Shown only when castSession was non-null in onCreate. The download branch is the same as in
     * showPlayOrDownloadDialog, and the other button casts the link.
     */
    void showCastOrDownloadDialog(final String videoLink, final String fileSize)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.cast_or_download_label));
        dialog.setIcon(R.drawable.ic_action_cast);
        dialog.setMessage(getString(R.string.looks_connected_chromecast_play_or_download_mess));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();

                try {
                    int permissionWrite = ContextCompat.checkSelfPermission(WebPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionWrite == PackageManager.PERMISSION_DENIED)
                    {
                        Snackbar.make(findViewById(R.id.activity_web_player), getString(R.string.please_grant_permissions_retry_mess), Snackbar.LENGTH_LONG).show();
                        // Permission was denied. Request permission
                        ActivityCompat.requestPermissions(WebPlayerActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                    else if (permissionWrite == PackageManager.PERMISSION_GRANTED)
                    {
                        Set<String> dlSet = new HashSet<>(App.getInstance().prefs.getStringSet("dls", new HashSet<String>()));
                        dlSet.add(""+fileSize);
                        App.getInstance().prefs.edit().putStringSet("dls",dlSet).apply();
                        App.getInstance().startDownload(WebPlayerActivity.this, Uri.parse(videoLink), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                    }


                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.play_on_chromecast_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(getBaseContext(),R.string.connecting_to_chromecast_label,Toast.LENGTH_LONG).show();

                // castVideo closes this activity once the device reports its first status after
                // the load.
                castVideo(videoLink);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. Only the positive button of this confirmation dialog reaches
        // super.onBackPressed, and the neutral button just closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.exit_label));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.setMessage(getString(R.string.stop_playback_exit_mess));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {

                di.dismiss();
                try {

                    if (timer !=null){
                        timer.cancel();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    try {
                        timer.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (webView != null)
                            webView.loadUrl(App.fooLink);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The qualified super call is needed inside the anonymous listener. It is the
                    // step that actually closes the activity.
                    WebPlayerActivity.super.onBackPressed();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_player);

        loadingText = (TextView)findViewById(R.id.loading);
        webView = (XWalkView)findViewById(R.id.webview);
        // The Mobile Ads SDK is initialized before the interstitial is created and given its unit
        // id.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        progressLayout = (LinearLayout)findViewById(R.id.progress_web);
        decorView = getWindow().getDecorView();

        try {
            // If CastContext throws, castSession stays null, so downloads take the external-player
            // path or are ignored.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);



        // The countdown runs for App.interstitialTimeout and its ticks do nothing. Nothing loads
        // an ad before the first onFinish, so round one always loads and a later round can show
        // it. For example, with maxRetries 3 the rounds raise adRounds to 1, 2 and 3, and after
        // the third one 3 < 3 fails and the cycle stops.
        timer = new CountDownTimer(App.interstitialTimeout,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (interstitialAd.isLoaded())
                {
                    // Pro users never see the ad, but a new ad is still requested each round.
                    if (!App.getInstance().isProUser)
                    {
                        interstitialAd.show();
                    }else
                    {
                        loadInterstitialAd();
                    }
                }else
                {
                    loadInterstitialAd();
                }
                adRounds++;
                if (adRounds < App.maxRetries)
                    timer.start();
            }
        };
        timer.start();



        // File URLs may not read other files or other origins. JavaScript, web databases and
        // script-opened windows are enabled.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setResourceClient(new PageLoadClient(webView));
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);


        url = getIntent().getStringExtra("url");

        // s is the download URL and l is the content length. Without a cast session and with
        // "change_player" off, the download event is ignored.
        webView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {


                if (castSession != null )
                {
                    // SHOW DIALOG DOWNLOAD OR PLAY ON TV
                    showCastOrDownloadDialog(s, ""+l);
                }else
                {
                    if (App.getInstance().prefs.getBoolean("change_player",false)) {
                        showPlayOrDownloadDialog(s, "" + l);
                    }
                }
            }


        });


        if (webView != null) {
            // Page loading starts only after the settings, resource client and download listener
            // are in place.
            webView.loadUrl(url);
        }
    }


    /**
     * On every finished load it swaps the progress layout for the web view and may schedule the
     * remote-help dialog.
     */
    class PageLoadClient extends XWalkResourceClient {

        boolean helpShown = false;
        public PageLoadClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onLoadFinished(XWalkView view, final String loadedUrl) {
            super.onLoadFinished(view, loadedUrl);

            progressLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // Checked before scheduling and again inside the runnable, because loads that finish
            // within 6 s of each other each schedule a runnable and only the first one may show
            // the dialog.
            if (!remoteHelpShown && !App.getInstance().prefs.getBoolean("done_shown_remote_helps", false))
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Evaluated 6 s after the load finishes. It applies only on TV, only for
                        // URLs containing the checked substring, only when the remote app
                        // package is missing, and only while no help has shown and the screen is open.
                        if (loadedUrl.contains("openload") && (App.isAndroidTv ||App.isTvMode))
                        {
                            // The activity may have started finishing during the 6 s delay, and
                            // another runnable may already have shown the help.
                            if (!remoteHelpShown && !isFinishing() && !isPackageInstalled("com.cetusplay.remotephone"))
                            {
                                // Set before building the dialog, so runnables that are still
                                // pending skip it.
                                remoteHelpShown = true;
                                AlertDialog alertDialog = new AlertDialog.Builder(WebPlayerActivity.this).create();

                                alertDialog.setTitle(getString(R.string.firetv_remote_title));
                                alertDialog.setIcon(R.drawable.ic_stat_settings_remote);
                                alertDialog.setMessage(getString(R.string.openload_firetv_remote_needed));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_cetus_player_label),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    // Opens the store page for the remote package in
                                                    // whatever app handles the link. A failure is only
                                                    // logged.
                                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cetusplay.remotephone"));
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });

                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.do_not_show_this_again_label),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Only this button saves the preference. The neutral
                                                // button hides the dialog just for this activity
                                                // instance, through remoteHelpShown.
                                                App.getInstance().prefs.edit().putBoolean("done_shown_remote_helps", true).apply();
                                            }
                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                // Not cancelable, so back or an outside tap cannot close it and
                                // one of the three buttons must be chosen.
                                alertDialog.setCancelable(false);

                                alertDialog.show();
                            }
                        }
                    }
                },6000);
            }

        }

        /**
         * Pass-through override, with no behaviour of its own.
         */
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        /**
         * Pass-through override, so every request loads normally.
         */
        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            return super.shouldInterceptLoadRequest(view, url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // true marks the key as handled. Other directions fall through to super, so keys the
        // mapper does not report as 0, 4 or 5 keep their default handling, back included.
        boolean result = true;
        // Directions 0, 4 and 5 from the mapper are turned into a touch on the player
        switch (inputHelper.getDirection(event)) {
            case 0:
                simulateTouch();
                break;
            case 4:
                simulateTouch();
                break;
            case 5:
                simulateTouch();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Same mapping as onKeyDown, applied to joystick and other generic motion events.
        boolean result = true;
        // Directions 0, 4 and 5 from the mapper are turned into a touch on the player
        switch (inputHelper.getDirection(event)) {
            case 0:
                simulateTouch();
                break;
            case 4:
                simulateTouch();
                break;
            case 5:
                simulateTouch();
                break;
            default:
                result = super.onGenericMotionEvent(event);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending onFinish from showing or loading an ad after the
        // activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        try {
            // Failures are only logged, so super.onStop always runs.
            App.getInstance().endCheckin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies a fixed visibility value every time the window regains focus, since
            // dialogs and system bars can clear the flags set in onCreate.
            decorView.setSystemUiVisibility(5894);
        }
    }
}
