/*
 * Adds an episode list to the player. onCreate reads "episodes" and "episode_index" into this
 * class's own fields and adds an Episodes entry to the toolbar. It also replaces the parent's menu
 * listener with one that handles that entry as well. playEpisode(int) sets the toolbar title and
 * plays one episode's link, and onCompletion walks the list until its end.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.dialogs.CartoonEpisodeSheet;
import lanrimex.com.cinemax.model.ParcelLink;

/**
 * Plays the episodes of a cartoon ("episodes", from "episode_index" on), one link each; the
 * episodes sheet switches between them.
 */
public class PlayerActivityCartoon extends PlayerActivity {
    /**
     * These fields hide the parent's fields of the same name. Methods here use these copies, while
     * the parent's onPrepared and loadEpisode use its own.
     */
    ArrayList<ParcelLink> episodes;
    int episodeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        episodes = getIntent().getParcelableArrayListExtra("episodes");
        episodeIndex = getIntent().getIntExtra("episode_index", 0);
        player.getToolbar().getMenu().add(0, R.id.action_episodes, 0, R.string.episodes_label);
        player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The episodes entry does nothing when no list came with the intent.
                if (item.getItemId() == R.id.action_episodes && episodes != null) showEpisodes();
                else if (item.getItemId() == R.id.action_captions) showSubtitleDialog();
                else if (item.getItemId() == R.id.action_close) finish();
                return false;
            }
        });
    }

    void showEpisodes() {
        CartoonEpisodeSheet sheet = new CartoonEpisodeSheet();
        sheet.setPlaybackData(episodes, episodeIndex, this);
        sheet.show(getSupportFragmentManager(), "episodes");
    }

    public void playEpisode(int position) {
        episodeIndex = position;
        // The title reads "title_simple", " - ", then the episode name.
        player.getToolbar().setTitle(getIntent().getStringExtra("title_simple") + " - " + episodes.get(position).name);
        play(episodes.get(position).url);
    }

    /** The next episode follows when one ends. */
    @Override
    public void onCompletion(com.halilibo.bettervideoplayer.BetterVideoPlayer player) {
        if (episodes != null && episodeIndex + 1 < episodes.size()) playEpisode(episodeIndex + 1);
        else finish();
    }
}
