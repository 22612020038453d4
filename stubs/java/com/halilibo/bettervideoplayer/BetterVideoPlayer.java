/*
 * Stand-in for BetterVideoPlayer (not served): a video player view with a toolbar, controls that show
 * and hide, and captions, playing through the platform MediaPlayer. It starts playing once prepared.
 * On play the controls hide after the set duration; a tap on the video shows them, the next tap hides them.
 */
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.halilibo.bettervideoplayer.subtitle.CaptionsView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class BetterVideoPlayer extends RelativeLayout {
    private final Toolbar toolbar;
    private final CaptionsView captions;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private BetterVideoCallback callback;
    private boolean prepared;
    /** Where a stopped player stood: the platform player keeps its position after stop. */
    private int stoppedAt;
    private boolean controlsShown = true;
    private boolean hideControlsOnPlay;
    private int hideControlsDuration = 2000;
    private final Runnable hideControlsLater = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private final Runnable showCaptions = new Runnable() {
        @Override
        public void run() {
            if (prepared) captions.showAt(mediaPlayer.getCurrentPosition());
            main.postDelayed(this, 250);
        }
    };

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        toolbar = new Toolbar(context);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        captions = new CaptionsView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(captions, params);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing in this stub, unlike the library, where it turns on swipes over the video to
     * seek and to change the volume.
     */
    public void enableSwipeGestures() {
    }

    public void setHideControlsOnPlay(boolean hide) {
        hideControlsOnPlay = hide;
    }

    public void setHideControlsDuration(int millis) {
        hideControlsDuration = millis;
    }

    public void setSource(Uri source) {
        reset();
        stoppedAt = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (callback != null) callback.onPrepared(BetterVideoPlayer.this);
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callback != null) callback.onCompletion(BetterVideoPlayer.this);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (callback != null) callback.onBuffering(percent);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (callback != null) callback.onError(BetterVideoPlayer.this, new Exception("MediaPlayer error " + what + ", " + extra));
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), source);
            if (callback != null) callback.onPreparing(this);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (callback != null) callback.onError(this, e);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void start() {
        if (!prepared) return;
        mediaPlayer.start();
        main.post(showCaptions);
        if (callback != null) callback.onStarted(this);
        if (hideControlsOnPlay) main.postDelayed(hideControlsLater, hideControlsDuration);
    }

    public void pause() {
        if (!isPlaying()) return;
        mediaPlayer.pause();
        if (callback != null) callback.onPaused(this);
    }

    public void stop() {
        if (prepared) {
            stoppedAt = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        }
        prepared = false;
    }

    public void reset() {
        main.removeCallbacks(showCaptions);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    public void seekTo(int position) {
        if (prepared) mediaPlayer.seekTo(position);
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : stoppedAt;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void setVolume(float left, float right) {
        if (mediaPlayer != null) mediaPlayer.setVolume(left, right);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controlsShown) hideControls();
            else showControls();
        }
        return true;
    }

    public void showControls() {
        main.removeCallbacks(hideControlsLater);
        controlsShown = true;
        toolbar.setVisibility(VISIBLE);
        if (callback != null) callback.onToggleControls(this, true);
    }

    public void hideControls() {
        controlsShown = false;
        toolbar.setVisibility(GONE);
        if (callback != null) callback.onToggleControls(this, false);
    }

    public boolean isControlsShown() {
        return controlsShown;
    }

    /** Loads the caption file on a background thread and shows its cues as the video plays. */
    public void setCaptions(final Uri source, CaptionsView.CMime mime) {
        // The mime argument is never read here; one cue pattern reads both formats, while the
        // library chooses its caption parser by this argument.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(source.toString()).openStream()) {
                    final String content = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            captions.setCaptions(content);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void removeCaptions() {
        captions.setCaptions("");
        captions.setText("");
    }
}
