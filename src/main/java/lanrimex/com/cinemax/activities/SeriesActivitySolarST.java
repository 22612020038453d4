/*
 * Shows the episodes of one series. It loads the item's provider page in an XWalkView, reads the
 * rendered HTML back with JavaScript and parses it with Jsoup into one Category per server, each
 * holding ParcelLink episodes. Parsing reports back over EventBus with SeriesEvent.SUCCESS, and
 * the main-thread subscriber fills the server spinner; choosing a server copies its episodes into
 * the list adapter. Tapping an episode records history, may start a subtitle search, remembers the
 * episode name in preferences and opens a player with the episode and server lists as extras. The
 * servers list is the shared state: once it is non-empty, every later parse attempt does nothing,
 * so the first usable page wins.
 */
package lanrimex.com.cinemax.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.ParcelLink;

public class SeriesActivitySolarST extends AppCompatActivity {

    LinearLayout episodesLayout;
    Toolbar toolbar;
    Spinner serversSpinner;
    ImageView poster, posterAlt;
    MediaItem movie;
    MKLoader loader;
    XWalkView webView;
    String licenceUrl = App.backendServer + "/licence/foo.php";

    ListView episodesList;

    boolean sourcesLoaded = false;
    boolean episodesLoaded = false;

    private ArrayAdapter<ParcelLink> episodesAdapter;
    /**
     * Backing list of episodesAdapter, holding the episodes of the server chosen in the spinner;
     * the click handler treats its positions as episode indexes.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    TextView lastEpisodeText;

    /**
     * One Category per source, in page order. Its size also serves as the done flag for parsing.
     */
    List<Category> servers = new ArrayList<>();
    String pendingUrl = "";
    /**
     * -1 means no preferred server. A parser may set it, and onMessageEvent replaces a -1 or
     * out-of-range value with a random index before passing it to the player.
     */
    int defaultServerIndex = -1;

    /**
     * Emptied on every loadWebPage call.
     */
    List<KeyValue> loadedPages = new ArrayList<>();
    String lastUrl = "";

    private AdView adView;

    /**
     * Handled in onMessageEvent; of these, only SUCCESS is posted in this class, by the two
     * parsers.
     */
    public enum SeriesEvent {
        SUCCESS,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED,
        LOAD_FOO_LINK
    }

    /**
     * JavaScript and DOM storage are switched on because the HTML extraction runs as a script in
     * the page. A new SeriesWebClient is installed before each load, so the callbacks that fill
     * servers belong to this load.
     */
    void loadWebPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new SeriesWebClient(webView));
        loadedPages.clear();
        webView.loadUrl(url);
    }

    /**
     * Both the frame-loaded and load-finished callbacks try the same extraction, since the page
     * may be ready at either point; whichever first delivers usable HTML fills servers, and the
     * other then finds it non-empty and stops.
     */
    class SeriesWebClient extends XWalkResourceClient {
        boolean initialized = false;

        public SeriesWebClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            if (servers.size() <= 0) {
                if (webView != null)
                    webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object o) {
                            handleResult((String) o);

                        }

                        void handleResult(String res) {
                            // Results under 100 characters are ignored as empty or unrendered
                            // pages. servers is checked again because another callback may have
                            // filled it while this script ran.
                            if (res != null && res.length() >= 100 && servers.size() <= 0) {
                                String unicodedString = "";
                                try {
                                    unicodedString = StringEscapeUtils.unescapeJava(res);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // The item's source picks the parser. Any other source leaves
                                // servers empty, so no SUCCESS is posted.
                                if (movie.getSource().equals("solar_st_series")) {
                                    parseServerList(unicodedString);
                                } else if (movie.getSource().equals("series123"))
                                    parseEpisodeList(unicodedString);

                            }
                        }
                    });
            }
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (servers.size() <= 0) {
                if (webView != null)
                    webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object o) {
                            handleResult((String) o);
                        }

                        void handleResult(String res) {
                            if (res != null && res.length() >= 100 && servers.size() <= 0) {
                                String unicodedString = "";
                                try {
                                    unicodedString = StringEscapeUtils.unescapeJava(res);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                if (movie.getSource().equals("solar_st_series")) {
                                    parseServerList(unicodedString);
                                } else if (movie.getSource().equals("series123"))
                                    parseEpisodeList(unicodedString);
                            }
                        }
                    });
            }
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
    }

    /**
     * Builds a single Category from every anchor under the element with id details, in document
     * order, keeping each href as given and naming it "Episode " plus the link text. Example:
     * anchors 1, 2, 3 give one server named "SOURCE 1  [ 3 episodes ]"; a lone anchor gives "[ 1
     * File ]".
     */
    void parseEpisodeList(String html) {
        if (servers.size() <= 0) {
            defaultServerIndex = 1; // for Series123
            Elements elementsEpisodes = Jsoup.parse(html).getElementById("details").getElementsByTag("A");
            Category category = new Category();
            for (Element e : elementsEpisodes) {
                try {
                    String epUrl = e.attr("href");
                    String name = e.text().trim();
                    ParcelLink el = new ParcelLink();
                    el.name = "Episode " + name;
                    el.url = epUrl;
                    category.episodes.add(el);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (category.episodes.size() > 0) {
                if (category.episodes.size() == 1)
                    category.name = "SOURCE 1  [ " + category.episodes.size() + " File ]";
                else
                    category.name = "SOURCE 1  [ " + category.episodes.size() + " episodes ]";
                servers.add(category);
            }
            // SUCCESS is posted only when at least one episode was found, which onMessageEvent
            // depends on for its random choice.
            if (servers.size() > 0)
                EventBus.getDefault().post(SeriesEvent.SUCCESS);
        }
    }

    /**
     * Each element found by the class name "server row" is one source, and only those with
     * data-type "direct" are kept. In each li, the first anchor becomes an episode whose href is
     * appended to a fixed site root.
     */
    void parseServerList(String html) {
        if (servers.size() <= 0) {
            // Counts only servers actually added, so skipped or empty sources leave no gap and the
            // count matches positions in servers.
            int srvIndex = 0;
            Elements sources = Jsoup.parse(html).getElementsByClass("server row");
            for (Element source : sources) {
                Category el = new Category();
                String stt = source.attr("data-type");
                if (stt == null || !stt.equals("direct"))
                    continue;
                Elements elementsEpisodes = source.getElementsByTag("li");
                if (elementsEpisodes.size() >= 1) {
                    for (Element e : elementsEpisodes) {
                        try {
                            Element elLink = e.getElementsByTag("a").first();
                            String url = "https://solarmovie.st" + elLink.attr("href");
                            String name = elLink.text().trim();
                            ParcelLink pl = new ParcelLink();
                            pl.name = "Episode " + name;
                            pl.url = url;
                            el.episodes.add(pl);
                            String classes = elLink.attr("class");
                            if (classes != null && classes.contains("active")) {
                                // srvIndex has not yet been incremented for this source, so it
                                // equals the index this server will take in servers. Example: the
                                // active link in the second kept source sets 1.
                                defaultServerIndex = srvIndex;
                            }

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (el.episodes.size() > 0) {
                        // Incremented before naming so labels are 1-based: the server at index 0
                        // is "SOURCE 1".
                        srvIndex++;
                        el.name = "SOURCE " + srvIndex + "  [ " + el.episodes.size() + " episodes ]";
                        servers.add(el);
                    }
                }
            }
            if (servers.size() > 0)
                EventBus.getDefault().post(SeriesEvent.SUCCESS);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the loading indicator when a started activity returns a result.
        if(loader!=null)
            loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        if(loader!=null)
            loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }

    /**
     * Clears the web view's cache and pauses its timers before leaving, then drops the reference;
     * the web client checks for null before running more JavaScript.
     */
    @Override
    public void onBackPressed() {
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }

    /**
     * Views and listeners are wired first and the page load comes last, so the EventBus
     * registration and the episode adapter exist before any parse result can be posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);

        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //trigger spinner
                serversSpinner.performClick();
            }
        });


        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);

        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        // Key written by the episode click handler below: item id plus "episode". The empty
        // default means nothing watched yet.
        String epi = App.getInstance().prefs.getString(movie.getId()+"episode","");
        if(!epi.equals(""))
        {
            lastEpisodeText.setText("Last episode you've watched: "+epi);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            //set back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            int orientation=getResources().getConfiguration().orientation;
            if(orientation==Configuration.ORIENTATION_LANDSCAPE)
                getSupportActionBar().hide();
        }
        // Registered before loadWebPage so a SUCCESS from the parsers reaches onMessageEvent.
        EventBus.getDefault().register(SeriesActivitySolarST.this);

        loader = (MKLoader) findViewById(R.id.loader);

        poster = (ImageView) findViewById(R.id.poster);
        posterAlt = (ImageView) findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);
        serversSpinner = (Spinner) findViewById(R.id.spinner_servers);

        // Each poster load catches OutOfMemoryError, so a large image is logged instead of ending
        // the activity.
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(poster);
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(posterAlt);
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        }

        serversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The list is cleared and refilled in place because the adapter wraps this same
                // list object. Selection only fires after onMessageEvent gives the spinner an
                // adapter, which happens after episodesAdapter exists.
                episodes.clear();
                episodesAdapter.notifyDataSetChanged();
                episodes.addAll(servers.get(position).episodes);
                episodesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        episodesList = (ListView) findViewById(R.id.listview);
        episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A history insert failure is logged and does not stop playback.
                try {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Subtitles are asked for with a 1-based episode number from the list position,
                // e.g. position 0 asks for "1". The item id is used when longer than three
                // characters, otherwise computeKey().
                if(App.getInstance().prefs.getBoolean("captions",true) && movie.isSeries()) {
                    if(movie.getId()!=null && movie.getId().length()>3)
                    {
                        App.getInstance().searchSubtitles( movie.getId() , movie.extractSeason(), (position + 1) + "");
                    }
                    else
                    {
                        App.getInstance().searchSubtitles(movie.computeKey() , movie.extractSeason(), (position + 1) + "");
                    }

                }

                // Used as is when the source matches neither branch below.
                Intent intent = new Intent(SeriesActivitySolarST.this, XMoviesSeriesEpisodePlayer.class);
                // For solar_st_series, every server's episode list goes in as "server0", "server1"
                // and so on; series123 opens a different player and gets only the shown list.
                if (movie.getSource().equals("solar_st_series")) {
                    intent = new Intent(SeriesActivitySolarST.this, XMoviesSeriesEpisodePlayer.class);
                    // copy all episodes servers,  Series123 has only 1 server
                    for (int i = 0; i < servers.size(); i++) {
                        intent.putParcelableArrayListExtra("server" + i, servers.get(i).episodes);
                    }
                } else if (movie.getSource().equals("series123")) {
                    intent = new Intent(SeriesActivitySolarST.this, PlayerActivityCartoon.class);
                    intent.putParcelableArrayListExtra("episodes", episodes);
                }

                intent.putExtra("url", episodes.get(position).url);
                intent.putExtra("img_url", movie.getImage());
                intent.putExtra("movie", movie);
                // If the first episode name contains "00", numbering is taken to start at zero and
                // the position is passed unchanged; otherwise it is made 1-based. Example: names
                // "Episode 1", "Episode 2"… at position 2 give 3.
                if (episodes.get(0).name.contains("00"))
                    intent.putExtra("episode_number", position);
                else
                    intent.putExtra("episode_number", position + 1);
                intent.putExtra("servers_size", servers.size());
                intent.putExtra("server_default_index", defaultServerIndex);
                intent.putExtra("episode_index", position);
                intent.putExtra("title", movie.getTitle() + " - " + episodes.get(position).name);
                intent.putExtra("episode", episodes.get(position).name);
                intent.putExtra("title_simple", movie.getTitle() );
                //start new activity
                startActivity(intent);
                // Saved after the player starts; onCreate reads it back to show the last watched
                // episode.
                App.getInstance().prefs.edit().putString(movie.getId()+"episode",episodes.get(position).name).apply();
            }
        });
        // The adapter wraps episodes directly, so changes to that list need notifyDataSetChanged.
        episodesAdapter = new ArrayAdapter<>(this, R.layout.simplerow, R.id.rowTextView, episodes);
        episodesList.setAdapter(episodesAdapter);
        episodesList.requestFocus();

        // The ads SDK is initialized either way, but an ad is requested only for non-pro users.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        //Ad Request
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!App.getInstance().isProUser) {
            adView.loadAd(adRequest);
        }
        // The item's provider URL is the page scraped for servers.
        loadWebPage(movie.getProvider());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SeriesEvent event) {
        // Spinner labels follow the order of servers, so a spinner position is also an index into
        // servers.
        if (event == SeriesEvent.SUCCESS) {
            String[] arr = new String[servers.size()];
            for (int i = 0; i < servers.size(); i++)
            {
                arr[i] = servers.get(i).name;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SeriesActivitySolarST.this, android.R.layout.simple_spinner_dropdown_item, arr);
            serversSpinner.setAdapter(adapter);
            // A valid parsed default is selected; otherwise a random server is chosen, e.g. 0, 1
            // or 2 with three servers. SUCCESS is only posted with at least one server, so the
            // bound given to nextInt is positive.
            if (defaultServerIndex != -1 && defaultServerIndex < servers.size())
                serversSpinner.setSelection(defaultServerIndex);
            else {
                defaultServerIndex = new Random().nextInt(servers.size());
                if (defaultServerIndex >= servers.size())
                    defaultServerIndex = 0;
                serversSpinner.setSelection(defaultServerIndex);
            }
            episodesAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            // Because servers is now non-empty, the web client ignores the content of this backend
            // page.
            webView.loadUrl(App.backendServer + "/licence/foo.php");
        } else if (event == SeriesEvent.ERROR) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
        } else if (event == SeriesEvent.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        }
        else if (event == SeriesEvent.EPISODE_FAILED)
        {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }
        else if(event == SeriesEvent.LOAD_FOO_LINK)
        {
            // Loads the same backend page as after SUCCESS.
            webView.loadUrl(App.backendServer + "/licence/foo.php");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the toolbar's back arrow, finishes the activity; every item is reported as handled
        // by returning true.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
