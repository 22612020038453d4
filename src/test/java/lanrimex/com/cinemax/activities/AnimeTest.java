/*
 * Drives the anime screens under Robolectric against the StandIn server: the paged list with its
 * filter and search suggestions, the search results, the detail page with its sources, favourites
 * and history, and the players. The helpers filter, pickSuggestion and pickInSheet are also used
 * by CartoonTest. They act through the same menu items and views a user would tap, and idle the
 * main looper so queued work runs before the asserts. The server and the filter choices travel
 * through shared preferences: "server_anime", "type_anime" and "lang_anime". Each test first waits
 * for the first-launch flag, so it begins after the start-up's work has run.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import lanrimex.com.cinemax.dialogs.FilterDialog2;
import lanrimex.com.cinemax.model.StoredItem;

@RunWith(RobolectricTestRunner.class)
public class AnimeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    @Before
    public void firstStart() throws Exception {
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
    }

    /** Opens the filter of the screen from its menu, chooses that position of a spinner and saves. */
    static void filter(android.app.Activity screen, int spinner, int position) {
        shadowOf(screen).clickMenuItem(R.id.action_filter);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter dialog is found under an empty tag, the tag under which the screen adds it.
        FilterDialog2 filter = (FilterDialog2) screen.getFragmentManager().findFragmentByTag("");
        ((Spinner) filter.getView().findViewById(spinner)).setSelection(position);
        filter.getView().findViewById(R.id.save_but).performClick();
        // Idled again so work queued by the save has run before the caller asserts on preferences
        // or a reloaded list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the screen's search bar and taps its one suggestion: what that opens. */
    static Intent pickSuggestion(android.app.Activity screen, br.com.mauker.materialsearchview.MaterialSearchView searchView, String text) throws Exception {
        searchView.openSearch();
        // The bar is the search view's first child; its children are the text field at 0 and the
        // suggestion list at 1.
        ViewGroup bar = (ViewGroup) searchView.getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText(text);
        ListView suggestions = (ListView) bar.getChildAt(1);
        // Suggestions arrive from a network answer, so the test waits for the adapter to hold the
        // one expected row before clicking it.
        StandIn.waitFor(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        // The suggestion starts a new activity rather than filtering in place; callers assert on
        // the returned Intent.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void animeListPagesOnScrollFiltersAndSuggests() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_anime);
        AnimesListActivity list = Robolectric.buildActivity(AnimesListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The first page holds 20 titles; the scroll below fetches the next page, which brings the
        // total to 22.
        StandIn.waitFor(() -> list.animeList.size() == 20);
        assertEquals("Crimson Tide Academy", list.animeList.get(0).title);
        assertEquals("anime9", list.animeList.get(0).source);
        // the next page comes when the grid is scrolled to its end
        assertTrue(StandIn.server().requests.stream().noneMatch(r -> r.contains("get_anime_v2.php") && r.contains("page=1&lang=&server=1")));
        list.recyclerView.scrollToPosition(19);
        StandIn.waitFor(() -> list.animeList.size() == 22);

        // the filter keeps its choice and the list reloads with it: the films alone
        filter(list, R.id.spinner_type, 2);
        assertEquals("Movie", App.getInstance().prefs.getString("type_anime", ""));
        // A new screen, built without an intent, reads the saved type and lists only the 5 films.
        AnimesListActivity films = Robolectric.buildActivity(AnimesListActivity.class).setup().get();
        StandIn.waitFor(() -> films.animeList.size() == 5);
        assertTrue(films.animeList.get(0).isMovie());

        // a suggestion while typing opens its search
        Intent search = pickSuggestion(films, films.searchView, "lantern");
        // The query extra carries the suggestion's full title, "Lantern Road", not the typed text
        // "lantern".
        assertEquals(SearchResultActivtyAnime.class.getName(), search.getComponent().getClassName());
        assertEquals("Lantern Road", search.getStringExtra("query"));
    }

    /** The anime that a search (on the chosen server) finds, once its results are in. */
    static SearchResultActivtyAnime searchAnime(String server, String query) throws Exception {
        // The server is read from preferences when the screen is built, so it must be written
        // first.
        App.getInstance().prefs.edit().putString("server_anime", server).apply();
        SearchResultActivtyAnime search = Robolectric.buildActivity(SearchResultActivtyAnime.class,
                new Intent().putExtra("query", query)).setup().get();
        // Ends when results arrive or a dialog shows; a search with no match shows a dialog
        // instead of results, which the second half of the next test relies on.
        StandIn.waitFor(() -> search.animeList.size() > 0 || ShadowDialog.getLatestDialog() != null);
        return search;
    }

    @Test
    public void animeSearchListsTheTitlesFoundOrSaysNone() throws Exception {
        SearchResultActivtyAnime search = searchAnime("1", "road");
        assertEquals(1, search.animeList.size());
        assertEquals("Results for \"road\"", search.getSupportActionBar().getTitle());
        // a result opens its detail page, and its view is counted
        shadowOf(Looper.getMainLooper()).idle();
        search.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(AnimeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Lantern Road", ((StoredItem) detail.getSerializableExtra("anime")).title);
        java.util.List<String> requests = StandIn.server().requests;
        // Opening a result sends a separate view-count request; waiting for its exact path also
        // checks the source anime9 and the id 102 that were sent.
        StandIn.waitFor(() -> requests.contains("/projects/scripts/anime/add_view.php?source=anime9&id=102"));

        assertEquals(0, searchAnime("1", "nothing like it").animeList.size());
        assertEquals("No anime found", SearchTest.latestDialogTitle());
    }

    /** Opens the player's episode sheet and taps that episode in it. */
    static void pickInSheet(PlayerActivityCartoon player, int episode) {
        player.showEpisodes();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is a support DialogFragment under the tag "episodes", so its grid is found in
        // the fragment's dialog, not in the activity's views.
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) player.getSupportFragmentManager().findFragmentByTag("episodes");
        android.widget.GridView grid = (android.widget.GridView) sheet.getDialog().findViewById(R.id.listview);
        // The click is given the adapter's view for that position, with the position passed both
        // as position and as id.
        grid.performItemClick(grid.getAdapter().getView(episode, null, grid), episode, episode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void animeDetailListsServersAndEpisodesKeepsFavouritesAndPlays() throws Exception {
        // https on 443 is started because the episode's link is an https address, as the play url
        // asserted below shows.
        StandIn.server().startHttps(443);
        StoredItem anime = searchAnime("1", "lantern").animeList.get(0);
        AnimeDetailActivity detail = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("anime", anime)).setup().get();
        // the server whose link is active is chosen
        StandIn.waitFor(() -> detail.sources.size() == 2 && detail.episodes.size() == 4);
        // Index 1 is the second source, the one whose link is active; its name counts its 4
        // episodes.
        assertEquals(1, detail.selectedSourceIndex);
        assertEquals("SOURCE 2  [ 4 episodes ]", detail.sources.get(1).name);

        // Favourite and history entries are looked up with toMediaItem, the form in which the
        // database is queried.
        detail.addFavButton.performClick();
        assertTrue(App.getInstance().downloadDatabase.isFavorite(anime.toMediaItem()));
        shadowOf(detail).clickMenuItem(R.id.action_watch);
        assertTrue(App.getInstance().downloadDatabase.isInHistory(anime.toMediaItem()));

        detail.episodeGrid.performItemClick(null, 0, 0);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivityAnime.class.getName(), play.getComponent().getClassName());
        assertEquals("https://9anime.to/media/sample.mp4?anime=102&server=2&ep=1", play.getStringExtra("url"));
        // The played episode is saved under the provider name followed by "episode"; tapping the
        // first tile stores "1".
        assertEquals("1", App.getInstance().prefs.getString(anime.provider + "episode", ""));

        // the player's episode sheet switches to another episode
        PlayerActivityAnime player = Robolectric.buildActivity(PlayerActivityAnime.class, play).setup().get();
        pickInSheet(player, 2);
        assertEquals(2, player.episodeIndex);
        // Once an episode is picked the sheet is dismissed, so no fragment remains under
        // "episodes".
        assertTrue(player.getSupportFragmentManager().findFragmentByTag("episodes") == null);
    }

    @Test
    public void secondServersPageIsOneSourceOfLinksThatTheCartoonPlayerPlays() throws Exception {
        // With server 2 the detail page gives one source holding a single file, counted as "1
        // File". Playing it opens the cartoon player, not the anime player.
        StoredItem anime = searchAnime("2", "garden").animeList.get(0);
        AnimeDetailActivity detail = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("anime", anime)).setup().get();
        StandIn.waitFor(() -> detail.episodes.size() == 1);
        assertEquals("SOURCE 1  [ 1 File ]", detail.sources.get(0).name);
        assertEquals("Status: N/A", detail.status.getText().toString());
        detail.episodeGrid.performItemClick(null, 0, 0);
        assertEquals(PlayerActivityCartoon.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondServerDropsTypeAndLanguageOnEveryPageAndTilesShowTheirOwnTags() throws Exception {
        // Type and language are saved, yet the request awaited below carries both empty, showing
        // that server 2 leaves them out.
        App.getInstance().prefs.edit().putString("server_anime", "2").putString("type_anime", "Movie").putString("lang_anime", "Dub").apply();
        AnimesListActivity list = Robolectric.buildActivity(AnimesListActivity.class).setup().get();
        // Page 1 is asked for directly, so the wait checks that a later page, not just the first,
        // leaves out type and language.
        list.loadAnimes(1);
        java.util.List<String> requests = StandIn.server().requests;
        StandIn.waitFor(() -> requests.contains("/projects/scripts/movies/get_anime_v2.php?type=&genre=&year=&page=1&lang=&server=2"));

        // a recycled tile hides the tags that its new title lacks
        StoredItem tagged = new StoredItem();
        // Tags follow the kind after "---" separators: "TV" and "Sub" here, while the plain
        // "anime" below has none.
        tagged.type = "anime---TV---Sub";
        StoredItem plain = new StoredItem();
        plain.type = "anime";
        java.util.ArrayList<StoredItem> items = new java.util.ArrayList<>(java.util.Arrays.asList(tagged, plain));
        // A separate adapter over the two items lets one holder be bound twice, as happens when a
        // tile is recycled.
        lanrimex.com.cinemax.adapters.AnimeAdapter adapter = new lanrimex.com.cinemax.adapters.AnimeAdapter(list, items, list, 200);
        lanrimex.com.cinemax.adapters.AnimeAdapter.AnimeViewHolder tile = adapter.createHolder(list.recyclerView, 0);
        adapter.bindItem(tile, 0);
        assertEquals(android.view.View.VISIBLE, tile.tag2.getVisibility());
        adapter.bindItem(tile, 1);
        // Binding the untagged item must hide both tags shown by the first binding, or the
        // recycled tile would keep the previous title's tags.
        assertEquals(android.view.View.GONE, tile.tag1.getVisibility());
        assertEquals(android.view.View.GONE, tile.tag2.getVisibility());
    }
}
