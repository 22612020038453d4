/*
 * Application singleton that starts shared services and holds process-wide state that other
 * classes read through static fields and getInstance. onCreate stores the instance, fills the
 * static server addresses from resources, and opens the preferences, Trakt client, download
 * database and subtitle cache folder. It then queues Volley requests whose replies later overwrite
 * those addresses and tuning values. Subtitle lookups post XML-RPC calls to OpenSubtitles on
 * AsyncTask workers, refill the shared subtitles list and publish the first file as a CastRequest
 * on EventBus. Trakt check-ins, watched history and collection sync read their tokens from
 * preferences, and downloads go through the system DownloadManager and are recorded in the
 * database.
 */
package lanrimex.com.cinemax;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.Episode;
import com.uwetrottmann.trakt5.entities.EpisodeCheckin;
import com.uwetrottmann.trakt5.entities.MovieCheckin;
import com.uwetrottmann.trakt5.entities.SearchResult;
import com.uwetrottmann.trakt5.entities.ShareSettings;
import com.uwetrottmann.trakt5.entities.SyncEpisode;
import com.uwetrottmann.trakt5.entities.SyncItems;
import com.uwetrottmann.trakt5.entities.SyncMovie;
import com.uwetrottmann.trakt5.entities.SyncShow;
import com.uwetrottmann.trakt5.enums.Extended;
import com.uwetrottmann.trakt5.enums.IdType;
import com.uwetrottmann.trakt5.enums.Type;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.threeten.bp.OffsetDateTime;

import lanrimex.com.cinemax.database.DatabaseManager;
import lanrimex.com.cinemax.helpers.CastRequest;
import lanrimex.com.cinemax.helpers.LocaleHelper;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.KeyedEntry;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.StoredItem;
import lanrimex.com.cinemax.model.TimedItem;
import lanrimex.com.cinemax.services.SubWebServerService;

/**
 * Other classes read the public static fields directly, so their values depend on when a reader
 * looks: most start empty or at a literal and are replaced in onCreate and again when the remote
 * replies arrive. getInstance returns null until onCreate has assigned instance.
 */
public class App extends MultiDexApplication {
    public enum LoginState { USER_LOGGED_IN, USER_LOGGED_OUT }
    /**
     * Both start empty until onCreate copies resource strings into them; iptvLink on the next line
     * is replaced again by fetchRemoteConfig from the auto_iptv key.
     */
    public static String dopewareHost = "";
    public static String iptvLink = "";
    /**
     * Assigned in onCreate before the first request is queued, because fetchDefaultDataServer and
     * the other senders reach the queue through App.getInstance().addRequest.
     */
    private static App instance;
    /**
     * Ends with a path separator because startDownload appends the file name directly; it comes
     * from the default_download_folder preference, which onCreate seeds on first run.
     */
    public static String downloadFolder;
    public static int maxRetries = 8;
    /**
     * Milliseconds: 10*60*1000 = 600000, ten minutes. fetchRemoteConfig replaces it with
     * admob_interstitial_time_out and restores this value when that reply cannot be parsed.
     */
    public static int interstitialTimeout = 10*60*1000;
    /**
     * Milliseconds: 30*60*1000 = 1800000, thirty minutes.
     */
    public static int sessionTimeout = 30*60*1000;
    /**
     * isAndroidTv is set in onCreate by comparing Build.MODEL with "AFTB", ignoring case; isTvMode
     * is set by isTvDevice.
     */
    public static boolean isAndroidTv = false;
    public static boolean isTvMode = false;
    public static int maxServerIndex = 6;
    /**
     * Loaded from the is_pro_user preference in onCreate.
     */
    public static boolean isProUser = false;
    public static int retryCounter = 0;

    /**
     * The address fields start empty and are filled in onCreate. backendServer can later be
     * replaced by fetchBackendServer, and freeflixServer by fetchDefaultDataServer, so a link
     * built from them uses whichever value is current when it is built.
     */
    public static String defaultBackendServer = "";
    public static String fooLink = "";
    public static String backendServer = "";
    public static String freeflixServer = "";
    public static String secureFreeflixServer = "";
    public static String secureFreeflixHost = "";
    public static String logoCastUrl = "";
    public static String subWebServerPort = "8088";
    /**
     * Opened first in attachBaseContext, which the framework calls before onCreate, so locale
     * selection can read it; onCreate opens the same preferences file again.
     */
    public SharedPreferences prefs;

    public static int adFrequency = 4;

    /**
     * Fallback tag that addRequest uses when a caller passes an empty or null tag.
     */
    public static final String TAG = App.class
            .getSimpleName();
    //default remote conf values
    public static String cartoonHdBase = "https://cartoonhd.global/ajax";
    /**
     * This field and the cartoonHd and flixanity base and embeds-path fields around it are the
     * defaults. fetchFlixanityUrls overwrites all four, and its JSON error path writes these
     * literals back.
     */
    public static String flixanityBase = "https://flixanity.online/ajax";
    public static String cartoonHdEmbedsPath = "tnembeds.php";
    public static String flixanityEmbedsPath = "ine.php";

    /**
     * fmoviesMode and the three link fields below are defaults that fetchRemoteConfig replaces,
     * and that it restores to these literals when the reply is missing a key.
     */
    public static int fmoviesMode = 2;
    public static String yesMoviesTokenLink = "https://yesmovies.to/ajax/movie_token?";
    public static String yesMoviesSourcesLink = "https://yesmovies.to/ajax/movie_sources/";
    public static String yesMoviesEmbedLink = "https://yesmovies.to/ajax/movie_embed/";
    /**
     * Created lazily by getRequestQueue; use that method rather than this field, which is null
     * until the first request.
     */
    private RequestQueue requestQueue;
    /**
     * Built in onCreate. Every Trakt method repeats the same four-step construction from
     * trakt_access_token and trakt_refresh_token when it finds this null, for example after
     * construction in onCreate threw.
     */
    public TraktV2 traktClient;
    /**
     * Shared result list: each search clears it on the calling thread and refills it on an
     * AsyncTask worker. A reader sees a partly filled list until the worker finishes, and
     * subsReady only reports the first download.
     */
    public ArrayList<KeyedEntry> subtitles;
    /**
     * Assigned in startDownload before the duplicate dialog is shown, because the dialog's button
     * listener enqueues through this field.
     */
    public DownloadManager downloadManager;
    /**
     * Posted sticky on EventBus, so a subscriber that registers later still receives the last
     * event.
     */
    public enum DownloadEvent {NEW_DOWNLOAD_STARTED, NEW_NOTIFICATION };
    /**
     * Created in onCreate. countActiveDownloads, syncMoviesHistory and startDownload all need it.
     */
    public DatabaseManager downloadDatabase;
    /**
     * Indexed by the app_lang_index preference in attachBaseContext. Index 0 means follow the
     * device language, so the "none" entry is not passed to LocaleHelper there; index 2 selects
     * "en", and index 8 "ru".
     */
    public String[] languageCodes = new String[]{"none","ar","en","es","fr","pt","de","fil","ru"};
    public String secureServerAlias = "";
    /**
     * Set true each time a SERVE_SUB CastRequest is posted from downloadSubtitleFile or
     * unzipSubtitle; this class only ever sets it to true.
     */
    public boolean subtitleServed = false;
    /**
     * Set in onCreate from the application context.
     */
    public static AudioManager audioManager;
    /**
     * Registered together with downloadCompleteReceiver at the start of onCreate.
     */
    IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    /**
     * Sends postKey as a UTF-8 text/xml POST body and returns the reply lines joined together.
     * Errors while opening the connection or writing the body propagate as IOException. Errors
     * while reading are only printed, and the text buffered so far is returned, so a caller can
     * get an empty string without an exception. The Context parameter is not read.
     */
    public static String postXml(String address, String postKey, Context c) throws IOException {
        URL url = new URL(address);
        String text = "";
        BufferedReader reader;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        StringBuffer buffer = new StringBuffer();

        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // With automatic redirects off, a 3xx reply is what gets read, not the page it points to.
        connection.setInstanceFollowRedirects(false);
        connection.connect();
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        wr.write(postKey);
        wr.close();

        try {
            // Create buffered reader to read response
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Get first line to start process
            text = reader.readLine();

            // Process response till there is no more lines remaining
            while (text != null) {
                // readLine strips line terminators, so the XML comes back as one continuous line.
                buffer.append(text);
                text = reader.readLine();
            }
            // Close reader when finished reading response
            reader.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Close connection and return response
        connection.disconnect();
        return buffer.toString();
    }
    /**
     * Accepts an optional leading minus followed only by characters that Character.digit
     * recognises in radix. For example, "-12" in radix 10 is true, "-" alone is false, "1a" is
     * true in radix 16 and false in radix 10, and "" is false. There is no length check, so true
     * does not mean the value fits in an int or long. A null str throws NullPointerException.
     */
    public static boolean isNumeric(String str, int radix) {
        if(str.isEmpty()) return false;
        for(int i = 0; i < str.length(); i++) {
            if(i == 0 && str.charAt(i) == '-') {
                if(str.length() == 1) return false;
                else continue;
            }
            if(Character.digit(str.charAt(i),radix) < 0) return false;
        }
        return true;
    }
    /**
     * Returns null until onCreate assigns instance, including during attachBaseContext.
     */
    public static synchronized App getInstance() {
        return instance;
    }
    /**
     * Receives DownloadManager.ACTION_DOWNLOAD_COMPLETE, which the system sends both when a
     * download finishes and when it is removed. It re-posts the sticky NEW_DOWNLOAD_STARTED event
     * so DownloadEvent subscribers learn that the set of downloads changed. The toast uses
     * getBaseContext() of the application, not the receiver's context argument.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getBaseContext(), "Download Completed or Cancelled", Toast.LENGTH_SHORT).show();
            EventBus.getDefault().postSticky(DownloadEvent.NEW_DOWNLOAD_STARTED);
        }
    };

    /**
     * True only when every value contains "freeflix_embed". An empty list returns true because the
     * loop finds nothing to reject, and a null value throws.
     */
    public static boolean isAllFreeflixEmbeds(ArrayList<KeyValue> embeds){
        for(KeyValue kv : embeds){
            if(!kv.value.contains("freeflix_embed")){
                return false;
            }
        }
        return true;
    }

    /**
     * Fire-and-forget GET to the add_request script on freeflixServer, with the item's runtime
     * string as the server parameter. Both listeners are empty, so neither the reply nor a failure
     * has any effect.
     */
    public static void reportAddRequest(MediaItem item) {
        if(item.getRuntime() != "-1") {
            String addAcceptedLink = freeflixServer + "/projects/scripts/movies/v2/add_request.php?server=" + item.getRuntime();
            StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, addAcceptedLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_UpdateFFHQ_FLIXANITYADD");
        }
    }

    /**
     * Rejects a source URL that contains either blocked substring anywhere, including in its query
     * or path.
     */
    public static boolean isAllowedSource(String source) {
        return !source.contains("embed.ostream")
                && !source.contains("lemonstream");
    }

    /**
     * Same pattern as reportAddRequest, but it calls add_success; the reply is ignored.
     */
    public static void reportAddSuccess(MediaItem item) {
        if(item.getRuntime() != "-1") {
            String addAcceptedLink = freeflixServer + "/projects/scripts/movies/v2/add_success.php?server=" + item.getRuntime();
            StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, addAcceptedLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_UpdateFFHQ_FLIXANITYADDSUCCESS");
        }
    }

    /**
     * Sends a newly generated random UUID as guid, with an empty token, to the register script on
     * backendServer; the UUID is not stored anywhere. onCreate calls this once while the
     * user_registered flag is unset.
     */
    private void registerDevice(){
        String uuid = UUID.randomUUID().toString();
        String link = backendServer + "/projects/scripts/api/register_device_freeflix.php?token=&guid="+uuid;
        StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addRequest(FireTokenWeb1, "MOVIES_FCM");
    }
    /**
     * Parses an XML-RPC reply with Jsoup and, for each member named token, takes its string value.
     * A value longer than three characters is stored as opensub_token, which every search payload
     * sends as its first parameter. A member missing a name or string tag makes first() return
     * null; the resulting exception is caught and that member is skipped. Returns the last
     * accepted token, or an empty string.
     */
    String parseLoginToken(String html){
        String token = "";
        Elements members = Jsoup.parse(html).getElementsByTag("member");
        for(Element elem : members) {
            try {
                String memName = elem.getElementsByTag("name").first().text();
                String memValue = "";
                if (memName.equals("token")) {
                    memValue = elem.getElementsByTag("string").first().text();
                    if (memValue != null && memValue.length() > 3) {
                        token = memValue;
                        App.getInstance().prefs.edit().putString("opensub_token", token).apply();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * Chooses the server with the best success rate from the stats endpoint and stores its number
     * as default_server. Server numbers are 1-based array positions, and the rate is success /
     * total_request * 100, truncated. Example: [{total_request 200, success 150}, {100, 90}] gives
     * rates 75 and 90, so server 2 wins. With tryCounter 1 a winner above 5 drops by 5 (7 becomes
     * 2), and with tryCounter 2 a winner below 6 rises by 5 (3 becomes 8); onCreate passes 1.
     */
    void updateDefaultServer(final int tryCounter){
        String ffLink = getString(R.string.freeflix_net) + getString(R.string.link_stats);
        StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, ffLink, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                // A reply shorter than 10 characters counts as no data and leaves the preferences
                // untouched.
                if(res.length() < 10) {
                }
                else{
                    try {
                        ArrayList<Integer> stats = new ArrayList<>();
                        Map<Integer, Integer> map = new HashMap<>();
                        int finalServer = 0;
                        try {
                            JSONArray jsonArray = new JSONArray(res);
                            int index = 0;
                            int server = 1;
                            // i, index and server advance together, so index equals i and server
                            // is i + 1 on every pass.
                            for (int i = 0; i < jsonArray.length(); i++, index++, server++) {
                                JSONObject statsObj = jsonArray.getJSONObject(index);
                                // Doubles prevent integer division. A server with total_request 0
                                // gives NaN, which casts to 0, or Infinity if it has successes,
                                // which casts to Integer.MAX_VALUE and wins.
                                double totalCount = statsObj.getInt("total_request");
                                double successCount = statsObj.getInt("success");
                                double successRate = successCount / totalCount * 100; //in percentage
                                map.put(server, (int) successRate);
                                stats.add((int) successRate);
                            }
                            // After the ascending sort the last element is the best rate; the map
                            // is then scanned for every server with exactly that rate.
                            Collections.sort(stats); //least successRate is stats[0]
                            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                                // Each matching server rewrites default_server, so on a tie the
                                // server that HashMap iteration reaches last is kept.
                                if (stats.get(stats.size()-1).intValue() == entry.getValue().intValue()) {
                                    finalServer = entry.getKey();
                                    if(entry.getKey() > 5 && tryCounter == 1){
                                        finalServer = finalServer - 5;
                                    }
                                    if(entry.getKey() < 6 && tryCounter == 2){
                                        finalServer = finalServer + 5;
                                    }
                                    prefs.edit().putString("default_server", finalServer+"").apply();
                                }
                            }

                            // finalServer is still 0 only when the array was empty, because the
                            // map loop then never runs; server 4 is the fallback.
                            if(finalServer == 0){//didnt finish
                                finalServer = 4;
                                prefs.edit().putString("default_server", finalServer+"").apply();
                            }

                            // On the first successful run, while first_launch_v4 is unset, the
                            // chosen server also becomes the active server preference; later runs
                            // only update default_server.
                            if(!prefs.getBoolean("first_launch_v4", false)) {
                                try {
                                    prefs.edit().putString("server", finalServer+"").apply();
                                    prefs.edit().putBoolean("first_launch_v4", true).apply();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_UpdateFFDefaultServer");
    }

    /**
     * Downloads uri into downloadFolder, or hands it to an external app, and records locally
     * managed downloads in downloadDatabase so countActiveDownloads can track them. Without write
     * permission it only requests read and write storage access with request code 1000 and
     * returns; nothing here resumes the download after the grant, so the caller has to call again.
     */
    public void startDownload(final Activity activity, final Uri uri, final String title, final String movieTitle){
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(getBaseContext(), "Please grant Permission and retry", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        }
        else {
            // Both use_external_download_manager and external_download_manager_set must be true.
            // The URI is then opened with ACTION_VIEW as video/mp4 in the package stored under
            // external_download_manager_package_id. If no activity handles it, the exception is
            // printed and nothing is recorded.
            if (getInstance().prefs.getBoolean("use_external_download_manager", false) && getInstance().prefs.getBoolean("external_download_manager_set", false)) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(getInstance().prefs.getString("external_download_manager_package_id", "com.mxtech.videoplayer.ad"));
                    intent.setDataAndType(uri, "video/mp4");
                    activity.startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            else {
                // The display title is kept in preferences because the duplicate dialog's listener
                // reads it back later; that listener removes the key when it finishes.
                prefs.edit().putString("temp_dl_name_local", title).apply();
                // Replaces characters that are awkward in file names with dots, then spaces with
                // dots, then "__" with a dot. Example: "Movie: Part (2)" becomes "Movie. Part .2."
                // and then "Movie..Part..2.".
                String fileName = title.replaceAll("[()|?*<\":>+\\[\\]/']", ".").replace(" ", ".").replace("__", ".");
                final TimedItem downloadItem = new TimedItem();
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Only the exact sanitized name plus ".mp4" is checked. The duplicate branch
                // appends the digits of System.currentTimeMillis() to the name so that the new
                // file gets a different path.
                if (new File(downloadFolder + fileName + ".mp4").exists()) {
                    final String timestamp = System.currentTimeMillis() + "";
                    prefs.edit().putString("temp_dl_name", fileName + timestamp).apply();
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle("Duplicate Download");
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alertDialog.setMessage("This movie has already been or is being downloaded. Should we download again?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES DOWNLOAD AGAIN",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String timestamp = System.currentTimeMillis() + "";
                                    // The listener reads the names back from preferences and falls
                                    // back to a fresh timestamp when a key is absent.
                                    String localName = prefs.getString("temp_dl_name_local", timestamp);
                                    String localFileName = prefs.getString("temp_dl_name", timestamp);
                                    if (localFileName == "") localFileName = timestamp;
                                    DownloadManager.Request request = new DownloadManager.Request(uri);
                                    request.setTitle(localName);
                                    request.setDescription(downloadFolder + localFileName + ".mp4");
                                    request.setDestinationUri(Uri.fromFile(new File(downloadFolder + localFileName + ".mp4")));
                                    // enqueue returns the DownloadManager id. It is stored as the
                                    // item's summary, and countActiveDownloads parses it back with
                                    // Long.parseLong to query the status.
                                    long reId = downloadManager.enqueue(request);
                                    // The TimedItem fields are reused: url holds the display
                                    // title, timestamp the enqueue time, name the full file path,
                                    // season the movieTitle argument and poster the string "0".
                                    downloadItem.setUrl(localName);
                                    downloadItem.setTimestamp(timestamp);
                                    downloadItem.setSummary(reId + "");
                                    downloadItem.setName(downloadFolder + localFileName + ".mp4");
                                    downloadItem.setSeason(movieTitle);
                                    downloadItem.setPoster(0 + "");
                                    App.getInstance().downloadDatabase.insertDownload(downloadItem);
                                    prefs.edit().remove("temp_dl_name_local").apply();
                                    prefs.edit().remove("temp_dl_name").apply();
                                    // Sticky, so a downloads screen opened later still gets the
                                    // event.
                                    EventBus.getDefault().postSticky(DownloadEvent.NEW_DOWNLOAD_STARTED);
                                    Toast.makeText(getBaseContext(), "Download started", Toast.LENGTH_LONG).show();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Touching outside does not close the dialog, so the user chooses a button or
                    // presses back; neither of those paths clears the temporary preference keys.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    // No file exists at the sanitized path, so the download goes straight to it
                    // and is recorded with the same field mapping as the duplicate branch.
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setTitle(title);
                    request.setDescription(downloadFolder + fileName + ".mp4");
                    request.setDestinationUri(Uri.fromFile(new File(downloadFolder + fileName + ".mp4")));
                    final long reId = downloadManager.enqueue(request);
                    downloadItem.setUrl(title);
                    downloadItem.setTimestamp(System.currentTimeMillis() + "");
                    downloadItem.setSummary(reId + "");
                    downloadItem.setName(downloadFolder + fileName + ".mp4");
                    downloadItem.setSeason(movieTitle);
                    downloadItem.setPoster(0 + "");
                    App.getInstance().downloadDatabase.insertDownload(downloadItem);
                    EventBus.getDefault().postSticky(DownloadEvent.NEW_DOWNLOAD_STARTED);
                    Toast.makeText(getBaseContext(), "Download started", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Tags each request so it can be grouped, since Volley's RequestQueue.cancelAll accepts a tag.
     * An empty or null tag falls back to TAG. fetchFlixanityUrls and fetchRemoteConfig share one
     * tag, so cancelling by that tag stops both.
     */
    public <T> void addRequest(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Searches OpenSubtitles for an item in the language stored as lang_code (default "eng"). Only
     * query reaches the worker as arg0[0]; season and episode are captured through finalSeason and
     * finalEpisode. The list is cleared and subsReady reset synchronously, so callers see an empty
     * list until the worker adds entries. A null season throws before any task starts.
     */
    public void searchSubtitles(String query, String season, String episode){
        season = season.trim();
        final String finalEpisode = episode;
        final String finalSeason = season;
        subtitles.clear();
        subsReady = false;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                String payload = "";
                String search = arg0[0]; //imdb id or search string
                String imdbStr = "<member><name>query</name><value><string>"+TextUtils.htmlEncode(search)+"</string></value></member>";
                // An argument starting with "tt" is sent as imdbid with every "tt" removed, so
                // "tt1234567" becomes "1234567". Any other text is HTML-escaped and sent as a
                // free-text query.
                if(search.startsWith("tt")) {
                    imdbStr = "<member><name>imdbid</name><value><string>"+search.replace("tt","")+"</string></value></member>";
                }
                String seasonStr =     "<member><name>season</name><value><string>"+finalSeason+"</string></value></member>";
                String episodeStr = "<member><name>episode</name><value><string>"+finalEpisode+"</string></value></member>";

                int fileCount = 0;
                String language = prefs.getString("lang_code", "eng");
                // XML-RPC SearchSubtitles call: the first param is the login token from
                // opensub_token, and the second is an array with one struct of criteria. Season
                // and episode are inserted without escaping.
                final String payload1 =
                            "<methodCall>\n" +
                            "   <methodName>SearchSubtitles</methodName>\n" +
                            "      <params>\n" +
                            "        <param>\n" +
                            "            <value><string>"+App.getInstance().prefs.getString("opensub_token", "")+"</string></value>\n" +
                            "            </param>\n" +
                            "            <param>\n" +
                            "            <value>\n" +
                            "                <array>\n" +
                            "                <data>\n" +
                            "                <value>\n" +
                            "                <struct>\n" +
                            "                    <member>\n" +
                            "                    <name>sublanguageid</name>\n" +
                            "                    <value><string>"+language+"</string>\n" +
                            "                    </value>\n" +
                            "                    </member>\n" +
                            "\n" +
                            "                    <member>\n" +
                            "                    <name>SubFormat</name>\n" +
                            "                    <value><string></string>\n" +
                            "                    </value>\n" +
                            "                    </member>\n" +
                            "\n" +
                             imdbStr+"\n"+
                             seasonStr + "\n"+
                             episodeStr + "\n"+
                            "\n" +
                            "                    <member>\n" +
                            "                    </member>\n" +
                            "                </struct>\n" +
                            "                </value>\n" +
                            "                </data>\n" +
                            "                </array>\n" +
                            "            </value>\n" +
                            "            </param>\n" +
                            "      </params>\n" +
                            "</methodCall>";

                try {
                    // Plain HTTP on port 80; logInOpenSubtitles reaches the same path over HTTPS
                    // on port 443.
                    payload = postXml("http://api.opensubtitles.org:80/xml-rpc", payload1, getApplicationContext());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return "";
                }
                // A reply that carries a member named token is treated as a stale-token answer.
                // The method starts a login task, sleeps five seconds, then calls searchSubtitles
                // again, which clears the list and queues a new search before this task returns.
                // Under AsyncTask's default serial executor the login and the new search run after
                // this task ends, in that order.
                if(payload.contains("<name>token</name>")){//invalid token..
                    logInOpenSubtitles();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    searchSubtitles(search, finalSeason, finalEpisode);
                    return "";
                }

                // The first array in the reply holds one struct per subtitle file.
                Elements dataElements = Jsoup.parse(payload).getElementsByTag("array");

                if (dataElements == null) {
                    return "";
                }
                Element dataTag = dataElements.first();
                if (dataTag != null) {
                    Elements structs = dataTag.getElementsByTag("struct");
                    for(Element st : structs) {
                        KeyedEntry sub = new KeyedEntry();
                        Elements members = st.getElementsByTag("member");
                        // A struct with fewer than five members is skipped as not describing a
                        // file.
                        if(members.size() < 5) {
                            continue;
                        }
                        // Each member can supply one field: a SubFileName longer than three
                        // characters that contains "srt" becomes key, LanguageName becomes image,
                        // SubEncoding becomes info, and SubDownloadLink, a gzip URL, becomes id. A
                        // member without a name or string tag makes first() return null, and the
                        // text() call that follows throws.
                        for(Element elem : members){
                            String memName = elem.getElementsByTag("name").first().text();
                            String memValue = "";
                            if(memName.equals("SubFileName")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 3 && memValue.contains("srt")) {
                                    sub.key = memValue;
                                }
                            }
                            if(memName.equals("LanguageName")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 0){
                                    sub.image = memValue;
                                }
                            }
                            if(memName.equals("SubEncoding")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 3){
                                    sub.info = memValue;
                                }
                            }
                            if(memName.equals("SubDownloadLink")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 3){
                                    sub.id = memValue; //the gunzip url
                                }
                            }
                            // This block runs on every member visited after all four fields are
                            // set, not once per struct. fileCount is shared by the whole reply, so
                            // only the very first such visit is skipped, and the same entry can be
                            // added on the next member of its struct. contains prevents a given
                            // entry from being added twice. url is built from subsDir as it stands
                            // before the first-entry branch recomputes it.
                            if(sub.id != null && sub.id.length() > 5 && sub.key != null && sub.image != null && sub.info != null) {
                                sub.url = subsDir + sub.key;
                                fileCount++;
                                if(fileCount <= 1) continue; //skip download button
                                // A file name containing "trailer" or "Trailer" is left out; other
                                // capitalisations pass.
                                if(sub.key.contains("trailer") || sub.key.contains("Trailer")) continue; //skip trailers
                                if(subtitles.contains(sub)) continue;//add only unique sub files
                                subtitles.add(sub);
                                // Only the first accepted subtitle is fetched here. The cache
                                // folder is recomputed and created, then downloadSubtitleFile runs
                                // synchronously on this worker; downloadSubtitleInBackground
                                // fetches other entries on a task of their own.
                                if (subtitles.size() == 1) {
                                    try {
                                        subsDir = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/subs/";
                                        File dir = new File(subsDir);
                                        if (!dir.exists()) {
                                            dir.mkdir();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        downloadSubtitleFile(sub.id, sub.key, sub);
                                        // subsReady becomes true whenever the call returns without
                                        // an IOException, including when it returned false because
                                        // of the folder check or a non-200 reply.
                                        subsReady = true;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        subsReady = false;
                                    }
                                }
                            }
                            // The cap is checked after each member, so the list stops growing at
                            // 31 entries.
                            if(subtitles.size() > 30) return ""; //no more than 30
                        }
                    }
                    return "Success";
                }
                return "";
            }
        }.execute(query, season, episode);
    }

    /**
     * Runs downloadSubtitleFile on its own AsyncTask for one chosen entry. A successful download
     * publishes a SERVE_SUB CastRequest, and any failure is only printed. The execute argument is
     * ignored; url, fileName and sub come from the captured parameters.
     */
    public void downloadSubtitleInBackground(final String url,final String fileName, final KeyedEntry sub) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... arg0) {
                try {
                    downloadSubtitleFile(url, fileName, sub);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }
        }.execute("");
    }

    /**
     * Reports a view of an anime item to freeflixServer through the link_add_view_anime path,
     * appending item.source and item.genre as query values. The reply is ignored, and the tag is
     * shared with addMovieView.
     */
    public void addAnimeView(StoredItem item){
        try {
            String ffLink = freeflixServer + getString(R.string.link_add_view_anime) + item.source + "&id=" + item.genre;
            StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, ffLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_Update_versionShowHot_ADDVIEW");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports the item through the link_add_nsfk path using sourceId and the trailer value. Volley
     * delivers both callbacks on the main thread, so the toasts can be shown directly.
     */
    public void flagMovie(MediaItem item){
        try {
            String ffLink = freeflixServer + getString(R.string.link_add_nsfk) + item.sourceId() + "&id=" + item.getTrailer();
            StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, ffLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                    Toast.makeText(getBaseContext(), getString(R.string.movie_flagged), Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getBaseContext(), getString(R.string.error_occured_please_retry), Toast.LENGTH_SHORT).show();
                }
            });
            App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_Update_versionShowHot_NSFK");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Remembered by syncWatchedState so that endCheckin can later add the item to watched history;
     * endCheckin sets it back to null afterwards.
     */
    MediaItem pendingCheckinItem;
    int pendingEpisodeNumber;
    /**
     * Entry point when playback starts. It does nothing for anime or cartoons or when Trakt is not
     * logged in. check_me_in and sync_watched_list_on both default to true, so with neither stored
     * a check-in is started. With check-in off but history sync on, the item goes straight to
     * watched history instead.
     */
    public void syncWatchedState(MediaItem item, int episodeNumber){
        if(item.isAnime() || item.isCartoon()) {//not tracking anime or cartoons
            return;
        }
        if(getInstance().prefs.getBoolean("trakt_user_logged_in", false)
                && (getInstance().prefs.getBoolean("check_me_in", true) || getInstance().prefs.getBoolean("sync_watched_list_on", true))  ) {
            pendingCheckinItem = item;
            pendingEpisodeNumber = episodeNumber;
            if(getInstance().prefs.getBoolean("check_me_in", true)){
                if(item.isSeries()){
                    checkinEpisode(item, episodeNumber);
                } else {
                    checkinMovie(item);
                }
            } else {
                markEpisodeWatched(item, episodeNumber);
            }
        }
    }
    /**
     * Sets isTvMode when the UI mode type is television and returns the field. This method does
     * not clear the flag, so a true value set earlier is returned even if the mode later changes.
     */
    public boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTvMode = true;
        }
        return isTvMode;
    }
    /**
     * True if any entry's key equals the localized none_label string; entries with null keys are
     * passed over.
     */
    public boolean hasNoneSubtitle(ArrayList<KeyedEntry> subtitles){
        for(KeyedEntry s : subtitles){
            if(s.key != null && s.key.equals(getString(R.string.none_label))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Runs before onCreate, so getInstance is still null and prefs is opened from the base context
     * directly. The stored app_lang_index chooses a code from languageCodes, and index 0 uses the
     * device language; an index above 8 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if(prefs == null)
            prefs = base.getSharedPreferences("lanrimex.com.cinemax", 0);

        int langIndex = prefs.getInt("app_lang_index", 0);
        if(langIndex == 0) {
            super.attachBaseContext(LocaleHelper.setLocale(base, java.util.Locale.getDefault().getLanguage()));
        }
        else {
            super.attachBaseContext(LocaleHelper.setLocale(base, languageCodes[langIndex]));
        }
    }
    /**
     * Cleared when a search starts and set by the worker after the first subtitle download
     * returns. It is a plain field written from background threads.
     */
    public boolean subsReady = false;
    /**
     * Subtitle cache folder ending in "/subs/", set in onCreate and again before the first
     * download of each search. If getExternalCacheDir() returns null, the exception is caught and
     * the previous value, initially empty, is kept; isInsideFolder then measures paths against the
     * working directory.
     */
    String subsDir = "";
    /**
     * Follows the same flow as searchSubtitles, but the criteria struct carries only the query or
     * imdbid, without season or episode members.
     */
    public void searchSubtitlesByName(String query){
        subtitles.clear();
        subsReady = false;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                String payload = "";
                String search = arg0[0]; //imdb id or search string
                String imdbStr = "<member><name>query</name><value><string>"+TextUtils.htmlEncode(search)+"</string></value></member>";
                if(search.startsWith("tt")) {
                    imdbStr = "<member><name>imdbid</name><value><string>"+search.replace("tt","")+"</string></value></member>";
                }

                int fileCount = 0;
                String language = prefs.getString("lang_code", "eng");
                final String payload1 =
                        "<methodCall>\n" +
                                "   <methodName>SearchSubtitles</methodName>\n" +
                                "      <params>\n" +
                                "        <param>\n" +
                                "            <value><string>"+App.getInstance().prefs.getString("opensub_token", "")+"</string></value>\n" +
                                "            </param>\n" +
                                "            <param>\n" +
                                "            <value>\n" +
                                "                <array>\n" +
                                "                <data>\n" +
                                "                <value>\n" +
                                "                <struct>\n" +
                                "                    <member>\n" +
                                "                    <name>sublanguageid</name>\n" +
                                "                    <value><string>"+language+"</string>\n" +
                                "                    </value>\n" +
                                "                    </member>\n" +
                                "\n" +
                                "                    <member>\n" +
                                "                    <name>SubFormat</name>\n" +
                                "                    <value><string></string>\n" +
                                "                    </value>\n" +
                                "                    </member>\n" +
                                "\n" +
                                  imdbStr +
                                "\n" + "                    <member>\n" +
                                "                    </member>\n" +
                                "                </struct>\n" +
                                "                </value>\n" +
                                "                </data>\n" +
                                "                </array>\n" +
                                "            </value>\n" +
                                "            </param>\n" +
                                "      </params>\n" +
                                "</methodCall>";

                try {
                    payload = postXml("http://api.opensubtitles.org:80/xml-rpc", payload1, getApplicationContext());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return "";
                }
                if(payload.contains("<name>token</name>")){//invalid token..
                    logInOpenSubtitles();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Restarts by name with the same search string after the login attempt; see
                    // searchSubtitles for the order the queued tasks run in.
                    searchSubtitlesByName(search);
                    return "";
                }

                Elements dataElements = Jsoup.parse(payload).getElementsByTag("array");

                if (dataElements == null) {
                    return "";
                }
                Element dataTag = dataElements.first();
                if (dataTag != null) {
                    Elements structs = dataTag.getElementsByTag("struct");
                    for(Element st : structs) {
                        KeyedEntry sub = new KeyedEntry();
                        Elements members = st.getElementsByTag("member");
                        if(members.size() < 5) {
                            continue;
                        }
                        for(Element elem : members){
                            String memName = elem.getElementsByTag("name").first().text();
                            String memValue = "";
                            if(memName.equals("SubFileName")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 3 && memValue.contains("srt")) {
                                    sub.key = memValue;
                                }
                            }
                            if(memName.equals("LanguageName")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 0){
                                    sub.image = memValue;
                                }
                            }
                            if(memName.equals("SubEncoding")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 3){
                                    sub.info = memValue;
                                }
                            }
                            if(memName.equals("SubDownloadLink")){
                                memValue = elem.getElementsByTag("string").first().text();
                                if(memValue != null && memValue.length() > 3){
                                    sub.id = memValue; //the gunzip url
                                }
                            }
                            if(sub.id != null && sub.id.length() > 5 && sub.key != null && sub.image != null && sub.info != null) {
                                sub.url = subsDir + sub.key;
                                fileCount++;
                                if(fileCount <= 1) continue; //skip download button
                                if(sub.key.contains("trailer") || sub.key.contains("Trailer")) continue; //skip trailers
                                if(subtitles.contains(sub)) continue;//add only unique sub files
                                subtitles.add(sub);
                                if (subtitles.size() == 1) {
                                    try {
                                        subsDir = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/subs/";
                                        File dir = new File(subsDir);
                                        if (!dir.exists()) {
                                            dir.mkdir();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        downloadSubtitleFile(sub.id, sub.key, sub);
                                        subsReady = true;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        subsReady = false;
                                    }
                                }
                            }
                            if(subtitles.size() > 30) return ""; //no more than 30
                        }
                    }
                    return "Success";
                }
                return "";
            }
        }.execute(query);
    }

    /**
     * Reports a movie view through the link_add_view path with sourceId and the trailer value; the
     * reply is ignored.
     */
    public void addMovieView(MediaItem item){
        try {
            String ffLink = freeflixServer + getString(R.string.link_add_view) + item.sourceId() + "&id=" + item.getTrailer();
            StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, ffLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_Update_versionShowHot_ADDVIEW");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds the item to Trakt watched history with the current time, and does nothing unless
     * trakt_user_logged_in is set. An episode is found by text search on computeKey and
     * extractYear, up to 30 results, and matched on episode.number. A movie is looked up by IMDB
     * id when getId is non-empty, or by text search otherwise, and the first hit is used.
     */
    public void markEpisodeWatched(final MediaItem item, final int episodeNumeber){
        if(getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
            if(item.isSeries()){
                new AsyncTask<String, Void, Boolean>(){
                    @Override
                    protected Boolean doInBackground(String... params) {
                        if (traktClient == null) {
                            traktClient = new TraktV2(getString(R.string.trakt_client_id));
                            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
                            traktClient.apiKey(getString(R.string.trakt_client_id));
                            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
                        }
                        try{
                            retrofit2.Response<List<SearchResult>> response = null;

                            response = traktClient.search().textQuery(Type.EPISODE, item.computeKey(), item.extractYear(), "", "", "", "", "", null, 1, 30).execute();
                            if (response.isSuccessful()) {
                                SearchResult searchResult = new SearchResult();
                                for(SearchResult r : response.body()){
                                    // Results that are not episodes are skipped. If nothing
                                    // matches, searchResult stays an empty SearchResult whose
                                    // episode is null, so reading its ids throws and the catch
                                    // returns false.
                                    if(r.episode == null) continue;
                                    if(r.episode.number == episodeNumeber){
                                        searchResult = r;
                                        break;
                                    }
                                }
                                SyncItems syncItems = new SyncItems();
                                SyncEpisode syncEpisode;
                                syncEpisode = new SyncEpisode();
                                syncEpisode.ids = searchResult.episode.ids;
                                syncEpisode.watchedAt(OffsetDateTime.now());
                                syncItems.episodes(syncEpisode);
                                return traktClient.sync().addItemsToWatchedHistory(syncItems).execute().isSuccessful();
                            }
                        } catch (Exception e) {
                            // handle error
                            e.printStackTrace();
                            e.getMessage();
                        }
                        return false;
                    }
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if(success){
                        }
                    }
                }.execute();
            }
            else {
                new AsyncTask<String, Void, Boolean>(){
                    @Override
                    protected Boolean doInBackground(String... params) {
                        if (traktClient == null) {
                            traktClient = new TraktV2(getString(R.string.trakt_client_id));
                            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
                            traktClient.apiKey(getString(R.string.trakt_client_id));
                            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
                        }
                        try{
                            retrofit2.Response<List<SearchResult>> response = null;
                            if(item.getId() != null && item.getId().length() > 0) {
                                response = traktClient.search().idLookup(IdType.IMDB, item.getId(), Type.MOVIE, Extended.FULL, 1, 5).execute();
                            }
                            else {
                                response = traktClient.search().textQuery(Type.MOVIE, item.computeKey(), item.extractYear(), "", "", "", "", "", null, 1,2).execute();
                            }
                            if (response.isSuccessful()) {
                                // get(0) on an empty body throws IndexOutOfBoundsException, which
                                // the catch turns into false.
                                SearchResult searchResult = response.body().get(0);
                                SyncItems syncItems = new SyncItems();
                                SyncMovie syncMovie;

                                syncMovie = new SyncMovie();
                                syncMovie.ids = searchResult.movie.ids;
                                syncMovie.watchedAt(OffsetDateTime.now());
                                syncItems.movies(syncMovie);
                                return traktClient.sync().addItemsToWatchedHistory(syncItems).execute().isSuccessful();
                            }
                        } catch (Exception e) {
                            // handle error
                            e.printStackTrace();
                            e.getMessage();
                        }
                        return false;
                    }
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if(success){
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Resolves both paths canonically, so ".." and symlinks are followed, then requires the target
     * to lie strictly below the folder. Example: with folder "/cache/subs/", "/cache/subs/a.srt"
     * is inside, "/cache/subs/../x.srt" resolves to "/cache/x.srt" and is not, and the folder
     * itself is not. An empty folder means the working directory.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        File base = new File(folder.isEmpty() ? "." : folder).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Fetches one gzip subtitle and publishes it. finalPath is subsDir plus sub.key, and it is
     * rejected if that would leave the folder. If the file already exists it is published at once.
     * Otherwise url is downloaded into subsDir under a name taken from the reply, then
     * unzipSubtitle decompresses it and posts the SERVE_SUB request. Returns false on a rejected
     * path or a non-200 reply; network and file errors propagate as IOException. fileName is not
     * read.
     */
    public boolean downloadSubtitleFile(String url, String fileName, KeyedEntry sub) throws IOException {
        String finalPath = subsDir + sub.key;
        if (!isInsideFolder(subsDir, finalPath)) {
            System.out.println("Subtitle file name outside subtitle folder: " + sub.key);
            return false;
        }
        {
         // Checks the name with spaces intact, while unzipSubtitle writes its output with spaces
         // replaced by dots.
         if (new File(finalPath).exists()) {
                // already downloaded: publish it right away
                CastRequest request = new CastRequest();
                request.url = finalPath;
                request.movie = sub;
                request.action = CastRequest.Action.SERVE_SUB;
                EventBus.getDefault().post(request);
                subtitleServed = true;
                return true;
            }
        }

        final int BUFFER_SIZE = 4096;
        URL url1 = new URL(url);
        HttpURLConnection httpConn = (HttpURLConnection) url1.openConnection();
        // getResponseCode performs the GET; only 200 leads to a download.
        int responseCode = httpConn.getResponseCode();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName1 = "";
            String disposition = httpConn.getHeaderField("Content-Disposition");
            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();

            // With a header such as attachment; filename="x.srt.gz", the substring skips the nine
            // characters of filename= plus the opening quote and drops the last character, giving
            // x.srt.gz. If filename= is missing or starts the header, the name stays empty.
            // Without the header, the name is everything after the last slash of the URL.
            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                if (index > 0) {
                    fileName1 = disposition.substring(index + 10,
                            disposition.length() - 1);
                }
            } else {
                // extracts file name from URL
                fileName1 = url.substring(url.lastIndexOf("/") + 1,
                        url.length());
            }

            System.out.println("Content-Type = " + contentType);
            System.out.println("Content-Disposition = " + disposition);
            System.out.println("Content-Length = " + contentLength);
            System.out.println("fileName = " + fileName1);

            // An empty name makes saveFilePath equal to subsDir itself, whose canonical form lacks
            // the trailing separator, so the check fails and nothing is written.
            String saveFilePath = subsDir + fileName1;
            if (!isInsideFolder(subsDir, saveFilePath)) {
                System.out.println("Downloaded file name outside subtitle folder: " + fileName1);
                httpConn.disconnect();
                return false;
            }

            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();

            // opens an output stream to save into file
            FileOutputStream outputStream = new FileOutputStream(saveFilePath);

            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();

            System.out.println("File downloaded");
            httpConn.disconnect();
            // The compressed copy stays in the folder next to the decompressed subtitle.
            unzipSubtitle(saveFilePath, finalPath, sub); //unzips and publishes the subtitle
        } else {
            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            httpConn.disconnect();
            return false;
        }
        return true;
    }

    /**
     * Created with the application context, so the queue is not tied to any Activity and lasts for
     * the process.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Searches by a hexadecimal file hash padded on the left with zeros to 16 characters. For
     * example, "abc123" becomes "0000000000abc123"; a longer hash is sent unchanged. The list is
     * cleared and subsReady reset before the worker starts, as in searchSubtitles.
     */
    public void searchSubtitlesByHash(String hash) {
        if(hash.length() < 16){
            while(hash.length() < 16){
                hash = "0" + hash;
            }
        }
        subtitles.clear();
        subsReady = false;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                String payload = "";
                String search = arg0[0]; //movie hash
                String hashStr = "<member><name>moviehash</name><value><string>"+search+"</string></value></member>";
                int fileCount = 0;
                String language = prefs.getString("lang_code", "eng");
                final String payload1 =
                        "<methodCall>\n" +
                                "   <methodName>SearchSubtitles</methodName>\n" +
                                "      <params>\n" +
                                "        <param>\n" +
                                "            <value><string>"+App.getInstance().prefs.getString("opensub_token", "")+"</string></value>\n" +
                                "            </param>\n" +
                                "            <param>\n" +
                                "            <value>\n" +
                                "                <array>\n" +
                                "                <data>\n" +
                                "                <value>\n" +
                                "                <struct>\n" +
                                "                    <member>\n" +
                                "                    <name>sublanguageid</name>\n" +
                                "                    <value><string>"+language+"</string>\n" +
                                "                    </value>\n" +
                                "                    </member>\n" +
                                "\n" +
                                "                    <member>\n" +
                                "                    <name>SubFormat</name>\n" +
                                "                    <value><string></string>\n" +
                                "                    </value>\n" +
                                "                    </member>\n" +
                                "\n" +
                                hashStr + "\n"+
                                "                    <member>\n" +
                                "                    </member>\n" +
                                "                </struct>\n" +
                                "                </value>\n" +
                                "                </data>\n" +
                                "                </array>\n" +
                                "            </value>\n" +
                                "            </param>\n" +
                                "      </params>\n" +
                                "</methodCall>";

                try {
                    payload = postXml("http://api.opensubtitles.org:80/xml-rpc", payload1, getApplicationContext());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return "";
                }
                if(payload.contains("<name>token</name>")){//invalid token..
                    logInOpenSubtitles();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The restart passes the already padded hash, so no further padding happens.
                    searchSubtitlesByHash(arg0[0]);
                    return "";
                }

                Elements dataElements = Jsoup.parse(payload).getElementsByTag("array");
                // Here a reply without any array returns early; otherwise structs are handled as
                // in searchSubtitles.
                Element dataTag = dataElements.first();
                if (dataTag == null) {
                    return "";
                }
                Elements structs = dataTag.getElementsByTag("struct");
                for(Element st : structs) {
                    KeyedEntry sub = new KeyedEntry();
                    Elements members = st.getElementsByTag("member");
                    if(members.size() < 5) {
                        continue;
                    }
                    for(Element elem : members){
                        String memName = elem.getElementsByTag("name").first().text();
                        String memValue = "";
                        if(memName.equals("SubFileName")){
                            memValue = elem.getElementsByTag("string").first().text();
                            if(memValue != null && memValue.length() > 3 && memValue.contains("srt")) {
                                sub.key = memValue;
                            }
                        }
                        if(memName.equals("LanguageName")){
                            memValue = elem.getElementsByTag("string").first().text();
                            if(memValue != null && memValue.length() > 0){
                                sub.image = memValue;
                            }
                        }
                        if(memName.equals("SubEncoding")){
                            memValue = elem.getElementsByTag("string").first().text();
                            if(memValue != null && memValue.length() > 3){
                                sub.info = memValue;
                            }
                        }
                        if(memName.equals("SubDownloadLink")){
                            memValue = elem.getElementsByTag("string").first().text();
                            if(memValue != null && memValue.length() > 3){
                                sub.id = memValue; //the gunzip url
                            }
                        }
                        if(sub.id != null && sub.id.length() > 5 && sub.key != null && sub.image != null && sub.info != null) {
                            sub.url = subsDir + sub.key;
                            fileCount++;
                            if(fileCount <= 1) continue; //skip download button
                            if(sub.key.contains("trailer") || sub.key.contains("Trailer")) continue; //skip trailers
                            if(subtitles.contains(sub)) continue;//add only unique sub files
                            subtitles.add(sub);
                            if (subtitles.size() == 1) {
                                try {
                                    subsDir = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/subs/";
                                    File dir = new File(subsDir);
                                    if (!dir.exists()) {
                                        dir.mkdir();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    downloadSubtitleFile(sub.id, sub.key, sub);
                                    subsReady = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    subsReady = false;
                                }
                            }
                        }
                        if(subtitles.size() > 30) return ""; //no more than 30
                    }
                }
                return "Success";
            }
        }.execute(hash);
    }

    /**
     * Gunzips in into finalPath with spaces turned into dots, so "My Show.srt" is written as
     * "My.Show.srt". The SERVE_SUB request is posted after the try block, so it goes out with that
     * destination even if decompression threw.
     */
    public void unzipSubtitle(String in, String finalPath, KeyedEntry sub) {
        String source = in;
        String destination = finalPath.replace(" ", ".");
        byte[] buffer = new byte[1024];

        try {

            FileInputStream fileIn = new FileInputStream(source);
            GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
            FileOutputStream fileOutputStream = new FileOutputStream(destination);

            int bytes_read;
            // Copies in 1024-byte chunks while read returns a positive count.
            while ((bytes_read = gZIPInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytes_read);
            }
            gZIPInputStream.close();
            fileOutputStream.close();

            System.out.println("The file was decompressed successfully!");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        CastRequest request = new CastRequest();
        request.url = destination;
        request.movie = sub;
        request.action = CastRequest.Action.SERVE_SUB;
        EventBus.getDefault().post(request);
        subtitleServed = true;
    }

    /**
     * Starts a Trakt movie check-in. It first deletes any check-in in progress, then finds the
     * movie by IMDB id when getId is non-empty, or else by title and year, and checks in the first
     * hit with the current time. Sharing flags come from facebook_on, twitter_on and tumblr_on,
     * each defaulting to true here.
     */
    public void checkinMovie(final MediaItem item) {
        if (traktClient == null) {
            traktClient = new TraktV2(getString(R.string.trakt_client_id));
            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
            traktClient.apiKey(getString(R.string.trakt_client_id));
            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
        }

        new AsyncTask<String, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(String... params) {
                try{
                    try {
                        // Removing the active check-in first lets a new one start while another
                        // title is still checked in.
                        traktClient.checkin().deleteActiveCheckin().execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        String title = item.computeKey();
                        String year = item.extractYear();

                        retrofit2.Response<List<SearchResult>> response = null;

                        if(item.getId() != null && item.getId().length() > 0) {
                            response = traktClient.search().idLookup(IdType.IMDB, item.getId(), Type.MOVIE, Extended.FULL, 1, 5).execute();
                        }
                        else {
                            response = traktClient.search().textQuery(Type.MOVIE, title, year, "", "", "", "", "", null, 1,3).execute();
                        }


                        // Anything other than a successful, non-empty reply returns true without a
                        // check-in.
                        if (response.isSuccessful() && response.body() != null && response.body().size() != 0) {
                            SearchResult searchResult = response.body().get(0);
                            MovieCheckin movieCheckin = new MovieCheckin();
                            SyncMovie syncMovie = new SyncMovie();
                            syncMovie.collectedAt(OffsetDateTime.now());
                            syncMovie.id(searchResult.movie.ids);
                            syncMovie.watchedAt(OffsetDateTime.now());
                            movieCheckin.venue_name = "FreeFlix HQ";
                            movieCheckin.movie = syncMovie;
                            ShareSettings shareSettings = new ShareSettings();
                            shareSettings.facebook = prefs.getBoolean("facebook_on", true);
                            shareSettings.twitter = prefs.getBoolean("twitter_on", true);
                            shareSettings.tumblr = prefs.getBoolean("tumblr_on", true);
                            movieCheckin.sharing = shareSettings;
                            movieCheckin.message = "Watching " + item.getTitle() + " on FreeFlix HQ";
                            traktClient.checkin().checkin(movieCheckin).execute();
                            return null;
                        }
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } catch (Exception e) {
                    // handle error
                    return null;
                }
            }
        }.execute();
    }
    /**
     * Same flow as checkinMovie, but it asks Trakt for the season numbered extractSeason() of the
     * show whose id is getId(), and checks in the episode whose number equals episodeNumeber. A
     * non-numeric season makes parseInt throw, which the outer catch turns into null. Sharing
     * flags default to false here, unlike movies.
     */
    public void checkinEpisode(final MediaItem item, final int episodeNumeber){
        if (traktClient == null) {
            traktClient = new TraktV2(getString(R.string.trakt_client_id));
            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
            traktClient.apiKey(getString(R.string.trakt_client_id));
            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
        }
        new AsyncTask<String, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(String... params) {
                try{
                    try {
                        traktClient.checkin().deleteActiveCheckin().execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {

                        retrofit2.Response<List<Episode>> response = traktClient.seasons().season(item.getId(), Integer.parseInt(item.extractSeason()), Extended.EPISODES).execute();

                        if (response.isSuccessful() && response.body() != null && response.body().size() != 0) {
                            Episode episode = null;
                            for(Episode s : response.body()){
                                if(s != null && s.number == episodeNumeber) {
                                    episode = s;
                                    break;
                                }
                            }
                            // Returns false when the season lists no episode with that number.
                            if(episode == null) return false;//nothing found to watch
                            EpisodeCheckin episodeCheckin = new EpisodeCheckin();
                            SyncEpisode syncEpisode = new SyncEpisode();
                            syncEpisode.collectedAt(OffsetDateTime.now());
                            syncEpisode.id(episode.ids);
                            syncEpisode.watchedAt(OffsetDateTime.now());
                            episodeCheckin.venue_name = "FreeFlix HQ";
                            episodeCheckin.episode = syncEpisode;
                            ShareSettings shareSettings = new ShareSettings();
                            shareSettings.facebook = prefs.getBoolean("facebook_on", false);
                            shareSettings.twitter = prefs.getBoolean("twitter_on", false);
                            shareSettings.tumblr = prefs.getBoolean("tumblr_on", false);
                            episodeCheckin.sharing = shareSettings;
                            episodeCheckin.message = "Watching this episode";
                            traktClient.checkin().checkin(episodeCheckin).execute();
                            return null;
                        }
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } catch (Exception e) {
                    // handle error
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Counts downloads recorded in downloadDatabase that DownloadManager reports as pending,
     * running or paused. Each record's summary holds the DownloadManager id saved by
     * startDownload. A record whose summary is not a number is skipped, and an id the system no
     * longer knows gives an empty cursor, which is not counted.
     */
    public int countActiveDownloads(){
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        ArrayList<TimedItem> itemList = downloadDatabase.getDownloads();
        int activeDlsCount = 0;

        for(TimedItem item : itemList){
            DownloadManager.Query query = new DownloadManager.Query();
            if (query != null) {
                try {
                    query.setFilterById(Long.parseLong(item.getSummary()));
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        if (status == DownloadManager.STATUS_PENDING
                                || status == DownloadManager.STATUS_RUNNING
                                || status == DownloadManager.STATUS_PAUSED) {
                            activeDlsCount++;
                        }
                    }
                    cursor.close();
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        return activeDlsCount;
    }
    /**
     * Adds the item to the Trakt collection when logged in. Shows are added only when
     * add_favorites_on_shows is set, while movies are added whenever logged in. Lookup is by IMDB
     * id when getId is non-empty, or by title and year otherwise, and the first hit is used. pos
     * is not read.
     */
    public void addShowToCollection(final MediaItem item, int pos){
        if(getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
            if(item.isSeries()){
                if(getInstance().prefs.getBoolean("add_favorites_on_shows", false)) {
                    new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            if (traktClient == null) {
                                traktClient = new TraktV2(getString(R.string.trakt_client_id));
                                traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
                                traktClient.apiKey(getString(R.string.trakt_client_id));
                                traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
                            }
                            try {
                                retrofit2.Response<List<SearchResult>> response = null;
                                if(item.getId() != null && item.getId().length() > 0) {
                                    response = traktClient.search().idLookup(IdType.IMDB, item.getId(), Type.SHOW, Extended.FULL, 1, 3).execute();
                                }
                                else {
                                    response = traktClient.search().textQuery(Type.SHOW, item.computeKey(), item.extractYear(), "", "", "", "", "", null, 1, 3).execute();
                                }
                                // A null body throws inside the try and ends as false, like any
                                // other lookup failure.
                                if (response.isSuccessful() && response.body().size() > 0) {
                                    SearchResult searchResult = new SearchResult();
                                    searchResult = response.body().get(0);
                                    SyncItems syncItems = new SyncItems();
                                    SyncShow showId = new SyncShow();
                                    showId.ids = searchResult.show.ids;
                                    syncItems.shows(showId);
                                    return traktClient.sync().addItemsToCollection(syncItems).execute().isSuccessful();
                                }
                            } catch (Exception e) {
                                // handle error
                                e.printStackTrace();
                                e.getMessage();
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if (success) {
                            }
                        }
                    }.execute();
                }
            }
            else {//is movies
                new AsyncTask<String, Void, Boolean>(){
                    @Override
                    protected Boolean doInBackground(String... params) {
                        if (traktClient == null) {
                            traktClient = new TraktV2(getString(R.string.trakt_client_id));
                            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
                            traktClient.apiKey(getString(R.string.trakt_client_id));
                            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
                        }
                        try{
                            retrofit2.Response<List<SearchResult>> response = null;
                            if(item.getId() != null && item.getId().length() > 0) {
                                response = traktClient.search().idLookup(IdType.IMDB, item.getId(), Type.MOVIE, Extended.FULL, 1, 5).execute();
                            }
                            else {
                                response = traktClient.search().textQuery(Type.MOVIE, item.computeKey(), item.extractYear(), "", "", "", "", "", null, 1,2).execute();
                            }
                            if (response.isSuccessful() && response.body().size() > 0) {
                                SearchResult searchResult = response.body().get(0);
                                SyncItems syncItems = new SyncItems();
                                SyncMovie syncMovie = new SyncMovie();
                                syncMovie.ids = searchResult.movie.ids;
                                syncItems.movies(syncMovie);
                                return traktClient.sync().addItemsToCollection(syncItems).execute().isSuccessful();
                            }
                        } catch (Exception e) {
                            // handle error
                            e.printStackTrace();
                            e.getMessage();
                        }
                        return false;
                    }
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if(success){
                        }
                    }
                }.execute();
            }

        }
    }

    /**
     * Opens an OpenSubtitles session with the XML-RPC LogIn method, sending empty username,
     * password and language plus the user-agent string, over HTTPS. parseLoginToken stores the
     * returned token as opensub_token. The searches that call this wait a fixed five seconds
     * rather than for the task itself.
     */
    void logInOpenSubtitles(){
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... arg0) {
                String payload = "";
                try {
                    final String payload1 = "<methodCall> <methodName>LogIn</methodName><params><param><value><string></string></value></param><param><value><string></string></value></param><param><value><string></string></value></param><param><value><string>OPENSUBTITLES_USER_AGENT</string></value></param></params></methodCall>";
                    try {
                        payload = postXml("https://api.opensubtitles.org:443/xml-rpc", payload1, getApplicationContext());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return "";
                    }
                    parseLoginToken(payload);
                }catch (Exception e){
                    e.printStackTrace();
                    return "";
                }
                return "Success";
            }
        }.execute("");
    }
    /**
     * Builds the subtitle language list as "code--Name" strings and stores it as languages_list.
     * It also stores lang_index, the position of "eng--English" in a sorted copy. onCreate calls
     * it while the stored set has fewer than 15 entries.
     */
    void fetchSubtitleLanguages(){
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                String payload = "";

                final String payload1 =
                        "<methodCall>\n" +
                                "   <methodName>GetSubLanguages</methodName>\n" +
                                "      <params>\n" +
                                "        <param>\n" +
                                "            <value><string>"+App.getInstance().prefs.getString("opensub_token", "")+"</string></value>\n" +
                                "            </param>\n" +
                                "            <param>\n" +
                                "            <value>\n" +
                                "                <array>\n" +
                                "                <data>\n" +
                                "                <value>\n" +
                                "                <struct>\n" +
                                "                    <member>\n" +
                                "                    <name>sublanguageid</name>\n" +
                                "                    <value><string>eng,fr</string>\n" +
                                "                    </value>\n" +
                                "                    </member>\n" +
                                "\n" +
                                "                    <member>\n" +
                                "                    <name>SubFormat</name>\n" +
                                "                    <value><string></string>\n" +
                                "                    </value>\n" +
                                "                    </member>\n" +
                                "\n" +
                                "                    <member>\n" +
                                "                    </member>\n" +
                                "                </struct>\n" +
                                "                </value>\n" +
                                "                </data>\n" +
                                "                </array>\n" +
                                "            </value>\n" +
                                "            </param>\n" +
                                "      </params>\n" +
                                "</methodCall>";

                try {
                    //set languages here
                    Set<String> lcSet = new LinkedHashSet<>();
                    // Thirteen seeded entries keep the common languages available and in this
                    // order even if the GetSubLanguages reply fails to parse.
                    lcSet.add("eng--English");
                    lcSet.add("fre--French");
                    lcSet.add("ger--German");
                    lcSet.add("spa--Spanish");
                    lcSet.add("ita--Italian");
                    lcSet.add("dut--Dutch");
                    lcSet.add("por--Portuguese");
                    lcSet.add("chi--Chinese (simplified)");
                    lcSet.add("rus--Russian");
                    lcSet.add("jpn--Japanese");
                    lcSet.add("ara--Arabic");
                    lcSet.add("hin--Hindi");
                    lcSet.add("tur--Turkish");

                    // Any exception from here on, including a reply without an array, skips the
                    // store and returns an empty string, so languages_list keeps its previous
                    // value.
                    payload = postXml("http://api.opensubtitles.org:80/xml-rpc", payload1, getApplicationContext());

                    Elements dataElements = Jsoup.parse(payload).getElementsByTag("array");
                    Element dataTag = dataElements.first();
                    Elements structs = dataTag.getElementsByTag("struct");
                    for (Element st : structs) {

                        Elements members = st.getElementsByTag("member");
                        // Assumes the first member of each struct is the language id and the
                        // second the language name, matching them by position rather than by name.
                        String languageId = members.get(0).getElementsByTag("string").first().text();
                        String languageName = members.get(1).getElementsByTag("string").first().text();
                        String langEntry = languageId + "--" + languageName;
                        if(!lcSet.contains(langEntry)){
                            lcSet.add(langEntry);
                        }
                    }
                    // The stored set keeps insertion order in memory, but a preferences string set
                    // is read back as an unordered set.
                    App.getInstance().prefs.edit().putStringSet("languages_list", lcSet).apply();
                    ArrayList<String> list = new ArrayList();
                    list.addAll(lcSet);
                    // Natural string order, with a null string placed before non-null strings.
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object object1, Object object2) {
                            return compareStrings((String) object1, (String) object2);
                        }
                        public int compareStrings(String string1, String string2) {
                            return string1 == string2 ? 0 : string1 == null ? -1 : string2 == null ? 1 : string1.compareTo(string2);
                        }
                    });
                    int langPos = 0;
                    String pdef = "eng--English";
                    // "eng--English" was seeded above, so indexOf finds it and lang_index is not
                    // -1.
                    langPos = list.indexOf(pdef);
                    App.getInstance().prefs.edit().putInt("lang_index", langPos).apply();
                }catch (Exception e){
                    e.printStackTrace();
                    return "";
                }
                return "Success";
            }
        }.execute("");
    }

    /**
     * Makes the active server the low-range counterpart of default_server, for example "8" gives 3
     * while "2" stays 2. With no stored default it uses 4. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    public void decreaseServer() {
        String server = prefs.getString("default_server", "4");
        int server_ = Integer.parseInt(server);
        if(server_ > 5){
            server_ =  server_ - 5;
        }
        prefs.edit().putString("server", server_+"").apply();
    }

    /**
     * Makes the active server the high-range counterpart of default_server, for example "3" gives
     * 8 while "9" stays 9. With no stored default it uses 9.
     */
    public void increaseServer() {
        String server = prefs.getString("default_server", "9");
        int server_ = Integer.parseInt(server);
        if(server_ < 6){
            server_ =  server_ + 5;
        }
        prefs.edit().putString("server", server_+"").apply();
    }
    /**
     * Fetches the backend address from freeflixServer. An accepted reply is stored as
     * backend_server and used at once; a rejected reply stores defaultBackendServer instead.
     */
    public void fetchBackendServer(){
        String ffLink = freeflixServer + "/projects/scripts/api/freeflix_default_backend_server.php";
        StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, ffLink, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                res = res.trim();
                // Accepted when the trimmed reply is 11 to 39 characters long and contains "http",
                // which fits a bare base URL rather than an error page.
                if(res != null && res.length() > 10 && res.contains("http") && res.length() < 40){
                    App.getInstance().prefs.edit().putString("backend_server", res).apply();
                    backendServer = res;
                }
                else {
                    App.getInstance().prefs.edit().putString("backend_server", defaultBackendServer).apply();
                    backendServer = defaultBackendServer;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure falls back in memory only; the stored backend_server
                // preference keeps its previous value.
                backendServer = defaultBackendServer;
            }
        });
        App.getInstance().addRequest(FireTokenWeb1, "SERVER_BACKEND_DEFAULT") ;
    }

    /**
     * One-time bulk upload of local movie history to Trakt watched history, guarded by
     * user_movies_history_synced_with_trakt. Each non-series item is searched by title and year,
     * one request at a time on the worker, and the first hit is collected with the current time as
     * watchedAt. The matches are then sent in a single request.
     */
    public void syncMoviesHistory() {
        if (getInstance().prefs.getBoolean("trakt_user_logged_in", false)
                && !getInstance().prefs.getBoolean("user_movies_history_synced_with_trakt", false)) {
            final SyncItems syncItems = new SyncItems();
            final List<SyncMovie> syncMovies = new ArrayList<>();
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Toast.makeText(getBaseContext(), "Trakt.Tv Movies Sync Started", Toast.LENGTH_LONG).show();
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    if (traktClient == null) {
                        traktClient = new TraktV2(getString(R.string.trakt_client_id));
                        traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
                        traktClient.apiKey(getString(R.string.trakt_client_id));
                        traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
                    }
                    // collect every stored movie found on Trakt
                    for (MediaItem item : downloadDatabase.getHistory()) {
                        if (!item.isSeries()) {
                            try {
                                String title = item.computeKey();
                                String year = item.extractYear();
                                retrofit2.Response<List<SearchResult>> response = traktClient.search().textQuery(Type.MOVIE, title, year, "", "", "", "", "", null, 1, 3).execute();
                                if (response.isSuccessful() && response.body() != null && response.body().size() != 0) {
                                    SearchResult searchResult = response.body().get(0);
                                    SyncMovie syncMovie = new SyncMovie();
                                    syncMovie.ids = searchResult.movie.ids;
                                    syncMovie.watchedAt(OffsetDateTime.now());
                                    syncMovies.add(syncMovie);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // If nothing matched, the method returns true, so the sync is marked done
                    // without sending anything.
                    if (syncMovies.size() > 0) {
                        syncItems.movies(syncMovies);
                        try {
                            if (traktClient.sync().addItemsToWatchedHistory(syncItems).execute().isSuccessful()) {
                                return true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    if (success) {
                        // The flag is set only on success, so a failed upload is tried again on a
                        // later call.
                        getInstance().prefs.edit().putBoolean("user_movies_history_synced_with_trakt", true).apply();
                        Toast.makeText(getBaseContext(), "Trakt.Tv Sync Complete", Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Clears the active Trakt check-in when check_me_in is on, which is the default, then adds the
     * remembered item to watched history. Both tasks go through AsyncTask.execute, whose default
     * executor runs tasks one at a time in submission order, so the history update follows the
     * deletion.
     */
    public void endCheckin() {
        if (getInstance().prefs.getBoolean("check_me_in", true)) {
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    try {
                        if (traktClient == null) {
                            traktClient = new TraktV2(getString(R.string.trakt_client_id));
                            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
                            traktClient.apiKey(getString(R.string.trakt_client_id));
                            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
                        }
                        try {
                            traktClient.checkin().deleteActiveCheckin().execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
            if (pendingCheckinItem != null) {
                markEpisodeWatched(pendingCheckinItem, pendingEpisodeNumber);
                pendingCheckinItem = null;
            }
        }
    }

    /**
     * Start-up order matters: instance must be assigned before any request is queued, and Volley
     * only delivers replies on the main thread after onCreate returns, so the resource values
     * assigned below are in place first and remote replies overwrite them later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver stays registered for the life of the process.
        registerReceiver(downloadCompleteReceiver, downloadCompleteFilter);
        instance = this;
        // Queued before freeflixServer is assigned below; its reply arrives later and replaces the
        // resource value.
        fetchDefaultDataServer();

        defaultBackendServer = getString(R.string.dopeware_com);
        backendServer = getString(R.string.dopeware_com);
        freeflixServer = getString(R.string.freeflix_net);
        iptvLink = getString(R.string.iptv_link);
        secureFreeflixServer = getString(R.string.freeflix_secure);
        secureFreeflixHost = getString(R.string.freeflix_secure);
        secureServerAlias = getString(R.string.freeflix_secure);
        dopewareHost = getString(R.string.dopeware_com);
        // Built from the resource value of backendServer, so a later fetchBackendServer reply does
        // not change it.
        logoCastUrl = backendServer + getString(R.string.logo_cast_url);
        fooLink = getString(R.string.foo_lnk);

        audioManager =  (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        subtitles = new ArrayList<>();
        // Reopens the preferences already opened in attachBaseContext, now through this context.
        prefs = getSharedPreferences("lanrimex.com.cinemax", 0);
        isProUser = prefs.getBoolean("is_pro_user", false);

        try {
            // Creates the subtitle cache folder; a missing external cache leaves subsDir empty.
            subsDir = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/subs/";
            File dir = new File(subsDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // ThreeTen must be initialised before the Trakt code calls OffsetDateTime.now().
            AndroidThreeTen.init(this);
            traktClient = new TraktV2(getString(R.string.trakt_client_id));
            traktClient.accessToken(getInstance().prefs.getString("trakt_access_token", ""));
            traktClient.apiKey(getString(R.string.trakt_client_id));
            traktClient.refreshToken(getInstance().prefs.getString("trakt_refresh_token", ""));
        } catch (Exception e){
            e.printStackTrace();
        }


        // The first run stores the default folder, so later runs and the other classes read the
        // same path from preferences.
        if(getInstance().prefs.getString("default_download_folder", null) == null) {
            downloadFolder = Environment.getExternalStorageDirectory() + "/FREEFLIX_Downloads/";
            getInstance().prefs.edit().putString("default_download_folder", downloadFolder).apply();
        }
        else {
            downloadFolder = getInstance().prefs.getString("default_download_folder", Environment.getExternalStorageDirectory() + "/FREEFLIX_Downloads/");
        }
        // These three requests build their links from freeflixServer as it is now, the resource
        // value, not the reply of fetchDefaultDataServer.
        updateDefaultServer(1);
        fetchRemoteConfig();
        fetchFlixanityUrls();
        // Created after the requests are queued; their replies cannot arrive before onCreate
        // returns, and the download code needs it only after that.
        downloadDatabase = new DatabaseManager(this);

        Set<String> lcSet = prefs.getStringSet("languages_list", new HashSet<String>());
        // Fewer than 15 stored entries means the language list was never fetched successfully,
        // since the seeded list alone has 13.
        if(lcSet.size() < 15 ) fetchSubtitleLanguages();

        getInstance().prefs.getString("trakt_access_token", "");

        logInOpenSubtitles();
        fetchBackendServer();

        startService(new Intent(getBaseContext(), SubWebServerService.class));

        try {
            // launch_count_app starts at 0, so the first launch only increments it and the second
            // launch, seeing 1, registers the device and sets user_registered.
            int launchCount = prefs.getInt("launch_count_app", 0);
            if(!prefs.getBoolean("user_registered", false) && launchCount > 0) {
                prefs.edit().putBoolean("user_registered", true).apply();
                registerDevice();
            }
            launchCount++;
            prefs.edit().putInt("launch_count_app", launchCount).apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        isAndroidTv = Build.MODEL.equalsIgnoreCase("AFTB");
        isTvMode = isTvDevice();
    }
    /**
     * Fetches the two scraper bases from freeflixServer: element 0 of the bases array fills the
     * cartoonHd fields, and element 1 the flixanity fields. Network errors leave the current
     * values alone.
     */
    void fetchFlixanityUrls(){
        String link = App.freeflixServer + "/projects/scripts/api/flixanity_url.php";
        JsonObjectRequest jsObjearlySend = new JsonObjectRequest(Request.Method.GET,
                link, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray list = (JSONArray) response.get("bases");
                    JSONObject obj = (JSONObject) list.getJSONObject(0);
                    cartoonHdBase = obj.getString("url");
                    cartoonHdEmbedsPath = obj.getString("embedsPath");

                    obj = (JSONObject) list.getJSONObject(1);
                    flixanityBase = obj.getString("url");
                    flixanityEmbedsPath = obj.getString("embedsPath");
                } catch (JSONException e) {
                    e.printStackTrace();
                    cartoonHdBase = "https://cartoonhd.global/ajax";
                    flixanityBase = "https://flixanity.online/ajax";
                    cartoonHdEmbedsPath = "tnembeds.php";
                    flixanityEmbedsPath = "ine.php";
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        getInstance().addRequest(jsObjearlySend, "MOVIES_App_UpdateFFHQ_FLIXANITY");
    }

    /**
     * Asks the configuration host for the data server address. A reply shorter than 100 characters
     * that contains "http" replaces freeflixServer after trimming; anything else, including an
     * error, leaves it unchanged.
     */
    public void fetchDefaultDataServer(){
        String link = "http://config-server.example/projects/scripts/api/ffhq_default_data_server.php";

        StringRequest FireTokenWeb1 = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                if(res != null && res.length() < 100 & res.contains("http")) {
                    freeflixServer = res.trim();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addRequest(FireTokenWeb1, "MOVIES_App_UpdateFFHQ") ;
    }
    /**
     * Fetches remote tuning values from freeflixServer plus the remote_conf_ path and assigns them
     * one by one. Network errors leave the current values alone.
     */
    void fetchRemoteConfig() {
        String link = App.freeflixServer + getString(R.string.remote_conf_);
        JsonObjectRequest jsObjearlySend = new JsonObjectRequest(Request.Method.GET,
                link, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    fmoviesMode = response.getInt("fmovies_mode");
                    yesMoviesTokenLink = response.getString("yes_movies_token_link");
                    yesMoviesSourcesLink = response.getString("yes_movies_sources_link");
                    yesMoviesEmbedLink = response.getString("yes_movies_embed_link");
                    interstitialTimeout = response.getInt("admob_interstitial_time_out");
                    iptvLink =  response.getString("auto_iptv");
                } catch (JSONException e) {
                    // A missing key stops the assignments partway, then all six values, including
                    // those already read, are reset to their built-in defaults.
                    e.printStackTrace();
                    fmoviesMode = 2;
                    yesMoviesTokenLink = "https://yesmovies.to/ajax/movie_token?";
                    yesMoviesSourcesLink = "https://yesmovies.to/ajax/movie_sources/";
                    yesMoviesEmbedLink = "https://yesmovies.to/ajax/movie_embed/";
                    interstitialTimeout = 10*60*1000;//10 min default
                    iptvLink =  "http://bit.ly/AUTO-IPTV";
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        App.getInstance().addRequest(jsObjearlySend, "MOVIES_App_UpdateFFHQ_FLIXANITY");
    }
}
