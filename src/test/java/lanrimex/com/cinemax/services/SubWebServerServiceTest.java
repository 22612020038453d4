/*
 * Robolectric tests of SubWebServerService's HTTP server on localhost port 8088: setUp writes a
 * 20-byte temp file and posts a PLAY_MOVIE CastRequest on the default EventBus so /movie serves
 * it, and the tests fetch it with and without Range headers.
 */
package lanrimex.com.cinemax.services;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import lanrimex.com.cinemax.helpers.CastRequest;

@RunWith(RobolectricTestRunner.class)
public class SubWebServerServiceTest {
    private ServiceController<SubWebServerService> service;
    private File movie;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(SubWebServerService.class).create();
        movie = File.createTempFile("movie", ".mp4");
        Files.write(movie.toPath(), "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8));
        CastRequest request = new CastRequest();
        request.action = CastRequest.Action.PLAY_MOVIE;
        request.url = movie.getAbsolutePath();
        EventBus.getDefault().post(request);
    }

    /**
     * The default EventBus and the port outlive a test, so the server is stopped and the service
     * unregistered; then the next test's service can bind the port and the old one gets no more
     * CastRequests.
     */
    @After
    public void tearDown() {
        service.get().server.stop();
        EventBus.getDefault().unregister(service.get());
    }

    /**
     * Checks status and Content-Range before reading the body as UTF-8.
     */
    private static String get(String range, int expectedStatus, String expectedContentRange) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8088/movie").openConnection();
        if (range != null) conn.setRequestProperty("Range", range);
        assertEquals(expectedStatus, conn.getResponseCode());
        assertEquals(expectedContentRange, conn.getHeaderField("Content-Range"));
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void servesTheWholeFileAndByteRanges() throws Exception {
        // With 20 bytes, no range and bytes=0- both give the whole file as 200 with no
        // Content-Range; bytes=15- gives bytes 15 to 19, "fghij", and the suffix bytes=-4 the last
        // four, 16 to 19, "ghij", both as 206.
        assertEquals("0123456789abcdefghij", get(null, 200, null));
        assertEquals("0123456789abcdefghij", get("bytes=0-", 200, null));
        assertEquals("fghij", get("bytes=15-", 206, "bytes 15-19/20"));
        assertEquals("ghij", get("bytes=-4", 206, "bytes 16-19/20"));
    }

    @Test
    public void aSubtitleWithoutAFileIsNotFound() throws Exception {
        // After the subtitle url is cleared, /sub0 answers 404; only the status is read, since
        // HttpURLConnection throws on the input stream of an error response.
        CastRequest clear = new CastRequest();
        clear.action = CastRequest.Action.CLEAR_SUB_URL;
        EventBus.getDefault().post(clear);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8088/sub0").openConnection();
        assertEquals(404, conn.getResponseCode());
    }
}
