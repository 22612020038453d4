/*
 * Stand-in for ExoMedia's VideoView (not served for android.support apps): plays a stream through the
 * platform MediaPlayer and starts once prepared. A reset or release drops an error not yet reported.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private Runnable pendingError;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * Only stored, and nothing here reads it; the library scales its video surface by this value.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setVideoURI(Uri uri) {
        reset();
        // No display or surface is ever attached to this platform player, so it plays only the
        // audio track and draws no video, unlike the library's view.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) onPreparedListener.onPrepared();
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) onCompletionListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (final Exception e) {
            // reported later, from the player, as the library does
            pendingError = new Runnable() {
                @Override
                public void run() {
                    pendingError = null;
                    if (onErrorListener != null) onErrorListener.onError(e);
                }
            };
            post(pendingError);
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void start() {
        if (prepared) mediaPlayer.start();
    }

    public void pause() {
        if (isPlaying()) mediaPlayer.pause();
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    public void stopPlayback() {
        if (prepared) mediaPlayer.stop();
        prepared = false;
    }

    public void reset() {
        release();
    }

    public void release() {
        if (pendingError != null) removeCallbacks(pendingError);
        pendingError = null;
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }
}
