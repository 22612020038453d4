/*
 * Robolectric tests of the start path: what SplashScreenActivity launches on a first start, on a
 * TV device, on a later start and for a notification, and how MainActivity's home grid loads and
 * opens items. splash() advances the main looper's clock in 500 ms steps until the splash starts
 * something, then returns every intent started in that batch. home() builds MainActivity from one
 * of those intents and waits until its grid has items. The tests share the App prefs, so the tests
 * that pick a server first wait for first_launch_v4, making sure the first start's own choice
 * cannot overwrite theirs.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.HistoryEntry2;
import lanrimex.com.cinemax.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Called once before the tests, so the server the catalogue requests depend on is set up
        // first.
        StandIn.server();
    }

    /** The splash shown with these extras, its delay passed: the activities it started, in order. */
    private static List<Intent> splash(Intent intent) throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // The version label must end with ", v1.0".
        assertTrue(((TextView) splash.findViewById(R.id.version)).getText().toString().endsWith(", v1.0"));
        List<Intent> started = new ArrayList<>();
        // The 10 s bound is wall-clock time; on timeout the list comes back empty and the caller's
        // size or lookup checks fail.
        long end = System.currentTimeMillis() + 10000;
        while (started.isEmpty() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock forward 500 ms and runs the tasks that come due,
            // which is how the splash delay passes; the short sleep gives background threads real
            // time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
            // Drains every queued intent, so both activities of a first start are collected in one
            // round.
            for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) started.add(next);
        }
        return started;
    }

    private static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) names.add(intent.getComponent().getClassName());
        return names;
    }

    private static Intent find(List<Intent> intents, Class<?> activity) {
        // Returns the first intent for that activity class, or null when none was started.
        for (Intent intent : intents) if (intent.getComponent().getClassName().equals(activity.getName())) return intent;
        return null;
    }

    private static MainActivity home(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        // Returns only once the grid adapter reports at least one item.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return main;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : main.movies) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void firstStartShowsTheHomeCatalogueUnderTheIntro() throws Exception {
        List<Intent> started = splash(new Intent());
        // A first start launches exactly two activities, one of them the intro, and the home
        // screen behind it still loads titles.
        assertEquals(2, started.size());
        assertTrue(classes(started).contains(IntroActivity.class.getName()));
        assertTrue(titles(home(find(started, MainActivity.class))).size() > 0);
        // Read with a default of true, so the key must have been written as false.
        assertTrue(!App.getInstance().prefs.getBoolean("FSIntro", true));
    }

    @Test
    public void aTvDeviceGetsTheFireTvIntro() throws Exception {
        UiModeManager uiMode = (UiModeManager) App.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        // The shadow UiModeManager reports television mode, and App.isTvMode is recomputed from it
        // so it takes effect.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        App.isTvMode = App.getInstance().isTvDevice();
        try {
            List<Intent> started = splash(new Intent());
            assertTrue(classes(started).contains(IntroActivityFireTV.class.getName()));
            assertTrue(classes(started).contains(MainActivity.class.getName()));
        } finally {
            // a static the process would start without
            App.isTvMode = false;
        }
    }

    @Test
    public void laterStartListsTheChosenServerAndReloadsOnNewPrefs() throws Exception {
        // the first start's server statistics choose the server once; the user's choice comes after
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        // With the intro already seen, the splash launches only the home screen, which lists
        // server "4".
        App.getInstance().prefs.edit().putBoolean("FSIntro", false).putString("server", "4").apply();
        List<Intent> started = splash(new Intent());
        assertEquals(1, started.size());
        MainActivity main = home(started.get(0));
        // Every item from server "4" carries the "gomovies" source.
        for (MediaItem item : main.movies) assertEquals("gomovies", item.getSource());
        // most viewed first, as "popular" asks
        assertEquals(3, main.movies.size());
        assertEquals("Glass Frontier (2012)", main.movies.get(0).getTitle());

        // Changing the server and year prefs and calling reload() refills the list from server
        // "2", with every title containing "2014".
        App.getInstance().prefs.edit().putString("server", "2").putString("year", "2014").apply();
        main.reload();
        StandIn.waitFor(() -> main.movies.size() > 0);
        for (MediaItem item : main.movies) {
            assertEquals("fmovies_io", item.getSource());
            assertTrue(item.getTitle().contains("2014"));
        }
    }

    @Test
    public void notificationOpensTheHomeScreenWithTheAnnouncedItem() throws Exception {
        Intent deepLink = new Intent().putExtra("message", "http://backend.cinemax.test/images/poster.jpg")
                .putExtra("movie_id", "1003").putExtra("server", "2").putExtra("title", "New on server 2");
        List<Intent> started = splash(deepLink);
        // The home intent carries a MediaItem whose trailer field holds movie_id "1003", and whose
        // image path is built from the source "fmovies_io" and that id.
        MediaItem movie = (MediaItem) started.get(0).getSerializableExtra("movie");
        assertEquals("1003", movie.getTrailer());
        assertEquals("http://backend.cinemax.test/images/movies_fmovies_io/1003.jpg", movie.getImage());
        HistoryEntry2 recorded = App.getInstance().downloadDatabase.getNotifications().get(0);
        // The notification is also stored in the database with its title and the announced item.
        assertEquals("New on server 2", recorded.getTitle());
        assertEquals(movie.getTitle(), recorded.getItem().getTitle());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started.get(0)).setup().get();
        // MainActivity given that intent opens MovieDetailFMovies at once.
        assertEquals(MovieDetailFMovies.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Intent unknown = new Intent().putExtra("message", "poster").putExtra("movie_id", "9999").putExtra("server", "2").putExtra("title", "gone");
        started = splash(unknown);
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        // For id "9999" the splash still opens the home screen, but with no movie extra.
        assertNull(started.get(0).getSerializableExtra("movie"));
        assertNotNull(started.get(0));
    }

    @Test
    public void homeGridReadsItemsAsSearchDoesAndOpensThemBehindTheUpdateGate() throws Exception {
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        App.getInstance().prefs.edit().putString("server", "2").apply();
        // With server "2", no home title contains "Trailer".
        for (String title : titles(home(new Intent()))) assertTrue(!title.contains("Trailer"));
        App.getInstance().prefs.edit().putString("server", "3").apply();
        MainActivity main = home(new Intent());
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclerview);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailActivityCafe.class.getName(), opened.getComponent().getClassName());
        // On server "3" the first grid item opens MovieDetailActivityCafe, and the item's provider
        // ends with ">>720p".
        assertTrue(((MediaItem) opened.getSerializableExtra("movie")).getProvider().endsWith(">>720p"));
        MovieDetailActivityCafe page = Robolectric.buildActivity(MovieDetailActivityCafe.class, opened).setup().get();
        StandIn.waitFor(() -> page.streamSources.size() > 0 && page.movieLayout.getVisibility() == android.view.View.VISIBLE);
        Intent play = MovieDetailTest.play(page, page.movieLayout, 0);
        // MovieDetailTest.play returns the player intent, whose url is the first stream source's
        // value.
        assertEquals(page.streamSources.get(0).value, play.getStringExtra("url"));

        // A mandatory update is flagged in the prefs, so clicking the same item must be held back.
        App.getInstance().prefs.edit().putBoolean("update", true).putString("update_url", "https://secure.cinemax.test/apk/app.apk")
                .putBoolean("mandatory_update", true).apply();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // No activity starts; the update dialog is shown in its place.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.update_available_label), SearchTest.latestDialogTitle());
    }

    @Test
    public void aBlankQueryOpensNoSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.searchView.openSearch();
        // Reaches the search text field as the first child of the search view's first child.
        EditText input = (EditText) ((ViewGroup) main.searchView.getChildAt(0)).getChildAt(0);
        input.setText("  ");
        // A query of only spaces starts nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(main).getNextStartedActivity());
        input.setText("orbit");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A real query starts a search carrying it as the "query" extra.
        assertEquals("orbit", shadowOf(main).getNextStartedActivity().getStringExtra("query"));
    }
}
