/*
 * Robolectric tests that drive SettingActivity and MySubscriptionActivity by clicking rows,
 * switches and dialog buttons. After each step they check the SharedPreferences, toasts, dialog
 * titles and started intents the app leaves behind. The helpers idle the main looper after every
 * click so posted work has run before the asserts. dialog(), dialogTitle() and press() all read
 * Robolectric's latest shown dialog, so they must follow the click that opens that dialog. All
 * tests share the App instance's prefs and the StandInServer, and the donation test restores the
 * server's donor list and App.isProUser in a finally block.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.model.Subscription;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Called once before any test; tests that need the StandInServer itself get it from this
        // same call.
        StandIn.server();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by a click handler has
        // finished before the test reads its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The cast assumes a support AlertDialog; press() checks for the platform type first,
        // because this cast would reject a platform AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        // alertTitle is the appcompat id of an alert's title view; a dialog without that view
        // yields null instead of throwing.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static void press(int button) {
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog may be a platform or a support AlertDialog, and their getButton methods are
        // separate, so each type is clicked through its own class.
        if (latest instanceof android.app.AlertDialog) ((android.app.AlertDialog) latest).getButton(button).performClick();
        else dialog().getButton(button).performClick();
        // Lets the button listener's posted work finish before the caller asserts.
        idle();
    }

    private static SettingActivity settings() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their listeners are attached before any click.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static Intent click(SettingActivity settings, int row) {
        settings.findViewById(row).performClick();
        idle();
        // Each call pops one started intent, oldest first, and returns null when none is queued;
        // an intent a caller ignores is consumed here and is not seen by a later click.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void eachRowDoesWhatItSays() throws Exception {
        App app = App.getInstance();
        Set<String> languages = new HashSet<>();
        languages.add("eng--English");
        languages.add("fre--French");
        // Two subtitle languages give the subtitle-language list something to show; the download
        // manager starts marked as set and in use, so the first toggle below must turn it off.
        app.prefs.edit().putStringSet("languages_list", languages).putBoolean("external_download_manager_set", true)
                .putBoolean("use_external_download_manager", true).apply();
        SettingActivity settings = settings();

        click(settings, R.id.setting_change_download_manager);
        assertFalse(app.prefs.getBoolean("use_external_download_manager", true));
        // A second click flips the flag back, showing the row toggles rather than only clearing
        // it.
        click(settings, R.id.setting_change_download_manager);
        assertTrue(app.prefs.getBoolean("use_external_download_manager", false));

        click(settings, R.id.setting_clear_search_history);
        // Clearing search history is only recorded as pending in the prefs here.
        assertTrue(app.prefs.getBoolean("clear_history_pending", false));

        click(settings, R.id.setting_notifications);
        // The notifications flag defaults to true when read, so false proves the row wrote it. The
        // captions switch is clicked as a CheckBox directly, not through a row.
        assertFalse(app.prefs.getBoolean("notifications", true));
        ((CheckBox) settings.findViewById(R.id.switch_subtitle)).performClick();
        assertFalse(app.prefs.getBoolean("captions", true));

        File cached = new File(settings.getCacheDir(), "poster.jpg");
        // An empty file in the cache directory must be gone after the clear-cache row runs.
        cached.createNewFile();
        click(settings, R.id.setting_clear_cache);
        assertFalse(cached.exists());

        click(settings, R.id.setting_app_language);
        // performItemClick takes a position and an id, and the view may be null. Position 4 must
        // come back as the stored app_lang_index, with a pending language change flagged.
        dialog().getListView().performItemClick(null, 4, 4);
        assertEquals(4, app.prefs.getInt("app_lang_index", 0));
        assertTrue(app.prefs.getBoolean("language_changed_pending", false));

        click(settings, R.id.setting_sub_language);
        // The position is looked up from the activity's own list, so the test does not depend on
        // how the seeded set is ordered. Picking "fre--French" must store "fre" as lang_code.
        int french = settings.languageList.indexOf("fre--French");
        dialog().getListView().performItemClick(null, french, french);
        assertEquals("fre", app.prefs.getString("lang_code", ""));

        click(settings, R.id.settings_download_directory);
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the folder dialog stores App.downloadFolder as the default download folder.
        assertEquals(app.prefs.getString("default_download_folder", ""), App.downloadFolder);

        // with no player chosen the external player switch is refused, and stays off
        settings.findViewById(R.id.switch_change_player).performClick();
        assertEquals(settings.getString(R.string.choose_player_first_mess), ShadowToast.getTextOfLatestToast());
        // Read with a default of true, so false shows the flag was never switched on.
        assertFalse(app.prefs.getBoolean("change_player", true));
        // an external player that is installed is chosen; one that is not asks to be installed
        android.content.pm.PackageInfo vlc = new android.content.pm.PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        // Only this package is reported installed by the shadow package manager. The test expects
        // list item 1 to be the player it serves, and item 0 to be one that is not installed.
        shadowOf(settings.getPackageManager()).installPackage(vlc);
        click(settings, R.id.setting_change_player);
        dialog().getListView().performItemClick(null, 1, 1);
        assertTrue(app.prefs.getBoolean("change_player", false));
        // The default of 5 differs from the expected 1, so a missing key fails the assert.
        assertEquals(1, app.prefs.getInt("player_index", 5));
        click(settings, R.id.setting_change_player);
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(settings.getString(R.string.app_not_installed_label), dialogTitle());

        assertEquals(IntroActivity.class.getName(), click(settings, R.id.setting_intro).getComponent().getClassName());
        Intent share = click(settings, R.id.setting_share_app);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with App.secureFreeflixHost.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(App.secureFreeflixHost));
        assertEquals(Intent.ACTION_SENDTO, click(settings, R.id.setting_feedback).getAction());
        click(settings, R.id.setting_update);
        // The update check ends in the no-update toast.
        assertEquals(settings.getString(R.string.no_update_available_mess), ShadowToast.getTextOfLatestToast());
        click(settings, R.id.setting_disclaimer);
        assertEquals(settings.getString(R.string.disclaimer_label), dialogTitle());

        click(settings, R.id.setting_trakt);
        // While signed out, the Trakt row opens a dialog instead of a screen.
        assertEquals(settings.getString(R.string.trakt_tv_label), dialogTitle());
        app.prefs.edit().putBoolean("trakt_user_logged_in", true).apply();
        // The login flag is read at click time, so setting it without rebuilding the activity
        // makes the same row start TraktTvSettingsActivity.
        assertEquals(TraktTvSettingsActivity.class.getName(), click(settings, R.id.setting_trakt).getComponent().getClassName());

        click(settings, R.id.setting_reset);
        press(DialogInterface.BUTTON_POSITIVE);
        // The pending key set earlier is removed entirely, not just reset, once the reset is
        // confirmed.
        assertFalse(app.prefs.contains("clear_history_pending"));
    }

    @Test
    public void parentalControlTakesAPasscodeTwiceAndAsksForItToTurnOff() throws Exception {
        App app = App.getInstance();
        SettingActivity settings = settings();
        // Two different passcodes are entered, so confirming must leave parental control off.
        click(settings, R.id.setting_parental_control);
        ((EditText) dialog().findViewById(R.id.userInputDialog1)).setText("1234");
        ((EditText) dialog().findViewById(R.id.userInputDialog2)).setText("4321");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.prefs.getBoolean("parental_control", false));
        click(settings, R.id.setting_parental_control);
        ((EditText) dialog().findViewById(R.id.userInputDialog1)).setText("1234");
        ((EditText) dialog().findViewById(R.id.userInputDialog2)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // Matching passcodes turn parental control on.
        assertTrue(app.prefs.getBoolean("parental_control", false));

        CheckBox check = (CheckBox) settings.findViewById(R.id.switch_parental_control);
        // With control on, unchecking the switch opens a dialog that asks for the passcode in one
        // field.
        check.performClick();
        ((EditText) dialog().findViewById(R.id.userInputDialog1)).setText("9999");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.prefs.getBoolean("parental_control", false));
        // A wrong passcode keeps control on and shows the wrong-passcode toast.
        assertEquals(settings.getString(R.string.wrong_passcode_label), ShadowToast.getTextOfLatestToast());
        check.performClick();
        ((EditText) dialog().findViewById(R.id.userInputDialog1)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // The passcode set above turns control off.
        assertFalse(app.prefs.getBoolean("parental_control", false));

        app.prefs.edit().putBoolean("parental_control", true).apply();
        click(settings, R.id.setting_reset);
        ((EditText) dialog().findViewById(R.id.userInputDialog1)).setText("0000");
        press(DialogInterface.BUTTON_POSITIVE);
        // While control is on, reset also asks for the passcode; a wrong one leaves the flag true,
        // so the reset did not run.
        assertTrue(app.prefs.getBoolean("parental_control", false));
    }

    @Test
    public void aDonationIsFoundOnlyForADonorAndUnregisteringEndsIt() throws Exception {
        // the host's part: this device's id
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        SettingActivity settings = settings();
        // The negative button of the remove-ads dialog is the one that starts the donation lookup.
        click(settings, R.id.setting_remove_ads);
        press(DialogInterface.BUTTON_NEGATIVE);
        // StandIn.waitFor is given a condition that turns true once the not-found toast is
        // showing; App.isProUser must still be false afterwards.
        StandIn.waitFor(() -> settings.getString(R.string.could_not_find_your_donation).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(App.isProUser);

        // test code alone adds a donor: this device
        StandInServer server = StandIn.server();
        // The id is read back through the resolver, so the donor entry is exactly the value stored
        // above.
        String device = Settings.Secure.getString(settings.getContentResolver(), Settings.Secure.ANDROID_ID);
        server.donors.add(device);
        try {
            click(settings, R.id.setting_remove_ads);
            press(DialogInterface.BUTTON_NEGATIVE);
            // A donor device becomes pro, and the flag is also saved as is_pro_user.
            StandIn.waitFor(() -> App.isProUser);
            assertTrue(App.getInstance().prefs.getBoolean("is_pro_user", false));

            click(settings, R.id.setting_remove_ads);
            // Once pro, the same row offers to unregister the device instead.
            assertEquals(settings.getString(R.string.unregister_device), dialogTitle());
            press(DialogInterface.BUTTON_POSITIVE);
            // Confirming the unregister clears both the static flag and the saved pref.
            StandIn.waitFor(() -> !App.isProUser);
            assertFalse(App.getInstance().prefs.getBoolean("is_pro_user", true));
        } finally {
            // Restores the shared server list and the static, so later tests start as a non-donor.
            server.donors.remove(device);
            App.isProUser = false;
        }
    }

    /** A show the user subscribed to, as the series page keeps it. */
    static void subscribedShow() {
        Subscription show = new Subscription();
        show.setTitle("Harbor Lights");
        // The simple name matches the "subs" entry and the server's "guid-1 harbor-lights"
        // subscription that the list test seeds.
        show.setSimpleName("harbor-lights");
        show.setImageUrl("http://backend.cinemax.test/images/h.jpg");
        App.getInstance().downloadDatabase.insertSubscription(show);
    }

    @Test
    public void myTvShowsListsOpensAndUnsubscribes() throws Exception {
        StandInServer server = StandIn.server();
        // The server's subscription entry is the guid and the simple name joined by a space,
        // matching the prefs set here.
        App.getInstance().prefs.edit().putString("guid", "guid-1").putStringSet("subs", java.util.Set.of("harbor-lights")).apply();
        server.subscriptions.add("guid-1 harbor-lights");
        subscribedShow();

        MySubscriptionActivity shows = Robolectric.buildActivity(MySubscriptionActivity.class).setup().get();
        RecyclerView list = (RecyclerView) shows.findViewById(R.id.recyclerview);
        // Measuring and laying out the list makes it bind rows; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.image).performClick();
        Intent seasons = shadowOf(shows).getNextStartedActivity();
        assertEquals(SerieSeasonsActivity.class.getName(), seasons.getComponent().getClassName());
        // The seasons screen gets the show's title as its query and a server extra from the fixed
        // set checked below.
        assertEquals("Harbor Lights", seasons.getStringExtra("query"));
        assertTrue(java.util.List.of("7", "8", "5", "10", "12", "15").contains(seasons.getStringExtra("server")));

        row.itemView.findViewById(R.id.remove_but).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removal is confirmed through the dialog and then completes asynchronously; afterwards
        // the server entry, the database row and the "subs" entry must all be gone.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(server.subscriptions.contains("guid-1 harbor-lights"));
        assertEquals(0, App.getInstance().downloadDatabase.getSubscriptions().size());
        // the detail page offers to follow it again
        assertFalse(App.getInstance().prefs.getStringSet("subs", null).contains("harbor-lights"));
    }
}
