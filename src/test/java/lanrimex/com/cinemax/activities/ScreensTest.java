/*
 * UI checks run in a 480×800 mdpi configuration. assertUsable walks the whole view tree through
 * check(), and shows() and words() decide whether a control carries text in it or beside it. tap()
 * scrolls a control into view and sends a down and an up event at its centre through the decor
 * view, so hit-testing and touch handling run as for a finger. Each test builds activities, uses
 * StandIn.waitFor to wait for server data, then asserts layout, preferences and the Intents
 * started.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.android.gms.cast.framework.CastContext;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.MediaItem;

/** Screens as a user sees them at 480×800: each control the code listens to shows a word, has a size and is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ScreensTest {
    /**
     * Started once for the class; the server here also listens for HTTPS on port 443.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server().startHttps(443);
    }

    /** Every shown picture has a size (Picasso's fit() waits for one); every shown control (with a listener, or a button) has a size, a word in it or in its cell, and lies on the screen or in a scrolling view. */
    private static void assertUsable(Activity activity) {
        // Pending layout and posted work run first, so widths, heights and positions are final
        // when read.
        shadowOf(Looper.getMainLooper()).idle();
        check(activity.getWindow().getDecorView(), false);
    }

    private static void check(View view, boolean scrolls) {
        // A hidden view returns at once, together with its subtree, and the exomedia VideoView is
        // exempt from every check below.
        if (!view.isShown() || view instanceof com.devbrackets.android.exomedia.ui.widget.VideoView) return; // the video itself
        if (view instanceof ImageView) assertTrue(view + " is a picture with no size", view.getWidth() > 0 && view.getHeight() > 0);
        if (view.hasOnClickListeners() || view instanceof CompoundButton || view instanceof ImageButton) {
            // The resource entry name, when there is an id, makes a failure message readable;
            // otherwise the view's toString() is used.
            String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
            assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name + " shows no word", shows(view));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Only the top edge is tested against 800, so a control whose top is at 799 passes.
            // Inside any ScrollView ancestor the check is skipped, because the flag, once true,
            // passes down to every descendant.
            assertTrue(name + " is off the screen", scrolls || at[1] < 800);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(((ViewGroup) view).getChildAt(i), scrolls || view instanceof ScrollView);
            }
        }
    }

    /** A word in the control, or, for a picture, beside it in its cell (a placeholder picture says nothing). */
    private static boolean shows(View view) {
        // && binds tighter than ||, so only an ImageView may borrow words from its parent. An
        // ImageButton with no text, whose parent row holds a TextView "Share", passes.
        return words(view) || view instanceof ImageView && view.getParent() instanceof ViewGroup && words((View) view.getParent());
    }

    private static boolean words(View view) {
        // Text that is only whitespace does not count, because the length is taken after trim().
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Hidden children are skipped, so a label set to GONE cannot vouch for a control.
                if (((ViewGroup) view).getChildAt(i).isShown() && words(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** A finger's tap in the middle of the control, once it is scrolled into view. */
    private static void tap(Activity activity, int id) {
        tap(activity, activity.findViewById(id));
    }

    private static void tap(Activity activity, View control) {
        // With immediate set to true, requestRectangleOnScreen lets scrolling parents jump the
        // whole control into view; idling then settles the scroll before its position is read.
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // The centre of the control in window coordinates; a 480×60 control at (0, 700) is tapped
        // at (240, 730).
        float x = at[0] + control.getWidth() / 2f;
        float y = at[1] + control.getHeight() / 2f;
        // A centre outside 0 to 800 means the scroll did not bring the control on screen, and a
        // tap there would miss.
        assertTrue(y > 0 && y < 800);
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // Both events share the same down time, and the up follows 50 ms later, so the pair reads
        // as a plain tap rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRowsShowTheirWordsAndScroll() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertUsable(settings);
        tap(settings, R.id.setting_share_app);
        // The share row fires an ACTION_SEND Intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(settings).getNextStartedActivity().getAction());
        tap(settings, R.id.switch_notifications);
        // The default passed to getBoolean is true, so reading false proves the tap turned the
        // switch off.
        assertFalse(App.getInstance().prefs.getBoolean("notifications", true));
    }

    @Test
    public void aDetailPagesPlayAndTrailerRowsAreThereToTap() throws Exception {
        MovieDetailActivity page = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("2", "orbit"))).setup().get();
        // Both the stream URL and the trailer id must be non-empty before the page is checked,
        // because the play and trailer rows rely on them.
        StandIn.waitFor(() -> page.streamUrl.length() > 0 && page.trailerId.length() > 0);
        assertUsable(page);
        // no loader runs, and a film's flag button says what a tap does
        assertFalse(page.findViewById(R.id.progress_sub).isShown());
        assertEquals(page.getString(R.string.report_nsfk_label), page.subscribeButton.getText().toString());
        // The clock is advanced three seconds so that delayed work on the page has run before the
        // rows are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        tap(page, R.id.movie_lin);
        assertEquals(WebPlayerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        tap(page, R.id.trailer_lin);
        assertEquals(TrailerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // the pages that share the other layout: the toolbar stands first
        MovieDetailPageSolarST solar = Robolectric.buildActivity(MovieDetailPageSolarST.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("1", "valley"))).setup().get();
        assertUsable(solar);
        assertFalse(solar.findViewById(R.id.progress_sub).isShown());
        assertEquals(solar.getString(R.string.report_nsfk_label), solar.subscribeButton.getText().toString());
        int[] toolbar = new int[2];
        int[] imdb = new int[2];
        solar.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        solar.findViewById(R.id.imdb_but).getLocationInWindow(imdb);
        // Window coordinates compare top edges: the toolbar's top must lie above the IMDb
        // button's.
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

    @Test
    public void theIptvPlayerSiteAndHistoryNameTheirPictureButtons() throws Exception {
        ChannelsListActivity list = Robolectric.buildActivity(ChannelsListActivity.class, new Intent().putExtra("url", App.iptvLink)).setup().get();
        // The channel groups come from the playlist at App.iptvLink; waiting for "UNGROUPED
        // CHANNELS" ensures groupChannels is filled before the first channel is played.
        StandIn.waitFor(() -> list.groups.contains("UNGROUPED CHANNELS"));
        list.playChannel(list.groupChannels.get(0));
        // Every media source reports a 60000 ms duration with no preparation delay, so the player
        // can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ExoMediaActivity player = Robolectric.buildActivity(ExoMediaActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertUsable(player);
        // the video fills the screen under the channel's name and the controls
        assertEquals(800, player.findViewById(R.id.video_view).getHeight());
        TextView channel = (TextView) player.findViewById(R.id.channel_label_textview);
        String first = channel.getText().toString();
        tap(player, R.id.next);
        // Tapping next must change the channel name shown.
        assertFalse(first.equals(channel.getText().toString()));
        // the channel list is closed until Channels opens it, so Back asks to stop, once
        View window = player.getWindow().getDecorView();
        // Counting dialogs before the Back key lets the assertion prove that exactly one new
        // dialog appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(player.getString(R.string.stop_playback_exit_mess),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // a key the player does not map, such as volume, goes on to the window's own handling
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // The activity's own dispatchKeyEvent declines volume up by returning false, yet the decor
        // view still handles it, as the window's default handling does.
        assertFalse(player.dispatchKeyEvent(volume));
        assertTrue(window.dispatchKeyEvent(volume));
        tap(player, R.id.playlist);
        // The channel list becomes visible only after the playlist control is tapped.
        assertTrue(player.findViewById(R.id.listview).isShown());

        assertUsable(Robolectric.buildActivity(WebActivityChannels.class).setup().get());
        LiveTvTest.savedPlaylist();
        TvHistoryActivity history = Robolectric.buildActivity(TvHistoryActivity.class).setup().get();
        assertUsable(history);
        assertTrue(history.findViewById(R.id.option_button).isShown());
    }

    @Test
    public void rowsAndPagesNameTheirPictureButtons() throws Exception {
        DownloadsActivity none = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // One second of idle lets the empty listing finish: the loader is gone, and the empty-list
        // message shows text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(none.findViewById(R.id.loader).isShown());
        assertTrue(none.findViewById(R.id.empty_list_message).isShown() && words(none.findViewById(R.id.empty_list_message)));
        // The DownloadsTest helpers grant storage and create one finished download, so the second
        // activity lists a row with its cancel button.
        new DownloadsTest().allowStorage();
        DownloadsTest.downloaded("Glass.Frontier");
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertUsable(downloads);
        assertTrue(downloads.findViewById(R.id.cancel_dl).isShown());

        SettingsTest.subscribedShow();
        MySubscriptionActivity shows = Robolectric.buildActivity(MySubscriptionActivity.class).setup().get();
        assertUsable(shows);
        assertTrue(shows.findViewById(R.id.remove_but).isShown());
        // The title beside the remove button must fit on one line.
        assertEquals(1, ((TextView) ((ViewGroup) shows.findViewById(R.id.remove_but).getParent()).getChildAt(1)).getLineCount());

        MovieDetailActivityCafe cafe = Robolectric.buildActivity(MovieDetailActivityCafe.class,
                new Intent().putExtra("movie", MovieDetailTest.firstResult("3", "giants"))).setup().get();
        assertUsable(cafe);
        // The page's own favourite view stays hidden on the cafe detail page.
        assertFalse(cafe.findViewById(R.id.fav).isShown()); // the action bar's favourite does its job
    }

    @Test
    public void theHomeSearchBarsPastQueriesReadOnItAndATapSearchesAgain() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.searchView.openSearch();
        // The search view's first child is its bar; the bar's first child is the text field that
        // takes the query.
        ViewGroup bar = (ViewGroup) home.searchView.getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText("orbit");
        ((EditText) bar.getChildAt(0)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The search editor action starts an activity that carries the typed query.
        assertEquals("orbit", shadowOf(home).getNextStartedActivity().getStringExtra("query"));
        home.searchView.openSearch();
        shadowOf(Looper.getMainLooper()).idle();
        // After the search is reopened, the bar's second child holds the past queries, and its
        // first child is the latest row.
        TextView row = (TextView) ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
        int background = ((android.graphics.drawable.ColorDrawable) home.searchView.getBackground()).getColor();
        // Color.luminance runs from 0 to 1, so the gap must exceed 0.5. White text on black gives
        // 1.0 and passes, while mid-grey on black gives about 0.2 and fails.
        assertTrue(Math.abs(android.graphics.Color.luminance(row.getCurrentTextColor()) - android.graphics.Color.luminance(background)) > 0.5);
        tap(home, row);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a list takes its tap once the press has shown
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("orbit", again.getStringExtra("query"));
    }

    @Test
    public void theWweDetailsPosterLoadsAndItsPartsAndTheSheetsEpisodesAreRows() throws Exception {
        WweActivity wwe = Robolectric.buildActivity(WweActivity.class).setup().get();
        StandIn.waitFor(() -> wwe.shows.size() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The first laid-out child of the list is tapped to open a show's details.
        tap(wwe, ((ViewGroup) wwe.findViewById(R.id.recyclerview)).getChildAt(0));
        WWEDetailsActivity details = Robolectric.buildActivity(WWEDetailsActivity.class, shadowOf(wwe).getNextStartedActivity()).setup().get();
        standin.StandInServer server = StandIn.server();
        // The page is checked only after it has three parts and the server has received the
        // request for the poster image.
        StandIn.waitFor(() -> details.parts.size() == 3 && server.requests.contains("/images/wwe/7001.jpg"));
        assertUsable(details);
        assertTrue(details.findViewById(R.id.poster_back).getHeight() > 0);
        // At mdpi 48 px equals 48 dp, the height the test requires of a tappable row.
        assertTrue(((ViewGroup) details.findViewById(R.id.listview)).getChildAt(0).getHeight() >= 48);
        // the episode rows of the series and anime sheets
        for (int layout : new int[]{R.layout.simple_gridview_row_series, R.layout.simple_gridview_row}) {
            View row = android.view.LayoutInflater.from(details).inflate(layout, null);
            // Each row layout is measured at exactly 160 px wide with no height limit, so its
            // measured height is its natural height.
            row.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            assertTrue(row.getMeasuredHeight() >= 48);
        }
    }

    @Test
    public void showSeasonAndAnimePagesGiveTheirPostersAndRowsRoom() throws Exception {
        // Waits until the app has stored first_launch_v4 as true, before any page is built.
        StandIn.waitFor(() -> App.getInstance().prefs.getBoolean("first_launch_v4", false));
        SeriesActivityFmovies show = Robolectric.buildActivity(SeriesActivityFmovies.class, new Intent().putExtra("movie", MovieDetailTest.firstResult("7", "harbor"))).setup().get();
        StandIn.waitFor(() -> show.episodes.size() == 2 && show.episodeList.getAdapter() != null);
        assertUsable(show);
        assertTrue(show.episodeList.getChildAt(0).getHeight() >= 48);
        SerieSeasonsActivity seasons = Robolectric.buildActivity(SerieSeasonsActivity.class,
                new Intent().putExtra("query", "Northern Watch").putExtra("server", "9")).setup().get();
        StandIn.waitFor(() -> seasons.results.size() > 0);
        assertUsable(seasons);
        // The anime server preference is set to "1" before the search runs.
        App.getInstance().prefs.edit().putString("server_anime", "1").apply();
        SearchResultActivtyAnime search = Robolectric.buildActivity(SearchResultActivtyAnime.class, new Intent().putExtra("query", "lantern")).setup().get();
        StandIn.waitFor(() -> search.animeList.size() > 0);
        // a plot of about a thousand characters leaves the toolbar on the screen and the four episodes their rows
        search.animeList.get(0).year = String.join(" ", java.util.Collections.nCopies(80, "A long plot."));
        AnimeDetailActivity anime = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("anime", search.animeList.get(0))).setup().get();
        StandIn.waitFor(() -> anime.episodes.size() == 4);
        assertUsable(anime);
        assertTrue(anime.findViewById(R.id.poster).getHeight() > 48);
        int[] at = new int[2];
        anime.findViewById(R.id.toolbar).getLocationInWindow(at);
        // The toolbar's bottom must stay within the 800-pixel window despite the long text.
        assertTrue(at[1] + anime.findViewById(R.id.toolbar).getHeight() <= 800);
        ViewGroup grid = (ViewGroup) anime.findViewById(R.id.listview);
        // Four children, with the fourth's bottom within the grid's height, means all four
        // episodes fit without being cut off.
        assertTrue(grid.getChildCount() == 4 && grid.getChildAt(3).getBottom() <= grid.getHeight());
    }

    @Test
    public void theNewsPageShowsItsImageThenTitleThenWholeTextInOneScroll() throws Exception {
        StringBuilder text = new StringBuilder();
        // Sixty paragraphs make the body far taller than the screen, so the scrolling behaviour is
        // what the test exercises.
        for (int i = 0; i < 60; i++) text.append("<p>Paragraph ").append(i).append(" of the article.</p>");
        NewsItemActiviity item = Robolectric.buildActivity(NewsItemActiviity.class, new Intent().putExtra("title", "Glass Frontier gets a sequel")
                .putExtra("full_text", text.toString()).putExtra("img_url", "http://backend.cinemax.test/images/news/1.jpg")).setup().get();
        standin.StandInServer server = StandIn.server();
        StandIn.waitFor(() -> server.requests.contains("/images/news/1.jpg"));
        View image = item.findViewById(R.id.img);
        View title = item.findViewById(R.id.title);
        View body = item.findViewById(R.id.html_text);
        ScrollView scroll = (ScrollView) item.findViewById(R.id.scrollView);
        // A grandparent equal to the ScrollView means that image, title and body share the scroll
        // view's single child and scroll together.
        for (View part : new View[]{image, title, body}) assertTrue(part.getParent().getParent() == scroll);
        // The top-to-bottom order is image, then title, then body, with no overlap.
        assertTrue(image.getHeight() > 0 && image.getBottom() <= title.getTop() && title.getBottom() <= body.getTop());
        assertTrue(title.isShown() && title.getBottom() < 800);
        assertFalse(item.findViewById(R.id.loader).isShown());

        View row = android.view.LayoutInflater.from(item).inflate(R.layout.news_item_view, null);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // At a fixed width of 480 the news row's image takes a height greater than zero.
        assertTrue(row.findViewById(R.id.news_image).getMeasuredHeight() > 0);
    }

    @Test
    public void thePasscodeDialogsHintTheirFieldsAndHideThePin() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Numeric input with the password variation, so the digits typed are hidden.
        int pin = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        tap(settings, R.id.setting_parental_control);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText first = (EditText) dialog.findViewById(R.id.userInputDialog1);
        EditText again = (EditText) dialog.findViewById(R.id.userInputDialog2);
        assertEquals(settings.getString(R.string.passcode_hint), first.getHint().toString());
        assertEquals(settings.getString(R.string.passcode_again_hint), again.getHint().toString());
        assertEquals(pin, first.getInputType());
        assertEquals(pin, again.getInputType());
        first.setText("1234");
        again.setText("1234");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        tap(settings, R.id.switch_parental_control);
        EditText enter = (EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.userInputDialog1);
        assertEquals(settings.getString(R.string.enter_passcode_hint), enter.getHint().toString());
        assertEquals(pin, enter.getInputType());
    }

    @Test
    public void episodeRowsAreRowsAndACastingPlayerSaysWhereItPlays() throws Exception {
        MediaItem show = MovieDetailTest.firstResult("8", "signal");
        SerieActivityCafe page = Robolectric.buildActivity(SerieActivityCafe.class, new Intent().putExtra("movie", show)).setup().get();
        StandIn.waitFor(() -> page.servers.size() == 2 && page.episodeList.getAdapter() != null);
        assertUsable(page);
        assertTrue(page.episodeList.getChildAt(0).getHeight() >= 48);
        // Clicks position 1 with no view and id 1, which records an Intent for the episode player.
        page.episodeList.performItemClick(null, 1, 1);
        Intent opened = shadowOf(page).getNextStartedActivity();

        // A cast session is started before the player is built, so the cast logo shows; the
        // finally block ends it so that other tests start without a session.
        CastContext.getSharedInstance(App.getInstance()).getSessionManager().startSession();
        try {
            EpisodePlayerActivity player = Robolectric.buildActivity(EpisodePlayerActivity.class, opened).setup().get();
            assertTrue(player.findViewById(R.id.cast_logo).isShown());
            assertUsable(player);
            // no app bar above the video, and the volume box (shown by a volume key) does not shrink it
            assertEquals(null, player.getSupportActionBar());
            View video = player.findViewById(R.id.player);
            int height = video.getHeight();
            // Showing the volume box and idling relays out the screen; the video's height must
            // stay the same.
            player.findViewById(R.id.volume_control_player).setVisibility(View.VISIBLE);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(height, video.getHeight());
        } finally {
            CastContext.getSharedInstance(App.getInstance()).getSessionManager().endCurrentSession(true);
        }
    }

    @Test
    public void aTapOnTheVideoBringsBackThePlayersToolbarAndTheNextHidesIt() throws Exception {
        // Every source gets a 60000 ms duration with no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("url", "http://sources.cinemax.test/media/sample.mp4").putExtra("title", "Sample")).setup().get();
        View toolbar = player.player.getToolbar();
        StandIn.waitFor(() -> player.player.isPlaying());
        // Waiting until the video plays and then 100 ms more leaves the toolbar hidden as the
        // starting state.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(toolbar.isShown());
        tap(player, R.id.player);
        assertTrue(toolbar.isShown() && toolbar.getHeight() > 0);
        // Even after five idle seconds, a tap on the toolbar itself keeps it shown; only the next
        // tap on the video hides it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        tap(player, toolbar);
        assertTrue(toolbar.isShown());
        tap(player, R.id.player);
        assertFalse(toolbar.isShown());
    }
}
