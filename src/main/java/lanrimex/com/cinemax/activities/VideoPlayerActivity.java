/*
 * Full-screen video screen that plays either a video/ URI passed in by another app or a local file
 * described by the "dl" extra, or hands the item to an external player app and finishes. onCreate
 * sets up the ad countdown, toolbar menu and player callbacks, checks storage permission, then
 * takes one of the launch branches; onRequestPermissionsResult picks that work up again once
 * access is granted. Subtitles go through App: a file hash starts a search, showSubtitleDialog
 * lists App's shared track list and starts a download, and a SubtitleResult event on EventBus
 * attaches captions from a local web server address. Playback position is written to App's
 * preferences, keyed by the movie URL, and read back in onStarted to resume. Remote keys and
 * motion events become DpadMapper direction codes that seek, toggle playback or open dialogs.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.subtitle.CaptionsView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyedEntry;
import lanrimex.com.cinemax.model.TimedItem;
import lanrimex.com.cinemax.hashing.FileHasher;
import lanrimex.com.cinemax.helpers.DpadMapper;
import lanrimex.com.cinemax.helpers.SubtitleResult;

/**
 * Registered as the BetterVideoPlayer callback in onCreate, so onStarted, onPaused and
 * onToggleControls below receive player events. The EventBus registration made in onCreate is
 * undone in onDestroy.
 */
public class VideoPlayerActivity extends AppCompatActivity implements com.halilibo.bettervideoplayer.BetterVideoCallback {

    /**
     * Posted on EventBus by the delayed runnable in onToggleControls and received by
     * onMessageEvent(ControlsVisibility) on the main thread. The subscriber hides the controls
     * whatever value arrives, and only HIDE is posted in this class.
     */
    public enum ControlsVisibility {
        SHOW,
       HIDE
    }
    /**
     * Counts finished ad countdowns. The timer restarts only while this stays below
     * App.maxRetries, so with maxRetries of 3, onFinish runs three times and then stops.
     */
    int tickCount=0;
    BetterVideoPlayer videoPlayer;
    View decorView;
    DpadMapper keyMapper;
    /**
     * Used as the preference key for the saved position and as the text parsed into the source
     * URI. It stays empty when neither launch branch sets it, which fails the length > 10 checks,
     * so nothing is resumed or saved.
     */
    String movieUrl = "";
    /**
     * Same list object as App's subtitles field, taken once in onCreate. showSubtitleDialog
     * inserts a None entry into it, so that insertion is also seen through App.
     */
    ArrayList<KeyedEntry> subtitleTracks;
    CountDownTimer timer;
    InterstitialAd interstitialAd;
    ProgressBar progressBar;
    /**
     * Index into subtitleTracks. It marks the checked row in the picker and becomes the number in
     * the /sub path requested when a SubtitleResult arrives. With None inserted at 0, the default
     * of 1 is the first real track.
     */
    int selectedSubtitle=1;//0 will be def -> none
    Runnable hideControlsRunnable;
    /**
     * -1 means the length has not been read yet. onStarted fills it from the player; onBackPressed
     * reads it directly if playback never started, then saves it under movieUrl + "progress".
     */
    int duration = -1;
    /**
     * Set by onPaused and cleared at the end of onStarted, so a start that follows a pause skips
     * the seek back to the saved position.
     */
    boolean wasPaused = false;
    /**
     * Created with the activity on the main thread, so the hide runnables it posts run on the main
     * looper. Using one handler lets onToggleControls cancel the previous pending hide.
     */
    final Handler hideHandler = new Handler();

    boolean loaded = false;

    /**
     * Requests one interstitial. It is called at startup, after an ad closes, and from the
     * countdown when no ad is loaded or the user is pro, so a fresh ad is normally pending when
     * the next countdown ends.
     */
    private void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        this.progressBar = (ProgressBar) findViewById(R.id.loader);
        EventBus.getDefault().register(this);
        this.decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        subtitleTracks = App.getInstance().subtitles;
        keyMapper = new DpadMapper();

        // Only onFinish does anything; the one-second ticks are ignored. onFinish uses
        // interstitialAd and videoPlayer, which are assigned further down in onCreate, so both
        // must be set before the countdown ends.
        timer = new CountDownTimer(App.interstitialTimeout, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                // A loaded ad is shown only to non-pro users, with playback paused first. For pro
                // users the loaded ad is not shown and another load is requested instead.
                if (interstitialAd.isLoaded()) {
                    if(App.getInstance().isProUser){
                        loadAd();
                    }else{
                    videoPlayer.pause();//pause video before showing an ad
                    interstitialAd.show();
                    }
                } else {
                    loadAd();
                }
            // Counted on every finish, whether or not an ad was shown, so the number of countdowns
            // is capped by App.maxRetries regardless of ad state. When maxRetries is 1 or less,
            // exactly one countdown runs.
            tickCount++;
                if(tickCount<App.maxRetries){
                    timer.start();
                }

            }
        };
        timer.start();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Loading a new ad as soon as one closes keeps one ready for the next countdown finish.
        interstitialAd.setAdListener(new AdListener() {
            @Override public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();
        videoPlayer = (BetterVideoPlayer) findViewById(R.id.player);
        videoPlayer.setHideControlsDuration(App.maxServerIndex);
        videoPlayer.setHideControlsOnPlay(true);//when you start to play video, hide the controls automatically
        videoPlayer.getToolbar().inflateMenu(R.menu.menu_player_simple);//simple menu
        // Captions opens the subtitle picker; close asks for confirmation. Unlike onBackPressed,
        // confirming here stops and finishes without writing the playback position to preferences.
        videoPlayer.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_captions) {
                    showSubtitleDialog();
                } else if (item.getItemId() == R.id.action_close) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {


                        }
                    });
                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                videoPlayer.stop();//stop the video
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            VideoPlayerActivity.this.finish();//finish the activity

                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                return false;
            }
        });
        videoPlayer.setCallback(this);
        videoPlayer.enableSwipeGestures();

        videoPlayer.enableSwipeGestures();
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Request code 100 must match the case in onRequestPermissionsResult. That handler
            // repeats the video/ intent branch once access is granted, and recreates the screen
            // for an internal launch, because onCreate returns here without playing anything.
            if (ContextCompat.checkSelfPermission(VideoPlayerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                /*get the Read_only access first...*/
                ActivityCompat.requestPermissions(VideoPlayerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;//don't continue
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Two launch paths. A video/ MIME type means a URI came in the intent data; otherwise the
        // serializable "dl" extra describes a local file. With neither, nothing is played.
        final Intent intent = getIntent();
        Uri data = intent.getData();
        String type = intent.getType();

        if(type!=null && type.indexOf("video/")!=-1){
            try {
                // A video type with no data throws here and lands in the outer catch, which shows
                // the loading-error snackbar.
                String rawUrl = data.toString();
                String decodedUrl;
                try {
                    // Decodes escapes across the whole URI, so "My%20Movie.mp4" becomes "My
                    // Movie.mp4" and a '+' becomes a space. The decoded text is what gets parsed,
                    // hashed and used as the preference key. If decoding fails, onCreate returns
                    // with nothing playing.
                    decodedUrl = URLDecoder.decode(rawUrl, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                movieUrl = decodedUrl;

                try {
                    videoPlayer.getToolbar().setTitle(data.getLastPathSegment());
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Runs only when the captions preference is on (default true), and runs on the
                // main thread before the source is set. The hash is handed to
                // App.searchSubtitlesByHash. An IOException while reading the file only skips the
                // search.
                if(App.getInstance().prefs.getBoolean("captions",true)) {
                    // Strips the scheme prefix to get a filesystem path. The three-slash form is
                    // removed first, so the two-slash replace only changes URIs written with two
                    // slashes.
                    File file = new File(movieUrl.replace("file:///", "").replace("file://",""));//file://, file:///
                    FileHasher hasher = new FileHasher();
                    try {
                        String fileHash = hasher.computeHash(file);
                        App.getInstance().searchSubtitlesByHash(fileHash);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // change_player false (the default) plays in this screen. True hands the item to
                // an external app unless the intent carries the source_ extra.
                if(!App.getInstance().prefs.getBoolean("change_player",false)) {//default internal player(android's apps)
                    Uri myUri = null;
                    try {
                        myUri = Uri.parse(movieUrl);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // A URI is played only if it parsed and its text contains "http" anywhere.
                    // Anything else, including a file: URI, shows the loading-error toast instead.
                    if(myUri!=null && movieUrl!=null && movieUrl.contains("http"))
                        videoPlayer.setSource(myUri);
                    else
                        Toast.makeText(getBaseContext(),getString(R.string.error_loading_mov_mess),Toast.LENGTH_LONG).show();
                }else{
                    //external player preference
                    if(getIntent().getStringExtra("source_")!=null){
                        //called from selection menu, just play it internaly
                        Uri myUri = null;
                        try {
                            myUri = Uri.parse(movieUrl);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(myUri!=null && movieUrl!=null && movieUrl.contains("http"))
                            videoPlayer.setSource(myUri);
                        else
                        Toast.makeText(getBaseContext(),getString(R.string.error_loading_mov_mess),Toast.LENGTH_LONG).show();
                    }else {
                        // The view intent is built 500 ms later, while finish() runs right away
                        // below. player_index selects a package for values 0 to 3; the default 4,
                        // or any other value, sets none and leaves the choice to the system. If
                        // the intent resolves back to this activity, the source_ extra set to
                        // "self" makes it play internally instead of handing off again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    int index = App.getInstance().prefs.getInt("player_index", 4);
                                    if (index == 0) {//MX Player
                                        intent.setPackage("com.mxtech.videoplayer.ad");
                                    } else if (index == 1) {//VLC Player

                                        intent.setPackage("org.videolan.vlc");

                                    } else if (index == 2) {//MX Player Pro

                                        intent.setPackage("com.mxtech.videoplayer.pro");
                                    } else if (index == 3) {//BS Player
                                        intent.setPackage("com.bsplayer.bspandroid.free");
                                    }

                                    intent.putExtra("source_", "self");
                                    // The MIME type is always video/mp4, whatever the file's real
                                    // format, so handlers are matched against that type.
                                    intent.setDataAndType(Uri.parse(movieUrl), "video/mp4");
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 500);
                        try {
                            // Cancelling keeps an ad countdown from firing for a screen that is
                            // closing.
                            timer.cancel();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        VideoPlayerActivity.this.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_loading_mov_mess), Snackbar.LENGTH_LONG).show();
            }

        }else {
            /**called internally*/
            TimedItem item = (TimedItem) intent.getSerializableExtra("dl");
            if (item != null) {
                if(App.getInstance().prefs.getBoolean("captions",true)) {
                    File file = new File(item.getName());
                    FileHasher hasher = new FileHasher();
                    try {
                        String fileHash = hasher.computeHash(file);
                        App.getInstance().searchSubtitlesByHash(fileHash);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    videoPlayer.getToolbar().setTitle(item.getUrl());
                }catch (Exception e){
                    e.printStackTrace();
                }
                movieUrl = "file:///" + item.getName();

                if(!App.getInstance().prefs.getBoolean("change_player",false)) {//default internal player(android's apps)
                    // This branch sets the source directly, with no "http" check, since the URI is
                    // always built from the file path.
                    videoPlayer.setSource(Uri.parse("file:///" + item.getName()));
                }else{
                    //external player preference
                    if(getIntent().getStringExtra("source_")!=null){
                        //called from selection menu, just play it internaly
                        videoPlayer.setSource(Uri.parse("file:///" + item.getName()));
                    }else {
                        final Uri videoUri;
                        if (Build.VERSION.SDK_INT >= 24) {
                         videoUri = FileProvider.getUriForFile(getBaseContext(),
                                 getApplicationContext().getPackageName() + ".provider",
                                 new File(item.getName()));
                        } else {
                            videoUri = Uri.parse(movieUrl);
                        }

                        // Same delayed hand-off as the video/ branch, but the URI is the
                        // FileProvider or file URI chosen above and finish() still runs
                        // immediately below.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    int index = App.getInstance().prefs.getInt("player_index", 4);
                                    if (index == 0) {//MX Player
                                        intent.setPackage("com.mxtech.videoplayer.ad");
                                    } else if (index == 1) {//VLC Player

                                        intent.setPackage("org.videolan.vlc");

                                    } else if (index == 2) {//MX Player Pro

                                        intent.setPackage("com.mxtech.videoplayer.pro");
                                    } else if (index == 3) {//BS Player
                                        intent.setPackage("com.bsplayer.bspandroid.free");
                                    }

                                    intent.putExtra("source_", "self");
                                    intent.setDataAndType(videoUri, "video/mp4");
                                    // Gives the receiving app read access to the content URI.
                                    // Without it, an external player could not open the
                                    // FileProvider URI.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 500);
                        try {
                            timer.cancel();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        VideoPlayerActivity.this.finish();
                    }
                }
            }
        }
    }
    /**
     * Only request code 100 is handled. grantResults[0] belongs to READ_EXTERNAL_STORAGE, the
     * first permission requested; the write result is not checked.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {//video playback access
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission was granted
                    final Intent intent = getIntent();
                    Uri data = intent.getData();
                    String type = intent.getType();

                    // Repeats the playback and hand-off steps of onCreate's video/ branch for the
                    // same intent, now that reading is allowed.
                    if(type!=null && type.indexOf("video/")!=-1){
                        try {
                            String rawUrl = data.toString();
                            final String decodedUrl;
                            try {
                                decodedUrl = URLDecoder.decode(rawUrl, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            movieUrl = decodedUrl;
                            if(!App.getInstance().prefs.getBoolean("change_player",false)) {//default internal player(android's apps)
                                Uri myUri = null;
                                try {
                                    myUri = Uri.parse(decodedUrl);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                //wrong formated url and wierd errors
                                if(myUri!=null && decodedUrl!=null && decodedUrl.contains("http"))
                                    videoPlayer.setSource(myUri);
                                else
                                    Toast.makeText(getBaseContext(),getString(R.string.error_loading_mov_mess),Toast.LENGTH_LONG).show();
                            }else{
                                //external player preference
                                if(getIntent().getStringExtra("source_")!=null){
                                    //called from selection menu, just play it internaly
                                    Uri myUri = null;
                                    try {
                                        myUri = Uri.parse(decodedUrl);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if(myUri!=null && decodedUrl!=null && decodedUrl.contains("http"))
                                        videoPlayer.setSource(myUri);
                                    else
                                        Toast.makeText(getBaseContext(),getString(R.string.error_loading_mov_mess),Toast.LENGTH_LONG).show();
                                }else {
                                    // Same delayed external launch as in onCreate, using the
                                    // decoded URL. decodedUrl is final so the runnable can capture
                                    // it.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                int index = App.getInstance().prefs.getInt("player_index", 4);
                                                if (index == 0) {//MX Player
                                                    intent.setPackage("com.mxtech.videoplayer.ad");
                                                } else if (index == 1) {//VLC Player

                                                    intent.setPackage("org.videolan.vlc");

                                                } else if (index == 2) {//MX Player Pro

                                                    intent.setPackage("com.mxtech.videoplayer.pro");
                                                } else if (index == 3) {//BS Player
                                                    intent.setPackage("com.bsplayer.bspandroid.free");
                                                }
                                                intent.putExtra("source_", "self");
                                                intent.setDataAndType(Uri.parse(decodedUrl), "video/mp4");
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, 500);
                                    try {
                                        timer.cancel();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    VideoPlayerActivity.this.finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_loading_mov_mess), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        //called internally: onCreate plays it, now that it can read the file
                        recreate();
                    }
                } else {
                    // permission denied
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_permission_not_granted_mess), Snackbar.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from touching the player and ad after destruction.
        // The unregister pairs with the register in onCreate, which also runs when onCreate
        // returns early for the permission request, so both calls are valid on that path too.
        timer.cancel();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks first. Yes stops playback, saves the position under
        // movieUrl and the length under movieUrl + "progress", then runs the default back
        // behavior. No only closes the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exit_label));
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    videoPlayer.stop();//stop the video
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    // Saving is skipped when movieUrl has 10 characters or fewer, including its
                    // initial empty value.
                    if(movieUrl!=null && movieUrl.length()>10){//save its position for later
                        App.getInstance().prefs.edit().putInt(movieUrl, videoPlayer.getCurrentPosition()).apply();

                        if(VideoPlayerActivity.this.duration==-1){//since we never played it
                            try {
                                VideoPlayerActivity.this.duration = videoPlayer.getDuration();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        App.getInstance().prefs.edit().putInt(movieUrl+"progress",VideoPlayerActivity.this.duration).apply();

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


                // Calls the superclass directly, because calling this class's onBackPressed again
                // would only show the dialog once more.
                VideoPlayerActivity.super.onBackPressed();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The up arrow leaves as Back does: it asks, then stops playback, keeps the position and
     * returns to the screen that opened the player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Focus comes back after dialogs, the interstitial or switching apps, and the system
            // bars may be visible by then. Reapplying full-screen, hidden-navigation and sticky
            // immersive flags hides them again, and a swipe then shows them only briefly.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Every key first shows the controls, even keys passed on to the superclass.
     * DpadMapper.getDirection turns the event into a code: 1 and 7 rewind 20 s, 2 and 6 skip ahead
     * 20 s, 5 toggles play and pause, 8 starts, 9 pauses, and 10 acts as Back. Code 0 offers the
     * subtitle picker, 3 and 11 are consumed with no action, and any other code goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        videoPlayer.showControls();
        boolean handled = true;
        int direction = keyMapper.getDirection(event);
        switch (direction) {
            case 0:
                // The neutral button carries the yes label and opens the picker; the positive
                // button carries the no label and only closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this).create();
                alertDialog.setTitle(getString(R.string.sub_caption_label));
                alertDialog.setMessage(getString(R.string.up_key_label));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showSubtitleDialog();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case 1:
                try {
                    // The target is the current position minus 20000 ms, so 50000 becomes 30000.
                    // It reaches seekTo without clamping, so within the first 20 s the target is
                    // negative.
                    int rewindPos = videoPlayer.getCurrentPosition() - 20 * 1000;//go back 20 seconds
                    videoPlayer.seekTo(rewindPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    int forswardPos = videoPlayer.getCurrentPosition() + 20 * 1000;//go fordward 20 secs
                    videoPlayer.seekTo(forswardPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
            case 11:

                break;
            case 4:
                videoPlayer.showControls();
                break;
            case 5:
                try {
                    // Only a prepared player is started, so the toggle does nothing to playback
                    // before the source is ready.
                    if (videoPlayer.isPlaying()/*isPlaying*/) {
                        videoPlayer.pause();//pause
                    } else if (videoPlayer.isPrepared()) {
                        videoPlayer.start();//start
                    }
                    videoPlayer.showControls();
                }catch (Exception e){e.printStackTrace();}

                break;
            case 6:
                try {
                    int forswardPos = videoPlayer.getCurrentPosition() + 20 * 1000;//go fordward 20 secs
                    videoPlayer.seekTo(forswardPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    int rewindPos = videoPlayer.getCurrentPosition() - 20 * 1000;//go back 20 seconds
                    videoPlayer.seekTo(rewindPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    videoPlayer.start();//start
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                try {
                    videoPlayer.pause();//pause
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                onBackPressed();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Same code-to-action mapping as onKeyDown, but for motion events. Controls are not shown for
     * every event here, only by codes 4, 5, 8 and 9.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = true;
        int direction = keyMapper.getDirection(event);
        switch (direction) {
            case 0:
                AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this).create();
                alertDialog.setTitle(getString(R.string.sub_caption_label));
                alertDialog.setMessage(getString(R.string.up_key_label));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showSubtitleDialog();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case 1:
                try {
                    int rewindPos = videoPlayer.getCurrentPosition() - 20 * 1000;//go back 20 seconds
                    videoPlayer.seekTo(rewindPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    int forswardPos = videoPlayer.getCurrentPosition() + 20 * 1000;//go fordward 20 secs
                    videoPlayer.seekTo(forswardPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
            case 11:

                break;
            case 4:
                videoPlayer.showControls();
                break;
            case 5:
                try {
                    if (videoPlayer.isPlaying()/*isPlaying*/) {
                        videoPlayer.pause();//pause
                    } else if (videoPlayer.isPrepared()) {
                        videoPlayer.start();//start
                    }
                    videoPlayer.showControls();
                }catch (Exception e){e.printStackTrace();}
                break;
            case 6:
                try {
                    int forswardPos = videoPlayer.getCurrentPosition() + 20 * 1000;//go fordward 20 secs
                    videoPlayer.seekTo(forswardPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    int rewindPos = videoPlayer.getCurrentPosition() - 20 * 1000;//go back 20 seconds
                    videoPlayer.seekTo(rewindPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    videoPlayer.start();//start
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                try {
                    videoPlayer.pause();//pause
                    videoPlayer.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                onBackPressed();

                break;

            default:
                handled = super.onGenericMotionEvent(event);
                break;
        }
        return handled;
    }

    /**
     * Shows a single-choice list built from subtitleTracks. If the captions preference (default
     * true) is off, or the list is null or empty, it shows a toast and returns.
     */
    void showSubtitleDialog(){

        if(!App.getInstance().prefs.getBoolean("captions",true)){
            Toast.makeText(getBaseContext(), getString(R.string.please_turn_on_subtitles), Toast.LENGTH_LONG).show();
            return;
        }
        //subtitles
        if((subtitleTracks==null) || (subtitleTracks!=null && subtitleTracks.size()==0)){

            Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A None entry goes to index 0 only when the first key is not already None and
            // App.hasNoneSubtitle reports none in the list. Repeated openings therefore never add
            // a second None row, and real tracks start at index 1.
            if ((subtitleTracks.size() > 0 && !subtitleTracks.get(0).key.equals(getString(R.string.none_label)))) {
                //add None to the subtitles
                KeyedEntry entry = new KeyedEntry();
                entry.key = getString(R.string.none_label);
                entry.id= getString(R.string.none_label);
              if(!App.getInstance().hasNoneSubtitle(subtitleTracks)){//if it doesn't exist already
                  subtitleTracks.add(0, entry);
              }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        CharSequence[] subtitles = new CharSequence[subtitleTracks.size()];
        for(int i=0;i<subtitleTracks.size();i++){
            if(subtitleTracks.get(i).key.equals(getString(R.string.none_label))){
                subtitles[i] = getString(R.string.none_label);
            }else {
                // Real rows read "image | key"; the None row shows only its label.
                subtitles[i] = subtitleTracks.get(i).image + " | " + subtitleTracks.get(i).key;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
        builder.setTitle(getString(R.string.select_sub_label));
        builder.setSingleChoiceItems(subtitles, selectedSubtitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int which) { //0,1,2...

                // Picking the row that is already selected only closes the dialog, so the same
                // track is not fetched twice.
                if(selectedSubtitle == which){
                    arg0.dismiss();

                }else {

                    selectedSubtitle = which;
                    // None is detected by its id and removes the captions. Any other row shows the
                    // spinner and asks App to download that entry by id and url. The
                    // SubtitleResult handler later hides the spinner and attaches the captions
                    // from /sub plus the index stored just above.
                    if (subtitleTracks.get(which).id
                            .equals(getString(R.string.none_label))) {
                        //handle None Case
                        try {
                            videoPlayer.removeCaptions();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        arg0.dismiss();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            App.getInstance().downloadSubtitleInBackground(subtitleTracks.get(which).id,
                                    subtitleTracks.get(which).url, subtitleTracks.get(which));
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        arg0.dismiss();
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
    public void onStarted(BetterVideoPlayer player) {
        // Seeks to the saved position only on a start that does not follow a pause; -1 means no
        // position was saved. It resumes 5000 ms early, so a saved 65000 seeks to 60000. A saved
        // value under 5000 gives a negative target.
        String url = movieUrl;
        if(url!=null && url.length()>10 && !wasPaused) {//resume

                int pos = App.getInstance().prefs.getInt(url, -1);
            if(pos>-1) {
                pos = pos-5000;//5 secs back...
                player.seekTo(pos);
            }

        }

        try {
            // The length is kept so onBackPressed can save it alongside the position.
            duration = player.getDuration();
        }catch (Exception e){
            e.printStackTrace();
        }
        wasPaused = false;
    }

    @Override
    public void onBuffering(int progressPercent) {

    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean controlsVisible) {
        // Each time the controls appear, any pending hide is cancelled and a new one is posted for
        // 5000 ms later, so the delay counts from the latest show. The hide travels through
        // EventBus to the main-thread subscriber below.
        if (controlsVisible) {
            if (hideControlsRunnable != null) {
                hideHandler.removeCallbacks(hideControlsRunnable);
            }

            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(ControlsVisibility.HIDE);
                }
            };
            hideHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }



    @Override
    public void onPaused(BetterVideoPlayer player) {//on paused
            wasPaused=true;
        // The key here comes from the movie_url extra rather than movieUrl. Without that extra, or
        // when it has 10 characters or fewer, nothing is written, but wasPaused is still set.
        String url = getIntent().getStringExtra("movie_url");
        if(url!=null && url.length()>10){//save its position for later
            App.getInstance().prefs.edit().putInt(url, player.getCurrentPosition()).apply();
        }
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {

    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ControlsVisibility event) {
       // Hides only if the controls are still shown, so a hide that arrives after they were
       // already closed does nothing.
       if(videoPlayer.isControlsShown()){
           videoPlayer.hideControls();//hide controls
       }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubtitleResult event) {
        // Only SUB_READY is acted on; any other status leaves the spinner as it was.
        if(event.status == SubtitleResult.SubtitleStatus.SUB_READY){
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            // subtitle is served by the local web server on this device's wifi address
            int ipAddress = wm.getConnectionInfo().getIpAddress();
                  // WifiManager gives the IPv4 address with the first octet in the lowest byte, so
                  // shifting by 0, 8, 16 and 24 prints dotted order: 0x0101A8C0 becomes
                  // 192.168.1.1. The & 0xff after each shift drops sign bits from the arithmetic
                  // shift. The path ends with selectedSubtitle, so the third row gives /sub2.
                  String  mIpAddress = String.format("http://%d.%d.%d.%d:"+ App.subWebServerPort,
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff))+"/sub"+selectedSubtitle;

            progressBar.setVisibility(View.GONE);
           try {
               // The captions are loaded as SubRip from that URL. A failure is only logged, and
               // the spinner is already hidden by this point.
               videoPlayer.setCaptions(Uri.parse(mIpAddress), CaptionsView.CMime.SUBRIP);

           }catch (Exception e){
               e.printStackTrace();
           }
        }
    }
}
