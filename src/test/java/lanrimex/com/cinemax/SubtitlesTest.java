/*
 * Exercises the app's subtitle search against the StandIn server. Each test logs in over https and
 * starts a search by IMDb id, by name, by episode or by file hash. It then waits for a
 * SubtitleResult posted on the EventBus. The first subtitle found is read back from the app's
 * local file server on App.subWebServerPort, and the entries in App.subtitles are compared by
 * name. Registering in logIn and unregistering in stop bracket each test, so a finished test's
 * object gets no further events.
 */
package lanrimex.com.cinemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import lanrimex.com.cinemax.hashing.FileHasher;
import lanrimex.com.cinemax.helpers.SubtitleResult;
import lanrimex.com.cinemax.model.KeyedEntry;
import lanrimex.com.cinemax.services.SubWebServerService;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    /** The app's local file server: one for the run, as it binds its port for good. */
    private static ServiceController<SubWebServerService> fileServer;
    /**
     * Filled by onResult as EventBus delivers results; JUnit builds a new test object for each
     * test method, so each test starts with an empty list.
     */
    private final List<SubtitleResult> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /** The host's part: the app's login, which needs the stand-in's https, and its local file server. */
    @Before
    public void logIn() throws Exception {
        StandIn.subtitleLogIn();
        // The null check starts the service only for the first test that runs; later tests reuse
        // the controller kept in the static field.
        if (fileServer == null) fileServer = Robolectric.buildService(SubWebServerService.class).create();
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onResult(SubtitleResult result) {
        results.add(result);
    }

    private List<String> found() {
        List<String> names = new ArrayList<>();
        // Each entry reads as image, a space, then key, e.g. "English Night.Orbit.2014.eng.srt",
        // so the lists asserted below pair a language with a file name.
        for (KeyedEntry sub : App.getInstance().subtitles) names.add(sub.image + " " + sub.key);
        return names;
    }

    /** The first subtitle found is downloaded, unzipped and served on the local port. */
    private void assertServed(String firstLine) throws Exception {
        // Waits for exactly one result; if a second result arrives before the check, the size is
        // no longer 1 and the wait fails after ten seconds.
        StandIn.waitFor(() -> results.size() == 1);
        assertEquals(SubtitleResult.SubtitleStatus.SUB_READY, results.get(0).status);
        try (InputStream in = new URL("http://localhost:" + App.subWebServerPort + "/sub1").openStream()) {
            // The \A delimiter makes next() return the whole stream as one string, so contains
            // searches every line of the file.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(firstLine));
        }
    }

    @Test
    public void startStoresTheTokenAndTheLanguages() throws Exception {
        App.getInstance().fetchSubtitleLanguages();
        // Waiting for a non-null set is enough; its entries take the form code--name, as
        // "kor--Korean" shows.
        StandIn.waitFor(() -> App.getInstance().prefs.getStringSet("languages_list", null) != null);
        assertTrue(App.getInstance().prefs.getStringSet("languages_list", null).contains("kor--Korean"));
        // The saved token must be one the server handed out, which ties the login made in logIn to
        // this search session.
        assertTrue(StandIn.server().subtitleTokens.contains(App.getInstance().prefs.getString("opensub_token", "")));
    }

    @Test
    public void searchByImdbIdFindsTheTitlesSubtitlesAndServesTheFirst() throws Exception {
        // Two comma-separated codes ask for both languages, giving one file each, listed English
        // then French below.
        App.getInstance().prefs.edit().putString("lang_code", "eng,fre").apply();
        App.getInstance().searchSubtitlesByName("tt1004");
        assertServed("Ground control, the orbit is holding.");
        assertEquals(List.of("English Night.Orbit.2014.eng.srt", "French Night.Orbit.2014.fre.srt"), found());
    }

    @Test
    public void searchByNameFindsTheTitlesSubtitles() throws Exception {
        App.getInstance().searchSubtitlesByName("Night Orbit (2014)");
        assertServed("Ground control");
        assertEquals(List.of("English Night.Orbit.2014.eng.srt"), found());
    }

    @Test
    public void searchForAnEpisodeFindsThatEpisode() throws Exception {
        App.getInstance().searchSubtitles("tt1016", "1", "2");
        assertServed("The lights are on at the harbor again.");
        assertEquals(List.of("English Harbor Lights S01E02.eng.srt"), found());
    }

    @Test
    public void searchByHashFindsTheFileBesideTheMovie() throws Exception {
        // The hash comes from the sample file under the server's data folder, so the search
        // matches by the file's content rather than by a title.
        App.getInstance().searchSubtitlesByHash(new FileHasher().computeHash(new java.io.File("stubs/data/media/sample.mp4")));
        assertServed("A sample clip, found by its hash.");
    }

    @Test
    public void anExpiredTokenLogsInAgainAndRetries() throws Exception {
        // A token the server does not know makes the first search fail. The app must then log in
        // again and repeat the search, which the served file and the changed token confirm.
        App.getInstance().prefs.edit().putString("opensub_token", "expired").apply();
        App.getInstance().searchSubtitlesByHash(new FileHasher().computeHash(new java.io.File("stubs/data/media/sample.mp4")));
        assertServed("A sample clip, found by its hash.");
        assertTrue(!"expired".equals(App.getInstance().prefs.getString("opensub_token", "")));
        // an episode's search, retried, still asks for that episode
        App.getInstance().prefs.edit().putString("opensub_token", "expired").apply();
        // Cleared so that assertServed again waits for exactly one result, this time from the
        // retried episode search.
        results.clear();
        App.getInstance().searchSubtitles("tt1016", "1", "2");
        assertServed("The lights are on at the harbor again.");
        assertEquals(List.of("English Harbor Lights S01E02.eng.srt"), found());
    }
}
