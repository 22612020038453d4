/*
 * Plays a YouTube trailer whose video id arrives as the "id" intent extra. onCreate starts player
 * initialization with this activity as the listener; the success callback cues the video, and a
 * failure shows a toast.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import lanrimex.com.cinemax.R;

public class TrailerActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {

    YouTubePlayerView playerView;
    boolean restored = false;
    private YouTubePlayer player;
    String apiKey = "YOUR_YOUTUBE_API_KEY";

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (playerView != null) {
            player = youTubePlayer;
            player.addFullscreenControlFlag(8);
            restored = wasRestored;
            // A restored player keeps its own state, so the video is cued only on a fresh start.
            // cueVideo loads the video without starting playback.
            if (!restored) {
                player.cueVideo(getIntent().getStringExtra("id"));
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(TrailerActivity.this, R.string.failed_initialize_label, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trailer);
        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        playerView.initialize(apiKey, this);
    }
}
