/*
 * Robolectric tests drive the search results screen, the home page's filter dialog, the server
 * status chart and the mandatory update prompt against the StandIn server, which is started once
 * for the class. The search helper writes the "server" preference, builds the activity and polls
 * until results or a dialog appear, so every assertion runs only after the asynchronous load has
 * settled. The tests share App's preferences and Robolectric's latest dialog and toast, so a later
 * step sees what earlier steps wrote, such as parental_control being switched on partway through a
 * test. clickFirst must idle the main looper before it reaches into the grid.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import im.dacer.androidcharts.BarView;
import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.dialogs.FilterDialog;
import lanrimex.com.cinemax.model.MediaItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Called only for its effect, so the server is up before any test in the class builds an
        // activity.
        StandIn.server();
    }

    static SearchResultsActivity search(String server, String query) throws Exception {
        // Blocks until the app's first-launch step has set first_launch_v4, so the activity is
        // never built before that step has finished.
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        // The source is picked through the shared "server" preference rather than the intent, so
        // it stays set for any activity the same test builds later.
        App.getInstance().prefs.edit().putString("server", server).apply();
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent().putExtra("query", query)).setup().get();
        // Either outcome ends the wait: a non-empty movies list or any dialog, such as the
        // no-result one; callers then assert which of the two happened.
        StandIn.waitFor(() -> activity.movies.size() > 0 || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    /** The title of the latest dialog (the app's are the support library's). */
    static String latestDialogTitle() {
        // Returns null when no dialog has been shown yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The id is appcompat's alertTitle, so only support-library AlertDialogs yield a title;
        // any other dialog, or one without that view, gives null.
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static void clickFirst(SearchResultsActivity activity) {
        SuperRecyclerView list = (SuperRecyclerView) activity.findViewById(R.id.recyclerview);
        // Idling runs the pending layout so the RecyclerView has bound position 0; without it
        // findViewHolderForAdapterPosition can return null and the click would throw.
        shadowOf(Looper.getMainLooper()).idle();
        list.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    @Test
    public void searchFillsTheGridWithCleanTitlesAndSourcePosters() throws Exception {
        // Server "2" with query "moons" yields exactly one item, whose title has had any "Trailer"
        // text removed and whose poster points at the backend's per-source image path.
        SearchResultsActivity activity = search("2", "moons");
        assertEquals(1, activity.movies.size());
        MediaItem movie = activity.movies.get(0);
        assertFalse(movie.getTitle().contains("Trailer"));
        assertEquals("http://backend.cinemax.test/images/movies_fmovies_io/1003.jpg", movie.getImage());
        // The adapter must show the same single item that the activity's list holds.
        assertEquals(1, activity.adapter.getItemCount());
    }

    @Test
    public void parentalControlDropsAdultItemsAndNothingLeftSaysNoResult() throws Exception {
        // A first search with parental control off sets the baseline of one item, so the empty
        // result below can only come from the filter.
        assertEquals(1, search("3", "orbit").movies.size());
        App.getInstance().prefs.edit().putBoolean("parental_control", true).apply();
        SearchResultsActivity activity = search("3", "orbit");
        assertEquals(0, activity.movies.size());
        // Once the filter has removed every item, the no-result dialog is what ends the helper's
        // wait.
        assertEquals(activity.getString(R.string.no_result_mess), latestDialogTitle());
    }

    @Test
    public void aFlaggedTitleIsServedAsNotSafeForKids() throws Exception {
        MediaItem movie = search("4", "crimson").movies.get(0);
        // flagMovie reports its outcome only through a toast, so the test waits for the
        // movie_flagged text instead of checking a return value.
        App.getInstance().flagMovie(movie);
        StandIn.waitFor(() -> App.getInstance().getString(R.string.movie_flagged).equals(ShadowToast.getTextOfLatestToast()));
        App.getInstance().prefs.edit().putBoolean("parental_control", true).apply();
        // With the title flagged and parental control on, the same search now returns nothing.
        assertEquals(0, search("4", "crimson").movies.size());
        // a title the server does not have is not flagged
        movie.setTrailer("999");
        // After the trailer is changed to "999", the same call ends in the
        // error_occured_please_retry toast instead.
        App.getInstance().flagMovie(movie);
        StandIn.waitFor(() -> App.getInstance().getString(R.string.error_occured_please_retry).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openingAResultOpensTheDetailScreenOfItsSource() throws Exception {
        SearchResultsActivity activity = search("4", "glass");
        clickFirst(activity);
        // getNextStartedActivity removes the recorded intent from the shadow, so each intent can
        // be checked only once.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The opened detail screen receives the clicked MediaItem as a serializable "movie" extra,
        // identified here by its trailer "1009".
        assertEquals("1009", ((MediaItem) opened.getSerializableExtra("movie")).getTrailer());
        StandInServer server = StandIn.server();
        // Opening a result also sends an add_request for server 4; the request is polled for
        // because it is sent asynchronously.
        StandIn.waitFor(() -> server.requests.contains("/projects/scripts/movies/v2/add_request.php?server=4"));
    }

    /** Opens the home page's filter and picks server 4, the latest first and the family films. */
    private static View pickInFilter(MainActivity main, String tag) {
        // Each call passes its own tag, so findFragmentByTag below gets this dialog and not one
        // that was shown earlier.
        FilterDialog.newInstance(true, main).show(main.getFragmentManager(), tag);
        // Idling lets the fragment transaction commit so getView returns the inflated layout.
        shadowOf(Looper.getMainLooper()).idle();
        // The spinners live in the fragment's view, so they can be found only after that commit.
        View dialog = ((FilterDialog) main.getFragmentManager().findFragmentByTag(tag)).getView();
        ((Spinner) dialog.findViewById(R.id.spinner_server)).setSelection(3);
        // The server is picked and its queued work is run before sort and genre are set, so those
        // two picks come after anything the server change sets off.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_sort)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinner_genre)).setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's view is returned so the caller can press cancel or save.
        return dialog;
    }

    @Test
    public void filterWritesThePrefsAndReloadsTheHomeCatalogue() throws Exception {
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        // The activity is built only after first launch is done, as in the search helper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // picks that are cancelled are not kept
        App.getInstance().prefs.edit().putString("year", "2015").apply();
        // The current server is captured so the test can show that cancelling restores nothing
        // else either.
        String server = App.getInstance().prefs.getString("server", null);
        // The dialog is filled in and then cancelled: year, genre, server and sort index must all
        // keep their earlier values.
        pickInFilter(main, "cancelled").findViewById(R.id.cancel_but).performClick();
        assertEquals("2015", App.getInstance().prefs.getString("year", ""));
        assertEquals("", App.getInstance().prefs.getString("genre", ""));
        assertEquals(server, App.getInstance().prefs.getString("server", null));
        assertEquals(0, App.getInstance().prefs.getInt("sort_by_index", 0));

        // Saving the same picks writes server "4", sort "last_added" and genre "Family", and
        // reloads the home list.
        pickInFilter(main, "filter").findViewById(R.id.save_but).performClick();
        assertEquals("4", App.getInstance().prefs.getString("server", ""));
        assertEquals("last_added", App.getInstance().prefs.getString("pref_filter_sort", ""));
        assertEquals("Family", App.getInstance().prefs.getString("genre", ""));
        // The reload is asynchronous, so the test polls the main activity's list before counting
        // it.
        StandIn.waitFor(() -> main.movies.size() > 0);
        // server 4's one family film
        assertEquals(1, main.movies.size());
        assertEquals("Little Giants League (2013)", main.movies.get(0).getTitle());
    }

    @Test
    public void serverStatusChartShowsEachServersSuccessRate() throws Exception {
        ServerStatusChartActivity chart = Robolectric.buildActivity(ServerStatusChartActivity.class).setup().get();
        BarView bars = (BarView) chart.findViewById(R.id.bar_view);
        // The wait is for ten bars, the number of entries the server's stats are expected to hold.
        StandIn.waitFor(() -> bars.getDataList().size() == 10);
        ArrayList<Integer> expected = new ArrayList<>();
        for (JsonElement e : StandIn.server().serverStats()) {
            JsonObject stat = e.getAsJsonObject();
            // Each bar is the truncated percentage success*100.0/total_request; for example, 37 of
            // 50 gives 74.0, which becomes 74, and 2 of 3 gives 66.67, which becomes 66.
            expected.add((int) (stat.get("success").getAsInt() * 100.0 / stat.get("total_request").getAsInt()));
        }
        assertEquals(expected, bars.getDataList());

        String server = App.freeflixServer;
        // The chart's host is pointed at an unreachable address, so the failure toast can be
        // checked.
        App.freeflixServer = "http://down.cinemax.test";
        try {
            Robolectric.buildActivity(ServerStatusChartActivity.class).setup();
            StandIn.waitFor(() -> "Couldn't get Server status!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally, so later tests reach the real server even if the wait fails.
            App.freeflixServer = server;
        }
    }

    @Test
    public void mandatoryUpdateDownloadsTheApkAndRefusesAnUnsignedOne() throws Exception {
        // HTTPS is started on port 443 because every update URL written below uses https.
        StandIn.server().startHttps(443);
        SearchResultsActivity activity = search("2", "orbit");
        App.getInstance().prefs.edit().putBoolean("update", true).putString("update_url", "https://secure.cinemax.test/apk/app.apk")
                .putBoolean("mandatory_update", true).putString("apk_url", "https://secure.cinemax.test/apk/app.apk")
                .putString("apk_x86", "https://secure.cinemax.test/apk/app.apk").apply();
        // Granting storage permissions in advance lets the download start without a permission
        // prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        clickFirst(activity);
        // With a mandatory update pending, clicking a result starts no activity and shows the
        // update_available_label dialog instead.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
        assertEquals(activity.getString(R.string.update_available_label), latestDialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the update fetches the APK, which the request log confirms, and the flow ends
        // in the ooppss_label dialog rather than an install.
        StandIn.waitFor(() -> activity.getString(R.string.ooppss_label).equals(latestDialogTitle()));
        assertTrue(StandIn.server().requests.contains("/apk/app.apk"));
    }
}
