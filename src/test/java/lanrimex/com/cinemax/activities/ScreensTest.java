package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;

/** Screens as a user sees them at 480×800: each control the code listens to shows a word, has a size and is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ScreensTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /** Every shown control with a listener has a size, a word (or a picture) and lies on the screen or in a scrolling view. */
    private static void assertUsable(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        check(activity.getWindow().getDecorView(), false);
    }

    private static void check(View view, boolean scrolls) {
        if (!view.isShown()) return;
        if (view.hasOnClickListeners() || view instanceof CompoundButton) {
            String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
            assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name + " shows no word", shows(view));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(name + " is off the screen", scrolls || at[1] < 800);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(((ViewGroup) view).getChildAt(i), scrolls || view instanceof ScrollView);
            }
        }
    }

    private static boolean shows(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) return true;
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image != null) return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).isShown() && shows(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** A finger's tap in the middle of the control, once it is scrolled into view. */
    private static void tap(Activity activity, int id) {
        View control = activity.findViewById(id);
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        float x = at[0] + control.getWidth() / 2f;
        float y = at[1] + control.getHeight() / 2f;
        assertTrue(y > 0 && y < 800);
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRowsShowTheirWordsAndScroll() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertUsable(settings);
        tap(settings, R.id.setting_share_app);
        assertEquals(Intent.ACTION_SEND, shadowOf(settings).getNextStartedActivity().getAction());
        tap(settings, R.id.switch_notifications);
        assertFalse(App.getInstance().prefs.getBoolean("notifications", true));
    }

    @Test
    public void aDetailPagesPlayAndTrailerRowsAreThereToTap() throws Exception {
        MovieDetailActivity page = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("2", "orbit"))).setup().get();
        StandIn.waitFor(() -> page.streamUrl.length() > 0 && page.trailerId.length() > 0);
        assertUsable(page);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        tap(page, R.id.movie_lin);
        assertEquals(WebPlayerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        tap(page, R.id.trailer_lin);
        assertEquals(TrailerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // the pages that share the other layout: the toolbar stands first
        MovieDetailPageSolarST solar = Robolectric.buildActivity(MovieDetailPageSolarST.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("1", "valley"))).setup().get();
        assertUsable(solar);
        int[] toolbar = new int[2];
        int[] imdb = new int[2];
        solar.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        solar.findViewById(R.id.imdb_but).getLocationInWindow(imdb);
        assertTrue(toolbar[1] < imdb[1]);
    }

    @Test
    public void liveTvTilesAndTvSettingsShowTheirWords() throws Exception {
        LiveTVHomeActivity home = Robolectric.buildActivity(LiveTVHomeActivity.class).setup().get();
        assertUsable(home);
        tap(home, R.id.watch_now_frame);
        assertEquals(ChannelsListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tap(home, R.id.settings_lin);
        assertEquals(SettingsActivityTV.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SettingsActivityTV settings = Robolectric.buildActivity(SettingsActivityTV.class).setup().get();
        assertUsable(settings);
        tap(settings, R.id.switch_remove_channel);
        assertFalse(App.getInstance().prefs.getBoolean("prefs_remove_channel_tv", true));
    }
}
