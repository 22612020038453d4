/*
 * Robolectric tests of the movie detail pages for several sources. Each test takes a movie from
 * SearchTest.search for a numbered server and query, opens the matching detail activity with it as
 * the "movie" extra, and uses StandIn.waitFor until the asynchronously found info and streams are
 * filled. It then plays, downloads, subscribes or flags. Streams are KeyValue pairs of a quality
 * label and a URL. play() steps over the page's double-tap guard, picks a stream in the choice
 * dialog and returns the activity it starts, so tests check the player class and the URL it was
 * given.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /** The first search result of that server, as the search screen lists it. */
    static MediaItem firstResult(String server, String query) throws Exception {
        // Fails with an IndexOutOfBoundsException if the search finds no movies.
        return SearchTest.search(server, query).movies.get(0);
    }

    private static MovieDetailActivity detail(String server, String query) throws Exception {
        // Always opens the plain MovieDetailActivity; the tests for other sources build their own
        // page classes.
        return Robolectric.buildActivity(MovieDetailActivity.class, new Intent().putExtra("movie", firstResult(server, query))).setup().get();
    }

    /** Taps Play once the page's double-tap guard is over, picks a stream and plays it. */
    static Intent play(android.app.Activity page, android.view.View playRow, int stream) {
        // Three seconds of looper time let the guard expire, so the tap is not dropped as a double
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        playRow.performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, stream, stream);
        // In the stream dialog the negative button plays the chosen stream; the bundle test uses
        // the positive one to download.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the steps above started no activity.
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Server "2" with the query "orbit" gives the page its info, stream and trailer, which open
     * the trailer and the web player.
     */
    @Test
    public void detailShowsTheInfoFindsTheStreamAndPlaysIt() throws Exception {
        MovieDetailActivity page = detail("2", "orbit");
        TextView info = (TextView) page.findViewById(R.id.info);
        // Waits until the info text, the stream URL and the trailer id have all arrived, since
        // they are fetched separately.
        StandIn.waitFor(() -> info.getText().toString().startsWith("Release date")
                && page.streamUrl.length() > 0 && page.trailerId.length() > 0);
        assertEquals("tt1004", page.movie.getId());
        assertEquals("http://sources.cinemax.test/media/sample.mp4?movie=1004", page.streamUrl);

        page.trailerLayout.performClick();
        Intent trailer = shadowOf(page).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        assertEquals("nOrbit2014", trailer.getStringExtra("id"));

        // Waits out the double-tap guard before pressing Play.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        page.movieLayout.performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(WebPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(page.streamUrl, play.getStringExtra("url"));
        // Playing records the movie in the history.
        assertTrue(App.getInstance().downloadDatabase.isInHistory(page.movie));
    }

    /**
     * In TV mode the help dialog for the remote is shown only once, even when two pages load, and
     * the remote's center key taps the page.
     */
    @Test
    public void theWebPlayerTapsThePageOnARemoteKeyAndOffersTheRemoteOnceOnTv() throws Exception {
        // isTvMode is a static flag, so the finally block resets it for the tests that follow.
        App.isTvMode = true;
        try {
            WebPlayerActivity player = Robolectric.buildActivity(WebPlayerActivity.class,
                    new Intent().putExtra("url", "http://sources.cinemax.test/openload/embed/1")).setup().get();
            // a second page finishes loading before the first one's help is due
            player.webView.loadUrl("http://sources.cinemax.test/openload/embed/2");
            // Sixty rounds of 50 ms sleeps and 200 ms of looper time: about 3 s real and 12 s of
            // looper time for the loads and delayed help.
            for (int i = 0; i < 60; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            }
            int helps = 0;
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (player.getString(R.string.firetv_remote_title).equals(shadowOf(dialog).getTitle().toString())) helps++;
            }
            // Exactly one help dialog is shown for the two loads.
            assertEquals(1, helps);

            // the remote's center key is a tap on the page
            boolean[] tapped = {false};
            player.webView.setOnClickListener(v -> tapped[0] = true);
            // The key is sent straight to onKeyDown, as a remote would send it.
            player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tapped[0]);
        } finally {
            App.isTvMode = false;
        }
    }

    @Test
    public void favouritesToggleAndFlaggingAsksFirst() throws Exception {
        MovieDetailActivity page = detail("3", "giants");
        MediaItem movie = page.movie;
        page.favoritesButton.performClick();
        assertTrue(App.getInstance().downloadDatabase.isFavorite(movie));
        page.favoritesButton.performClick();
        assertFalse(App.getInstance().downloadDatabase.isFavorite(movie));
        page.watchLaterButton.performClick();
        assertTrue(App.getInstance().downloadDatabase.isInHistory(movie));
        // The button is disabled after one press, so the movie cannot be added twice.
        assertFalse(page.watchLaterButton.isEnabled());

        // the first press only explains flagging; the next one flags the title
        page.subscribeButton.performClick();
        // The first press only shows a dialog titled nsfk_not_title.
        assertEquals(page.getString(R.string.nsfk_not_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        page.subscribeButton.performClick();
        // The flag is sent in the background, so the test waits for the movie_flagged toast.
        StandIn.waitFor(() -> page.getString(R.string.movie_flagged).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Server "4" opens the bundle page, which finds several servers' streams, hides the Cast
     * button, downloads the chosen stream and plays it.
     */
    @Test
    public void bundlePageFindsTheServersStreamsAndPlaysTheChosenOne() throws Exception {
        MovieDetailActivity page = detail("4", "giants");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        page.movieLayout.performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MovieDetailActivityBundle.class.getName(), opened.getComponent().getClassName());

        MovieDetailActivityBundle bundle = Robolectric.buildActivity(MovieDetailActivityBundle.class, opened).setup().get();
        // Waits for at least three sources, the number the check below expects.
        StandIn.waitFor(() -> bundle.movieLayout.getVisibility() == android.view.View.VISIBLE && bundle.streamSources.size() >= 3);
        // each server's 720p stream, and the 360p one made from it
        java.util.List<String> found = new java.util.ArrayList<>();
        // Each entry becomes the quality plus the part after "google=", for example "720p
        // 10071&itag=m22".
        for (lanrimex.com.cinemax.model.KeyValue source : bundle.streamSources) found.add(source.key + " " + source.value.replaceAll(".*google=", ""));
        // found.toString() is the failure message, so a failing run prints every source found.
        assertTrue(found.toString(), found.containsAll(java.util.Arrays.asList("720p 10071&itag=m22", "360p 10071&itag=m18", "720p 10072&itag=m22")));

        // no Cast device: the Cast button is not offered
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(bundle);
        // With no Cast device found, the media route item stays hidden.
        bundle.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.media_route_menu_item).isVisible());

        // download: the chosen stream goes to the download manager; showing the found streams
        // reports a success for the movie's server
        int successes = StandIn.server().serverStats().get(3).getAsJsonObject().get("success").getAsInt();
        // Storage must be allowed, or the download would first ask for permission.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        bundle.movieLayout.performClick();
        android.support.v7.app.AlertDialog choice = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        // Picks the first stream, and the positive button downloads it.
        choice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DownloadManager manager = (android.app.DownloadManager) App.getInstance().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Looks up the request whose id is the count minus one, taken as the one just queued.
        android.app.DownloadManager.Request request = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        assertEquals(bundle.streamSources.get(0).value, shadowOf(request).getUri().toString());
        standin.StandInServer server = StandIn.server();
        // Showing the found streams reports one success for the movie's server.
        StandIn.waitFor(() -> server.serverStats().get(3).getAsJsonObject().get("success").getAsInt() == successes + 1);

        // After the download, play() picks the same first stream, which opens PlayerActivity.
        Intent play = play(bundle, bundle.movieLayout, 0);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(bundle.streamSources.get(0).value, play.getStringExtra("url"));
    }

    /**
     * The Solar page reads two streams from its player page, and the second one plays.
     */
    @Test
    public void solarPageReadsTheStreamFromItsPlayer() throws Exception {
        MovieDetailPageSolarST page = Robolectric.buildActivity(MovieDetailPageSolarST.class,
                new Intent().putExtra("movie", firstResult("1", "iron"))).setup().get();
        StandIn.waitFor(() -> page.movieLayout.getVisibility() == android.view.View.VISIBLE && page.streams.size() == 2);
        assertEquals("720p", page.streams.get(0).key);
        // The second stream is the 360p one, with itag m18.
        assertEquals("http://sources.cinemax.test/media/sample.mp4?solar=1001&itag=m18", page.streams.get(1).value);

        // Index 1 plays the second stream.
        Intent play = play(page, page.movieLayout, 1);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(page.streams.get(1).value, play.getStringExtra("url"));
    }

    /**
     * The xmovies page reads one stream from its playlist, plays it, and subscribes and
     * unsubscribes both on the server and in the database.
     */
    @Test
    public void xmoviesPageReadsItsPlaylistAndSubscribes() throws Exception {
        standin.StandInServer server = StandIn.server();
        // The provider is an https URL, so the server also listens on 443.
        server.startHttps(443);
        MediaItem movie = new MediaItem();
        movie.setTitle("Paper Moons (2017)");
        movie.setSource("xmovies_new");
        movie.setProvider("https://sources.cinemax.test/xmovies/watch/1002");
        movie.setImage("http://backend.cinemax.test/images/1002.jpg");
        // The guid identifies this device in the subscription the server records.
        App.getInstance().prefs.edit().putString("guid", "guid-1").apply();
        MovieDetailPageXMovies page = Robolectric.buildActivity(MovieDetailPageXMovies.class, new Intent().putExtra("movie", movie)).setup().get();
        StandIn.waitFor(() -> page.streams.size() == 1 && page.movieLayout.getVisibility() == android.view.View.VISIBLE);
        assertEquals("http://sources.cinemax.test/media/sample.mp4?xmovies=1002", page.streams.get(0).value);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        page.movieLayout.performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(page.streams.get(0).value, play.getStringExtra("url"));

        // subscribing, then (after the question) unsubscribing, on the server and in the database
        String entry = "guid-1 " + movie.buildSlug();
        assertEquals(page.getString(R.string.subscribe_label), page.subscribeButton.getText().toString());
        page.subscribeButton.performClick();
        // The button is hidden while the request runs, so the test also waits for it to be visible
        // again.
        StandIn.waitFor(() -> server.subscriptions.contains(entry) && page.subscribeButton.getVisibility() == android.view.View.VISIBLE);
        assertEquals(page.getString(R.string.subscribed_label), page.subscribeButton.getText().toString());
        assertEquals(1, App.getInstance().downloadDatabase.getSubscriptions().size());
        // Unsubscribing asks first; the positive button confirms it.
        page.subscribeButton.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !server.subscriptions.contains(entry));
        // The local row is removed separately from the server's, so it is waited for on its own.
        StandIn.waitFor(() -> App.getInstance().downloadDatabase.getSubscriptions().isEmpty());
    }

    /**
     * The embeds API is asked with the page's token, and of its results only the direct stream is
     * kept.
     */
    @Test
    public void isPageAsksTheEmbedsApiWithThePagesToken() throws Exception {
        MovieDetailActivityIsStream page = Robolectric.buildActivity(MovieDetailActivityIsStream.class,
                new Intent().putExtra("movie", firstResult("5", "glass"))).setup().get();
        StandIn.waitFor(() -> page.streams.size() == 1 && page.movieLayout.getVisibility() == android.view.View.VISIBLE);
        // the body names a direct (google) stream, so the embed is left out
        assertEquals("720p", page.streams.get(0).key);
        Intent play = play(page, page.movieLayout, 0);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The played URL is the google-hosted stream.
        assertEquals("http://sources.cinemax.test/media/sample.mp4?is=1011&host=google", play.getStringExtra("url"));
    }

    /**
     * The fmovies page lists two qualities in order, and the second one plays.
     */
    @Test
    public void fmoviesPageListsTheVideosSources() throws Exception {
        MovieDetailFMovies page = Robolectric.buildActivity(MovieDetailFMovies.class,
                new Intent().putExtra("movie", firstResult("2", "orbit"))).setup().get();
        StandIn.waitFor(() -> page.streamLinks.size() == 2 && page.movieLayout.getVisibility() == android.view.View.VISIBLE);
        assertEquals("720p", page.streamLinks.get(0).key);
        assertEquals("360p", page.streamLinks.get(1).key);
        // Index 1 is the 360p link, so its q=360 URL plays.
        Intent play = play(page, page.movieLayout, 1);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://sources.cinemax.test/media/sample.mp4?fmovies=1004&q=360", play.getStringExtra("url"));
    }

    /**
     * The cafe page tries each server's player and plays the first stream found.
     */
    @Test
    public void cafePageTriesEachServersPlayer() throws Exception {
        MovieDetailActivityCafe page = Robolectric.buildActivity(MovieDetailActivityCafe.class,
                new Intent().putExtra("movie", firstResult("3", "giants"))).setup().get();
        StandIn.waitFor(() -> page.streamSources.size() > 0 && page.movieLayout.getVisibility() == android.view.View.VISIBLE);
        assertEquals("720p", page.streamSources.get(0).key);
        // Either srv1 or srv2 may provide the first stream, so the pattern accepts both.
        assertTrue(page.streamSources.get(0).value.matches("http://sources.cinemax.test/media/sample.mp4\\?cafe=srv[12]-1006"));
        Intent play = play(page, page.movieLayout, 0);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(page.streamSources.get(0).value, play.getStringExtra("url"));
    }

    /**
     * A provider id of 9999 that the source lacks yields the not-available toast and no streams.
     */
    @Test
    public void aMovieTheSourceLacksIsNotAvailable() throws Exception {
        MediaItem missing = firstResult("3", "giants");
        missing.setProvider("http://sources.cinemax.test/cafemovie/watch/9999");
        MovieDetailActivityCafe page = Robolectric.buildActivity(MovieDetailActivityCafe.class, new Intent().putExtra("movie", missing)).setup().get();
        // The toast is shown after the failed lookup, so the test waits for it.
        StandIn.waitFor(() -> page.getString(R.string.not_avail_change_server_mess).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.streamSources.isEmpty());
    }

}
