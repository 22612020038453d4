/*
 * Builds the settings screen. onCreate loads stored values from App.getInstance().prefs into
 * checkboxes and labels, then wires one listener per row. Each listener or dialog writes its
 * choice straight back to those shared preferences, often also updating App static fields such as
 * isProUser and downloadFolder. Several flows cross methods: parental control ties the checkbox,
 * its row and three passcode dialogs to "parental_control" and "nsfk_passcode"; the player row,
 * checkbox and app chooser keep "player_index" and "change_player" in step. Donation activation
 * runs from dialogs through an account picker and onActivityResult into Volley requests.
 */
package lanrimex.com.cinemax.activities;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.common.AccountPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class SettingActivity extends AppCompatActivity {
    boolean active = true;
    FrameLayout updateFrame;
    FrameLayout introFrame;
    FrameLayout resetFrame;
    LinearLayout subtitleLayout;
    LinearLayout notificationsLayout;
    LinearLayout parentalControlLayout;
    LinearLayout changePlayerLayout;
    LinearLayout remoteAppLayout;
    FrameLayout subLanguageFrame;
    CheckBox subtitleCheck;
    CheckBox notificationsCheck;
    CheckBox parentalControlCheck;
    LinearLayout traktLayout;
    TextView traktStatusText;
    LinearLayout downloadManagerLayout;
    FrameLayout shareFrame;
    FrameLayout clearSearchHistoryFrame;
    TextView downloadFolderText;
    LinearLayout downloadDirectoryLayout;
    TextView downloadManagerName;
    CheckBox downloadManagerCheck;
    FrameLayout disclaimerFrame;
    FrameLayout removeAdsFrame;
    CheckBox playerCheck;
    TextView versionText;
    FrameLayout clearCacheFrame;
    TextView removeAdsText;
    TextView appLangLabel;
    FrameLayout appLanguageFrame;
    TextView playerText;
    TextView subtitleLangLabel;
    FrameLayout windowsVersionFrame;
    FrameLayout feedbackFrame;
    CharSequence[] playerNames;
    CharSequence[] appLanguageNames;
    FrameLayout translatorsFrame;
    FrameLayout versionFrame;
    /**
     * Sorted copy of the "languages_list" preference built in onCreate; showLanguageDialog maps
     * dialog positions back through this list, so its order must match what "lang_index" was saved
     * against.
     */
    ArrayList<String> languageList;
    boolean resultPending = false;
    boolean playerClicked = false;
    int defaultIndex = 1;
    /**
     * tapCount and lastTapTime drive the version-row tap counter; lastTapTime marks the first tap
     * of the current run, not the most recent tap.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    /**
     * When resultPending is true, the caller receives result code 1100 with the extra "result" set
     * to 8888 before the screen finishes; otherwise this is a plain back press.
     */
    @Override
    public void onBackPressed() {
        if (resultPending) {
            Intent kodiIntent = new Intent();
            kodiIntent.putExtra("result", 8888);
            setResult(1100, kodiIntent);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Order matters here. The first-run language snapshot and the name arrays are set up before
     * any view reads them, and EventBus registration pairs with the unregister in onDestroy. Every
     * checkbox gets its stored state through setChecked before its change listener is attached, so
     * restoring the initial state neither rewrites preferences nor opens dialogs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        versionText = (TextView) findViewById(R.id.version);
        // The label appends " Pro" for donating users, so versionName v is shown as "Version: v
        // Pro". If the package lookup fails, the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            version = App.isProUser ? version + " Pro" : version;
            versionText.setText("Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try{
            // Only on the first opening of this screen ("first_time_settings" defaults to true) is
            // the device's current language code saved as "device_language". The flag is then
            // cleared, so later openings keep that first snapshot even if the system language
            // changes.
            if(App.getInstance().prefs.getBoolean("first_time_settings",true)){
                App.getInstance().prefs.edit().putString("device_language", Locale.getDefault().getLanguage()).apply();
                App.getInstance().prefs.edit().putBoolean("first_time_settings",false).apply();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // "app_lang_index" and "player_index" store positions in these two arrays, so their order
        // must stay fixed while stored indices exist. Index 0 of appLanguageNames is the
        // device-language entry. In playerNames, index 4 is the custom-player slot, which may be
        // replaced by a stored app name, and index 5 is "none".
        appLanguageNames = new CharSequence[]{getString(R.string.device_lang),"Arabic", "English", "Spanish", "French", "Portuguese", "German", "Filipino", "Russian"};
        playerNames = new CharSequence[]{"MX Player", "VLC", "MX Player Pro", "BSPlayer", "Choose from my Apps", getString(R.string.none_label)};
        EventBus.getDefault().register(this);
        languageList = new ArrayList<>();
        // "languages_list" holds entries of the form "code--Label", split apart in
        // showLanguageDialog. Copying the set into a list and sorting it gives a stable order, so
        // "lang_index" refers to the same entry each time. The comparator puts nulls first and
        // otherwise uses String.compareTo, e.g. "eng--English" before "spa--Spanish".
        Set<String> set = App.getInstance().prefs.getStringSet("languages_list",new HashSet<String>());
        languageList.addAll(set);
        Collections.sort(languageList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return (lhs == rhs) ? 0 : (lhs == null) ? -1 : (rhs == null) ? 1 : lhs.compareTo(rhs);
            }
        });
        // Starts the background fetch of the link used by the windows-version row. The result only
        // lands in preferences, so that row reads whatever value is stored at the moment it is
        // tapped.
        checkAppUpdate();
        removeAdsText = (TextView) findViewById(R.id.remove_ads_textview);
        downloadFolderText = (TextView) findViewById(R.id.download_folder_textview);
        clearSearchHistoryFrame = (FrameLayout) findViewById(R.id.setting_clear_search_history);
        removeAdsFrame = (FrameLayout) findViewById(R.id.setting_remove_ads);
        versionFrame = (FrameLayout) findViewById(R.id.version_frame);
        resetFrame = (FrameLayout) findViewById(R.id.setting_reset);
        downloadManagerLayout = (LinearLayout) findViewById(R.id.setting_change_download_manager);
        downloadManagerCheck = (CheckBox) findViewById(R.id.switch_change_dl_manager);
        downloadManagerName = (TextView) findViewById(R.id.default_download_manager_name);
        translatorsFrame = (FrameLayout) findViewById(R.id.setting_translators);
        appLangLabel = (TextView) findViewById(R.id.subtitle_app_lang_label);
        appLanguageFrame = (FrameLayout) findViewById(R.id.setting_app_language);
        traktStatusText = (TextView) findViewById(R.id.trakt_status_text);
        traktLayout = (LinearLayout) findViewById(R.id.setting_trakt);
        playerText = (TextView) findViewById(R.id.player_text);
        remoteAppLayout = (LinearLayout) findViewById(R.id.setting_remote_app);
        parentalControlCheck = (CheckBox) findViewById(R.id.switch_parental_control);
        parentalControlLayout = (LinearLayout) findViewById(R.id.setting_parental_control);
        downloadDirectoryLayout = (LinearLayout) findViewById(R.id.settings_download_directory);
        playerCheck = (CheckBox) findViewById(R.id.switch_change_player);
        changePlayerLayout = (LinearLayout) findViewById(R.id.setting_change_player);
        subtitleLangLabel = (TextView) findViewById(R.id.subtitle_lang_label);
        subtitleLangLabel.setText(App.getInstance().prefs.getString("lang_label", "English"));
        notificationsCheck = (CheckBox) findViewById(R.id.switch_notifications);
        notificationsLayout = (LinearLayout) findViewById(R.id.setting_notifications);
        disclaimerFrame = (FrameLayout) findViewById(R.id.setting_disclaimer);
        clearCacheFrame = (FrameLayout) findViewById(R.id.setting_clear_cache);
        introFrame = (FrameLayout) findViewById(R.id.setting_intro);
        updateFrame = (FrameLayout) findViewById(R.id.setting_update);
        subtitleLayout = (LinearLayout) findViewById(R.id.setting_subtile);
        windowsVersionFrame = (FrameLayout) findViewById(R.id.setting_windows_version);
        feedbackFrame = (FrameLayout) findViewById(R.id.setting_feedback);
        subtitleCheck = (CheckBox) findViewById(R.id.switch_subtitle);
        shareFrame = (FrameLayout) findViewById(R.id.setting_share_app);
        subLanguageFrame = (FrameLayout) findViewById(R.id.setting_sub_language);
        subtitleCheck.setChecked(App.getInstance().prefs.getBoolean("captions", true));
        notificationsCheck.setChecked(App.getInstance().prefs.getBoolean("notifications", true));
        playerCheck.setChecked(App.getInstance().prefs.getBoolean("change_player", false));
        parentalControlCheck.setChecked(App.getInstance().prefs.getBoolean("parental_control", false));
        // This listener deletes nothing itself; it only sets "clear_history_pending" and confirms
        // with a toast.
        clearSearchHistoryFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getInstance().prefs.edit().putBoolean("clear_history_pending", true).apply();
                Toast.makeText(getBaseContext(), R.string.search_history_cleared_label, Toast.LENGTH_LONG).show();
            }
        });
        // Shows the stored download folder, falling back to App.downloadFolder when none has been
        // chosen yet.
        downloadFolderText.setText(App.getInstance().prefs.getString("default_download_folder", App.downloadFolder));
        if (App.isProUser) {
            removeAdsText.setText(getString(R.string.unregister_device));
        }
        // The row works in two modes, chosen by App.isProUser at tap time: a pro user is offered
        // unregistering this device, anyone else chooses between donating and activating an
        // earlier donation. removeAdsText was set only once above, so its label does not change
        // after an unregister until the screen is built again.
        removeAdsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.isProUser) {
                    AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                    dialog.setTitle(getString(R.string.unregister_device));
                    dialog.setIcon(R.drawable.ic_stat_perm_device_information);
                    dialog.setMessage("This device is already registered and Ads have been removed. You can unregister this device to register another device(3 devices Max)");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Unregister This Device", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The unregister call identifies the user by "pro_user_mail", which
                            // activateDonation stores; "foo" is sent when it is missing. Volley
                            // delivers the callbacks on the main thread. Any successful response,
                            // whatever its body, clears pro status both in preferences and in
                            // App.isProUser, while an error leaves the status untouched.
                            final String proMail = App.getInstance().prefs.getString("pro_user_mail", "foo");
                            String url = App.backendServer + "/projects/scripts/api/unregister_device_for_ads.php?email=" + proMail;

                            StringRequest sr = new StringRequest(Request.Method.GET, url, new Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    App.getInstance().prefs.edit().putBoolean("is_pro_user", false).apply();
                                    App.isProUser = false;
                                    Toast.makeText(getBaseContext(), getString(R.string.unregister_succes), Toast.LENGTH_LONG).show();
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    Toast.makeText(getBaseContext(), "Error Occured", Toast.LENGTH_LONG).show();
                                }
                            });
                            App.getInstance().addRequest(sr, "MOVIES_App_UpdateAds");
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                    dialog.setTitle(getString(R.string.remove_ads_label));
                    dialog.setIcon(R.drawable.ic_action_monetization_on);
                    dialog.setMessage("What are You trying to do?");
                    // Both donation buttons branch on hasGoogleAccount. When the account picker
                    // can be shown, donating and activating go through an email chosen with it,
                    // handled as request codes 5555 and 2222 in onActivityResult. Otherwise the
                    // device's ANDROID_ID is shown to the user and later used as the lookup key.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Donate to remove Ads", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (hasGoogleAccount()) {
                                showPaypalDialog();
                            } else {
                                showDeviceIdDialog();
                            }
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Activate my Donation", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (hasGoogleAccount())
                                pickAccountForResult();
                            else {
                                //without a Google account the donation is checked by device id
                                checkDonationByDeviceId();
                            }
                        }
                    });
                    dialog.show();
                }

            }
        });
        // Counts quick taps, each measured from the first tap of the run: a tap more than 1500 ms
        // after lastTapTime restarts the count at 1. Taps at 0, 100, ..., 900 ms bring tapCount to
        // 10 on the tenth, which toasts the stored "nsfk_passcode" (0 when none is set). An
        // eleventh tap makes 11 and shows nothing.
        versionFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (lastTapTime == 0 || currentTime - lastTapTime > 1500) {
                    lastTapTime = currentTime;
                    tapCount = 1;
                } else {
                    tapCount++;
                }
                if (tapCount == 10) {
                    Toast.makeText(getBaseContext(),""+App.getInstance().prefs.getInt("nsfk_passcode",0),Toast.LENGTH_LONG).show();
                }
            }
        });
        // With parental control on, the reset requires the passcode through
        // showResetSettingsDialog; otherwise a yes/no dialog guards the same reset.
        resetFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(App.getInstance().prefs.getBoolean("parental_control",false)){
                    showResetSettingsDialog();
                }else{
                    AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                    dialog.setTitle("Clear Settings");
                    dialog.setIcon(R.drawable.settings);
                    dialog.setMessage("This will refresh the App as if You've just installed it, but you will not loose your favotites or watched list and progress. Do You really want to clear all Preferences?");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // clear() wipes every key, including the passcode, pro status,
                            // language and player choices. The next write stores true under a key
                            // named after the current versionName, or "x.x.x" when the lookup
                            // fails. That write survives because each apply() updates the
                            // in-memory preferences in call order. The toast and finish() run 400
                            // ms later through a Handler on the main thread.
                            App.getInstance().prefs.edit().clear().apply();
                            String currentVersion;
                            try {
                                currentVersion = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                currentVersion = "x.x.x";
                            }
                            App.getInstance().prefs.edit().putBoolean(currentVersion, true).apply();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingActivity.this.getBaseContext(), "Settings reset", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }, 400);
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                }

            }
        });
        // The chosen manager's name is shown only once one has been picked; otherwise the layout's
        // placeholder text stays.
        if (App.getInstance().prefs.getBoolean("external_download_manager_set", false))
            downloadManagerName.setText(App.getInstance().prefs.getString("external_download_manager_name", getString(R.string.select_download_manager)));
        // Before a manager is picked, the row opens the app chooser; after that it only toggles
        // the checkbox, whose listener stores the new value.
        downloadManagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().prefs.getBoolean("external_download_manager_set", false)) {
                    showDownloadManagerDialog();
                } else {
                    downloadManagerCheck.performClick();
                }
            }
        });
        downloadManagerCheck.setChecked(App.getInstance().prefs.getBoolean("use_external_download_manager", false));
        downloadManagerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the box without a chosen manager is undone at once. The inner
                // setChecked(false) re-enters this listener with false, and the write below uses
                // isChecked() rather than b, so both passes store false for
                // "use_external_download_manager".
                if (b && !App.getInstance().prefs.getBoolean("external_download_manager_set", false)) {
                    downloadManagerCheck.setChecked(false);
                    Toast.makeText(getBaseContext(), "Tap to choose a DL Manager from your Apps", Toast.LENGTH_LONG).show();
                }
                App.getInstance().prefs.edit().putBoolean("use_external_download_manager", downloadManagerCheck.isChecked()).apply();
            }
        });
        translatorsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTranslatorsDialog();
            }
        });
        appLanguageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAppLanguageDialog();
            }
        });
        // A stored index outside appLanguageNames (0 to 8) throws here; the catch leaves the
        // label's layout text instead of failing onCreate.
        int pos = App.getInstance().prefs.getInt("app_lang_index", 0);
        try {
            appLangLabel.setText(appLanguageNames[pos]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Signed-in users go to TraktTvSettingsActivity. Others get a sign-in prompt whose
        // positive button opens TraktActivationActivity and finishes this screen, so the status
        // label is read fresh from preferences the next time the screen is created.
        traktLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
                    Intent myIntent = new Intent(SettingActivity.this, TraktTvSettingsActivity.class);
                    startActivity(myIntent);
                } else {
                    AlertDialog traktDialog = new AlertDialog.Builder(SettingActivity.this).create();
                    traktDialog.setTitle(getString(R.string.trakt_tv_label));
                    traktDialog.setIcon(R.drawable.trakt);
                    traktDialog.setMessage(getString(R.string.connect_with_trakt_tv_enjoy_benefits_mess));
                    traktDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_sign_in), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent signInIntent = new Intent(SettingActivity.this, TraktActivationActivity.class);
                            startActivity(signInIntent);
                            finish();
                        }
                    });
                    traktDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    traktDialog.show();
                }
            }
        });
        // Only the signed-in text is set here; the signed-out text comes from the layout, and a
        // later logout reaches this screen through onMessageEvent.
        if (App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
            traktStatusText.setText("You are signed in as " + App.getInstance().prefs.getString("trakt_user_name", ""));
        }
        // When a custom player app has been picked, slot 4 shows its stored name instead of the
        // generic choose-from-apps label.
        if (App.getInstance().prefs.getBoolean("custom_player_set", false)) {
            playerNames[4] = App.getInstance().prefs.getString("custom_player_name", "My Custom Player");
        }
        // "player_index" defaults to 5, the "none" entry, so until a player is chosen the label
        // shows no external player.
        int playerPos = App.getInstance().prefs.getInt("player_index", 5);
        playerText.setText(playerNames[playerPos]);
        remoteAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cetusplay.remotephone"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tapping the row toggles the checkbox only when a passcode already exists
        // ("nsfk_setting_completed") and the first-time flag was cleared. Otherwise it clears the
        // first-time flag and asks for a new 4-digit passcode, which turns parental control on
        // once it is saved.
        parentalControlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().prefs.getBoolean("first_time_nsfk_setting", true) && App.getInstance().prefs.getBoolean("nsfk_setting_completed", false)) {
                    parentalControlCheck.performClick();
                } else {
                    App.getInstance().prefs.edit().putBoolean("first_time_nsfk_setting", false).apply();
                    showSetPasscodeDialog();
                }
            }
        });
        // The picker opens at the stored folder or, by default, a folder under external storage. A
        // selected path always gets a trailing slash, e.g. "/storage/emulated/0/Movies" becomes
        // "/storage/emulated/0/Movies/". It is then written to preferences, the label and
        // App.downloadFolder.
        downloadDirectoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StorageChooser chooser = new StorageChooser.Builder()
                        .withActivity(SettingActivity.this)
                        .withFragmentManager(SettingActivity.this.getFragmentManager())
                        .withMemoryBar(true)
                        .allowCustomPath(true)
                        .allowAddFolder(true)
                        .setType("dir")
                        .withPredefinedPath(App.getInstance().prefs.getString("default_download_folder",Environment.getExternalStorageDirectory()+"/FREEFLIX_Downloads/"))
                        .build();

                chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String path) {
                        if(!path.endsWith("/")){
                            path = path + "/";
                        }
                        App.getInstance().prefs.edit().putString("default_download_folder", path).apply();
                        downloadFolderText.setText(path);
                        App.downloadFolder = path;
                    }
                });
                chooser.show();
            }
        });
        // There are three cases. Switching off with a passcode set opens showEnterPasscodeDialog,
        // which re-checks the box unless the code matches. Any change without a passcode opens
        // showSetPasscodeDialog and forces the box off until one is saved. Switching on with a
        // passcode set just stores true. While the passcode dialog is open the box therefore looks
        // off, and that dialog's dismiss listener restores it if "parental_control" is still true.
        parentalControlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b && App.getInstance().prefs.getBoolean("nsfk_setting_completed", false)) {
                    showEnterPasscodeDialog();
                } else if (!App.getInstance().prefs.getBoolean("nsfk_setting_completed", false)) {
                    showSetPasscodeDialog();
                    parentalControlCheck.setChecked(false);
                } else {
                    App.getInstance().prefs.edit().putBoolean("parental_control", b).apply();
                }
            }
        });
        subLanguageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        introFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failure to start either intro screen is caught and only logged.
                try {
                    if (!Build.MODEL.equalsIgnoreCase("AFTB") && !App.isTvMode) { //check if run on Amazon FireTv by checking the build model
                        Intent intent = new Intent(SettingActivity.this, IntroActivity.class);
                        startActivity(intent);
                    } else { // start FireTv intro present layout
                        Intent intent = new Intent(SettingActivity.this, IntroActivityFireTV.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Tapping the whole row becomes a checkbox click, so the row and box share the one change
        // listener that saves "notifications".
        notificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notificationsCheck.performClick();
            }
        });
        // The row always opens the player list; the checkbox beside it is handled separately
        // below.
        changePlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlayerDialog();
            }
        });
        // Only records that the box was tapped by the user; saving happens in the change listener
        // below.
        playerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                playerClicked = true;
            }
        });
        // Every change is saved first. Turning the box on while "player_index" is still 5 ("none")
        // is reverted, stored as false and answered with a hint to pick a player. Turning it on
        // with a real player shows what the built-in player offers that an external one lacks.
        // setChecked(true) from showPlayerDialog or showCustomPlayerDialog also triggers this
        // dialog when the box was off.
        playerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getInstance().prefs.edit().putBoolean("change_player", b).apply();
                if (b) {
                    int pos = App.getInstance().prefs.getInt("player_index", 5);
                    if (pos == 5) {
                        playerCheck.setChecked(false);
                        App.getInstance().prefs.edit().putBoolean("change_player", false).apply();
                        Toast.makeText(getBaseContext(), R.string.choose_player_first_mess, Toast.LENGTH_LONG).show();
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                        dialog.setTitle(getString(R.string.about_external_player_mess));
                        dialog.setMessage(getString(R.string.using_external_player_will_giving_up_features_mess) + getString(R.string.sub_closed_cap_resume_video_chnage_quality_download_movie_from_player_swipe_left_right_backward_forward));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }

                }
            }
        });
        disclaimerFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                dialog.setTitle(getString(R.string.disclaimer_label));
                dialog.setMessage(getString(R.string.dcma));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // The shared text carries App.getInstance().secureFreeflixHost; if no app handles
        // ACTION_SEND, the exception is only logged.
        shareFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, "Watch HD Movies and TV Show on Your Android Device with FREEFLIX. Get it now for free: " + App.getInstance().secureFreeflixHost);
                    share.setType("text/plain");
                    startActivity(share);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // The frame is disabled before clearing and re-enabled inside clearCache after deletion,
        // which runs synchronously on the main thread.
        clearCacheFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCacheFrame.setEnabled(false);
                clearCache(getBaseContext());
            }
        });
        // The email subject carries the installed versionName, and the literal in the catch is
        // used only when that lookup fails. If no email app resolves the SENDTO intent, a toast
        // shows the address instead.
        feedbackFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentVersion;
                try {
                    currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    currentVersion = "1.6.6";
                }
                try {
                    Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@app.example", null));
                    feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, "Feedback on FREEFLIX(Android) " + currentVersion);
                    feedbackEmail.putExtra(Intent.EXTRA_TEXT, "Dear Dev,");
                    startActivity(feedbackEmail);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SettingActivity.this.getBaseContext(), R.string.send_email_info_at_freeflixhq_com_mess, Toast.LENGTH_LONG).show();
                }
            }
        });
        // As with notifications, a tap on the row becomes a checkbox click, so the listener below
        // saves "captions".
        subtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subtitleCheck.performClick();
            }
        });
        // Only consults stored flags; no network request is made from this row.
        updateFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
        subtitleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getInstance().prefs.edit().putBoolean("captions", b).apply();
            }
        });
        notificationsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getInstance().prefs.edit().putBoolean("notifications", b).apply();
            }
        });
        // The email body carries the "windows_version" link refreshed by checkAppUpdate, or the
        // built-in default when nothing has been stored. The recipient is left empty for the user
        // to fill in.
        windowsVersionFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String emailAddress = "";
                    Intent emailSend = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", emailAddress, null));
                    String url = App.getInstance().prefs.getString("windows_version", "https://www.microsoft.com/en-us/store/p/showbox-free-movie-tv-series/9n959twxzxsf");
                    String filmName = "Watch free Movies and TV Shows on Your Windows PC or Tablet: " + url;

                    emailSend.putExtra(Intent.EXTRA_SUBJECT, "Freeflix App for Windows");
                    emailSend.putExtra(Intent.EXTRA_TEXT, filmName);
                    startActivity(emailSend);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unregistering here pairs with the register in onCreate; EventBus keeps strong references to
     * subscribers, so without it events would still reach the finished activity.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it updates a view. Only the logout state is handled,
     * switching the label back to the connect prompt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(App.LoginState event) {
        if (event == App.LoginState.USER_LOGGED_OUT) {
            traktStatusText.setText(R.string.connect_trakt_tv_keep_track_watched_content_mess);
        }
    }

    /**
     * Tests the FLAG_SYSTEM bit of the app's flags; both app choosers use it to list only apps not
     * flagged as system apps.
     */
    private boolean isSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * An app counts as installed when getPackageInfo finds its package name; NameNotFoundException
     * means it is absent.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fetches the link for the windows-version row. The body is trimmed and stored under
     * "windows_version" only when it contains "http", so an empty or unexpected body keeps the
     * previous value, and network errors are ignored.
     */
    void checkAppUpdate() {
        StringRequest sr = new StringRequest(Request.Method.GET, App.backendServer + "/projects/scripts/movies/get_windows_version.php",
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.contains("http")) {
                            App.getInstance().prefs.edit().putString("windows_version", response.trim()).apply();
                        }
                    }

                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        App.getInstance().addRequest(sr, "MOVIES_App_Update_version");

    }

    /**
     * Relies on flags stored elsewhere: an update is offered only when "update" is true and
     * "update_url" has more than 5 characters, so an empty URL gets the no-update toast. The
     * download button does not open "update_url". It takes App.secureFreeflixHost when the
     * "os.arch" property contains "86" and App.secureFreeflixServer otherwise, and opens the
     * result only if it contains "http".
     */
    void checkForUpdate() {
        if (App.getInstance().prefs.getBoolean("update", false) && App.getInstance().prefs.getString("update_url", "").length() > 5) {
            AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
            dialog.setTitle(getString(R.string.update_available_label));
            dialog.setMessage(getString(R.string.new_update_available_mes) + App.getInstance().prefs.getString("update_message", "") + (getString(R.string.make_sure_you_get_it_mess)));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_update_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String urlLocal = System.getProperty("os.arch").contains("86") ? App.secureFreeflixHost : App.secureFreeflixServer;
                    if (urlLocal.contains("http")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlLocal));
                        startActivity(i);
                    }
                }
            });
            dialog.show();
        } else {
            Toast.makeText(getBaseContext(), R.string.no_update_available_mess, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A passcode is accepted only when the first field has exactly 4 characters and both fields
     * match, e.g. "0042" twice. It is stored as an int, so "0042" becomes 42, and the entry
     * dialogs also parse their input, so the leading zeros still compare equal. Saving sets
     * "nsfk_setting_completed" and "parental_control" and checks the box; the box's listener then
     * stores true again.
     */
    void showSetPasscodeDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.password_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.userInputDialog1);
        final EditText userInput2 = (EditText) promptsView.findViewById(R.id.userInputDialog2);
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(R.string.save_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (userInput.getText().toString().length() == 4 && userInput.getText().toString().equals(userInput2.getText().toString())) {
                            //store passcode
                            App.getInstance().prefs.edit().putBoolean("nsfk_setting_completed", true).apply();
                            String passcode = userInput.getText().toString();
                            Toast.makeText(getBaseContext(), "Passcode saved: " + passcode, Toast.LENGTH_LONG).show();
                            App.getInstance().prefs.edit().putInt("nsfk_passcode", Integer.parseInt(passcode)).apply();
                            dialog.dismiss();
                            App.getInstance().prefs.edit().putBoolean("parental_control", true).apply();
                            parentalControlCheck.setChecked(true);
                        } else {
                            // Invalid input only shows a toast. The builder's positive button
                            // still closes the dialog, so the user must reopen it to try again.
                            Toast.makeText(getBaseContext(), R.string.input_not_valid_mess, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called only when the user switches parental control off. Input that is not exactly 4
     * characters, or a number different from "nsfk_passcode", re-checks the box. Only a match
     * stores false and leaves the box unchecked. The dismiss listener runs after cancel and after
     * the positive button too, re-checking the box while the preference is still true, so backing
     * out never leaves the box showing off.
     */
    void showEnterPasscodeDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_enter_nsfk_passcode, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.userInputDialog1);
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(R.string.enter_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String passcode = userInput.getText().toString();
                        if (passcode.length() != 4) {
                            Toast.makeText(getBaseContext(), R.string.wrong_passcode_label, Toast.LENGTH_LONG).show();
                            parentalControlCheck.setChecked(true);
                        } else {
                            int storedPasscode = App.getInstance().prefs.getInt("nsfk_passcode", 0);
                            int pCode = Integer.parseInt(passcode);
                            if (pCode != storedPasscode) {
                                parentalControlCheck.setChecked(true);
                                Toast.makeText(getBaseContext(), getString(R.string.wrong_passcode_label), Toast.LENGTH_LONG).show();
                            } else {
                                //correct passcode: turn parental control off
                                dialog.dismiss();
                                App.getInstance().prefs.edit().putBoolean("parental_control", false).apply();
                                Toast.makeText(getBaseContext(), R.string.parental_control_off_label, Toast.LENGTH_LONG).show();
                                parentalControlCheck.setChecked(false);
                            }
                        }
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (App.getInstance().prefs.getBoolean("parental_control", false)) {
                    parentalControlCheck.setChecked(true);
                }
            }
        }).setNegativeButton(getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Looks up the donation status for the picked email. The response is read as a JSON array
     * whose first object holds "email" and "status". Status "1" shows a thank-you dialog, stores
     * pro status and "pro_user_mail" (later used to unregister), sets App.isProUser and registers
     * this device under the email the server returned. Any other status, or a network error, shows
     * the not-found toast; malformed JSON is only logged.
     */
    public void activateDonation(final String proMail) {
        String url = App.backendServer + "/projects/scripts/api/check_remove_ads_status.php?email=" + proMail;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray u) {
                        try {
                            JSONObject o = u.getJSONObject(0);
                            String mail = o.getString("email");
                            String proUser = o.getString("status");
                            if (proUser.equals("1")) {
                                AlertDialog alertDialog = new AlertDialog.Builder(SettingActivity.this).create();
                                alertDialog.setTitle("Thank You");
                                alertDialog.setIcon(R.drawable.ic_action_favorite);
                                alertDialog.setMessage("Thanks for your Donation. Your App is now Ads Free. Restart the App to See the Change");
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                                App.getInstance().prefs.edit().putBoolean("is_pro_user", true).apply();
                                App.getInstance().prefs.edit().putString("pro_user_mail", proMail).apply();
                                App.isProUser = true;
                                registerProDevice(mail);
                            } else {
                                Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
            }
        });
        App.getInstance().addRequest(jsObjRequest, "MOVIES_App_Update##");
    }

    /**
     * Deletes depth first: children go before their directory, and the first child that fails
     * stops the walk and returns false, leaving the rest in place. A plain file returns the result
     * of delete(), and a null or nonexistent path returns false. An empty directory goes straight
     * to its own delete().
     */
    public boolean deleteRecursive(File file) {
        boolean status = false;
        if (null != file && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                status = deleteRecursive(new File(file, children[i]));
                if (status == false) {
                    return false;
                }
            }
            return file.delete();
        } else if (null != file && file.isFile()) {
            status = file.delete();
        }
        return status;
    }

    /**
     * The cache directory itself is passed, so on success the directory goes along with its
     * contents. The boolean result is not checked: the snackbar appears whenever no exception is
     * thrown, and if one is thrown nothing is shown and the frame stays disabled.
     */
    public void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
            clearCacheFrame.setEnabled(true);
            Snackbar.make(findViewById(R.id.setting_act), R.string.cache_cleared, Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Each label is the text after the last "--" of its entry, so "eng--English" shows "English",
     * and an entry without "--" is shown unchanged. The preselected row is "lang_index", falling
     * back to the position of "eng--English", or to 0 when that entry is absent.
     */
    void showLanguageDialog() {

        CharSequence nameList[] = new CharSequence[languageList.size()];

        for (int i = 0; i < languageList.size(); i++) {
            try {
                String cutLangLabel[] = languageList.get(i).split("--");
                nameList[i] = cutLangLabel[cutLangLabel.length - 1];
            } catch (Exception e) {
                e.printStackTrace();
                nameList[i] = languageList.get(i);
            }
        }
        int defaultIndex = languageList.indexOf("eng--English");
        if (defaultIndex < 0 || defaultIndex >= languageList.size()) {
            defaultIndex = 0;
        }
        // "lang_index" is a position in the sorted languageList, so it points at the intended
        // language only while "languages_list" holds the same entries.
        int stored_pos = App.getInstance().prefs.getInt("lang_index", defaultIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(nameList, stored_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A selection stores three keys: "lang_code" from the part before "--" ("eng"),
                // "lang_index" as the position, and "lang_label" from the part after it
                // ("English"). An entry without "--" has no second part, so the label's catch
                // stores the whole entry instead.
                String cutLangLabel[] = languageList.get(i).split("--");
                try {
                    //store selected Language Code
                    App.getInstance().prefs.edit().putString("lang_code", cutLangLabel[0]).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    App.getInstance().prefs.edit().putString("lang_code", "eng").apply();

                }
                App.getInstance().prefs.edit().putInt("lang_index", i).apply();
                try {
                    App.getInstance().prefs.edit().putString("lang_label", cutLangLabel[1]).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    App.getInstance().prefs.edit().putString("lang_label", languageList.get(i)).apply();
                }
                subtitleLangLabel.setText(App.getInstance().prefs.getString("lang_label", "English"));
                dialogInterface.dismiss();

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        builder.show();

    }

    /**
     * Fire-and-forget: both callbacks are empty, so the outcome of registering this device is
     * neither checked nor retried.
     */
    void registerProDevice(String mail) {
        String url = App.backendServer + "/projects/scripts/api/add_new_device_for_pro_user.php?email=" + mail;
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Listener<String>() {
            @Override
            public void onResponse(String response) {

            }

        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        App.getInstance().addRequest(sr, "MOVIES_App_Update#");

    }

    /**
     * playerPackagesArray runs parallel to playerNames, so choosing index 1 checks whether
     * playerPackagesArray[1] is installed. Positions 4 and 5 are never looked up there, because
     * the custom and none cases are handled first.
     */
    void showPlayerDialog() {
        final String playerPackagesArray[] = {"com.mxtech.videoplayer.ad", "org.videolan.vlc", "com.mxtech.videoplayer.pro", "com.bsplayer.bspandroid.free", "null", getString(R.string.none_label)};
        if (App.getInstance().prefs.getBoolean("custom_player_set", false)) {
            playerNames[4] = App.getInstance().prefs.getString("custom_player_name", "com.mxtech.videoplayer.ad");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(playerNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // "None" clears both the external-player and custom-player flags and unchecks the
                // box; "custom_player_package_id" is left in preferences.
                if (i == 5) {
                    playerText.setText(playerNames[i]);
                    App.getInstance().prefs.edit().putBoolean("change_player", false).apply();
                    App.getInstance().prefs.edit().putBoolean("custom_player_set", false).apply();
                    App.getInstance().prefs.edit().putInt("player_index", i).apply();
                    playerCheck.setChecked(false);
                } else if (i == 4) { //choose from user installed Apps
                    if (!App.getInstance().prefs.getBoolean("custom_player_set", false)) { //only if No custom app was set before!
                        showCustomPlayerDialog();
                    } else {
                        playerText.setText(playerNames[i]);
                        App.getInstance().prefs.edit().putBoolean("change_player", true).apply();
                        App.getInstance().prefs.edit().putInt("player_index", i).apply();
                        playerCheck.setChecked(true);
                    }

                } else {
                    // For the fixed players, the choice is saved only if the package is installed;
                    // otherwise a dialog offers the store page built from that same package name.
                    final String selectedPlayerPackage = playerPackagesArray[i];
                    if (isPackageInstalled(selectedPlayerPackage)) {
                        playerText.setText(playerNames[i]);
                        App.getInstance().prefs.edit().putBoolean("change_player", true).apply();
                        App.getInstance().prefs.edit().putInt("player_index", i).apply();
                        playerCheck.setChecked(true);
                    } else {

                        final AlertDialog alertDialog = new AlertDialog.Builder(SettingActivity.this).create();
                        alertDialog.setTitle(getString(R.string.app_not_installed_label));
                        alertDialog.setIcon(R.drawable.ic_action_live_help);
                        alertDialog.setMessage(getString(R.string.it_looks_like_label) + playerNames[i] + getString(R.string.not_installed_install_it_mess));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.later_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.install_now_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        try {
                                            String packageName = selectedPlayerPackage;
                                            startActivity(
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                        alertDialog.show();
                    }
                }


            }
        });

        builder.show();
    }

    /**
     * Lists each installed app not flagged as a system app, by its label. nameList and appList are
     * both sorted by the same label strings, so position i in the dialog matches appList.get(i),
     * which the click handler relies on when it saves the package.
     */
    void showDownloadManagerDialog() {
        Toast.makeText(getBaseContext(), "Loading Apps...", Toast.LENGTH_LONG).show();
        try {
            List<PackageInfo> appList;
            List<PackageInfo> packList = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

            appList = new ArrayList<>();
            // System apps are filtered out before labels are loaded, so both arrays below have the
            // same length and members.
            for (int i = 0; i < packList.size(); i++) {
                PackageInfo packInfo = packList.get(i);
                if (!isSystemApp(packInfo)) {
                    appList.add(packInfo);
                }
            }

            CharSequence nameList[] = new CharSequence[appList.size()];
            for (int i = 0; i < appList.size(); i++) {
                nameList[i] = appList.get(i).applicationInfo.loadLabel(getPackageManager()).toString();
            }
            try {
                Arrays.sort(nameList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Collections.sort(appList, new Comparator<PackageInfo>() {
                public int compare(PackageInfo lhs, PackageInfo rhs) {
                    String s1 = lhs.applicationInfo.loadLabel(getPackageManager()).toString();
                    String s2 = rhs.applicationInfo.loadLabel(getPackageManager()).toString();
                    return (s1 == s2) ? 0 : (s1 == null) ? -1 : (s2 == null) ? 1 : s1.compareTo(s2);
                }
            });

            final List<PackageInfo> appListFinal = appList;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setItems(nameList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    String appName = appListFinal.get(i).applicationInfo.loadLabel(getPackageManager()).toString();
                    App.getInstance().prefs.edit().putBoolean("external_download_manager_set", true).apply();
                    App.getInstance().prefs.edit().putString("external_download_manager_package_id", appListFinal.get(i).packageName).apply();
                    App.getInstance().prefs.edit().putString("external_download_manager_name", appName).apply();
                    // setChecked(true) runs the checkbox listener, which keeps true because
                    // "external_download_manager_set" was written just above; writing that flag
                    // after this call would have let the listener revert the box.
                    downloadManagerCheck.setChecked(true);
                    downloadManagerName.setText(appName);
                    App.getInstance().prefs.edit().putBoolean("use_external_download_manager", true).apply();
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same listing and index alignment as showDownloadManagerDialog. A pick stores the
     * app as the custom player, sets "player_index" to 4 and "change_player" to true. Checking the
     * box here also shows the external-player dialog when the box was off.
     */
    void showCustomPlayerDialog() {
        try {
            List<PackageInfo> appList;
            List<PackageInfo> packList = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

            appList = new ArrayList<>();
            for (int i = 0; i < packList.size(); i++) {
                PackageInfo packInfo = packList.get(i);
                if (!isSystemApp(packInfo)) {
                    appList.add(packInfo);
                }
            }

            CharSequence nameList[] = new CharSequence[appList.size()];
            for (int i = 0; i < appList.size(); i++) {
                nameList[i] = appList.get(i).applicationInfo.loadLabel(getPackageManager()).toString();
            }
            try {
                Arrays.sort(nameList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Collections.sort(appList, new Comparator<PackageInfo>() {
                public int compare(PackageInfo lhs, PackageInfo rhs) {
                    String s1 = lhs.applicationInfo.loadLabel(getPackageManager()).toString();
                    String s2 = rhs.applicationInfo.loadLabel(getPackageManager()).toString();
                    return (s1 == s2) ? 0 : (s1 == null) ? -1 : (s2 == null) ? 1 : s1.compareTo(s2);
                }
            });

            final List<PackageInfo> appListFinal = appList;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(nameList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    String appName = appListFinal.get(i).applicationInfo.loadLabel(getPackageManager()).toString();

                    App.getInstance().prefs.edit().putBoolean("custom_player_set", true).apply();
                    App.getInstance().prefs.edit().putString("custom_player_package_id", appListFinal.get(i).packageName).apply();
                    App.getInstance().prefs.edit().putString("custom_player_name", appName).apply();
                    playerCheck.setChecked(true);
                    playerText.setText(appName);
                    App.getInstance().prefs.edit().putBoolean("change_player", true).apply();
                    App.getInstance().prefs.edit().putInt("player_index", 4).apply();
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preselects "app_lang_index". A choice stores the new index, updates the label and sets
     * "language_changed_pending", and the toast asks the user to restart.
     */
    void showAppLanguageDialog() {
        int pos = App.getInstance().prefs.getInt("app_lang_index", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(appLanguageNames, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                App.getInstance().prefs.edit().putInt("app_lang_index", position).apply();
                appLangLabel.setText(appLanguageNames[position]);
                App.getInstance().prefs.edit().putBoolean("language_changed_pending", true).apply();
                Toast.makeText(getBaseContext(), "Please restart App to see changes", Toast.LENGTH_LONG).show();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        builder.show();
    }

    /**
     * Besides closing, the dialog offers help with translation: its negative button opens a
     * prefilled email, with a toast naming the address if no mail app handles it.
     */
    void showTranslatorsDialog() {

        AlertDialog positiveDialog = new AlertDialog.Builder(SettingActivity.this).create();
        positiveDialog.setTitle(getString(R.string.translators_label));
        positiveDialog.setIcon(R.drawable.ic_action_translate);
        positiveDialog.setMessage(getString(R.string.translators_name));
        positiveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        positiveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.become_translator_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // The body stops after "in ", so the user finishes the sentence with the
                    // language they offer.
                    Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@app.example", null));
                    feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, "Help Translate FreeFlix HQ");
                    StringBuilder builder = new StringBuilder();
                    builder.append("Hi, I would like to help translate FFHQ in ");
                    String message = builder.toString();
                    feedbackEmail.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(feedbackEmail);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SettingActivity.this.getBaseContext(), R.string.send_email_info_at_freeflixhq_com_mess, Toast.LENGTH_LONG).show();
                }
            }
        });
        positiveDialog.show();


    }

    /**
     * Uses the same 4-character passcode check as showEnterPasscodeDialog, but a match performs
     * the full reset. All preferences are cleared, "isFirstStart" is set false and the
     * current-version key true, then after 400 ms a toast shows and the screen finishes. The
     * dismiss listener re-checks the parental box only while the preference is true, and after a
     * successful reset clear() has removed it.
     */
    void showResetSettingsDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_enter_nsfk_passcode, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.userInputDialog1);
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(R.string.enter_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String passcode = userInput.getText().toString();
                        if (passcode.length() != 4) {
                            Toast.makeText(getBaseContext(), R.string.wrong_passcode_label, Toast.LENGTH_LONG).show();
                        } else {
                            int storedPasscode = App.getInstance().prefs.getInt("nsfk_passcode", 0);
                            int pCode = Integer.parseInt(passcode);
                            if (pCode != storedPasscode) {
                                Toast.makeText(getBaseContext(), getString(R.string.wrong_passcode_label), Toast.LENGTH_LONG).show();
                            } else {
                                //clear settings now
                                App.getInstance().prefs.edit().clear().apply();
                                App.getInstance().prefs.edit().putBoolean("isFirstStart", false).apply();
                                String currentVersion;
                                try {
                                    currentVersion = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                    currentVersion = "x.x.x";
                                }
                                App.getInstance().prefs.edit().putBoolean(currentVersion, true).apply();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingActivity.this.getBaseContext(), "Settings reset", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }, 400);
                                dialog.dismiss();


                            }
                        }
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (App.getInstance().prefs.getBoolean("parental_control", false)) {
                    parentalControlCheck.setChecked(true);
                }
            }
        }).setNegativeButton(getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Explains how to donate. The second button opens the account chooser with request code 5555,
     * and onActivityResult then both checks the donation and prepares an activation email.
     */
    void showPaypalDialog() {

        AlertDialog paypalDialog = new AlertDialog.Builder(SettingActivity.this).create();
        paypalDialog.setTitle(getString(R.string.donate_with_paypal_label));
        paypalDialog.setIcon(R.drawable.ic_action_monetization_on);
        paypalDialog.setMessage(getString(R.string.paypal_explanation_text));
        paypalDialog.setButton(DialogInterface.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        paypalDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "SEND YOUR EMAIL NOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    //auto fetch user email from accounts
                    Intent dialogIntent = AccountPicker.newChooseAccountIntent(null, null, null, false, "You want to use for your Donation", null, null, null);
                    startActivityForResult(dialogIntent, 5555);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        paypalDialog.show();
    }

    /**
     * With request code 2222, the chosen account is only checked against the server; no email is
     * composed.
     */
    void pickAccountForResult() {
        try {
            //auto fetch user email from accounts
            startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, null, false, null, null, null, null), 2222);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when some activity resolves the account-chooser intent for the "com.google"
     * account type, meaning the picker can be shown. Any failure while building or querying the
     * intent counts as false.
     */
    boolean hasGoogleAccount() {
        boolean hasAccount;
        try {
            Intent dialogIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            hasAccount = getPackageManager().queryIntentActivities(dialogIntent, 0).size() > 0;// query if any resolution exists
        } catch (Exception e) {
            e.printStackTrace();
            hasAccount = false;
        }
        return hasAccount;
    }

    /**
     * Shows the ANDROID_ID in quotes between two explanatory strings so the user can pass it on
     * with the donation; checkDonationByDeviceId later looks up that same value.
     */
    void showDeviceIdDialog() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AlertDialog paypalDialog = new AlertDialog.Builder(SettingActivity.this).create();
        paypalDialog.setTitle(getString(R.string.donate_with_paypal_label));
        paypalDialog.setIcon(R.drawable.ic_action_monetization_on);
        paypalDialog.setMessage(getString(R.string.paypal_explanation_text_deviceid_1) + "\n\"" + deviceId + "\"\n" + getString(R.string.paypal_explanation_text_deviceid_2));
        paypalDialog.setButton(DialogInterface.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        paypalDialog.show();
    }

    /**
     * Sends the ANDROID_ID in the "email" parameter of the same status check activateDonation
     * uses. Unlike that method, it neither saves "pro_user_mail" nor registers the device, and it
     * also shows the not-found toast on malformed JSON.
     */
    void checkDonationByDeviceId() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String url = App.backendServer + "/projects/scripts/api/check_remove_ads_status.php?email=" + deviceId;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray u) {
                        try {
                            JSONObject o = u.getJSONObject(0);
                            o.getString("email");
                            String proUser = o.getString("status");
                            if (proUser.equals("1")) {
                                App.getInstance().prefs.edit().putBoolean("is_pro_user", true).apply();
                                App.isProUser = true;

                                AlertDialog doneDialog = new AlertDialog.Builder(SettingActivity.this).create();
                                doneDialog.setTitle("Thank You");
                                doneDialog.setIcon(R.drawable.ic_launcher);
                                doneDialog.setMessage("Thanks for your Donation. Your App is now Ads Free. Restart the App to See the Change");
                                doneDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                doneDialog.show();

                            } else {
                                Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();

                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
            }
        });
        App.getInstance().addRequest(jsObjRequest, "MOVIES_App_Update##");
    }

    // Handles the account picked for activating a donation
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes replace every "googlemail" in the chosen account name with "gmail",
        // so the lookup uses a single spelling of the domain. Code 5555 also opens an email
        // carrying the address and a line for the donated amount; if no mail app can open it, a
        // toast shows the address.
        if (requestCode == 2222) {
            if (resultCode == RESULT_OK) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (email != null) {
                    email = email.replace("googlemail", "gmail");
                }
                activateDonation(email);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "No account picked", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 5555) {
            if (resultCode == RESULT_OK) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (email != null) {
                    email = email.replace("googlemail", "gmail");
                }
                activateDonation(email);
                try {
                    Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@app.example", null));
                    feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, "Remove Ads(Activation Email)");
                    feedbackEmail.putExtra(Intent.EXTRA_TEXT, "Dear Dev, Here is my Email address: " + email + "\n I donated: (Please enter amount you donated here) USD");
                    startActivity(feedbackEmail);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Send the email to: info@app.example", Toast.LENGTH_LONG).show();

                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "No account picked", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Error Occured", Toast.LENGTH_LONG).show();
            }
        }
        // super is called for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
