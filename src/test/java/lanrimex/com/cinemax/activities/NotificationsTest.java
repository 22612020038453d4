/*
 * Tests the notifications list against the app's download database. store() inserts entries
 * directly, and NotificationsActivity reads them when it is built. The single test then checks
 * ordering, the click target chosen by source, deletion by swipe and clearing through the menu,
 * confirming each change both in the adapter and in the database.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.helpers.SwipeDragCallback;
import lanrimex.com.cinemax.model.HistoryEntry2;
import lanrimex.com.cinemax.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Each entry wraps a MediaItem whose title gains " (2017)" and whose source picks the detail
     * page that opens. The poster field carries a message text.
     */
    private static void store(String title, String source) {
        MediaItem item = new MediaItem();
        item.setTitle(title + " (2017)");
        item.setSource(source);
        HistoryEntry2 entry = new HistoryEntry2();
        entry.setTitle(title);
        entry.setItem(item);
        entry.setPoster("message " + title);
        // The timestamp is the current time in milliseconds as a string, so the entry stored later
        // sorts first in the newest-first list.
        entry.setTimestamp("" + System.currentTimeMillis());
        App.getInstance().downloadDatabase.insertNotification(entry);
    }

    private static RecyclerView list(NotificationsActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // measure and layout give the list its view holders, which
        // findViewHolderForAdapterPosition needs; without them it returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void theListShowsOpensSwipesAndClears() throws Exception {
        store("Paper Moons", "fmovies_io");
        store("Night Orbit", "cafemovie");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());

        // newest first: the cafe movie opens its own detail page
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(MovieDetailActivityCafe.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a swipe deletes the row for good
        new SwipeDragCallback(activity.adapter).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, App.getInstance().downloadDatabase.getNotifications().size());
        // A fresh activity rereads the database, proving that the deleted row stays gone after a
        // restart.
        activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertEquals(1, list(activity).getAdapter().getItemCount());

        // clear all: the first time gives a tip, then it asks and empties the list
        MenuItem clear = new RoboMenuItem(R.id.action_clear_not);
        activity.onOptionsItemSelected(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second confirmation clears the list; idling lets the clearing finish before both the
        // adapter and the database are checked for zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(0, App.getInstance().downloadDatabase.getNotifications().size());
    }
}
