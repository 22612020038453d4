/*
 * Robolectric tests that feed push payloads straight into GMSService.onMessageReceived and check
 * what the app stores, which notification it posts and where a tap leads. A last test checks that
 * each token refresh sends the token together with the stored guid to the StandInServer.
 */
package lanrimex.com.cinemax.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.activities.MovieDetailFMovies;
import lanrimex.com.cinemax.activities.NotificationItemActivity;
import lanrimex.com.cinemax.model.MediaItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /** The host's part: a push message delivered to the app's messaging service. */
    private static void push(String movieId, String title, String year) {
        Map<String, String> data = new HashMap<>();
        data.put("message", "New movie on the app");
        data.put("movie_id", movieId);
        data.put("server", "2");
        data.put("title", title);
        if (year != null) data.put("year", year);
        // A new GMSService is created for every push; the payload always says server 2 and leaves
        // out year when it is null.
        Robolectric.buildService(GMSService.class).create().get().onMessageReceived(new RemoteMessage(data, null));
    }

    @Test
    public void aPushIsStoredAndShownAndItsTapOpensTheItem() throws Exception {
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        push("1004", "Night Orbit is here", "2014");
        StandIn.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("Night Orbit is here", App.getInstance().downloadDatabase.getNotifications().get(0).getTitle());
        StandInServer server = StandIn.server();
        // The pushed title and year drive a lookup on the server: "Night Orbit is here" with 2014
        // becomes t=Night%20Orbit%20is%20here&y=2014.
        assertTrue(server.requests.contains("/?t=Night%20Orbit%20is%20here&y=2014&plot=full&r=json&tomatoes=true"));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Night Orbit is here", shadowOf(shown).getContentTitle());

        // The notification's PendingIntent points at NotificationItemActivity, which in turn
        // starts MovieDetailFMovies.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationItemActivity.class.getName(), tap.getComponent().getClassName());
        NotificationItemActivity relay = Robolectric.buildActivity(NotificationItemActivity.class, tap).setup().get();
        assertEquals(MovieDetailFMovies.class.getName(), shadowOf(relay).getNextStartedActivity().getComponent().getClassName());

        // a newer push replaces the notification, and its tap opens the newer item
        push("1003", "Paper Moons is here", "2017");
        // Waits until the first notification's title turns into the newer one; its tap then
        // carries a MediaItem whose getTrailer holds the pushed movie_id 1003.
        StandIn.waitFor(() -> shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().equals("Paper Moons is here"));
        tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("1003", ((MediaItem) tap.getSerializableExtra("movie")).getTrailer());
    }

    @Test
    public void withNotificationsOffAPushIsStoredButNotShown() throws Exception {
        // Turns the notifications preference off first; the push is still stored, so the test
        // waits on the stored count before checking that nothing was posted.
        App.getInstance().prefs.edit().putBoolean("notifications", false).apply();
        push("1003", "Paper Moons", null);
        StandIn.waitFor(() -> App.getInstance().downloadDatabase.getNotifications().size() == 1);
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aTokenRefreshSendsTheTokenAndTheStoredGuid() throws Exception {
        FirebaseInstanceIDService service = Robolectric.buildService(FirebaseInstanceIDService.class).create().get();
        service.onTokenRefresh();
        String guid = App.getInstance().prefs.getString("guid", "");
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        StandInServer server = StandIn.server();
        // Each registration is logged as the token and the guid joined by a space.
        StandIn.waitFor(() -> server.registeredDevices.contains(token + " " + guid));
        service.onTokenRefresh();
        // lastIndexOf past indexOf means the same pair was logged at least twice, so the second
        // refresh sent it again.
        StandIn.waitFor(() -> server.registeredDevices.lastIndexOf(token + " " + guid) > server.registeredDevices.indexOf(token + " " + guid));
        List<String> devices = server.registeredDevices;
        // The guid read after the first refresh is still the stored one, so a refresh reuses it
        // instead of replacing it.
        assertEquals(guid, App.getInstance().prefs.getString("guid", ""));
        assertTrue(devices.size() >= 2);
    }
}
