/*
 * Checks that the app's players hand their stream to a Cast session through the Cast framework's
 * shared SessionManager. connectDevice starts a session, as picking a device would. disconnect
 * ends it after each test, so each test begins without a session. cast() reads the media held by
 * the current session's remote client. The tests cover the button's visibility, the web player,
 * the built-in player, an episode, and a download served to the device by the app's local file
 * server.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.TimedItem;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    private static SessionManager sessions() {
        return CastContext.getSharedInstance(App.getInstance()).getSessionManager();
    }

    /** The host's part: the user picks a Cast device in the Cast button. */
    private static void connectDevice() {
        sessions().startSession();
    }

    @After
    public void disconnect() {
        // Passing true also stops casting on the receiver when the session ends.
        sessions().endCurrentSession(true);
    }

    private static MediaInfo cast() {
        // Goes through the current session, so it needs a session started by connectDevice.
        return sessions().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
    }

    @Test
    public void theCastButtonShowsOnlyWithADevice() throws Exception {
        MovieDetailFMovies page = Robolectric.buildActivity(MovieDetailFMovies.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("2", "orbit"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no session the media route item is hidden; after connecting, the menu is rebuilt
        // before its visibility is checked again.
        assertFalse(page.optionsMenu.findItem(R.id.media_route_menu_item).isVisible());
        connectDevice();
        page.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.optionsMenu.findItem(R.id.media_route_menu_item).isVisible());
    }

    @Test
    public void aMoviePagesStreamIsCastAndTheControlsOpen() throws Exception {
        MovieDetailActivity page = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("2", "orbit"))).setup().get();
        // Waits until the page has its stream url, then advances the looper three seconds so
        // delayed work runs before the click.
        StandIn.waitFor(() -> page.streamUrl.length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        page.movieLayout.performClick();
        connectDevice();
        // The click starts the web player; with a session present it shows a dialog, and its
        // negative button is the choice that sends the stream to the device.
        WebPlayerActivity player = Robolectric.buildActivity(WebPlayerActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.streamUrl, cast().getContentId());
        // After casting, the player opens the expanded cast controls.
        assertEquals(ExpandedCastControlsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWebPlayerHandedOnlyALinkCastsIt() throws Exception {
        connectDevice();
        ActivityController<WebPlayerActivity> controller = Robolectric.buildActivity(WebPlayerActivity.class,
                new Intent().putExtra("url", "http://sources.cinemax.test/media/sample.mp4?embed=1")).setup();
        WebPlayerActivity player = controller.get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Given only a url extra, the player casts that same url.
        assertEquals("http://sources.cinemax.test/media/sample.mp4?embed=1", cast().getContentId());
        assertEquals(ExpandedCastControlsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        // closed once the device plays, it runs no more ad rounds
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11));
        assertEquals(0, player.adRounds);
    }

    @Test
    public void theBuiltInPlayerCastsTheMoviesStreamWithItsTitle() throws Exception {
        MovieDetailFMovies page = Robolectric.buildActivity(MovieDetailFMovies.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("2", "orbit"))).setup().get();
        // Waits for both stream links and the shown movie layout, since play chooses among those
        // links.
        StandIn.waitFor(() -> page.streamLinks.size() == 2 && page.movieLayout.getVisibility() == android.view.View.VISIBLE);
        connectDevice();
        // Index 1 picks the second link, whose url carries q=360, as the content id asserted below
        // shows.
        Intent play = MovieDetailTest.play(page, page.movieLayout, 1);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals("http://sources.cinemax.test/media/sample.mp4?fmovies=1004&q=360", cast().getContentId());
        // The cast title is taken from the title_simple extra of the play intent.
        assertEquals(play.getStringExtra("title_simple"), cast().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(cast().getMetadata().getString(MediaMetadata.KEY_TITLE).contains("Night Orbit"));
        assertEquals(ExpandedCastControlsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // a device picked during play takes the stream that plays
        sessions().endCurrentSession(true);
        PlayerActivity local = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        connectDevice();
        assertEquals("http://sources.cinemax.test/media/sample.mp4?fmovies=1004&q=360", cast().getContentId());
        assertTrue(local.isFinishing());
    }

    @Test
    public void anEpisodeIsCastWithItsTitle() throws Exception {
        MediaItem show = MovieDetailTest.firstResult("8", "signal");
        SerieActivityCafe page = Robolectric.buildActivity(SerieActivityCafe.class, new Intent().putExtra("movie", show)).setup().get();
        // Waits for both servers and the spinner's adapter, so the episode list can be clicked.
        StandIn.waitFor(() -> page.servers.size() == 2 && page.serverSpinner.getAdapter() != null);
        // Position 1 opens the second episode.
        page.episodeList.performItemClick(null, 1, 1);
        Intent opened = shadowOf(page).getNextStartedActivity();
        connectDevice();
        EpisodePlayerActivity player = Robolectric.buildActivity(EpisodePlayerActivity.class, opened).setup().get();
        // casting, the player asks which quality to send
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        StandIn.waitFor(() -> cast() != null);
        assertTrue(cast().getContentId().startsWith("http://sources.cinemax.test/media/sample.mp4"));
        assertEquals(opened.getStringExtra("title_simple"), cast().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(ExpandedCastControlsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadIsCastFromTheLocalServer() throws Exception {
        // Creates the app's local file server, which serves the downloaded file at /movie.
        Robolectric.buildService(lanrimex.com.cinemax.services.SubWebServerService.class).create();
        // the host's part: the device's wifi address, where the local file server is reached
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        new DownloadsTest().allowStorage();
        TimedItem item = DownloadsTest.downloaded("Sample.Clip");
        connectDevice();
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        downloads.playDownload(item);
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(VideoCastPlayerActivity.class.getName(), play.getComponent().getClassName());
        Robolectric.buildActivity(VideoCastPlayerActivity.class, play).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast url is the wifi address, the local server's port and the path /movie.
        assertEquals("http://127.0.0.1:" + App.subWebServerPort + "/movie", cast().getContentId());
        try (InputStream in = new URL(cast().getContentId()).openStream()) {
            // The bytes served must match the length of the downloaded file on disk, named by
            // item.getName().
            assertEquals(new File(item.getName()).length(), in.readAllBytes().length);
        }
    }
}
