/*
 * Home screen for live TV, built to be driven by focus such as a remote's arrow keys. onCreate
 * binds a banner ad, then gives each frame tile and linear row a click listener, and each listener
 * starts another activity. Most tiles have a row twin that goes to the same place.
 * ChannelsListActivity always gets "is_file" and "url" extras: a web address typed into a dialog,
 * the app-wide iptvLink, or a file path from StorageChooser. On API 21 and up, focus listeners
 * raise and enlarge the focused tile, and the watch-now tile is focused at start.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.Attribute;

public class LiveTVHomeActivity extends AppCompatActivity {

    /**
     * Bound by findViewById in onCreate; if an id were missing from the layout the field would be
     * null and the listener call on it would throw a NullPointerException.
     */
    FrameLayout watchNowFrame;
    FrameLayout historyFrame;
    FrameLayout webBrFrame;
    FrameLayout storageFrame;
    FrameLayout historyFrameAdd;
    FrameLayout settingsFrame;
    LinearLayout addFileLin;
    LinearLayout watchNowLin;
    LinearLayout historyLin;
    LinearLayout storageLin;
    LinearLayout webBrLin;
    LinearLayout settingsLin;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tvhome);


        // Initialised with the app id from resources before any ad request is sent.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The request is built in every case but only sent when isProUser is false, so pro users
        // never load an ad.
        if (!App.getInstance().isProUser) {
            adView.loadAd(adRequest);
        }

        historyFrameAdd = (FrameLayout) findViewById(R.id.history_frame_add);
        watchNowFrame = (FrameLayout) findViewById(R.id.watch_now_frame);
        historyFrame = (FrameLayout) findViewById(R.id.history_frame);
        storageFrame = (FrameLayout) findViewById(R.id.storage_frame);
        webBrFrame = (FrameLayout) findViewById(R.id.web_br_frame);
        settingsFrame = (FrameLayout) findViewById(R.id.settings_frame);
        addFileLin = (LinearLayout) findViewById(R.id.add_file);
        watchNowLin = (LinearLayout) findViewById(R.id.watch_now);
        historyLin = (LinearLayout) findViewById(R.id.history);
        storageLin = (LinearLayout) findViewById(R.id.storage);
        webBrLin = (LinearLayout) findViewById(R.id.web_br);
        settingsLin = (LinearLayout) findViewById(R.id.settings_lin);

        // The settings row and the settings tile below start the same SettingsActivityTV screen.
        settingsLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiveTVHomeActivity.this, SettingsActivityTV.class);

                startActivity(i);
            }
        });
        settingsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiveTVHomeActivity.this, SettingsActivityTV.class);

                startActivity(i);
            }
        });


        // The history row opens TvHistoryActivity, like the history tile further down.
        historyLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiveTVHomeActivity.this, TvHistoryActivity.class);

                startActivity(i);
            }
        });

        // Asks for a stream address and a name, saves the pair to IPTV history, then opens the
        // channel list for that address.
        addFileLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // custom dialog
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(LiveTVHomeActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView.
                View dialogView = inflater.inflate(R.layout.fragment_add_file_dialog, null);
                final EditText urlText = (EditText) dialogView.findViewById(R.id.url_text);
                final EditText nameText = (EditText) dialogView.findViewById(R.id.name_text);
                // Puts the cursor at offset 7 of the URL field, so the field's initial text must
                // be at least 7 characters long or setSelection throws IndexOutOfBoundsException.
                urlText.setSelection(7);
                builder.setTitle("Add URL");
                builder.setView(dialogView);
                // With cancelable off, Back and touches outside do nothing; only the OK and Cancel
                // buttons close the dialog.
                builder.setCancelable(false);
                // A standard AlertDialog button closes the dialog once onClick returns, so after
                // the "url not valid" toast the dialog is gone and the user must open it again.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url = urlText.getText().toString().replace(" ", "").trim();
                        if (!url.contains("http://") && !url.contains("https://")) {
                            Toast.makeText(getBaseContext(), "url not valid", Toast.LENGTH_SHORT).show();
                        } else {
                            // Built the same way as url, so the stored label and the address sent
                            // on match exactly.
                            String params_url = urlText.getText().toString().replace(" ", "").trim();
                            String params_name = nameText.getText().toString();

                            // store the link before opening it
                            Attribute param = new Attribute();
                            param.value = params_name;
                            param.label = params_url;
                            param.hint = "2";

                            // Saved before startActivity, so the entry is kept even if the channel
                            // list then fails to load the address.
                            App.getInstance().downloadDatabase.insertIptvHistory(param);

                            Intent i = new Intent(LiveTVHomeActivity.this, ChannelsListActivity.class);
                            // false is paired with a web address here, while both storage pickers
                            // send true with a local path; the typed name goes along as "name".
                            i.putExtra("is_file", false);
                            i.putExtra("url", url);
                            i.putExtra("name", nameText.getText().toString());
                            startActivity(i);
                            dialog.dismiss();


                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // Same dialog, cursor position and URL check as the add-file row, but the confirmed
        // address goes straight to ChannelsListActivity with no insertIptvHistory call.
        historyFrameAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // custom dialog
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(LiveTVHomeActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.fragment_add_file_dialog, null);
                final EditText urlText = (EditText) dialogView.findViewById(R.id.url_text);
                final EditText nameText = (EditText) dialogView.findViewById(R.id.name_text);
                urlText.setSelection(7);
                builder.setTitle("Add URL");
                builder.setView(dialogView);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url = urlText.getText().toString().replace(" ", "").trim();
                        if (!url.contains("http://") && !url.contains("https://")) {
                            Toast.makeText(getBaseContext(), "url not valid", Toast.LENGTH_SHORT).show();
                        } else {


                            Intent i = new Intent(LiveTVHomeActivity.this, ChannelsListActivity.class);
                            i.putExtra("is_file", false);
                            i.putExtra("url", url);
                            i.putExtra("name", nameText.getText().toString());
                            startActivity(i);
                            dialog.dismiss();


                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // Opens the channel list for App.iptvLink with is_file false and no "name" extra.
        watchNowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i = new Intent(LiveTVHomeActivity.this, ChannelsListActivity.class);
                i.putExtra("is_file", false);
                i.putExtra("url", App.getInstance().iptvLink);
                startActivity(i);
            }
        });

        // The history tile opens TvHistoryActivity, the same as the history row.
        historyFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiveTVHomeActivity.this, TvHistoryActivity.class);

                startActivity(i);
            }
        });

        // Lets the user pick a local playlist file; the picker opens in the primary storage's
        // Download folder, for example /storage/emulated/0/Download on many devices.
        storageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String customPath = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS;

                // Type "file" lets single files be chosen, and custom paths and new folders are
                // allowed. The memory bar is off here but on in the storage row's picker.
                StorageChooser chooser = new StorageChooser.Builder()
                        .withActivity(LiveTVHomeActivity.this)
                        .withFragmentManager(getFragmentManager())
                        .withMemoryBar(false)
                        .allowCustomPath(true)
                        .allowAddFolder(true)
                        .setType("file")
                        .withPredefinedPath(customPath)
                        .build();

                // The chosen path goes to the channel list with is_file true, marking "url" as a
                // local path rather than a web address.
                chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String path) {
                        // Get the path that the user has chosen
                        Intent i = new Intent(LiveTVHomeActivity.this, ChannelsListActivity.class);
                        i.putExtra("is_file", true);
                        i.putExtra("url", path);
                        startActivity(i);
                    }
                });
                chooser.show();
            }
        });

        // The browser tile and the browser row both start WebActivityChannels with no extras.
        webBrFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiveTVHomeActivity.this, WebActivityChannels.class);
                startActivity(i);
            }
        });

        // raise and enlarge the focused tile
        watchNowFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Everything sits behind an API 21 check because setElevation, z and translationZ
                // first appear there; below 21 focus gives no visual change, scaling included.
                // Values are in pixels, and 1.1f grows the tile by 10% around its pivot.
                if (hasFocus) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {

                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();

                    }
                }
            }
        });


        // Same raise-and-enlarge focus effect as the watch-now tile.
        settingsFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {

                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();

                    }
                }
            }
        });

        // Same focus effect, applied to the add-URL tile.
        historyFrameAdd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {

                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();

                    }
                }
            }
        });


        // Same focus effect, applied to the history tile.
        historyFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {

                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();

                    }
                }
            }
        });

        // Same focus effect, applied to the browser tile.
        webBrFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {

                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();

                    }
                }
            }
        });

        // Same focus effect, applied to the storage tile.
        storageFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {

                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();

                    }
                }
            }
        });


        // Called after the focus listeners are attached, so the first focus fires the listener and
        // the watch-now tile starts out enlarged.
        watchNowFrame.requestFocus();


        webBrLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiveTVHomeActivity.this, WebActivityChannels.class);
                startActivity(i);
            }
        });
        // Same destination and extras as the watch-now tile.
        watchNowLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(LiveTVHomeActivity.this, ChannelsListActivity.class);
                i.putExtra("is_file", false);
                i.putExtra("url", App.getInstance().iptvLink);
                startActivity(i);
            }
        });

        // Same picker flow as the storage tile, except the memory bar is shown.
        storageLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String customPath = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS;

                StorageChooser chooser = new StorageChooser.Builder()
                        .withActivity(LiveTVHomeActivity.this)
                        .withFragmentManager(getFragmentManager())
                        .withMemoryBar(true)
                        .allowCustomPath(true)
                        .allowAddFolder(true)
                        .setType("file")
                        .withPredefinedPath(customPath)
                        .build();

                chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String path) {
                        // Get the path that the user has chosen
                        Intent i = new Intent(LiveTVHomeActivity.this, ChannelsListActivity.class);
                        i.putExtra("is_file", true);
                        i.putExtra("url", path);
                        startActivity(i);
                    }
                });
                chooser.show();
            }
        });
    }

}
