/*
 * Checks, under Robolectric, that the app's start reads its remote configuration and its server
 * statistics from the StandIn server. It then stores them in App's static fields and its shared
 * preferences. The test runs the main looper until the last of those answers has landed, and only
 * then asserts each stored value.
 */
package lanrimex.com.cinemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    @Test
    public void startTakesRemoteConfigAndServerStats() throws Exception {
        final App app = App.getInstance();
        // The four checks are joined because the answers arrive separately; asserting after only
        // one of them has landed would fail depending on arrival order.
        StandIn.waitFor(() -> app.prefs.contains("default_server") && App.fmoviesMode == 1
                && App.flixanityBase.contains("flixanity") && App.backendServer.equals("http://backend.cinemax.test"));
        // remote config
        assertEquals("http://sources.cinemax.test/ajax/movie_token?", App.yesMoviesTokenLink);
        assertEquals(300000, App.interstitialTimeout);
        assertEquals("http://data.cinemax.test/iptv/auto.m3u", App.iptvLink);
        assertEquals("http://sources.cinemax.test/cartoonhd/ajax", App.cartoonHdBase);
        assertEquals("tnembeds.php", App.cartoonHdEmbedsPath);
        // server 7 has the best success rate (380/400); a first try maps a server above 5 down by 5
        assertEquals("2", app.prefs.getString("default_server", ""));
        assertEquals("2", app.prefs.getString("server", ""));
        assertTrue(app.prefs.getBoolean("first_launch_v4", false));
        assertEquals(1, app.prefs.getInt("launch_count_app", 0));
    }
}
