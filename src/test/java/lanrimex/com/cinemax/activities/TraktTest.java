/*
 * Robolectric tests of the Trakt features: the device-code sign-in that polls until approval or
 * expiry, the web sign-in that reads tokens from a relay page through the page's JavaScript
 * bridge, and the check-ins, history and collection writes that App sends. They also cover the
 * built-in player's check-in, the account screen's lists, and sign-out from the Trakt settings.
 * signIn() runs the web sign-in end to end, and most tests start with it. The StandInServer held
 * in a static field keeps the Trakt state (check-in, history, collected lists, watchlist) across
 * tests, so several asserts compare against sizes read at the start of a step rather than against
 * fixed totals.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.MediaItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TraktTest {
    /**
     * Set once before the tests and shared by all of them, so its Trakt state carries over from
     * one test to the next.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.server();
    }

    /**
     * EventBus subscriber that records the last LoginState posted and how many were posted.
     */
    public static class LoginEvents {
        /**
         * Volatile so the test thread sees values written by whatever thread delivers the event.
         */
        volatile App.LoginState last;
        volatile int count;

        @Subscribe
        public void onEvent(App.LoginState state) {
            last = state;
            count++;
        }
    }

    private static boolean signedIn() {
        // Signed in only when the login flag is true and the stored user name is exactly
        // "cinemax_viewer".
        return App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)
                && "cinemax_viewer".equals(App.getInstance().prefs.getString("trakt_user_name", ""));
    }

    /** Runs the device sign-in's timer one poll interval at a time until the condition holds. */
    private static void pollUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock forward one second so a due poll fires, sleeps so
            // the request thread can answer, then idles again so the result posted back to the
            // main thread runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After 15 s of wall time, the assert fails with this message.
        assertTrue("timed out waiting for the sign-in", condition.getAsBoolean());
    }

    /** The web sign-in: the relay page the web view would load is handed to the page's bridge. */
    private static TracktActvity webSignIn(String relayPage) throws Exception {
        TracktActvity activity = Robolectric.buildActivity(TracktActvity.class).setup().get();
        WebView webView = activity.webView;
        // The activity loads its authUrl when it is created.
        assertEquals(activity.authUrl, shadowOf(webView).getLastLoadedUrl());
        // an ordinary page: no script is run to read it
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.authUrl);
        // Still authUrl, so no javascript: url was loaded for the ordinary page.
        assertEquals(activity.authUrl, shadowOf(webView).getLastLoadedUrl());
        String relay = "https://oauth-relay.example/projects/scripts/api/trakt/oauth?code=42";
        shadowOf(webView).getWebViewClient().onPageStarted(webView, relay, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, relay);
        // For the relay url the client loads a javascript: url that calls the HtmlViewer bridge;
        // the shadow only records it and runs no script, so the test calls the bridge itself
        // below.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.parseHTML"));
        shadowOf(Looper.getMainLooper()).idle();
        // the page's script calls the bridge on a thread of its own, where an uncaught error ends the app
        Thread bridge = new Thread(() -> ((TracktActvity.JsHtmlBridge) shadowOf(webView).getJavascriptInterface("HtmlViewer")).parseHTML(relayPage));
        Throwable[] crash = {null};
        // The handler keeps any uncaught throwable, so the assert after join() can require that
        // the bridge threw nothing.
        bridge.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        bridge.start();
        bridge.join();
        assertNull(crash[0]);
        // Runs the work the bridge posted back to the main thread before the caller checks the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void signIn() throws Exception {
        // Started on port 443 before the relay url is fetched; its JSON is wrapped in a pre
        // element, the way a browser shows plain text.
        server.startHttps(443);
        String json;
        try (InputStream in = new URL("https://oauth-relay.example/projects/scripts/api/trakt/oauth?code=42").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TracktActvity activity = webSignIn("<html><head></head><body><pre>" + json + "</pre></body></html>");
        // Signing in finishes the activity; signedIn() then checks the stored flag and user name.
        StandIn.waitFor(() -> activity.isFinishing());
        assertTrue(signedIn());
    }

    private static MediaItem item(String title, String source, String imdbId) {
        MediaItem item = new MediaItem();
        item.setTitle(title);
        item.setSource(source);
        // The id field takes an imdb id; an empty one makes the app find the title by name
        // instead.
        item.setId(imdbId);
        return item;
    }

    @Test
    public void deviceSignInPollsUntilTheCodeIsApprovedOrExpires() throws Exception {
        server.startHttps(443);
        TraktActivationActivity activity = Robolectric.buildActivity(TraktActivationActivity.class).setup().get();
        // The device code is ready once the shown code is 8 characters long.
        StandIn.waitFor(() -> activity.codeText.getText().length() == 8);
        assertEquals(View.VISIBLE, activity.codeLayout.getVisibility());
        // polls before the user allows the app change nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the code is approved, the polls leave the user signed out.
        assertFalse(App.getInstance().prefs.getBoolean("trakt_user_logged_in", false));
        LoginEvents events = new LoginEvents();
        // Registered only now, so the count covers what happens after approval.
        EventBus.getDefault().register(events);
        // Approves the code shown on screen, as a user would on the Trakt site.
        server.trakt.approve(activity.codeText.getText().toString());
        pollUntil(() -> activity.isFinishing());
        // a poll already on its way when the tokens came gets nothing more: the code is used
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(events);
        assertTrue(signedIn());
        assertEquals(App.LoginState.USER_LOGGED_IN, events.last);
        // Exactly one USER_LOGGED_IN event arrives despite the extra polls.
        assertEquals(1, events.count);
        assertTrue(activity.authorized);

        // a code that runs out before it is approved closes the screen
        server.trakt.deviceCodeExpiresIn = 2;
        try {
            TraktActivationActivity late = Robolectric.buildActivity(TraktActivationActivity.class).setup().get();
            StandIn.waitFor(() -> late.codeText.getText().length() == 8);
            pollUntil(() -> late.isFinishing());
            // Expiry finishes the screen with a "Time out" toast and no authorization.
            assertEquals("Time out", ShadowToast.getTextOfLatestToast());
            assertFalse(late.authorized);
        } finally {
            server.trakt.deviceCodeExpiresIn = 600;
        }
    }

    @Test
    public void webSignInReadsTheTokensFromTheRelayPage() throws Exception {
        // signed out, the menu leads to the sign-in page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_trakt));
        // While signed out, the Trakt menu item starts the web sign-in activity.
        assertEquals(TracktActvity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a relay page without tokens shows the web view again, and signs nobody in
        TracktActvity failed = webSignIn("<html><body>Access denied</body></html>");
        assertEquals(View.VISIBLE, failed.webView.getVisibility());
        // A relay page with no tokens hides the loader and shows the web view again.
        assertEquals(View.GONE, failed.loaderView.getVisibility());
        assertFalse(App.getInstance().prefs.getBoolean("trakt_user_logged_in", false));

        signIn();
        App app = App.getInstance();
        // The greeting upper-cases the user name, so "cinemax_viewer" appears as "CINEMAX_VIEWER"
        // between the two strings.
        assertEquals(app.getString(R.string.hello_label) + "CINEMAX_VIEWER" + app.getString(R.string.successfully_linked_trakt_tv_account_mess),
                ShadowToast.getTextOfLatestToast());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_trakt));
        // Once signed in, the same menu item opens the account screen.
        assertEquals(TraktAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchingChecksInOrMarksWatchedAndFavoritesAreCollected() throws Exception {
        signIn();
        App app = App.getInstance();
        MediaItem movie = item("Iron Valley (2015)", "solar_st_movies", "tt1001");
        MediaItem show = item("Kitchen Kings: Season 1 (2017)", "solar_st_series", "tt1012");
        // a player left before anything was checked in marks nothing
        app.endCheckin();

        app.syncWatchedState(movie, 1);
        StandIn.waitFor(() -> server.trakt.checkin != null && server.trakt.checkin.has("movie"));
        // The movie with imdb id "tt1001" is checked in under Trakt id 1001, with Facebook sharing
        // on.
        assertEquals(1001, server.trakt.checkin.getAsJsonObject("movie").getAsJsonObject("ids").get("trakt").getAsInt());
        assertTrue(server.trakt.checkin.getAsJsonObject("sharing").get("facebook").getAsBoolean());
        // a new check-in ends the one before it
        app.syncWatchedState(show, 2);
        StandIn.waitFor(() -> server.trakt.checkin != null && server.trakt.checkin.has("episode"));
        // Episode 2 of the show is checked in under the id the server returns, 1012102.
        assertEquals(1012102, server.trakt.checkin.getAsJsonObject("episode").getAsJsonObject("ids").get("trakt").getAsInt());
        // the player's end of the episode ends the check-in and marks it watched
        app.endCheckin();
        // After endCheckin the server has no check-in, and the history holds that episode.
        StandIn.waitFor(() -> server.trakt.checkin == null && server.trakt.text(server.trakt.history).contains("\"trakt\":1012102"));
        // nor does leaving an anime, which is not tracked, mark that episode again
        int marked = server.trakt.history.size();
        app.syncWatchedState(item("Kitchen Kings: Season 1 (2017)", "anime_series", "tt1012"), 1);
        app.endCheckin();
        // The sleep gives any background call time to reach the server before the history size is
        // compared.
        Thread.sleep(500);
        assertEquals(marked, server.trakt.history.size());

        // without check-ins, the episode and the movie (found by title) go to the history
        app.prefs.edit().putBoolean("check_me_in", false).apply();
        // The history size is taken before both writes, so the wait below asks for exactly two new
        // entries.
        int watched = server.trakt.history.size();
        app.syncWatchedState(show, 3);
        app.syncWatchedState(item("Paper Moons (2017)", "solar_st_movies", ""), 1);
        StandIn.waitFor(() -> server.trakt.history.size() == watched + 2);
        assertTrue(server.trakt.text(server.trakt.history).contains("\"trakt\":1012103"));
        // The movie given with an empty id is still recorded, under its title "Paper Moons".
        assertTrue(server.trakt.text(server.trakt.history).contains("\"title\":\"Paper Moons\""));
        // anime is not tracked
        app.syncWatchedState(item("Kitchen Kings: Season 1 (2017)", "anime_series", "tt1012"), 1);

        // favorites: movies go to the collection; shows only when that is switched on
        int shows = server.trakt.collectedShows.size();
        app.downloadDatabase.insertFavorite(movie);
        app.downloadDatabase.insertFavorite(show);
        StandIn.waitFor(() -> server.trakt.text(server.trakt.collectedMovies).contains("\"trakt\":1001"));
        // The sleep lets a show write arrive if one were sent; the collected shows must stay
        // unchanged while add_favorites_on_shows is off.
        Thread.sleep(500);
        assertEquals(shows, server.trakt.collectedShows.size());
        app.prefs.edit().putBoolean("add_favorites_on_shows", true).apply();
        // a show without an imdb id is found by its name
        app.downloadDatabase.insertFavorite(item("Kitchen Kings: Season 1 (2017)", "solar_st_series", ""));
        StandIn.waitFor(() -> server.trakt.collectedShows.size() == shows + 1);
        // Favorites do not touch the history, which still holds the two entries written above.
        assertEquals(watched + 2, server.trakt.history.size());
    }

    @Test
    public void theBuiltInPlayerChecksInAsItPlaysAndEndsTheCheckInOnLeaving() throws Exception {
        signIn();
        // Cleared so the wait below sees only the check-in the player makes.
        server.trakt.checkin = null;
        MovieDetailActivityCafe page = Robolectric.buildActivity(MovieDetailActivityCafe.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("3", "giants"))).setup().get();
        StandIn.waitFor(() -> page.streamSources.size() > 0 && page.movieLayout.getVisibility() == View.VISIBLE);
        Intent play = MovieDetailTest.play(page, page.movieLayout, 0);
        // Every MediaPlayer source reports a 60000 ms duration and no preparation delay, so the
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        StandIn.waitFor(() -> server.trakt.checkin != null);
        assertEquals("Little Giants League", server.trakt.checkin.getAsJsonObject("movie").get("title").getAsString());
        // Pausing and stopping the player activity ends the check-in on the server.
        player.pause().stop();
        StandIn.waitFor(() -> server.trakt.checkin == null);
    }

    @Test
    public void accountListsTheUsersTraktAndSettingsSignOut() throws Exception {
        signIn();
        App.getInstance().syncWatchedState(item("Iron Valley (2015)", "solar_st_movies", "tt1001"), 1);
        App.getInstance().prefs.edit().putBoolean("check_me_in", false).apply();
        // After check_me_in is turned off, watching writes to the history instead of checking in.
        App.getInstance().syncWatchedState(item("Glass Frontier (2012)", "solar_st_movies", "tt1009"), 1);
        App.getInstance().prefs.edit().putBoolean("add_favorites_on_shows", true).apply();
        App.getInstance().addShowToCollection(item("Signal Lost: Season 2 (2016)", "solar_st_series", "tt1017"), 1);
        StandIn.waitFor(() -> server.trakt.text(server.trakt.collectedShows).contains("Signal Lost")
                && server.trakt.text(server.trakt.history).contains("Glass Frontier"));

        // Three watchlist entries, which the third tab must list.
        server.trakt.addToWatchlist("movie", "tt1001");
        server.trakt.addToWatchlist("show", "tt1012");
        server.trakt.addToWatchlist("movie", "tt1009");
        TraktAccountActivity account = Robolectric.buildActivity(TraktAccountActivity.class).setup().get();
        // The account screen shows the user name with a leading "@".
        assertEquals("@cinemax_viewer", ((TextView) account.findViewById(R.id.trakt_user_name)).getText().toString());
        RecyclerView[] lists = new RecyclerView[3];
        for (int tab = 0; tab < 3; tab++) {
            // Each tab's fragment comes from the pager adapter's getItem; the asserts below treat
            // the tabs as history, collection and watchlist, in that order.
            android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) account.viewPager.getAdapter()).getItem(tab);
            lists[tab] = (RecyclerView) page.getView().findViewById(R.id.recyclerview);
        }
        // The adapters are set only after each tab's data arrives, so all three must be non-null
        // before counting.
        StandIn.waitFor(() -> lists[0].getAdapter() != null && lists[1].getAdapter() != null && lists[2].getAdapter() != null);
        assertEquals(server.trakt.history.size(), lists[0].getAdapter().getItemCount());
        // The collection tab lists movies and shows together.
        assertEquals(server.trakt.collectedMovies.size() + server.trakt.collectedShows.size(), lists[1].getAdapter().getItemCount());
        assertEquals(3, lists[2].getAdapter().getItemCount());

        // the settings switches store what App reads; signing out forgets the user
        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_config_trakt));
        Intent opened = shadowOf(account).getNextStartedActivity();
        // The intent started by the config menu item is used to build the Trakt settings screen.
        TraktTvSettingsActivity settings = Robolectric.buildActivity(TraktTvSettingsActivity.class, opened).setup().get();
        // turning the sync on sends the movies watched in the app to the Trakt history, once
        App.getInstance().downloadDatabase.insertHistory(item("Crimson Ledger (2016)", "solar_st_movies", ""));
        CheckBox sync = (CheckBox) settings.findViewById(R.id.switch_sync_watched);
        sync.performClick();
        // The first click turns the sync off; the second turns it on and runs the sync, which ends
        // in the completion toast.
        assertFalse(App.getInstance().prefs.getBoolean("sync_watched_list_on", true));
        sync.performClick();
        StandIn.waitFor(() -> "Trakt.Tv Sync Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.trakt.text(server.trakt.history).contains("Crimson Ledger"));
        CheckBox checkIn = (CheckBox) settings.findViewById(R.id.switch_check_me_in);
        // Unchecked because check_me_in was switched off earlier in this test.
        assertFalse(checkIn.isChecked());
        checkIn.performClick();
        assertTrue(App.getInstance().prefs.getBoolean("check_me_in", false));
        SettingActivity appSettings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView status = (TextView) appSettings.findViewById(R.id.trakt_status_text);
        // The app settings screen, already open, shows the signed-in user's name in its Trakt
        // status.
        assertTrue(status.getText().toString().contains("cinemax_viewer"));
        settings.findViewById(R.id.sign_out_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After sign-out, that same TextView in the open settings screen shows the connect
        // message.
        assertEquals(appSettings.getString(R.string.connect_trakt_tv_keep_track_watched_content_mess), status.getText().toString());
        assertTrue(settings.isFinishing());
        assertFalse(App.getInstance().prefs.getBoolean("trakt_user_logged_in", true));
        // Signing out finishes the screen, clears the login flag and removes the access token.
        assertNull(App.getInstance().prefs.getString("trakt_access_token", null));
    }
}
