/*
 * Full-screen channel player for the channel list passed in the launching intent, starting at the
 * intent's "index" extra. Switching channels works the same way from the buttons, list clicks and
 * errors: update channelIndex and the label, reset the view, show the loader and set the new URI.
 * onPrepared then hides the loader, marks the channel as having played, re-enables play/pause and
 * starts playback. The controls bar hides itself 6 seconds after the last interaction through
 * hideRunnable on the shared handler. A self-restarting timer checks for an interstitial ad until
 * onDestroy cancels it.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.helpers.DpadMapper;
import lanrimex.com.cinemax.model.ParcelItem;

public class ExoMediaActivity extends AppCompatActivity {
    private VideoView videoView;
    RelativeLayout channelsLayout, channelLogo;
    ListView channelList;
    private ArrayAdapter<ParcelItem> channelAdapter;
    RelativeLayout controlsLayout;
    MKLoader loader;
    TextView channelLabel;
    ImageButton playlistButton, previousButton, playPauseButton, nextButton, exitButton;
    ImageButton scaleButton;
    /**
     * Index into scaleTypes; starts at 1 so it matches the NONE scale that onCreate sets on the
     * view.
     */
    int scaleIndex=1;
    /**
     * Order the scale button cycles through, wrapping from the last entry back to the first.
     */
    ScaleType[] scaleTypes = new ScaleType[]{ScaleType.CENTER_CROP, ScaleType.NONE,ScaleType.FIT_CENTER};
    int[] emptyArray = new int[0];
    /**
     * Position in channels of the stream being played or loaded; every switch path wraps it back
     * into range before indexing the list.
     */
    int channelIndex=0;
    DpadMapper keyHelper = new DpadMapper();
    Animation slideUpAnim, slideDownAnim, slideLeftAnim, slideRightAnim, slideUpAnim2, slideDownAnim2;
    Handler handler = new Handler();
    /**
     * channels is the same list the adapter shows, so any change to it must be followed by
     * notifyDataSetChanged. The single Toast is reused, so a new error message replaces the one
     * already showing.
     */
    ArrayList<ParcelItem> channels;Toast toast;
    View decorView;
    /**
     * Slides the controls bar and channel logo out; posted by scheduleAutoHide and cancelled by
     * hideControls.
     */
    Runnable hideRunnable;
    boolean exiting=false;
    CountDownTimer adTimer;
    InterstitialAd interstitialAd;


    /**
     * Loads a fresh interstitial; called at startup, after each ad is closed, and whenever the
     * timer finds nothing to show or the user is pro.
     */
    private void requestAd(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Restarts the 6-second hide countdown only while the controls are showing. Removing the
     * pending runnable first means repeated taps push the hide back instead of queuing several
     * hides.
     */
    void scheduleAutoHide() {
        if(controlsLayout.getVisibility()== View.VISIBLE){
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 6000);
        }
    }

    /**
     * Hides the controls at once and cancels the pending auto-hide, so hideRunnable cannot replay
     * the slide-out animation on views that are already gone.
     */
    void hideControls(){
        if(controlsLayout.getVisibility()==View.VISIBLE){
            handler.removeCallbacks(hideRunnable);
            controlsLayout.startAnimation(slideDownAnim);
            controlsLayout.setVisibility(View.GONE);
            channelLogo.startAnimation(slideUpAnim2);
            channelLogo.setVisibility(View.GONE);
        }
    }


    /**
     * Losing focus fires the list's focus listener, which slides the channel panel away; back
     * presses and video taps close the panel this way.
     */
    void clearChannelFocus(){
        channelList.clearFocus();
    }

    @Override
    public void onBackPressed() {
        if(channelsLayout.getVisibility()== View.VISIBLE){
            clearChannelFocus();
            return;
        }else{
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.exit_label));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.setMessage(getString(R.string.stop_playback_exit_mess));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        videoView.stopPlayback();
                        videoView.release();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    ExoMediaActivity.super.onBackPressed();
                }
            });;
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });;
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_media);

        channelLabel = (TextView) findViewById(R.id.channel_label_textview);
        channelLogo = (RelativeLayout) findViewById(R.id.channel_logo);
        // Created once with empty text; the error handler sets the text before each show.
        toast = Toast.makeText(getBaseContext(),"",Toast.LENGTH_SHORT);

        scaleButton = (ImageButton) findViewById(R.id.scale_video);
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleAutoHide();
                // Steps through scaleTypes with wrap-around: from 1 (NONE) to 2 (FIT_CENTER), then
                // 3 reaches the length 3 and wraps to 0 (CENTER_CROP).
                scaleIndex++;
                if(scaleIndex>=scaleTypes.length)scaleIndex=0;
                videoView.setScaleType(scaleTypes[scaleIndex]);
            }
        });

        channelList = (ListView) findViewById(R.id.listview);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVolume(1.0f);
        videoView.setScaleType(ScaleType.NONE);
        exitButton = (ImageButton) findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(ExoMediaActivity.this).create();
                dialog.setTitle(getString(R.string.exit_label));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                dialog.setMessage(getString(R.string.stop_playback_exit_mess));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            videoView.stopPlayback();
                            videoView.release();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // Unlike the back paths, this ends the activity with finish() directly.
                        finish();
                    }
                });;
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });;
                dialog.show();


            }
        });
        // This list also backs the adapter and the error handler may remove entries from it, so
        // indexes into it can shift.
        channels = getIntent().getParcelableArrayListExtra("channels");
        // Gaining focus hides the controls so only the channel panel is showing; losing focus
        // slides the panel out.
        channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    channelsLayout.startAnimation(slideRightAnim);
                    channelsLayout.setVisibility(View.GONE);
                }else{
                    hideControls();
                }
            }
        });

        loader = (MKLoader) findViewById(R.id.loader);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = channels.get(position).url;
                // Moves channelIndex to the tapped row so next, previous and error recovery
                // continue from this channel.
                channelIndex=position;
                channelLabel.setText(channels.get(channelIndex).name);
                // Play/pause stays disabled until onPrepared fires for the new stream.
                playPauseButton.setEnabled(false);
                videoView.reset();
                loader.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(url));


            }
        });
        // The adapter shows each ParcelItem through its toString in rowTextView.
        channelAdapter = new ArrayAdapter<ParcelItem>(this,R.layout.simplerow, R.id.rowTextView, channels);
        channelList.setAdapter(channelAdapter);
        channelAdapter.notifyDataSetChanged();

        // Has no visibility check of its own; the check happens in scheduleAutoHide, which is the
        // only place that posts it.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                controlsLayout.startAnimation(slideDownAnim);
                controlsLayout.setVisibility(View.GONE);
                channelLogo.startAnimation(slideUpAnim2);
                channelLogo.setVisibility(View.GONE);
            }
        };

        channelsLayout =(RelativeLayout) findViewById(R.id.channels_rel);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls);
        decorView =getWindow().getDecorView();
        playlistButton = (ImageButton) findViewById(R.id.playlist);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        previousButton = (ImageButton) findViewById(R.id.previous);
        nextButton = (ImageButton) findViewById(R.id.next);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requesting focus first fires the list's focus listener, which hides the
                // controls; the selection then highlights the channel that is playing.
                channelList.requestFocus();
                try {
                    channelList.setSelection(channelIndex);
                }catch(Exception e){e.printStackTrace();}

                channelsLayout.setVisibility(View.VISIBLE);
                channelsLayout.startAnimation(slideLeftAnim);
            }
        });

        // Stays disabled until the first stream prepares, so pressing it cannot start a view that
        // has no stream.
        playPauseButton.setEnabled(false);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list there is nothing to toggle, and channelIndex would point past
                // the end.
                if(channels.size()==0)return;
                scheduleAutoHide();
                // Toggles between pause and start and swaps the icon to show what the next press
                // will do.
                if(videoView.isPlaying()){
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_media_play_dark);
                }else{
                    try {
                        videoView.start();
                        playPauseButton.setImageResource(R.drawable.ic_media_pause_dark);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(channels.size()==0)return;
                playPauseButton.setEnabled(false);
                scheduleAutoHide();
                channelIndex++;
                // Wraps past the end, e.g. with 5 channels index 4 becomes 5 and wraps to 0.
                if(channelIndex>=channels.size())channelIndex=0;
                if(channelIndex>=channels.size())channelIndex=0;
                channelLabel.setText(channels.get(channelIndex).name);
                String url = channels.get(channelIndex).url;

                videoView.reset();
                videoView.setVideoURI(Uri.parse(url));
                loader.setVisibility(View.VISIBLE);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(channels.size()==0)return;
                playPauseButton.setEnabled(false);
                scheduleAutoHide();
                channelIndex--;
                // Wraps below zero, e.g. with 5 channels index 0 becomes -1 and wraps to 4.
                if(channelIndex<0)channelIndex=channels.size()-1;
                if(channelIndex>=channels.size())channelIndex=0;
                channelLabel.setText(channels.get(channelIndex).name);
                String url = channels.get(channelIndex).url;
                videoView.reset();
                videoView.setVideoURI(Uri.parse(url));
                loader.setVisibility(View.VISIBLE);
            }
        });
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN ;
        // Initial fullscreen flags; onWindowFocusChanged later applies the fuller immersive set.
        decorView.setSystemUiVisibility(uiOptions);



        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Every channel switch ends here, so this is where the loader shown by the switch
                // paths is hidden again.
                loader.setVisibility(View.GONE);
                try {
                    // Marks the channel as having played at least once; the error handler reads
                    // this flag to decide between skipping and removing it.
                    channels.get(channelIndex).selected = true;
                }catch(Exception e){e.printStackTrace();}
                // Play/pause is enabled only now, once the new stream is ready.
                playPauseButton.setEnabled(true);
                playPauseButton.setImageResource(R.drawable.ic_media_pause_dark);
                videoView.start();
                scheduleAutoHide();
            }
        });


         slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideDownAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down2);
        slideUpAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up2);
        slideLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
        slideRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);

        // The starting channel comes from the intent's "index" extra, defaulting to 0.
        channelIndex = getIntent().getIntExtra("index",0);
        String link = getIntent().getStringExtra("url");
        String url = channels.get(channelIndex).url;
        channelLabel.setText(channels.get(channelIndex).name);
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnErrorListener(new com.devbrackets.android.exomedia.listener.OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                // An empty list means there is no channel to report or advance to.
                if(channels.size()==0)return true;
                toast.setText("Failed to load "+channels.get(channelIndex).name);
                toast.show();
                // A stream that has played before is kept and skipped. One that never prepared is
                // removed if the "prefs_remove_channel_tv" preference is on (default true), and
                // skipped otherwise. Removing leaves channelIndex pointing at the next entry.
                if(channels.get(channelIndex).selected){
                    // the stream has played before, so keep it and just play the next channel
                    channelIndex++;

                }else {
                    // the stream never prepared; remove it if the pref is set to true
                    if(App.getInstance().prefs.getBoolean("prefs_remove_channel_tv",true)) {
                        channels.remove(channelIndex);
                    } else {
                        channelIndex++;
                    }

                }

                // The list may have shrunk, so the adapter must refresh before the scroll below.
                channelAdapter.notifyDataSetChanged();
                // Every channel has been removed, so the loader is hidden and nothing more is
                // loaded.
                if(channels.size()==0){
                    loader.setVisibility(View.GONE);
                    return true;
                }
                // play the channel now at the current index
                if(channelIndex>=channels.size())channelIndex=0;
                try {
                    // Keeps the channel list in step with the channel now loading.
                    channelList.smoothScrollToPosition(channelIndex);
                }catch(Exception ex){ex.printStackTrace();}
                String url = channels.get(channelIndex).url;
                videoView.reset();
                loader.setVisibility(View.VISIBLE);
                channelLabel.setText(channels.get(channelIndex).name);
                videoView.setVideoURI(Uri.parse(url));
                return false;
            }
        });


        videoView.setScaleType(ScaleType.NONE);

        // When a stream ends, the same channel's URL is loaded again, and onPrepared starts it
        // once more.
        videoView.setOnCompletionListener(new com.devbrackets.android.exomedia.listener.OnCompletionListener() {
            @Override
            public void onCompletion() {
                String url = channels.get(channelIndex).url;

                videoView.setVideoURI(Uri.parse(url));
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the channel panel is open, a tap only closes it.
                if(channelsLayout.getVisibility() == View.VISIBLE){
                    clearChannelFocus();
                    return;
                }
                // If the controls are already showing, a tap only extends their time on screen.
                if(controlsLayout.getVisibility() == View.VISIBLE) {
                    scheduleAutoHide();
                    return;
                }
                // show controls
                controlsLayout.setVisibility(View.VISIBLE);
                controlsLayout.startAnimation(slideUpAnim);
                channelLogo.setVisibility(View.VISIBLE);
                channelLogo.startAnimation(slideDownAnim2);
                scheduleAutoHide();

            }
        });


        // The ad listener requests a replacement each time an ad is closed, so a loaded ad is
        // usually ready when the timer fires.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestAd();
            }
        });
        requestAd();
        // Interstitial ad timer: on every onFinish() it checks whether an ad is loaded;
        // Pro users only get a new ad requested, other users are shown the loaded ad.
        // The timer is restarted after every onFinish().
        adTimer = new CountDownTimer(App.sessionTimeout, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            // Runs every App.sessionTimeout ms. It shows a loaded ad to non-pro users and
            // otherwise requests a new one; restarting itself at the end makes it repeat until
            // onDestroy cancels it.
            public void onFinish() {
                if(interstitialAd.isLoaded()){
                    if(!App.getInstance().isProUser) {
                        interstitialAd.show();
                    }else{
                        requestAd();
                    }
                } else {
                    requestAd();
                }
                adTimer.start();
            }
        }.start();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // keyHelper turns the event into a direction code. Only codes 4, 10 and 11 are handled
       // here, and all other keys go to the default handling. The handled codes return true.
       switch(keyHelper.getDirection(event)){
           // Shows the controls and gives them focus so further keys move between the buttons.
           // Unlike the tap path, this runs even when the controls are already showing and replays
           // the animation.
           case 4:{
               // show controls
               controlsLayout.requestFocus();
               controlsLayout.setVisibility(View.VISIBLE);
               controlsLayout.startAnimation(slideUpAnim);
               channelLogo.setVisibility(View.VISIBLE);
               channelLogo.startAnimation(slideDownAnim2);
               scheduleAutoHide();

           }break;
           // Does the same as onBackPressed: closes the channel panel if it is open, otherwise
           // asks before stopping playback and leaving.
           case 10:
               // back: close the channel list or ask to exit
               if(channelsLayout.getVisibility()== View.VISIBLE){
                   clearChannelFocus();
                   return true;
               }else{

                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getString(R.string.exit_label));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
                });
                dialog.setMessage(getString(R.string.stop_playback_exit_mess));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            videoView.stopPlayback();
                            videoView.release();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        ExoMediaActivity.super.onBackPressed();
                    }
                });;
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });;
                    dialog.show();
               }
               break;
           // Toggles the channel panel. Opening it focuses the list (which hides the controls) and
           // selects the playing channel.
           case 11:
               // toggle the channels list
               if(channelsLayout.getVisibility()== View.VISIBLE){
                    channelsLayout.startAnimation(slideRightAnim);
                   channelsLayout.setVisibility(View.GONE);
                    return true;
               }
               channelList.requestFocus();
               try {
                   channelList.setSelection(channelIndex);
               }catch(Exception e){e.printStackTrace();}
               channelsLayout.setVisibility(View.VISIBLE);
               channelsLayout.startAnimation(slideLeftAnim);
               return true;
           default:
               return super.onKeyDown(keyCode, event);
       }
        return true;
    }





    @Override
    protected void onDestroy() {
        // The ad timer restarts itself, so it must be cancelled here or it would keep firing after
        // the activity is gone.
        if(adTimer!=null)adTimer.cancel();
        try {
            videoView.release();
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags whenever the window regains focus, for example after a
        // dialog closes, so the system bars stay hidden.
        if(hasFocus){
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

            decorView.setSystemUiVisibility(uiOptions);

        }

    }

}
