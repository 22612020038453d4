/*
 * Robolectric tests of the WWE screens against StandIn's server: the list loads three shows and a
 * tap starts the details screen with the show's url; search fills its results, shows a no-result
 * dialog, and shows nothing when destroyed before answering; details loads its parts and a grid
 * click starts the player, which moves on to the next part and switches on a pick from its parts
 * sheet; a one-part show starts the player unasked.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WweTest {
    /**
     * Runs before any test; later calls return the StandInServer whose request log the tests read.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /**
     * Robolectric lays out nothing by itself, so the list is measured and laid out in a 480 by
     * 2000 box; without that pass no view holders are bound and findViewHolderForAdapterPosition
     * returns null.
     */
    private static RecyclerView list(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void theListShowsTheShowsAndATapOpensItsDetails() throws Exception {
        WweActivity wwe = Robolectric.buildActivity(WweActivity.class).setup().get();
        StandIn.waitFor(() -> wwe.shows.size() == 3);
        list(wwe).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(wwe).getNextStartedActivity();
        assertEquals(WWEDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("http://sources.cinemax.test/wwe/show/wwe7001", details.getStringExtra("url"));
    }

    @Test
    public void searchListsTheMatchesOrSaysThereAreNone() throws Exception {
        WWESearchActivity search = Robolectric.buildActivity(WWESearchActivity.class, new Intent().putExtra("query", "royal rumble")).setup().get();
        StandIn.waitFor(() -> search.results.size() > 0);
        assertEquals("Royal Rumble 2017", search.results.get(0).title);
        assertEquals(1, search.results.size());

        // a search left before it answers shows nothing
        Robolectric.buildActivity(WWESearchActivity.class, new Intent().putExtra("query", "tag team")).create().destroy();
        // Counts the dialogs, waits a real second for the abandoned query's reply, then runs what
        // it posted to the main looper; the count must not grow.
        int shown = ShadowDialog.getShownDialogs().size();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Kept alive with setup this time; "tag team" matches nothing, so the dialog's title must
        // be the no_result_mess string.
        Robolectric.buildActivity(WWESearchActivity.class, new Intent().putExtra("query", "tag team")).setup();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(search.getString(R.string.no_result_mess), title.getText().toString());
    }

    @Test
    public void detailsListThePartsAndThePlayerPlaysThemInTurn() throws Exception {
        WWEDetailsActivity details = Robolectric.buildActivity(WWEDetailsActivity.class, new Intent()
                .putExtra("url", "http://sources.cinemax.test/wwe/show/wwe7001").putExtra("title", "Royal Rumble 2017")).setup().get();
        StandIn.waitFor(() -> details.parts.size() == 3 && details.playerId.equals("wwe7001"));
        GridView grid = (GridView) details.findViewById(R.id.listview);
        // Grid position 1 yields part 2 of size 3, so positions map to one-based part numbers out
        // of the part count.
        grid.performItemClick(null, 1, 1);
        Intent part = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivityWWE.class.getName(), part.getComponent().getClassName());
        assertEquals(2, part.getIntExtra("part", 0));
        assertEquals(3, part.getIntExtra("size", 0));

        // Every source reports a 500 ms duration and no preparation delay, so a part can end once
        // the main looper's clock moves past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        PlayerActivityWWE player = Robolectric.buildActivity(PlayerActivityWWE.class, part).setup().get();
        StandInServer server = StandIn.server();
        StandIn.waitFor(() -> server.requests.contains("/projects/scripts/movies/v2/wwe_player.php?id=wwe7001&part=2"));
        // Up to 50 rounds of 200 simulated ms (10 s in all) plus 20 real ms for background work,
        // stopping once part 3 is requested.
        for (int i = 0; i < 50 && !server.requests.contains("/projects/scripts/movies/v2/wwe_player.php?id=wwe7001&part=3"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(server.requests.contains("/projects/scripts/movies/v2/wwe_player.php?id=wwe7001&part=3"));
        // the parts sheet switches to the part picked
        player.showParts();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) player.getSupportFragmentManager().findFragmentByTag("parts");
        GridView parts = (GridView) sheet.getDialog().findViewById(R.id.listview);
        // Position 0 must request part 1 by the same mapping.
        parts.performItemClick(parts.getAdapter().getView(0, null, parts), 0, 0);
        StandIn.waitFor(() -> server.requests.contains("/projects/scripts/movies/v2/wwe_player.php?id=wwe7001&part=1"));
    }

    @Test
    public void aShowOfOnePartPlaysAtOnce() throws Exception {
        WWEDetailsActivity details = Robolectric.buildActivity(WWEDetailsActivity.class, new Intent()
                .putExtra("url", "http://sources.cinemax.test/wwe/show/wwe7003").putExtra("title", "Raw Highlights")).setup().get();
        // No click here: the details screen must start the player by itself, with the show id as
        // the id extra.
        StandIn.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent part = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivityWWE.class.getName(), part.getComponent().getClassName());
        assertEquals("wwe7003", part.getStringExtra("id"));
    }
}
