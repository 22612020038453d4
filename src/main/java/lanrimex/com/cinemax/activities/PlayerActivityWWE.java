/*
 * Plays a WWE show part by part. Each part's link is fetched from the backend by playerId and part
 * number and then handed to play. onCreate reads "id" and "size" and starts at the "part" extra
 * (default 1). The toolbar's episodes entry opens a sheet listing parts 1 to size, and a picked
 * row comes back through playEpisode. onCompletion advances one part at a time until part equals
 * size, then closes.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.dialogs.EpisodeSourcesSheet;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.ParcelLink;

/**
 * Plays the parts of a WWE show: the backend gives the link of each part of the show's player
 * ("id"), from "part" on, out of "size" parts.
 */
public class PlayerActivityWWE extends PlayerActivity {
    /**
     * Show id sent to the backend; part is the 1-based part playing and size the number of parts.
     */
    String playerId;
    int part;
    int size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerId = getIntent().getStringExtra("id");
        // Without "size" the show counts as one part.
        size = getIntent().getIntExtra("size", 1);
        player.getToolbar().getMenu().add(0, R.id.action_episodes, 0, R.string.episodes_label);
        player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_episodes) showParts();
                else if (item.getItemId() == R.id.action_captions) showSubtitleDialog();
                else if (item.getItemId() == R.id.action_close) finish();
                return false;
            }
        });
        playPart(getIntent().getIntExtra("part", 1));
    }

    void showParts() {
        // The sheet takes categories of links, so one category named PARTS holds a link per part
        // carrying only its name; a pick comes back as a position.
        Category show = new Category();
        show.name = "PARTS";
        for (int i = 1; i <= size; i++) {
            ParcelLink link = new ParcelLink();
            link.name = "PART " + i;
            show.episodes.add(link);
        }
        ArrayList<Category> parts = new ArrayList<>();
        parts.add(show);
        EpisodeSourcesSheet sheet = new EpisodeSourcesSheet();
        // part - 1 turns the 1-based part into the sheet's 0-based row.
        sheet.setData(parts, 0, part - 1, this);
        sheet.show(getSupportFragmentManager(), "parts");
    }

    public void playPart(final int part) {
        this.part = part;
        // Without a "title" extra the toolbar shows just "PART n"; a title "Show" at part 2 gives
        // "Show - PART 2".
        player.getToolbar().setTitle(getIntent().getStringExtra("title") == null ? "PART " + part : getIntent().getStringExtra("title") + " - PART " + part);
        String url = App.freeflixServer + "/projects/scripts/movies/v2/wwe_player.php?id=" + playerId + "&part=" + part;
        App.getInstance().addRequest(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String link) {
                // The response body is the link itself, trimmed of surrounding whitespace.
                play(link.trim());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure play is not called, so whatever was playing keeps playing.
                Toast.makeText(PlayerActivityWWE.this, R.string.show_not_avail_label, Toast.LENGTH_LONG).show();
            }
        }), "WWE_PART");
    }

    /** The parts sheet numbers its rows from 0. */
    @Override
    public void playEpisode(int position, int season) {
        // Row 0 maps to part 1.
        playPart(position + 1);
    }

    @Override
    public void onCompletion(com.halilibo.bettervideoplayer.BetterVideoPlayer player) {
        // With size 3, the end of part 1 plays part 2, and the end of part 3 closes the player.
        if (part < size) playPart(part + 1);
        else finish();
    }
}
