package lanrimex.com.cinemax;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server once for the test JVM, and waits for the app's network answers. */
public final class StandIn {
    private static StandInServer server;

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(new File("stubs/data"));
            server.start(80);
        }
        return server;
    }

    /** The app's OpenSubtitles log-in, which goes through the stand-in's https (started from a test). */
    public static void subtitleLogIn() throws Exception {
        server().startHttps(443);
        App.getInstance().logInOpenSubtitles();
        waitFor(() -> App.getInstance().prefs.getString("opensub_token", "").length() > 3);
    }

    /** Runs the main looper until the condition holds, as the app's Volley answers arrive there. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) System.err.println("DEBUG requests: " + server.requests);
        assertTrue("timed out waiting for the app", condition.getAsBoolean());
    }
}
