/*
 * TV settings screen binding two checkboxes and an external player chooser to preferences:
 * prefs_remove_channel_tv, change_player_tv, player_index_tv and custom_player_set_tv. Player
 * names and package names are parallel arrays sharing one index, where index 4 is the "none" entry
 * and also the default for player_index_tv. Choosing a player checks that its package is installed
 * before saving it, and otherwise offers to open its store page.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class SettingsActivityTV extends AppCompatActivity {
    CharSequence[] playerNames;
    CheckBox removeChannelCheck, changePlayerCheck;
    LinearLayout deleteChannelsLayout, changePlayerLayout;
    TextView playerText;
    String[] playerPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tv);

        // Both arrays must keep the same order because one index selects from each; index 4 means
        // no external player.
        playerNames = new CharSequence[]{"MX Player", "VLC", "MX Player Pro", "BSPlayer", getString(R.string.none_label)};
        playerPackages = new String[]{"com.mxtech.videoplayer.ad", "org.videolan.vlc", "com.mxtech.videoplayer.pro", "com.bsplayer.bspandroid.free", getString(R.string.none_label)};
        playerText = (TextView) findViewById(R.id.player_text);
        changePlayerLayout = (LinearLayout) findViewById(R.id.setting_change_player);

        deleteChannelsLayout = (LinearLayout) findViewById(R.id.settings_delete_channels);
        removeChannelCheck = (CheckBox) findViewById(R.id.switch_remove_channel);

        changePlayerCheck = (CheckBox) findViewById(R.id.switch_change_player);
        changePlayerCheck.setChecked(App.getInstance().prefs.getBoolean("change_player_tv", false));


        removeChannelCheck.setChecked(App.getInstance().prefs.getBoolean("prefs_remove_channel_tv", true));
        // With nothing saved the default index 4 shows the "none" label.
        playerText.setText( playerNames[App.getInstance().prefs.getInt("player_index_tv",4)]);

        changePlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayerDialog();
            }
        });

        deleteChannelsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row toggles the checkbox through performClick, which also runs its
                // change listener and stores the new value.
                removeChannelCheck.performClick();
            }
        });
        removeChannelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.getInstance().prefs.edit().putBoolean("prefs_remove_channel_tv",isChecked).apply();
            }
        });
        changePlayerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is written before the check. Turning the switch on with no player
                // chosen stores true; setChecked(false) does not re-enter this listener, so the
                // refusal stores false itself.
                App.getInstance().prefs.edit().putBoolean("change_player_tv", isChecked).apply();
                if (isChecked){
                    // Index 4 means no player is chosen, so the switch is turned back off and a
                    // message is shown.
                    if (App.getInstance().prefs.getInt("player_index_tv",4) == 4){
                        changePlayerCheck.setChecked(false);
                        App.getInstance().prefs.edit().putBoolean("change_player_tv", false).apply();
                        Toast.makeText(getBaseContext(),R.string.choose_player_first_mess,Toast.LENGTH_LONG).show();
                    }else {
                        // With a player chosen, turning the switch on only shows an explanatory
                        // dialog; the preference is already stored above.
                        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivityTV.this).create();
                        alertDialog.setTitle(getString(R.string.about_external_player_mess));
                        alertDialog.setMessage(getString(R.string.player_mess_tv_1)+getString(R.string.message_external_player_tv));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is turned into
     * false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    void showPlayerDialog(){
        // Holds the same package names as playerPackages, so the dialog index picks the matching
        // package.
        final String[] onlinePlayers = new String[]{"com.mxtech.videoplayer.ad", "org.videolan.vlc", "com.mxtech.videoplayer.pro", "com.bsplayer.bspandroid.free", getString(R.string.none_label)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(playerNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    // Choosing "none" clears both player flags, saves index 4 and unchecks the
                    // switch, whose listener then writes false again.
                    if (which == 4){
                        playerText.setText(playerNames[which]);
                        App.getInstance().prefs.edit().putBoolean("change_player_tv",false).apply();
                        App.getInstance().prefs.edit().putBoolean("custom_player_set_tv",false).apply();
                        App.getInstance().prefs.edit().putInt("player_index_tv",which).apply();
                        changePlayerCheck.setChecked(false);
                    }else if (isPackageInstalled(onlinePlayers[which])) {

                        playerText.setText(playerNames[which]);
                        App.getInstance().prefs.edit().putBoolean("change_player_tv",true).apply();
                        App.getInstance().prefs.edit().putInt("player_index_tv",which).apply();
                        // If the switch was off, this runs its listener with the new index, which
                        // is no longer 4, so the explanatory dialog appears.
                        changePlayerCheck.setChecked(true);

                    } else {
                        // The chosen player is not installed, so the preferences stay unchanged
                        // and the dialog offers to install it.
                        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivityTV.this).create();
                        alertDialog.setTitle(getString(R.string.app_not_installed_label));
                        alertDialog.setIcon(R.drawable.ic_action_live_help);
                        alertDialog.setMessage(getString(R.string.it_looks_like_label) + playerNames[which] + getString(R.string.not_installed_install_it_mess));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface laterDialog, int button) {
                                laterDialog.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.install_now_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface installDialog, int button) {
                                installDialog.dismiss();
                                try {
                                    // Builds the store details page for the chosen package; any
                                    // failure to start the viewer is ignored.
                                    String packageName = onlinePlayers[which];
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                    startActivity(i);
                                } catch (Exception ex) {
                                }
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            builder.show();

    }

}
