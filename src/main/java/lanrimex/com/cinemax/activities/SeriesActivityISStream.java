/*
 * Shows the episode list for one season of a series and turns a chosen episode into stream links
 * that can be played or downloaded. onCreate loads the season page into an XWalkView.
 * PageResourceClient reads the rendered HTML through JavaScript, scrapes the episode entries and a
 * page token, and posts an EventStatus over EventBus, and onMessageEvent then fills the list.
 * Tapping an episode calls loadEpisode, which POSTs the episode path and token to an embeds
 * endpoint, parses the JSON reply into quality and URL pairs in streamLinks, and opens
 * showResolutionDialog. The dialog passes the chosen URL from the row click to the download and
 * play buttons through the shared preference "actual_stream_url_is", and clears it after playing
 * or on dismiss.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.ParcelLink;

public class SeriesActivityISStream extends AppCompatActivity {

    XWalkView webView;
    MKLoader loader;
    ListView episodesList;
    MediaItem movie;

    /**
     * Filled only by the page scrapers and emptied by loadPage. List position i is episode i+1,
     * and the click handler and the player extras both depend on that order.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    private ArrayAdapter<ParcelLink> episodesAdapter;
    ImageView posterImage;
    ImageView posterImage2;

    Toolbar toolbar;
    private AdView adView;

    /**
     * Taken from the "season_index" intent extra. It builds the season page URL and the player
     * title.
     */
    String seasonIndex = "";

    /**
     * Set true on the first episode tap and never set back to false here. After that,
     * onLoadFinished ignores every page the web view loads, including the App.fooLink page loaded
     * later.
     */
    boolean episodeClicked = false;
    LinearLayout episodesLayout;
    TextView lastEpisodeText;

    String caption = "";
    /**
     * Quality label and URL pairs for the episode being opened. Emptied on every tap and handed to
     * the player as "uris".
     */
    ArrayList<KeyValue> streamLinks = new ArrayList<>();

    /**
     * Records whether the last embeds request produced any links.
     */
    boolean hasStreams = false;
    /**
     * Token sent with every embeds request. In getParams, a non-empty value stored under
     * "is_stream_series_token" replaces it.
     */
    String token = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_fmovies);
        // Empties the token stored by an earlier visit, so getParams does not send a stale token
        // before this season's page has been scraped.
        App.getInstance().prefs.edit().putString("is_stream_series_token", "").apply();
        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        movie = (MediaItem) getIntent().getSerializableExtra("movie");

        // The key is the provider URL with "episode" appended, and the line is shown only when a
        // value is stored.
        if (!App.getInstance().prefs.getString(movie.getProvider()+"episode", "").equals(""))
        {
            lastEpisodeText.setText("Last episode you've watched: "+App.getInstance().prefs.getString(movie.getProvider()+"episode", ""));
        }

        // Failures are only logged, so a history write error does not stop the screen from
        // opening.
        try {
            App.getInstance().downloadDatabase.insertHistory(movie);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*
         * Setup Toolbar
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            // In landscape the action bar is hidden, leaving more room for the content.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getSupportActionBar().hide();
            }
        }

        // Registered before the page starts loading, so the scraper's first event reaches
        // onMessageEvent. Unregistered in onDestroy.
        EventBus.getDefault().register(SeriesActivityISStream.this);
        loader = (MKLoader) findViewById(R.id.loader);
        posterImage = (ImageView) findViewById(R.id.poster);
        posterImage2 = (ImageView) findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);
        // OutOfMemoryError is caught so that a poster too large to decode leaves the view empty
        // instead of crashing the activity.
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(posterImage);
        } catch (OutOfMemoryError error)
        {
            error.printStackTrace();
        }

        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(posterImage2);
        } catch (OutOfMemoryError error)
        {
            error.printStackTrace();
        }

        episodesList = (ListView) findViewById(R.id.listview);
        episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loader.setVisibility(View.VISIBLE);
                streamLinks.clear();
                episodeClicked = true;

                // One-based: position 0 becomes episode 1. The value is used in the player title
                // and, less one, as "episode_index".
                episodeNumber = position + 1;

                // Subtitles are searched only while the "captions" preference is on (default true)
                // and the item is a series. An id longer than 3 characters is sent as is;
                // otherwise computeKey supplies the key.
                if (App.getInstance().prefs.getBoolean("captions", true) && (movie.isSeries() || movie.getSource().equals("is_series")) ) {

                    if (movie.getId() != null && movie.getId().length() > 3) {
                        App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(), (position+1) + "");
                    } else  {
                        App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(), (position+1) + "");
                    }
                }

                // The position indexes episodes directly, because the adapter is built over that
                // same list.
                loadEpisode(episodes.get(position));
            }
        });
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Ads are requested only for users who are not pro.
        if (!App.isProUser)
            adView.loadAd(adRequest);

        seasonIndex = getIntent().getStringExtra("season_index");
        // Season URL is the provider URL plus "/season/" plus the index, for example
        // ".../season/2".
        loadPage(movie.getProvider()+"/season/"+seasonIndex);
    }

    /**
     * Sets the web view options and installs a new PageResourceClient. episodes must be emptied
     * before the load, because both scrapers return early while the list has entries.
     */
    void loadPage(String url)
    {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient( new PageResourceClient(webView) );

        episodes.clear();
        webView.loadUrl(url);
    }

    /**
     * Last row tapped in the resolution dialog, handed to the player as "index".
     */
    int selectedIndex = 0;
    int episodeNumber = 0;

    /**
     * Row labels are the link keys (quality) and the URLs are the values, so links.get(which) maps
     * a tapped row back to its URL.
     */
    void showResolutionDialog(final List<KeyValue> links)
    {
        String[] items = new String[links.size()];
        for (int i = 0; i< links.size(); i++ ){
            items[i] = links.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(SeriesActivityISStream.this);
        builder.setTitle( getString(R.string.select_resolution_label) );
        // -1 leaves no row checked, so the preference stays empty until a row is tapped, and the
        // buttons test for that.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                // The chosen URL reaches the buttons through the preference, not through a field.
                App.getInstance().prefs.edit().putString("actual_stream_url_is", links.get(selectedIndex).value).apply();
            }
        });
        builder.setPositiveButton( getString(R.string.download_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mLink = App.getInstance().prefs.getString("actual_stream_url_is", "");
                // A value shorter than 10 characters counts as no selection. A snackbar asks for a
                // resolution and the dialog stays open.
                if (mLink.length() < 10) {
                    Snackbar.make(SeriesActivityISStream.this.findViewById(R.id.main_view), R.string.setect_resolution_label, Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }
                try {
                    // If read permission is denied, both storage permissions are requested with
                    // code 200 and the method returns without downloading or dismissing, so the
                    // user presses download again after granting.
                    if (ContextCompat.checkSelfPermission(SeriesActivityISStream.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED) {

                        ActivityCompat.requestPermissions(SeriesActivityISStream.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                200);
                        return;
                    }

                    App.getInstance().startDownload(SeriesActivityISStream.this, Uri.parse(mLink), movie.getTitle(), movie.getImage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mLink = App.getInstance().prefs.getString("actual_stream_url_is", "");
                if (mLink.length() < 10)
                {
                    Snackbar.make(SeriesActivityISStream.this.findViewById(R.id.main_view), SeriesActivityISStream.this.getString(R.string.setect_resolution_label), Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }
                // With "change_player" on, an external app is used. "player_index" (default 4)
                // values 0 to 3 pin a fixed package; any other value leaves the package unset, so
                // the system picks any app that handles video/mp4.
                if (App.getInstance().prefs.getBoolean("change_player", false)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        int playerIndex = App.getInstance().prefs.getInt("player_index", 4);
                        // Each index from 0 to 3 pins its own player package. For example, the
                        // default index 4 matches none of them and the intent stays open to any
                        // video app.
                        if (playerIndex == 0)
                            intent.setPackage("com.mxtech.videoplayer.ad");
                        else if (playerIndex == 1)
                            intent.setPackage("org.videolan.vlc");
                        else if (playerIndex == 2)
                            intent.setPackage("com.mxtech.videoplayer.pro");
                        else if (playerIndex == 3)
                            intent.setPackage("com.bsplayer.bspandroid.free");

                        intent.setDataAndType(Uri.parse(mLink), "video/mp4");
                        // If no matching app exists, startActivity throws. The catch then shows a
                        // toast saying the external player could not start.
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(SeriesActivityISStream.this, PlayerActivity.class);

                    // A link containing either host marker opens PlayerActivity; any other link
                    // opens WebPlayerActivity.
                    if (!mLink.contains("blogspot") && !mLink.contains("google"))
                        intent = new Intent(SeriesActivityISStream.this, WebPlayerActivity.class);

                    intent.putExtra("url", mLink);
                    try {
                        // Title is built as "<title> -Season <seasonIndex>, Episode
                        // <episodeNumber>", for example "X -Season 2, Episode 3".
                        intent.putExtra("title", movie.getTitle() + " -Season " + seasonIndex + ", Episode " + episodeNumber);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    intent.putExtra("cap", caption);
                    intent.putExtra("img_url", movie.getImage());
                    intent.putExtra("index", selectedIndex);
                    intent.putExtra("movie", movie);
                    intent.putExtra("episode_number", episodeNumber);

                    intent.putExtra("imdbID", movie.getId());
                    intent.putExtra("title_simple", movie.getTitle());
                    intent.putExtra("movie_url", movie.getProvider());
                    intent.putExtra("BIG_POSTER_URL", movie.getImage());
                    // Hands the player the whole episode list, the zero-based index (episode 3
                    // becomes 2), the token and every stream link, not only the chosen one.
                    intent.putParcelableArrayListExtra("episodes", episodes);
                    intent.putExtra("server_default_index", 0);
                    intent.putExtra("episode_index", episodeNumber -1);
                    intent.putExtra("token", token);
                    intent.putParcelableArrayListExtra("uris", streamLinks);

                    startActivity(intent);
                }
                dialog.dismiss();
                // When the image URL is longer than 10 characters it is also written into the cast
                // field before the history row is inserted again.
                imageUrl = movie.getImage();
                try {
                    if (imageUrl != null && imageUrl.length() > 10)
                        movie.setCast(imageUrl);

                    App.getInstance().downloadDatabase.insertHistory(movie);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Clears the selection so the next dialog starts with nothing chosen, even though
                // the dismiss listener clears it as well.
                App.getInstance().prefs.edit().putString("actual_stream_url_is", "").apply();
            }
        });
        // Every way of closing the dialog empties the stored URL. The download permission path
        // returns before dismiss, so the selection survives there.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                App.getInstance().prefs.edit().putString("actual_stream_url_is", "").apply();
            }
        });
        builder.show();
    }

    // Reads the token assigned in the first statement of a page script
    void extractToken(Document doc)
    {
        // Every script whose text contains "token" is processed, so a later matching script
        // overwrites the value from an earlier one.
        Elements scripts = doc.getElementsByTag("script");
        for (Element element: scripts)
        {
            String scriptText = element.data();
            if (scriptText.contains("token"))
            {
                // Example: "var token = 'abc'; f();" gives the first statement "var token =
                // 'abc'". The part after the last "=" is " 'abc'", and trimming and removing
                // quotes leaves abc.
                String[] pieces = scriptText.split(";");
                if (pieces.length > 0) {
                    String first = pieces[0];
                    if (first.contains("=")) {
                        String[] pieces2 = first.split("=");
                        if (pieces2.length > 0) {
                            token = pieces2[pieces2.length -1].trim().replace("'", "");
                            // Stored so that getParams, which reads the preference, picks the
                            // token up when the request is sent.
                            App.getInstance().prefs.edit().putString("is_stream_series_token", token).apply();
                        }
                    }
                }
            }
        }
    }

    void loadEpisode(final ParcelLink episode)
    {
        // Default embeds URL, swapped for a second base and path below when the provider URL
        // contains that site's marker.
        String url = App.flixanityBase + "/" + App.flixanityEmbedsPath;
        if (movie.getProvider().contains("cartoonhd"))
            url = App.cartoonHdBase + "/" + App.cartoonHdEmbedsPath;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // streamLinks is emptied on each tap, so entries here mean links were already
                // added since then. The web view is moved to App.fooLink and no second dialog
                // opens.
                if (streamLinks.size() > 0) {
                    webView.loadUrl(App.fooLink);
                    return;
                }

                // A reply under 20 characters is treated as no episode: the loader hides and a
                // toast suggests another server.
                if (response.length() < 20)
                {
                    hasStreams = false;
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), R.string.episode_unavailable_try_later_change_server_mess, Toast.LENGTH_LONG).show();
                    return;
                }
                // The parsing branch depends on whether the reply mentions either host marker. In
                // this branch every entry that has an iframe is kept, labelled by its raw "type".
                if (!response.contains("google") && !response.contains("blogspot.com")) {
                    try {

                        // The reply is a JSON object whose values each hold "embed" HTML and a
                        // "type". For example, {"a":{"embed":"<iframe src=...>","type":"q"}} gives
                        // key "q" and the iframe src with backslashes removed.
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray keys = jsonObject.names();
                        for (int i = 0; i < keys.length(); i++) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject(keys.getString(i));
                            String embedCode = jsonObject1.getString("embed");
                            String quality = jsonObject1.getString("type");

                            Document doc = Jsoup.parse(embedCode);
                            Elements videos = doc.getElementsByTag("IFRAME");
                            // Entries whose embed HTML has no iframe are skipped without stopping
                            // the loop.
                            if (videos.size() == 0)
                                continue;
                            String videoLink = videos.get(0).attr("src");

                            KeyValue keyValue = new KeyValue();
                            keyValue.key = quality;
                            keyValue.value = videoLink.replace("\\","");
                            streamLinks.add(keyValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (streamLinks.size() > 0) {
                        hasStreams = true;
                        loader.setVisibility(View.GONE);
                        showResolutionDialog(streamLinks);
                    }
                } else {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray keys = jsonObject.names();
                        for (int i = 0; i < keys.length(); i++) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject(keys.getString(i));
                            String embedCode = jsonObject1.getString("embed");
                            String quality = jsonObject1.getString("type");

                            // In this branch an entry is kept only when its type contains one of
                            // the host markers.
                            if (!quality.contains("blogspot") && !quality.contains("google"))
                                continue;

                            Document doc = Jsoup.parse(embedCode);
                            Elements videos = doc.getElementsByTag("IFRAME");
                            if (videos.size() == 0)
                                continue;
                            String videoLink = videos.get(0).attr("src");

                            KeyValue keyValue = new KeyValue();
                            // A hyphenated type is labelled by the text after the first hyphen:
                            // "x-hd" gives "hd". For "x-" the split returns a single piece,
                            // pieces[1] throws, the catch logs it, and the full type is kept.
                            if (quality.contains("-")) {
                                try {
                                    String[] pieces = quality.split("-");
                                    quality = pieces[1];
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            keyValue.key = quality;
                            keyValue.value = videoLink.replace("\\","");
                            streamLinks.add(keyValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (streamLinks.size() > 0) {
                        hasStreams = true;
                        loader.setVisibility(View.GONE);
                        showResolutionDialog(streamLinks);
                    } else {
                        hasStreams = false;
                        loader.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), R.string.episode_unavailable_try_later_change_server_mess, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors end the same way as an empty reply: hasStreams false,
                // loader hidden, toast shown.
                hasStreams = false;
                loader.setVisibility(View.GONE);

                Toast.makeText(getBaseContext(), R.string.episode_unavailable_try_later_change_server_mess, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                map.put("x-requested-with", "XMLHttpRequest");
                map.put("referer", "https://cartoonhd.cc/");
                map.put("cookie", "BDC=2244c21a9db5723c5b71e11e24498db4; expires=Thu, 31-Dec-37 23:55:55 GMT; path=/");
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getEpisodeEmb");
                // idEl is the episode path that the scraper built from the provider URL and
                // episode number, not a value read from the page.
                params.put("idEl", episode.url);
                String storedToken = App.getInstance().prefs.getString("is_stream_series_token", "");
                if (storedToken.length() > 0)
                {
                    token = storedToken;
                }
                params.put("token", token);
                return params;
            }

        };
        // Queued on the app-wide request queue. Volley delivers the listeners on the main thread,
        // so they can update views directly.
        App.getInstance().getRequestQueue().add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity started from here, such as a player, hides the loader when it returns.
        if (loader != null)
            loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }

    /**
     * Runs on the main thread because every branch changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SeriesActivityISStream.EventStatus event) {
        if (event == SeriesActivityISStream.EventStatus.SUCCESS) {
            // A new adapter is built over the shared episodes list, so list positions match
            // indexes into that list.
            episodesAdapter = new ArrayAdapter<ParcelLink>(this, R.layout.simple_row_2, R.id.rowTextView, episodes);
            episodesList.setAdapter(episodesAdapter);
            episodesAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            episodesList.requestFocus();

            // Once episodes are shown, the web view is moved to App.fooLink. episodes is no longer
            // empty, so the scrapers return early for that page.
            if (webView != null)
                webView.loadUrl(App.fooLink);

        } else if (event == SeriesActivityISStream.EventStatus.ERROR) {
            loader.setVisibility(View.GONE);
            // On ERROR no episode was found on the season page, and the snackbar suggests changing
            // server.
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), 0).show();

            if (webView != null)
                webView.loadUrl(App.fooLink);

        } else if (event == SeriesActivityISStream.EventStatus.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        } else if (event == SeriesActivityISStream.EventStatus.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity, and the method returns true for every item.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * After a page or a frame document loads, reads the whole page HTML with JavaScript and
     * scrapes it for episodes and a token. Each callback keeps its own copy of the parsing steps.
     */
    class PageResourceClient extends XWalkResourceClient {

        boolean pageLoaded = false;
        public PageResourceClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);

        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (webView == null ) return;
            // The script result arrives as a JSON-quoted string, which is why it is passed through
            // unescapeJava before Jsoup parses it.
            webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleHtml(  (String) value);
                }

                void handleHtml(String html)
                {
                    // Returns after any episode tap, when episodes already has entries, and when
                    // the HTML is null or under 10,000 characters.
                    if (episodeClicked)
                        return;
                    if (episodes.size() > 0)
                        return;
                    if (html == null || html.length() < 1000 * 10)
                        return;
                    String unescaped = null;
                    try {
                        unescaped = StringEscapeUtils.unescapeJava(html);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }

                    Document doc = Jsoup.parse(unescaped);
                    // A token is scraped only while the current one is null or shorter than 5
                    // characters.
                    if (token == null || token.length() < 5)
                    extractToken(doc);

                    // The episode blocks use different class names depending on the page
                    Elements episodeBlocks = doc.getElementsByClass("episode ");
                    // Class names are tried in order: "episode " with one, two and three trailing
                    // spaces, then "title". The first that matches anything wins.
                    if (episodeBlocks.size() == 0) {
                        try {
                            episodeBlocks = doc.getElementsByClass("episode  ");
                        }catch (Exception e) { e.printStackTrace(); }

                        if (episodeBlocks.size() == 0) {
                            try {
                                episodeBlocks = doc.getElementsByClass("episode   ");
                            }catch (Exception e) { e.printStackTrace(); }
                            if (episodeBlocks.size() == 0) {
                                try {
                                    episodeBlocks = doc.getElementsByClass("title");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (episodeBlocks.size() > 0)
                    {
                        int episode_unknow_count = 0;
                        int size = episodeBlocks.size();
                        for (Element block : episodeBlocks)
                        {
                            // Blocks without a span are skipped and use no number. For example, 4
                            // blocks whose second lacks a span give Episode 1 to 3.
                            Element span = block.getElementsByTag("span").first();
                            if (span == null)
                                continue;
                            String title = span.attr("data-id");

                            ParcelLink episode = new ParcelLink();
                            episode.name = "Episode "+(episode_unknow_count+1);
                            episode.url = title;
                            // The data-id read above is overwritten, so each episode url becomes
                            // the provider URL plus "/episode/" plus its number.
                            String episodeLink = movie.getProvider()+"/episode/"+(episode_unknow_count+1);
                            episode.url = episodeLink;
                            episodes.add(episode);

                            episode_unknow_count++;
                        }
                    }

                    // SUCCESS when at least one episode was added; otherwise ERROR.
                    if (episodes.size() > 0) {
                        try {
                            EventBus.getDefault().post(EventStatus.SUCCESS);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            EventBus.getDefault().post(EventStatus.ERROR);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            if (webView == null ) return;
            webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleHtml(  (String) value);
                }

                void handleHtml(String html)
                {
                    // Unlike onLoadFinished, this path does not check episodeClicked and posts
                    // nothing when no episode is found.
                    if (episodes.size() > 0)
                        return;

                    if (html == null || html.length() < 1000 * 10)
                        return;

                    String unescaped = null;
                    try {
                        unescaped = StringEscapeUtils.unescapeJava(html);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }

                    Document doc = Jsoup.parse(unescaped);
                    if (token == null || token.length() < 5)
                        extractToken(doc);
                    Elements episodeBlocks = doc.getElementsByClass("episode ");
                    if (episodeBlocks.size() == 0) {
                        try {
                            episodeBlocks = doc.getElementsByClass("episode  ");
                        }catch (Exception e) { e.printStackTrace(); }

                        if (episodeBlocks.size() == 0) {
                            try {
                                episodeBlocks = doc.getElementsByClass("episode   ");
                            }catch (Exception e) { e.printStackTrace(); }
                            if (episodeBlocks.size() == 0) {
                                try {
                                    episodeBlocks = doc.getElementsByClass("title");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (episodeBlocks.size() > 0)
                    {
                        int episode_unknow_count = 0;
                        int size = episodeBlocks.size();
                        for (Element block : episodeBlocks)
                        {
                            // Here the id comes from the first element with class "episode-values
                            // hide" inside each block. As above, it is then overwritten by the
                            // built path.
                            String title = block.getElementsByClass("episode-values hide").first().attr("data-id");

                            ParcelLink episode = new ParcelLink();
                            episode.name = "Episode "+(episode_unknow_count+1);
                            episode.url = title;
                            String episodeLink = movie.getProvider()+"/episode/"+(episode_unknow_count+1);
                            episode.url = episodeLink;
                            episodes.add(episode);

                            episode_unknow_count++;
                        }

                        if (episodes.size() > 0) {
                            try {
                                EventBus.getDefault().post(EventStatus.SUCCESS);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // The parent call runs after the script has been queued, and the result is handled
            // later in the callback.
            super.onDocumentLoadedInFrame(view, frameId);
        }
    }

    /**
     * Image URL copied from the movie in the play handler before the history row is written.
     */
    String imageUrl = "";

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no events reach this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(SeriesActivityISStream.this);
        super.onDestroy();
    }

    /**
     * Posted by the page scrapers and matched in onMessageEvent to update the list, loader and
     * messages.
     */
    public enum EventStatus {
        SUCCESS,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED
    }
}
