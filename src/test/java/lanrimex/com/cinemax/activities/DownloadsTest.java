/*
 * Robolectric tests of the download feature: starting downloads through App.startDownload and the
 * platform DownloadManager, then listing, cancelling, deleting and importing them in
 * DownloadsActivity, and playing a downloaded file in VideoPlayerActivity. StandIn.server() is
 * called once for the class, and before each test both storage permissions are granted and the
 * download folder is created. Helpers write a finished download into the download database and
 * leave an old file in the legacy folder. Dialogs are driven by clicking the latest dialog's
 * positive button and then draining the main looper. Assertions read the results back from
 * App.getInstance(): its preferences, its download database and the shadowed system services.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.TimedItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Runs once before any test in the class, so the activities built below have the StandIn
     * server to reach.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /**
     * Runs before each test; a test also calls it directly to act as the user allowing storage
     * after a denial. mkdirs returns false when the folder already exists, and that result is
     * ignored.
     */
    @Before
    public void allowStorage() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        new File(App.downloadFolder).mkdirs();
    }

    /**
     * Reads the title of the most recently shown dialog through appcompat's alertTitle view; this
     * fails with a NullPointerException if no dialog was shown or the dialog has no such view.
     */
    private static String latestDialogTitle() {
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /**
     * The cast fails unless the latest dialog is a support AlertDialog. Idling the main looper
     * runs the work the click posted, so the next assertion sees its effect.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finished download of the sample clip, recorded as the app records one. */
    static TimedItem downloaded(String name) throws Exception {
        // The file is named after the given name plus ".mp4" and goes into App.downloadFolder,
        // which allowStorage has created.
        File file = new File(App.downloadFolder, name + ".mp4");
        // REPLACE_EXISTING lets several tests reuse the same name without a
        // FileAlreadyExistsException.
        Files.copy(new File("stubs/data/media/sample.mp4").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        TimedItem item = new TimedItem();
        item.setUrl(name);
        item.setName(file.getPath());
        // A summary of "-1000" marks a finished download; the list test treats any other summary
        // as a DownloadManager id still in progress.
        item.setSummary("-1000");
        // Season holds the poster in rows written by startDownload; it is set to "-1" here.
        item.setSeason("-1");
        item.setTimestamp("" + System.currentTimeMillis());
        App.getInstance().downloadDatabase.insertDownload(item);
        // Returns the first row the database lists, which need not be this one when other rows
        // exist. For that reason the list test looks the Glass.Frontier row up again by its url.
        return App.getInstance().downloadDatabase.getDownloads().get(0);
    }

    /** A file in the old download folder, last changed long enough ago for the first visit to import it. */
    private static void leftOnDisk(String name) throws Exception {
        // The legacy folder sits directly under external storage, apart from App.downloadFolder.
        File old = new File(Environment.getExternalStorageDirectory() + "/FREEFLIX_Downloads/", name);
        old.getParentFile().mkdirs();
        // 2000 zero bytes, enough for the list's total size to be shown in kB.
        Files.write(old.toPath(), new byte[2000]);
        // 9,000,000 ms is two and a half hours before now.
        old.setLastModified(System.currentTimeMillis() - 9000000);
    }

    /**
     * Three calls with the same title: a fresh one is queued, a duplicate waits for confirmation,
     * and with an external manager set up the link is handed off by intent.
     */
    @Test
    public void startingADownloadRecordsItAsksBeforeADuplicateAndHandsOffToAnExternalManager() throws Exception {
        // setup() takes the activity through create, start and resume, so it can show dialogs and
        // start activities.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadManager manager = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri link = Uri.parse("http://sources.cinemax.test/media/sample.mp4");
        App.getInstance().startDownload(activity, link, "Night Orbit (2014)", "http://backend.cinemax.test/images/p.jpg");
        ShadowDownloadManager shadow = shadowOf(manager);
        // One queued request proves the first call went to the platform DownloadManager.
        assertEquals(1, shadow.getRequestCount());
        TimedItem row = App.getInstance().downloadDatabase.getDownloads().get(0);
        // The expected path shows spaces and parentheses becoming dots: "Night Orbit (2014)"
        // becomes "Night.Orbit..2014." and then "Night.Orbit..2014..mp4".
        assertEquals(App.downloadFolder + "Night.Orbit..2014..mp4", row.getName());
        // The poster URL passed as the last argument is stored in the season field.
        assertEquals("http://backend.cinemax.test/images/p.jpg", row.getSeason());

        // Creating a file at the stored path makes the next identical request a duplicate.
        new File(row.getName()).createNewFile();
        App.getInstance().startDownload(activity, link, "Night Orbit (2014)", "poster");
        // The count stays at 1 because the app asks before downloading again.
        assertEquals(1, shadow.getRequestCount());
        clickPositive();
        // Confirming queues the second request and adds a second row.
        assertEquals(2, shadow.getRequestCount());
        assertEquals(2, App.getInstance().downloadDatabase.getDownloads().size());

        // All three preferences are set together, with the package id of the external manager.
        App.getInstance().prefs.edit().putBoolean("use_external_download_manager", true).putBoolean("external_download_manager_set", true)
                .putString("external_download_manager_package_id", "com.example.getter").apply();
        App.getInstance().startDownload(activity, link, "Night Orbit (2014)", "poster");
        // The intent is addressed to the configured package, with the link as its data.
        Intent handed = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.getter", handed.getPackage());
        assertEquals(link, handed.getData());
        // The count stays at 2, so nothing new went to the platform DownloadManager.
        assertEquals(2, shadow.getRequestCount());
    }

    /**
     * Builds one running download, one finished download and one old file, then checks the list
     * layout, the one-time import, view reuse, cancelling and deleting.
     */
    @Test
    public void theListShowsSectionsCancelsDeletesAndImportsOnce() throws Exception {
        DownloadManager manager = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.getInstance().startDownload(main, Uri.parse("http://sources.cinemax.test/media/sample.mp4"), "Paper Moons", "poster");
        // For a download started in the app, the summary holds the DownloadManager id as a decimal
        // string.
        long id = Long.parseLong(App.getInstance().downloadDatabase.getDownloads().get(0).getSummary());
        // Marks that request as running on the shadow so the list places it under the in-progress
        // header.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
        TimedItem finished = downloaded("Glass.Frontier");
        leftOnDisk("Old.Movie.mp4");

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // One second of looper time lets the delayed first-visit work run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = (RecyclerView) downloads.findViewById(R.id.download_listview);
        // in progress and downloaded, each under its header, and the older file imported
        assertEquals(5, list.getAdapter().getItemCount());
        // The total size is formatted with a kB suffix; the sample clip plus the 2000-byte file
        // stay in that range.
        assertTrue(((TextView) downloads.findViewById(R.id.total_size)).getText().toString().endsWith("kB"));
        // Three rows: the running download, the finished one and the imported file, which is now
        // recorded in the database.
        assertEquals(3, App.getInstance().downloadDatabase.getDownloads().size());
        // The flag is cleared after the first visit, so the legacy folder is not imported again.
        assertFalse(App.getInstance().prefs.getBoolean("first_time_downloads", true));
        // the running row's strip goes when its view is reused for a finished download
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // Position 0 is the in-progress header, so position 1 is the running row, and its status
        // image has a background.
        assertNotNull(row.itemView.findViewById(R.id.status_image).getBackground());
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 3);
        // Rebinding that holder to position 3, a finished row, must clear the background rather
        // than keep the one from the running row.
        assertEquals(null, row.itemView.findViewById(R.id.status_image).getBackground());

        TimedItem running = null;
        // Every row whose summary is not "-1000" counts as running; the loop keeps the last such
        // row.
        for (TimedItem item : downloads.downloads) if (!item.getSummary().equals("-1000")) running = item;
        assertNotNull(running);
        downloads.showDownloadOptions(running);
        // The options dialog for a running download has a title starting with
        // download_in_progress_more.
        assertTrue(latestDialogTitle().startsWith(downloads.getString(R.string.download_in_progress_more)));
        // Confirming cancels the download and removes its row, leaving 2.
        clickPositive();
        assertEquals(2, App.getInstance().downloadDatabase.getDownloads().size());

        // Takes the activity's own copy of the Glass.Frontier row, since downloaded() returned
        // whatever row the database listed first.
        for (TimedItem item : downloads.downloads) if (item.getUrl().equals("Glass.Frontier")) finished = item;
        downloads.showDownloadOptions(finished);
        clickPositive();
        // Confirming deletes both the file on disk and its database row.
        assertFalse(new File(finished.getName()).exists());
        assertEquals(1, App.getInstance().downloadDatabase.getDownloads().size());
    }

    /**
     * With no recorded downloads, the imported file must still appear: the list is shown, the
     * empty message is hidden, and there are 2 items, one header and the file.
     */
    @Test
    public void filesFoundOnTheFirstVisitShowUnderTheirHeaderInAnEmptyList() throws Exception {
        leftOnDisk("Found.Movie.mp4");
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = (RecyclerView) downloads.findViewById(R.id.download_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, downloads.findViewById(R.id.empty_list_message).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Plays a download from its saved position, closes the player through the up arrow, and then
     * opens a deleted download.
     */
    @Test
    public void aDownloadPlaysFromWhereItWasLeftAndAMissingOneOffersToGo() throws Exception {
        TimedItem item = downloaded("Sample.Clip");
        Uri uri = Uri.parse("file:///" + item.getName());
        // Gives the shadow MediaPlayer a 60,000 ms clip at this file URI so it can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getInstance(), uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The resume position is stored under the file URI string; 20,000 ms is saved here, and
        // captions are turned off.
        App.getInstance().prefs.edit().putInt("file:///" + item.getName(), 20000).putBoolean("captions", false).apply();
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Opening a download starts VideoPlayerActivity; the intent is taken from the shadow and
        // built for real below.
        downloads.playDownload(item);
        Intent play = shadowOf(downloads).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        VideoPlayerActivity player = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        BetterVideoPlayer video = (BetterVideoPlayer) player.findViewById(R.id.player);
        assertTrue(video.isPlaying());
        // At least 15,000 ms shows playback resumed near the saved 20,000 ms rather than at 0.
        assertTrue(video.getCurrentPosition() >= 15000);
        // the action bar's up arrow, then Yes: playback stops, the player closes, the position stays for the next open
        Toolbar bar = (Toolbar) player.findViewById(R.id.action_bar);
        ArrayList<View> up = new ArrayList<>();
        // The up arrow has no id, so it is found by the toolbar's navigation content description.
        bar.findViewsWithText(up, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(up.get(0).isShown());
        up.get(0).performClick();
        clickPositive();
        assertTrue(player.isFinishing());
        assertFalse(video.isPlaying());
        // The stored position is still at least 15,000 ms after the player closes.
        assertTrue(App.getInstance().prefs.getInt("file:///" + item.getName(), 0) >= 15000);
        // once closed, it hears no more events and runs no more ad rounds
        controller.pause().stop().destroy();
        // The pause, stop and destroy chain must unregister the player from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(player));
        // Eleven minutes of looper time would fire any timed ad round still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(0, player.tickCount);

        // With the file gone, opening the download shows a dialog instead of playing; confirming
        // removes its row, leaving none.
        new File(item.getName()).delete();
        downloads.playDownload(item);
        clickPositive();
        assertEquals(0, App.getInstance().downloadDatabase.getDownloads().size());
    }

    /**
     * Covers the path where READ_EXTERNAL_STORAGE is denied, and the path where an outside player
     * is chosen.
     */
    @Test
    public void aDownloadPlaysOnceStorageIsAllowedOrGoesToTheChosenPlayer() throws Exception {
        TimedItem item = downloaded("Sample.Clip");
        Uri uri = Uri.parse("file:///" + item.getName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getInstance(), uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        App.getInstance().prefs.edit().putBoolean("captions", false).apply();
        // With read access denied, the player opened with the "dl" extra must wait and not play.
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("dl", item)).setup();
        assertFalse(((BetterVideoPlayer) controller.get().findViewById(R.id.player)).isPlaying());
        // the user allows it
        allowStorage();
        // Reports the user's answer to request code 100 with both storage permissions granted;
        // playback starts only after the looper is drained.
        controller.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((BetterVideoPlayer) controller.get().findViewById(R.id.player)).isPlaying());

        // with an outside player chosen, the file is handed to it by the app's provider
        App.getInstance().prefs.edit().putBoolean("change_player", true).apply();
        // A fresh player with change_player set hands the file off and finishes instead of playing
        // it.
        VideoPlayerActivity handing = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("dl", item)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent outside = shadowOf(handing).getNextStartedActivity();
        // A content URI with a read grant lets the outside app open the file without storage
        // permission.
        assertEquals("content", outside.getData().getScheme());
        assertTrue((outside.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(handing.isFinishing());
    }

    /**
     * Subtitles are looked up by the file's hash and served to the player through the local
     * SubWebServerService, found at the device's Wi-Fi address.
     */
    @Test
    public void theLocalPlayerFindsAndShowsSubtitlesByTheFilesHash() throws Exception {
        StandIn.subtitleLogIn();
        // Only create() is called, which brings up the subtitle web server service used below.
        Robolectric.buildService(lanrimex.com.cinemax.services.SubWebServerService.class).create();
        TimedItem item = downloaded("Sample.Clip");
        Uri uri = Uri.parse("file:///" + item.getName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getInstance(), uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the host's part: the device's wifi address, where the local file server is reached
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is loopback, so the player's requests to the local file server stay on
        // this machine.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("dl", item)).setup().get();
        BetterVideoPlayer video = (BetterVideoPlayer) player.findViewById(R.id.player);
        // Polls up to 100 times: each round advances the looper by 250 ms and sleeps 20 ms of real
        // time so background threads can finish, which is about 2 s of real waiting at most.
        for (int i = 0; i < 100 && !captionText(video).equals("A sample clip, found by its hash."); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertEquals("A sample clip, found by its hash.", captionText(video));
    }

    /**
     * Returns the text of the player's first direct child that is a CaptionsView, or "" when there
     * is none, so the polling loop can compare before captions exist.
     */
    private static String captionText(BetterVideoPlayer video) {
        for (int i = 0; i < video.getChildCount(); i++) {
            if (video.getChildAt(i) instanceof com.halilibo.bettervideoplayer.subtitle.CaptionsView) {
                return ((TextView) video.getChildAt(i)).getText().toString();
            }
        }
        return "";
    }
}
