/*
 * Robolectric tests drive the series pages of several sources and their episode players against
 * the StandIn server, with HTTPS on 443 started before every test. The usual path builds a
 * MediaItem, either with MovieDetailTest.firstResult or with the local show helper, then opens a
 * series page that lists episodes. A row click records the show in the download history and starts
 * a player intent, which the test passes back into Robolectric.buildActivity. ShadowMediaPlayer is
 * set to report 60-second media, so idling the main looper for 61 s carries a player past the end
 * of an episode. The tests share App's preferences and history, the server's request log and the
 * Trakt history.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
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
        // Called only for its effect, so the server is running before any test builds a page.
        StandIn.server();
    }

    /**
     * OpenSubtitles answers from the first player on: the players' caption searches share the app's
     * one AsyncTask queue with the Trakt entries, and a log-in that fails is retried there every 5 s.
     */
    @Before
    public void openSubtitlesAnswers() throws Exception {
        StandIn.server().startHttps(443);
    }

    @Test
    public void cafeShowListsItsSourcesAndOpensTheChosenEpisode() throws Exception {
        // Server "8" with query "signal" yields a show whose cafe page loads two sources.
        MediaItem show = MovieDetailTest.firstResult("8", "signal");
        SerieActivityCafe page = Robolectric.buildActivity(SerieActivityCafe.class, new Intent().putExtra("movie", show)).setup().get();
        // The list alone is not enough: the test also waits for the spinner's adapter, since the
        // page fills it after the sources arrive.
        StandIn.waitFor(() -> page.servers.size() == 2 && page.serverSpinner.getAdapter() != null);
        assertEquals(0, page.selectedServer);
        // The first source is selected by default and lists three episodes.
        assertEquals(3, page.episodeList.getAdapter().getCount());

        // Clicking the second row (position 1) opens episode_number 2, and the url is the show's
        // provider plus an episode fragment.
        page.episodeList.performItemClick(null, 1, 1);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(EpisodePlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(show.getProvider() + "#srv1-1017-2", opened.getStringExtra("url"));
        assertEquals(2, opened.getIntExtra("servers_size", 0));
        assertEquals(2, opened.getIntExtra("episode_number", 0));
        // The click also records the show in the download history.
        assertTrue(App.getInstance().downloadDatabase.isInHistory(show));

        // the episode player plays a source of the episode's player on the page
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        // The controller is kept so this player can be paused, stopped and destroyed later, the
        // same way Back would leave it.
        org.robolectric.android.controller.ActivityController<EpisodePlayerActivity> controller = Robolectric.buildActivity(EpisodePlayerActivity.class, opened).setup();
        EpisodePlayerActivity player = controller.get();
        com.halilibo.bettervideoplayer.BetterVideoPlayer video = (com.halilibo.bettervideoplayer.BetterVideoPlayer) player.findViewById(lanrimex.com.cinemax.R.id.player);
        StandIn.waitFor(() -> video.isPrepared());
        // at the end of the episode the next one of the same source plays
        int playing = player.episodeIndex;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        StandIn.waitFor(() -> player.episodeIndex == playing + 1);

        // left with Back and Yes, it plays no more when the next episode player starts
        player.onBackPressed();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The first player is taken through its full teardown before the next episode player is
        // built.
        controller.pause().stop().destroy();
        page.episodeList.performItemClick(null, 0, 0);
        EpisodePlayerActivity next = Robolectric.buildActivity(EpisodePlayerActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> ((com.halilibo.bettervideoplayer.BetterVideoPlayer) next.findViewById(lanrimex.com.cinemax.R.id.player)).isPrepared());
        // One extra second of looper time lets any late callback of the old player run before it
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The first player's video must stay unprepared and silent while the new player plays.
        assertTrue(!video.isPrepared() && !video.isPlaying());
    }

    @Test
    public void allSeasonsListsEverySeasonFoundAndOpensOne() throws Exception {
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        // The seasons page searches server "9" for the query taken from the intent.
        SerieSeasonsActivity seasons = Robolectric.buildActivity(SerieSeasonsActivity.class,
                new Intent().putExtra("query", "Northern Watch").putExtra("server", "9")).setup().get();
        // The results arrive asynchronously, so they are polled for before being counted.
        StandIn.waitFor(() -> seasons.results.size() > 0);
        assertEquals(1, seasons.results.size());
        // The single season found comes from the goseries source.
        assertEquals("goseries", seasons.results.get(0).getSource());
        // Idling lays out the list so position 0 has a view holder to click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        seasons.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(seasons).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail screen opened for a season is given hide_button_all_season with the value
        // "aa".
        assertEquals("aa", opened.getStringExtra("hide_button_all_season"));

        // nothing found: the page says so and closes
        SerieSeasonsActivity none = Robolectric.buildActivity(SerieSeasonsActivity.class,
                new Intent().putExtra("query", "Nothing Like It").putExtra("server", "9")).setup().get();
        // When the query finds nothing, a dialog is shown; the test waits for it before pressing
        // its neutral button.
        StandIn.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pressing the neutral button closes the page.
        assertTrue(none.isFinishing());
    }

    @Test
    public void fmoviesShowListsItsEpisodesAndPlaysAnEpisodesLink() throws Exception {
        SeriesActivityFmovies page = Robolectric.buildActivity(SeriesActivityFmovies.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("7", "harbor"))).setup().get();
        // a two-episode show (its markup is short) lists both
        StandIn.waitFor(() -> page.episodes.size() == 2 && page.episodeList.getAdapter() != null);
        page.episodeList.performItemClick(null, 0, 0);
        // Clicking an episode fetches its stream links and opens the choice dialog; the test waits
        // for two links and the dialog.
        StandIn.waitFor(() -> page.streamLinks.size() == 2 && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // the AUTO link first, then the embed named by its host
        assertEquals("AUTO", page.streamLinks.get(0).key);
        assertEquals("SOURCES.CINEMAX.TEST", page.streamLinks.get(1).key);
        // Picking link 0 (AUTO) opens the web player on an embed URL carrying the episode's id.
        Intent play = MovieDetailTest.play(page, page.episodeList, 0);
        assertEquals(WebPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url").startsWith("http://sources.cinemax.test/streaming.php?id=1015-"));

        // the episode loader opens the web player on the episode page's frame
        EpisodeLoaderFSeriesActivity loader = Robolectric.buildActivity(EpisodeLoaderFSeriesActivity.class, new Intent()
                .putExtra("url", "https://fmovies.io/episode/1015-2").putExtra("movie", page.movie).putExtra("episode_number", 2)).setup().get();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below can
        // still return it.
        StandIn.waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
        Intent web = shadowOf(loader).getNextStartedActivity();
        assertEquals(WebPlayerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://sources.cinemax.test/embed?id=1015-2", web.getStringExtra("url"));
        // The loader finishes itself once it has handed off to the web player.
        assertTrue(loader.isFinishing());

        // the F-series player follows the frame to the file host's download page and plays its last quality
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        // The F-series player gets one source (servers_size 1) whose episodes are passed as the
        // server0 list, with episode_index 1 as the one to play.
        PlayerActivityFSeries player = Robolectric.buildActivity(PlayerActivityFSeries.class, new Intent()
                .putExtra("url", "https://fmovies.io/episode/1015-2").putExtra("movie", page.movie).putExtra("title", "Harbor Lights")
                .putExtra("servers_size", 1).putParcelableArrayListExtra("server0", page.episodes).putExtra("episode_index", 1)).setup().get();
        com.halilibo.bettervideoplayer.BetterVideoPlayer video = (com.halilibo.bettervideoplayer.BetterVideoPlayer) player.findViewById(lanrimex.com.cinemax.R.id.player);
        StandIn.waitFor(() -> video.isPrepared());
        // Reaching the prepared state only counts if the file host's download page for that
        // episode was requested along the way.
        assertTrue(StandIn.server().requests.contains("/download?id=1015-2"));
    }

    /** A show of that site, as its detail page opens its series page. */
    private static MediaItem show(String source, String provider) {
        // Only the source and the provider differ between callers; the title and image are the
        // same for every show.
        MediaItem show = new MediaItem();
        show.setTitle("Signal Lost: Season 2 (2016)");
        show.setSource(source);
        show.setProvider(provider);
        show.setImage("http://backend.cinemax.test/images/1017.jpg");
        return show;
    }

    /**
     * The page lists the first (active) source's episodes; the first one opens in the given player,
     * and the show is recorded in the history.
     */
    private static Intent openFirstEpisode(Class<? extends android.app.Activity> type, MediaItem show, Class<?> player) throws Exception {
        // The page is built with the show as its "movie" extra; the type parameter lets several
        // series pages share this check.
        android.app.Activity page = Robolectric.buildActivity(type, new Intent().putExtra("movie", show)).setup().get();
        android.widget.ListView list = (android.widget.ListView) page.findViewById(lanrimex.com.cinemax.R.id.listview);
        // Every page used here lists three episodes for its first source, and the adapter is set
        // asynchronously.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Clicking row 0 opens the first episode.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(player.getName(), opened.getComponent().getClassName());
        assertTrue(App.getInstance().downloadDatabase.isInHistory(show));
        return opened;
    }

    @Test
    public void bundleSolarGoXAndSolarStShowsOpenTheirEpisodePlayers() throws Exception {
        Intent bundle = openFirstEpisode(SeriesActivityBundle.class, show("yes_series", "http://sources.cinemax.test/yes_series/1017/watching.html"), PlayerActivityBundleSeries.class);
        // The bundle page reports two sources to its player.
        assertEquals(2, bundle.getIntExtra("servers_size", 0));
        // its player asks the site for the episode's sources on the servers and plays the direct stream
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayerActivityBundleSeries bundlePlayer = Robolectric.buildActivity(PlayerActivityBundleSeries.class, bundle).setup().get();
        com.halilibo.bettervideoplayer.BetterVideoPlayer video = (com.halilibo.bettervideoplayer.BetterVideoPlayer) bundlePlayer.findViewById(lanrimex.com.cinemax.R.id.player);
        java.util.List<String> requests = StandIn.server().requests;
        // requests.toString() joins the log into one string, so contains matches the sources path
        // as part of any logged request.
        StandIn.waitFor(() -> video.isPrepared() && requests.toString().contains("/ajax/movie_sources/10176"));
        // the site lists the newest episode first: the first row is episode 1
        assertEquals("Episode 1", bundle.getStringExtra("episode"));
        // Row 0 maps to episode_number 1 because the page reverses the site's newest-first order.
        assertEquals(1, bundle.getIntExtra("episode_number", 0));
        // the solar and go series play in the same player, their episodes looked up by id
        Intent solar = openFirstEpisode(SeriesActivitySolar.class, show("solar_series", "http://sources.cinemax.test/solar_series/1017/watching.html"), PlayerActivityBundleSeries.class);
        assertEquals("Episode 1", solar.getStringExtra("episode"));
        // The solar player is built but not kept; the test only waits for the episode-sources
        // request it makes.
        Robolectric.buildActivity(PlayerActivityBundleSeries.class, solar).setup();
        StandIn.waitFor(() -> requests.toString().contains("/ajax/movie_sources/101761"));
        // The go page's show comes from a server 9 search rather than from the show helper.
        Intent go = openFirstEpisode(GoSeriesActivity.class, MovieDetailTest.firstResult("9", "signal"), PlayerActivityBundleSeries.class);
        PlayerActivityBundleSeries goPlayer = Robolectric.buildActivity(PlayerActivityBundleSeries.class, go).setup().get();
        com.halilibo.bettervideoplayer.BetterVideoPlayer goVideo = (com.halilibo.bettervideoplayer.BetterVideoPlayer) goPlayer.findViewById(lanrimex.com.cinemax.R.id.player);
        StandIn.waitFor(() -> goVideo.isPrepared() && requests.toString().contains("/ajax/movie_sources/101861"));
        Intent x = openFirstEpisode(SeriesActivityXSeries.class, show("xseries_new", "http://sources.cinemax.test/xseries/1017/watching.html"), XMoviesSeriesEpisodePlayer.class);
        // The X-series row opens the episode player on the site's play URL for the first episode.
        assertEquals("http://sources.cinemax.test/xseries/play?ep=1017-1", x.getStringExtra("url"));
        // its one source has no default (-1): the player starts on it and the sheet's next episode plays
        XMoviesSeriesEpisodePlayer xPlayer = Robolectric.buildActivity(XMoviesSeriesEpisodePlayer.class, x).setup().get();
        // Before switching, the test waits for the player to settle on episode 1's m22 stream.
        StandIn.waitFor(() -> "http://sources.cinemax.test/media/sample.mp4?xseries=1017-1&itag=m22".equals(xPlayer.downloadUrl));
        // Passing 1 as the first argument moves from episode 1 to episode 2, as the next wait
        // confirms.
        xPlayer.playEpisode(1, 0);
        StandIn.waitFor(() -> "http://sources.cinemax.test/media/sample.mp4?xseries=1017-2&itag=m22".equals(xPlayer.downloadUrl));
        Intent solarSt = openFirstEpisode(SeriesActivitySolarST.class, MovieDetailTest.firstResult("6", "kitchen"), XMoviesSeriesEpisodePlayer.class);
        // The SolarST page, unlike the X-series one, hands the player a default source index of 1.
        assertEquals(1, solarSt.getIntExtra("server_default_index", -1));

        // the episode player plays the episode's stream from its page, and the sheet's choice switches it
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        // signed in to Trakt, marking watched: playing the episode adds it to the Trakt history
        standin.StandInServer server = StandIn.server();
        // A token is taken from the server's Trakt grant and written to the preferences, so the
        // app counts as signed in with check-ins off.
        String token = server.trakt.grant().get("access_token").getAsString();
        App.getInstance().prefs.edit().putBoolean("trakt_user_logged_in", true).putBoolean("check_me_in", false)
                .putString("trakt_access_token", token).apply();
        // The client is given the same token directly, so its requests carry it from the first one
        // on.
        App.getInstance().traktClient.accessToken(token);
        XMoviesSeriesEpisodePlayer player = Robolectric.buildActivity(XMoviesSeriesEpisodePlayer.class, solarSt).setup().get();
        StandIn.waitFor(() -> player.downloadUrl.startsWith("http://sources.cinemax.test/media/sample.mp4?solar=1012-2-"));
        // The expected Trakt id is "101210" followed by episode_index+1; for example, an
        // episode_index of 1 gives "1012102".
        StandIn.waitFor(() -> server.trakt.text(server.trakt.history).contains("\"trakt\":101210" + (solarSt.getIntExtra("episode_index", 0) + 1)));
        String first = player.downloadUrl;
        // Passing (0, 0) switches to the first episode's stream, which must differ from the first
        // URL.
        player.playEpisode(0, 0);
        StandIn.waitFor(() -> player.downloadUrl.equals("http://sources.cinemax.test/media/sample.mp4?solar=1012-1-1&itag=m22"));
        assertTrue(!first.equals(player.downloadUrl));
        // the toolbar's episodes sheet: the chosen episode of the chosen source plays
        com.halilibo.bettervideoplayer.BetterVideoPlayer episodeVideo = (com.halilibo.bettervideoplayer.BetterVideoPlayer) player.findViewById(lanrimex.com.cinemax.R.id.player);
        // The toolbar's action_episodes item opens the episodes sheet as a support fragment.
        episodeVideo.getToolbar().getMenu().performIdentifierAction(lanrimex.com.cinemax.R.id.action_episodes, 0);
        // Idling commits the fragment, so the loop below can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lanrimex.com.cinemax.dialogs.EpisodeSourcesSheet sheet = null;
        // The sheet has no known tag, so it is found by its type among the player's fragments.
        for (android.support.v4.app.Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (f instanceof lanrimex.com.cinemax.dialogs.EpisodeSourcesSheet) sheet = (lanrimex.com.cinemax.dialogs.EpisodeSourcesSheet) f;
        }
        android.widget.GridView grid = (android.widget.GridView) sheet.getDialog().findViewById(lanrimex.com.cinemax.R.id.listview);
        // Grid position 2 picks the third episode of the chosen source.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        // the switch and the episode's page both record the episode that plays, not the one first opened
        StandIn.waitFor(() -> {
            // History is read while holding the lock on server.trakt, so the size and the last two
            // entries come from one consistent state.
            synchronized (server.trakt) {
                int n = server.trakt.history.size();
                // Both of the last two history entries must name the switched-to episode, not the
                // one the player first opened.
                return player.downloadUrl.equals("http://sources.cinemax.test/media/sample.mp4?solar=1012-1-3&itag=m22") && n >= 2
                        && server.trakt.history.get(n - 1).toString().contains("\"trakt\":1012103")
                        && server.trakt.history.get(n - 2).toString().contains("\"trakt\":1012103");
            }
        });
    }

    @Test
    public void isSeasonListsItsEpisodesAndPlaysTheChosenOnesStream() throws Exception {
        SeriesActivityISStream page = Robolectric.buildActivity(SeriesActivityISStream.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("10", "kitchen")).putExtra("season_index", "1")).setup().get();
        // The season lists three episodes; the test waits for the adapter and for all of them.
        StandIn.waitFor(() -> page.episodesList.getAdapter() != null && page.episodesList.getAdapter().getCount() == 3);
        page.episodesList.performItemClick(null, 1, 1);
        // Clicking the second episode loads exactly one stream link.
        StandIn.waitFor(() -> page.streamLinks.size() == 1);
        Intent play = MovieDetailTest.play(page, page.episodesList, 0);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://sources.cinemax.test/media/sample.mp4?is=1021-e2&host=google", play.getStringExtra("url"));
        // The player is opened on episode_number 2, which is the second row.
        assertEquals(2, play.getIntExtra("episode_number", 0));
        // the player goes on with the season: at the end of the episode the next one's stream plays
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // Position 2 is the episode after the second row, so reaching it shows playback moved on
        // without the player closing.
        StandIn.waitFor(() -> player.episodeIndex == 2);
        assertTrue(!player.isFinishing());
    }

    @Test
    public void aShowsDetailPageFindsItsImdbIdByItsName() throws Exception {
        MovieDetailActivity page = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("9", "signal"))).setup().get();
        // The detail page resolves the show's IMDb id from its name; the wait polls until the id
        // becomes "tt1017".
        StandIn.waitFor(() -> "tt1017".equals(page.movie.getId()));
    }

    @Test
    public void aShowTheSiteLacksIsNotAvailable() throws Exception {
        SeriesActivityXSeries page = Robolectric.buildActivity(SeriesActivityXSeries.class,
                new Intent().putExtra("movie", show("xseries_new", "http://sources.cinemax.test/xseries/9999/watching.html"))).setup().get();
        // The snackbar's text view exists only once the page has shown the not-available message.
        StandIn.waitFor(() -> page.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(page.getString(lanrimex.com.cinemax.R.string.show_not_avail_change_server),
                ((android.widget.TextView) page.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // No sources are loaded for a show the site lacks.
        assertTrue(page.servers.isEmpty());
    }

    @Test
    public void anEpisodesCaptionsArriveAndTheCaptionsMenuTurnsThemOff() throws Exception {
        // Subtitle log-in is set up before the player starts, so a caption search can succeed at
        // once.
        StandIn.subtitleLogIn();
        // The subtitle web server service is created by hand, since nothing in the test starts it.
        Robolectric.buildService(lanrimex.com.cinemax.services.SubWebServerService.class).create();
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        // The wifi manager reports a loopback address as its connection info.
        shadowOf((android.net.wifi.WifiManager) App.getInstance().getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        SerieActivityCafe page = Robolectric.buildActivity(SerieActivityCafe.class, new Intent().putExtra("movie", MovieDetailTest.firstResult("8", "harbor"))).setup().get();
        StandIn.waitFor(() -> page.episodeList.getAdapter() != null && page.episodeList.getAdapter().getCount() == 3);
        // The second episode row is clicked and the player is built from the intent it started.
        page.episodeList.performItemClick(null, 1, 1);
        EpisodePlayerActivity player = Robolectric.buildActivity(EpisodePlayerActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        com.halilibo.bettervideoplayer.BetterVideoPlayer video = (com.halilibo.bettervideoplayer.BetterVideoPlayer) player.findViewById(lanrimex.com.cinemax.R.id.player);
        // Each round advances looper time by 250 ms and also sleeps 20 ms of real time for
        // background threads, for at most 100 rounds, and stops once the expected caption is
        // shown.
        for (int i = 0; i < 100 && !captions(video).equals("The lights are on at the harbor again."); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertEquals("The lights are on at the harbor again.", captions(video));
        // the first source has no player for this show: the player moved on to the second
        assertEquals(1, player.currentServerIndex);
        player.showSubtitleDialog();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", captions(video));
    }

    /**
     * Returns the text of the first CaptionsView child, or an empty string when there is none, so
     * "" covers both a blank view and a missing one.
     */
    private static String captions(android.view.ViewGroup video) {
        for (int i = 0; i < video.getChildCount(); i++) {
            if (video.getChildAt(i) instanceof com.halilibo.bettervideoplayer.subtitle.CaptionsView) return ((android.widget.TextView) video.getChildAt(i)).getText().toString();
        }
        return "";
    }
}
