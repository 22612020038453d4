/*
 * Robolectric tests of live TV: loading M3U playlists from the default link, a typed URL, a local
 * file, the saved history or a zip pack tapped in a web page, then browsing them in
 * ChannelsListActivity and playing channels in ExoMediaActivity or an external player. channels()
 * builds the list activity and waits until its groups include "UNGROUPED CHANNELS", the sign the
 * tests use that the playlist has been parsed. names() turns channel lists into names for
 * comparison. Saved playlists are read back from the download database's IPTV history as Attribute
 * rows, with the link in label, the name in value and a kind in hint.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import br.com.mauker.materialsearchview.MaterialSearchView;
import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.Attribute;
import lanrimex.com.cinemax.model.ParcelItem;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /**
     * Runs once before any test in the class, so the playlist and stream hosts the activities load
     * have the StandIn server behind them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /**
     * Runs only the tasks already due on the main looper, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast fails with ClassCastException if the latest dialog is not a support AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The playlist loads asynchronously, so groups and channels are not ready when setup()
     * returns; waiting for the ungrouped group avoids reading them half filled.
     */
    private static ChannelsListActivity channels(Intent intent) throws Exception {
        ChannelsListActivity activity = Robolectric.buildActivity(ChannelsListActivity.class, intent).setup().get();
        StandIn.waitFor(() -> activity.groups.contains("UNGROUPED CHANNELS"));
        return activity;
    }

    /**
     * Keeps the channels' order, so comparing with List.of also checks the order.
     */
    private static List<String> names(List<ParcelItem> channels) {
        List<String> names = new ArrayList<>();
        for (ParcelItem channel : channels) names.add(channel.name);
        return names;
    }

    @Test
    public void watchNowLoadsTheDefaultPlaylistAndPlaysItsChannels() throws Exception {
        LiveTVHomeActivity home = Robolectric.buildActivity(LiveTVHomeActivity.class).setup().get();
        // Watch now opens the channel list with App.iptvLink as its "url" extra.
        home.findViewById(R.id.watch_now_frame).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(App.iptvLink, open.getStringExtra("url"));
        ChannelsListActivity list = channels(open);
        // Groups keep the playlist's order, with the ungrouped group last.
        assertEquals(List.of("News", "Sports", "UNGROUPED CHANNELS"), list.groups);
        assertEquals(List.of("World News HD", "Local News"), names(list.visibleChannels));
        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        // The click on position 1 selects Sports, and the visible channels switch to that group.
        assertEquals(List.of("Sports One", "Sports Two"), names(list.visibleChannels));
        MaterialSearchView search = (MaterialSearchView) list.findViewById(R.id.search_view);
        search.openSearch();
        ((EditText) ((android.view.ViewGroup) search.getChildAt(0)).getChildAt(0)).setText("two");
        // The lowercase query "two" still matches "Sports Two", so the filter ignores case.
        assertEquals(List.of("Sports Two"), names(list.visibleChannels));

        list.playChannel(list.groupChannels.get(0));
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(ExoMediaActivity.class.getName(), play.getComponent().getClassName());
        // Every source now reports a 60,000 ms clip, so each channel plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ExoMediaActivity player = Robolectric.buildActivity(ExoMediaActivity.class, play).setup().get();
        TextView label = (TextView) player.findViewById(R.id.channel_label_textview);
        // Next moves within the two Sports channels: Sports One to Sports Two.
        player.findViewById(R.id.next).performClick();
        assertEquals("Sports Two", label.getText().toString());
        player.findViewById(R.id.previous).performClick();
        player.findViewById(R.id.previous).performClick();
        // With two channels, two steps back wrap around to the same one: Sports Two, Sports One,
        // Sports Two.
        assertEquals("Sports Two", label.getText().toString());
    }

    @Test
    public void aDeadChannelIsSkippedWhenChannelsAreKept() throws Exception {
        // Setting prefs_remove_channel_tv to false keeps failing channels in the list instead of
        // removing them.
        App.getInstance().prefs.edit().putBoolean("prefs_remove_channel_tv", false).apply();
        ChannelsListActivity list = channels(new Intent().putExtra("url", App.iptvLink));
        list.playChannel(list.groupChannels.get(0));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ExoMediaActivity player = Robolectric.buildActivity(ExoMediaActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TextView label = (TextView) player.findViewById(R.id.channel_label_textview);
        // Records the channel count so the check below can show the dead channel was kept.
        int channels = player.channels.size();
        // Local News is dead: the player reports it later, and the app goes on to the next channel and keeps it
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(org.robolectric.shadows.util.DataSource.toDataSource("http://sources.cinemax.test/media/sample.mp4?channel=news2")) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        player.findViewById(R.id.next).performClick();
        // The label changes at once, before the failure is reported.
        assertEquals("Local News", label.getText().toString());
        // Five single tasks are enough for the error to arrive and for the player to move on,
        // wrapping from Local News to World News HD.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("World News HD", label.getText().toString());
        assertEquals(channels, player.channels.size());
        // next again before the dead one fails: the next channel plays, and the dead one's pending error is dropped
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        player.findViewById(R.id.next).performClick();
        // Two presses go from World News HD to Local News and back to World News HD before Local
        // News has failed.
        player.findViewById(R.id.next).performClick();
        idle();
        assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertEquals("World News HD", label.getText().toString());
    }
    /**
     * The dialog refuses a link without http, then saves a named http link and opens its playlist.
     */
    @Test
    public void addUrlSavesAndOpensALinkAndRefusesOneWithoutHttp() throws Exception {
        LiveTVHomeActivity home = Robolectric.buildActivity(LiveTVHomeActivity.class).setup().get();
        home.findViewById(R.id.add_file).performClick();
        ((EditText) dialog().findViewById(R.id.url_text)).setText("ftp://data.cinemax.test/iptv/movies.m3u");
        // An ftp link is refused: nothing is written to the IPTV history.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, App.getInstance().downloadDatabase.getIptvHistory().size());

        home.findViewById(R.id.add_file).performClick();
        ((EditText) dialog().findViewById(R.id.url_text)).setText("http://data.cinemax.test/iptv/movies.m3u");
        ((EditText) dialog().findViewById(R.id.name_text)).setText("My movies");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The typed name is saved as value and the link as label.
        Attribute saved = App.getInstance().downloadDatabase.getIptvHistory().get(0);
        assertEquals("My movies", saved.value);
        assertEquals("http://data.cinemax.test/iptv/movies.m3u", saved.label);
        // The activity started by the save is built as a channel list and shows the two movie
        // channels.
        assertEquals(List.of("Classic Movies", "Action Movies"), names(channels(shadowOf(home).getNextStartedActivity()).visibleChannels));
    }

    @Test
    public void aLocalPlaylistFileShowsItsChannelsAndIsRecorded() throws Exception {
        // Places the playlist under external storage's Download folder, as a user's downloaded
        // file would be.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/movies.m3u");
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/iptv/movies.m3u").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With is_file set, the url extra is read as a local path rather than fetched.
        ChannelsListActivity list = channels(new Intent().putExtra("is_file", true).putExtra("url", file.getPath()));
        assertEquals(List.of("Classic Movies", "Action Movies"), names(list.visibleChannels));
        Attribute recorded = App.getInstance().downloadDatabase.getIptvHistory().get(0);
        assertEquals(file.getPath(), recorded.label);
        // A local file is recorded with hint "1"; the saved link in savedPlaylist carries "2" and
        // reopens with is_file false.
        assertEquals("1", recorded.hint);
    }

    /** A playlist link saved in the TV history, as opening it saves it. */
    static void savedPlaylist() {
        Attribute link = new Attribute();
        link.label = "http://data.cinemax.test/iptv/auto.m3u";
        link.value = "Auto";
        link.hint = "2";
        // Inserted straight into the database, so no activity or dialog is needed to set up the
        // history.
        App.getInstance().downloadDatabase.insertIptvHistory(link);
    }

    /**
     * One saved entry is opened, then renamed through the edit dialog, then removed from both the
     * database and the screen's list.
     */
    @Test
    public void historyOpensEditsAndRemovesSavedPlaylists() throws Exception {
        savedPlaylist();
        TvHistoryActivity history = Robolectric.buildActivity(TvHistoryActivity.class).setup().get();
        assertEquals(1, history.history.size());
        history.openHistoryItem(history.history.get(0));
        Intent open = shadowOf(history).getNextStartedActivity();
        // The default of true means this passes only if the extra was put explicitly as false.
        assertEquals(false, open.getBooleanExtra("is_file", true));
        assertEquals("http://data.cinemax.test/iptv/auto.m3u", open.getStringExtra("url"));

        history.editHistoryItem(history.history.get(0));
        ((EditText) dialog().findViewById(R.id.name_text)).setText("Everything");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new name replaces the value of the same single history row.
        assertEquals("Everything", App.getInstance().downloadDatabase.getIptvHistory().get(0).value);

        history.removeHistoryItem(history.history.get(0));
        assertEquals(0, App.getInstance().downloadDatabase.getIptvHistory().size());
        // Removing the entry also empties the activity's own list, not just the database.
        assertEquals(0, history.history.size());
    }

    /**
     * Packs tapped in the page and a pack typed into the URL field are saved, unzipped and opened
     * as local playlists.
     */
    @Test
    public void theWebBrowserSavesUnzipsAndOpensADownloadedPlaylist() throws Exception {
        // The typed address is an https link on the default port, so the StandIn server also
        // serves https on 443.
        StandIn.server().startHttps(443);
        WebActivityChannels web = Robolectric.buildActivity(WebActivityChannels.class).setup().get();
        // a pack tapped in the site's page
        String[] title = {null};
        // evaluateJavascript returns the title JSON-encoded, hence the quotes; waitFor repeats the
        // call until the page is the pack list.
        StandIn.waitFor(() -> {
            web.webView.evaluateJavascript("document.title", value -> title[0] = String.valueOf(value));
            return "\"IPTV packs\"".equals(title[0]);
        });
        web.webView.evaluateJavascript("document.querySelector('a[href=\"/packs/auto.zip\"]').click()", null);
        // peek leaves the intent queued, and the get in the next line consumes it, so the next
        // wait sees only the second pack's start.
        StandIn.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        // The url extra points to the unzipped playlist on disk, which contains the first pack's
        // channel.
        assertTrue(new String(Files.readAllBytes(new File(shadowOf(web).getNextStartedActivity().getStringExtra("url")).toPath())).contains("World News HD"));
        // the page stays, and a second pack is tapped in it
        web.webView.evaluateJavascript("document.querySelector('a[href=\"/packs/movies.zip\"]').click()", null);
        StandIn.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        assertTrue(new String(Files.readAllBytes(new File(shadowOf(web).getNextStartedActivity().getStringExtra("url")).toPath())).contains("Classic Movies"));
        // the same, typed
        ((EditText) web.findViewById(R.id.edit_text_url)).setText("https://iptv4sat.com/packs/movies.zip");
        // The send button fetches the typed link in the same way as a tap in the page.
        web.findViewById(R.id.send_button_web).performClick();
        StandIn.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent open = shadowOf(web).getNextStartedActivity();
        // The opened playlist is a local file, not a link to fetch again.
        assertTrue(open.getBooleanExtra("is_file", false));
        assertTrue(new String(Files.readAllBytes(new File(open.getStringExtra("url")).toPath())).contains("Classic Movies"));
    }

    /**
     * An external player index routes playback outside the app, and the settings screen turns
     * channel removal off and refuses to enable an external player without a choice.
     */
    @Test
    public void tvSettingsChooseTheExternalPlayerAndChannelRemoval() throws Exception {
        // Index 1 turns out to be VLC, as the package checked below shows.
        App.getInstance().prefs.edit().putBoolean("change_player_tv", true).putInt("player_index_tv", 1).apply();
        ChannelsListActivity list = channels(new Intent().putExtra("url", "http://data.cinemax.test/iptv/movies.m3u"));
        list.playChannel(list.groupChannels.get(0));
        Intent external = shadowOf(list).getNextStartedActivity();
        assertEquals("org.videolan.vlc", external.getPackage());

        SettingsActivityTV settings = Robolectric.buildActivity(SettingsActivityTV.class).setup().get();
        settings.findViewById(R.id.switch_remove_channel).performClick();
        // The default true means this passes only if the switch wrote false.
        assertEquals(false, App.getInstance().prefs.getBoolean("prefs_remove_channel_tv", true));

        // with no player chosen the switch is refused: it stays off and the next channel plays in the app
        App.getInstance().prefs.edit().putBoolean("change_player_tv", false).putInt("player_index_tv", 4).apply();
        // A fresh settings screen reads the new preferences, with index 4 as the player.
        settings = Robolectric.buildActivity(SettingsActivityTV.class).setup().get();
        settings.findViewById(R.id.switch_change_player).performClick();
        // The switch is refused, so the preference stays false.
        assertEquals(false, App.getInstance().prefs.getBoolean("change_player_tv", true));
        list.playChannel(list.groupChannels.get(0));
        // With the external player off, the channel plays in ExoMediaActivity again.
        assertEquals(ExoMediaActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
