/*
 * Takes the cartoon screens through the same steps as AnimeTest, reusing its filter,
 * pickSuggestion and pickInSheet helpers: the paged list, its genre filter, suggestions, search
 * results, the detail page and the cartoon player. Screens are built by Robolectric and fed by the
 * StandIn server. Each wait runs the main looper until the network answers land. A film's detail
 * page lists no episodes; it offers the page itself as its single file to play.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.LegacyItem;

@RunWith(RobolectricTestRunner.class)
public class CartoonTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    @Before
    public void firstStart() throws Exception {
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
    }

    @Test
    public void cartoonListPagesOnScrollFiltersAndSuggests() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_cartoons);
        CartoonListActivity list = Robolectric.buildActivity(CartoonListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Twenty titles on the first page, then two more once the grid is scrolled to position 19,
        // the last loaded item.
        StandIn.waitFor(() -> list.cartoons.size() == 20);
        list.recyclerView.scrollToPosition(19);
        StandIn.waitFor(() -> list.cartoons.size() == 22);

        // the cartoon filter has the genre and the year alone
        AnimeTest.filter(list, R.id.spinner_genre, 9);
        assertEquals("Family", App.getInstance().prefs.getString("genre_cartoon", ""));
        assertEquals("", App.getInstance().prefs.getString("type_anime", ""));
        // A new screen reads the saved genre and lists its 9 cartoons.
        CartoonListActivity family = Robolectric.buildActivity(CartoonListActivity.class).setup().get();
        StandIn.waitFor(() -> family.cartoons.size() == 9);

        Intent search = AnimeTest.pickSuggestion(family, family.searchView, "pirates");
        assertEquals(SearchResultActivtyCartoon.class.getName(), search.getComponent().getClassName());
        assertEquals("Pixel Pirates", search.getStringExtra("query"));
    }

    /** The cartoons that a search finds, once its results are in. */
    static SearchResultActivtyCartoon search(String query) throws Exception {
        SearchResultActivtyCartoon search = Robolectric.buildActivity(SearchResultActivtyCartoon.class,
                new Intent().putExtra("query", query)).setup().get();
        // Same end condition as the anime search: results arrive or the no-match dialog shows.
        StandIn.waitFor(() -> search.cartoonList.size() > 0 || ShadowDialog.getLatestDialog() != null);
        return search;
    }

    @Test
    public void cartoonSearchListsTheTitlesFoundOrSaysNone() throws Exception {
        SearchResultActivtyCartoon search = search("moon mice");
        assertEquals(1, search.cartoonList.size());
        // Lays out the rows so a view holder exists at position 0 before the click.
        shadowOf(Looper.getMainLooper()).idle();
        search.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(CartoonDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Moon Mice", ((LegacyItem) detail.getSerializableExtra("cartoon")).title);

        assertEquals(0, search("nothing like it").cartoonList.size());
        assertEquals("No cartoon found", SearchTest.latestDialogTitle());
    }

    @Test
    public void cartoonDetailListsEpisodesKeepsFavouritesAndPlays() throws Exception {
        // Search results are LegacyItem objects, passed to the detail page under the "cartoon"
        // extra.
        LegacyItem cartoon = search("galaxy").cartoonList.get(0);
        CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class, new Intent().putExtra("cartoon", cartoon)).setup().get();
        StandIn.waitFor(() -> detail.episodes.size() == 2);
        assertEquals("SOURCE 1  [ 2 episodes ]", detail.sources.get(0).name);
        // Episode names are "ep." followed by the number, so the second reads "ep.2".
        assertEquals("ep.2", detail.episodes.get(1).name);

        detail.addFavButton.performClick();
        assertTrue(App.getInstance().downloadDatabase.isFavorite(cartoon.toMediaItem()));

        detail.episodeGrid.performItemClick(null, 0, 0);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivityCartoon.class.getName(), play.getComponent().getClassName());
        // The url carries the cartoon id 305 and episode 1; the history entry is checked after
        // this play.
        assertEquals("http://sources.cinemax.test/media/sample.mp4?cartoon=305&ep=1", play.getStringExtra("url"));
        assertTrue(App.getInstance().downloadDatabase.isInHistory(cartoon.toMediaItem()));

        PlayerActivityCartoon player = Robolectric.buildActivity(PlayerActivityCartoon.class, play).setup().get();
        AnimeTest.pickInSheet(player, 1);
        // Index 1 is the second of the two episodes listed above.
        assertEquals(1, player.episodeIndex);

        // a film's page lists no episodes: the page itself plays
        CartoonDetailActivity film = Robolectric.buildActivity(CartoonDetailActivity.class,
                new Intent().putExtra("cartoon", search("fuzzy").cartoonList.get(0))).setup().get();
        StandIn.waitFor(() -> film.episodes.size() == 1);
        assertEquals("SOURCE 1  [ 1 File ]", film.sources.get(0).name);
        // The single file's url is the film's own page address, id 304.
        assertEquals("http://sources.cinemax.test/cartoon/304", film.episodes.get(0).url);
        // and the page is the film
        assertTrue(new java.net.URL(film.episodes.get(0).url).openConnection().getContentType().startsWith("application/octet-stream"));
    }
}
