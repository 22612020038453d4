package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /** The first search result of that server, as the search screen lists it. */
    private static MediaItem firstResult(String server, String query) throws Exception {
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        App.getInstance().prefs.edit().putString("server", server).apply();
        SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent().putExtra("query", query)).setup().get();
        StandIn.waitFor(() -> search.movies.size() > 0);
        return search.movies.get(0);
    }

    @Test
    public void cafeShowListsItsSourcesAndOpensTheChosenEpisode() throws Exception {
        MediaItem show = firstResult("8", "signal");
        SerieActivityCafe page = Robolectric.buildActivity(SerieActivityCafe.class, new Intent().putExtra("movie", show)).setup().get();
        StandIn.waitFor(() -> page.servers.size() == 2 && page.serverSpinner.getAdapter() != null);
        assertEquals(0, page.selectedServer);
        assertEquals(3, page.episodeList.getAdapter().getCount());

        page.episodeList.performItemClick(null, 1, 1);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(EpisodePlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(show.getProvider() + "#srv1-1017-2", opened.getStringExtra("url"));
        assertEquals(2, opened.getIntExtra("servers_size", 0));
        assertEquals(2, opened.getIntExtra("episode_number", 0));
        assertTrue(App.getInstance().downloadDatabase.isInHistory(show));
    }
}
