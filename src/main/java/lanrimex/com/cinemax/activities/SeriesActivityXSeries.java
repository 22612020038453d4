/*
 * Loads the page named by the MediaItem's provider into an XWalkView, reads the rendered HTML back
 * through JavaScript when the page or a frame finishes loading, and parses its episode anchors
 * with Jsoup into a Category added to servers. The outcome is posted as a LoadStatus over
 * EventBus, and onMessageEvent handles it on the main thread by filling the server spinner, whose
 * selection listener copies that server's episodes into the list. Tapping an episode records
 * history, may start a subtitle search, saves the episode name in preferences and opens the player
 * with every server's episode list. The servers list is the shared guard: once it holds an entry,
 * later HTML callbacks and parses do nothing.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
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

public class SeriesActivityXSeries extends AppCompatActivity {

    MKLoader loader;
    MediaItem movie;
    ListView episodesListView;
    private ArrayAdapter<ParcelLink> episodeAdapter;
    boolean isLoading = false;
    boolean isPlaying = false;
    /**
     * Backing list of episodeAdapter; the spinner listener replaces its contents with the selected
     * server's episodes, so list positions match that server's order.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    /**
     * Spinner positions map one to one onto this list, because onMessageEvent builds the spinner
     * labels from it in order.
     */
    List<Category> servers = new ArrayList<>();
    String lastEpisode = "";
    /**
     * A value of -1 makes onMessageEvent select spinner position 0; the value is also passed to
     * the player as server_default_index.
     */
    int defaultServerIndex = -1;
    /**
     * Emptied each time loadPage starts a new load.
     */
    List<KeyValue> cachedItems = new ArrayList<>();
    String pageUrl = "";
    private AdView adView;

    /**
     * Events posted through EventBus and handled by onMessageEvent; SUCCESS and ERROR come from
     * parseEpisodes.
     */
    public enum LoadStatus {SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK}
    TextView lastEpisodeText;
    LinearLayout episodesLayout;
    ImageView posterView;
    ImageView posterView2;
    Spinner serversSpinner;
    Toolbar toolbar;
    XWalkView webView;
    /**
     * JavaScript must be on because the episode HTML is read back with evaluateJavascript; the
     * resource client is installed before loadUrl so callbacks from this load reach it.
     */
    void loadPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PageLoadClient(webView));
        cachedItems.clear();
        webView.loadUrl(url);
    }
    /**
     * Both overridden callbacks try to extract the HTML; whichever first yields a parse that adds
     * a server makes servers non-empty, and every later attempt is then skipped.
     */
    class PageLoadClient extends XWalkResourceClient {
        boolean loaded = false;
        public PageLoadClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // Skips once a server exists, after onBackPressed has nulled webView, and for URLs
            // containing "foo", which is the backend page loaded after a successful parse, so that
            // page is not parsed as episodes.
            if (servers.size() <= 0 && webView != null && ! webView.getUrl().contains("foo")) {
                webView.evaluateJavascript("(function(){" +
                        "var el = document.documentElement;"+
                        "var xml = el.innerHTML;"+
                        "return xml;})()", new ValueCallback() {
                    void handleHtml(String xml){
                        // Results shorter than 100 characters are dropped, and servers is checked
                        // again because the callback runs after the load event and another path
                        // may have filled it meanwhile.
                        if (xml != null && xml.length() >= 100 && servers.size() <= 0) {
                            try {
                                // Undoes backslash escapes in the text returned by the script
                                // before Jsoup parses it; if unescaping throws, this attempt is
                                // abandoned.
                                xml = StringEscapeUtils.unescapeJava(xml);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            parseEpisodes(xml);
                        }
                    }
                    @Override
                    public void onReceiveValue(Object o) {
                        handleHtml((String) o);
                    }
                });
            }
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            // Can run once per frame document, so several extractions may start for one page;
            // unlike onLoadFinished there is no URL check here.
            if (servers.size() <= 0) {
                webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback() {
                    void handleHtml(String s) {
                        // Skips HTML that still shows the "Checking your browser before accessing"
                        // text, so a later frame load can supply the real page, and also skips
                        // results under 20 characters.
                        if (s != null && !s.contains("Checking your browser before accessing") && s.length() >= 20 && servers.size() <= 0) {
                            try {
                                s = StringEscapeUtils.unescapeJava(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            parseEpisodes(s);
                        }
                    }

                    @Override
                    public void onReceiveValue(Object o) {
                        handleHtml((String) o);
                    }
                });
            }
        }

    }
    /**
     * Reads the episode links out of the page HTML and posts the load result.
     *
     * @param html page source
     */
    void parseEpisodes(String html){
        // Only the first successful parse counts; once servers has an entry, further HTML is
        // ignored.
        if (servers.size() <= 0) {
            Document doc = null;
            try {
                doc = Jsoup.parse(html);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            Elements elms = doc.getElementsByClass("ep_link full");
            // When no element with that class string is found, nothing is posted, so the loader
            // stays visible; only the first match is read.
            if (elms.size() >=1){
                Element ul = elms.get(0);
                Elements li = ul.getElementsByTag("A");
                Category src = new Category();

                for (Element e : li){
                    String title = e.text().trim();
                    String link = e.attr("href");
                    ParcelLink pl = new ParcelLink();
                    // The text after the last "=" becomes info: "watch.php?ep=12" gives "12", a
                    // link without "=" keeps the whole link, and "a=b=" gives "b" because split
                    // drops trailing empty strings.
                    String[] url = link.split("=");
                    String tempUrl = url[url.length-1];
                    pl.info = tempUrl.trim();
                    pl.name = title;
                    pl.url = link;
                    src.episodes.add(pl);
                }
                if (src.episodes.size() > 0){
                    // With 24 anchors the label reads "SOURCE 1  [ 24 episodes ]"; this label is
                    // what the spinner shows.
                    src.name = "SOURCE 1  [ " + src.episodes.size() + " episodes ]";
                    servers.add(src);
                    // Loads the backend page once episodes are found; the SUCCESS handler loads
                    // the same page again.
                    webView.loadUrl(App.backendServer + "/licence/foo.php");
                }
                if (servers.size() > 0){
                    EventBus.getDefault().post(LoadStatus.SUCCESS);
                } else {
                    EventBus.getDefault().post(LoadStatus.ERROR);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the spinner-style loader when a started activity returns.
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        try {
            // Clearing the cache and pausing timers stops further page work; nulling webView makes
            // onLoadFinished skip extraction for any late callback.
            if(webView != null){
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }
    /**
     * Requires a MediaItem extra named "movie"; its provider is both the page URL and the prefix
     * of the preferences key holding the last watched episode name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);
        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serversSpinner.performClick();
            }
        });
        lastEpisodeText = (TextView)findViewById(R.id.last_episode_text);

        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        // That key is written by the episode click handler below, so the text shows the name saved
        // on an earlier visit.
        if (!App.getInstance().prefs.getString(movie.getProvider() + "episode","").equals("")){
            lastEpisodeText.setText("Last episode you've watched: "+App.getInstance().prefs.getString(movie.getProvider() + "episode",""));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            // In landscape the action bar is hidden after being configured.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                getSupportActionBar().hide();
            }
        }
        // Registered before loadPage so the LoadStatus posted by parseEpisodes reaches
        // onMessageEvent.
        EventBus.getDefault().register(this);

        loader    = (MKLoader)      findViewById(R.id.loader);
        posterView  = (ImageView) findViewById(R.id.poster);
        posterView2 = (ImageView) findViewById(R.id.poster2);
        webView     = (XWalkView) findViewById(R.id.webview);
        serversSpinner  = (Spinner)       findViewById(R.id.spinner_servers);
        // The same image goes into two views; an OutOfMemoryError while loading is caught so a
        // poster failure does not end the screen.
        try {
            Picasso.with(this)
                    .load(movie.getImage())
                    .fit()
                    .centerCrop()
                    .into(posterView);
        }catch (OutOfMemoryError ex){
            ex.printStackTrace();
        }
        try {
            Picasso.with(this)
                    .load(movie.getImage())
                    .fit()
                    .centerCrop()
                    .into(posterView2);
        }catch (OutOfMemoryError ex){
            ex.printStackTrace();
        }

        // Clearing and then refilling keeps the adapter in step with episodes; the position
        // indexes servers directly.
        serversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //empty the episodes list
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                //fill the list with the episodes of the server selected in the spinner
                episodes.addAll(servers.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        episodesListView = (ListView) findViewById(R.id.listview);
        episodesListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                //getSubtitles
                if (App.getInstance().prefs.getBoolean("captions", true) && movie.isSeries()) {
                    if (movie.getId() != null && movie.getId().length() > 3) {
                        // Episode numbers are 1-based here: tapping position 0 searches episode
                        // "1". An id longer than 3 characters is used, otherwise the key from
                        // computeKey.
                        App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(), (position + 1) + "");
                    } else {
                        App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(), (position + 1) + "");
                    }
                }
                Intent i = new Intent(SeriesActivityXSeries.this, XMoviesSeriesEpisodePlayer.class);
                i.putExtra("url", episodes.get(position).url);
                i.putExtra("img_url", movie.getImage());
                i.putExtra("movie", movie);
                // If the first episode name contains "00", numbering is taken to start at zero and
                // the index is passed unchanged; otherwise 1 is added, so position 2 becomes
                // episode 3.
                if (episodes.get(0).name.contains("00")){
                    i.putExtra("episode_number", position);
                }else {
                    i.putExtra("episode_number", position + 1);
                }
                // Each server's episode list goes in its own extra "server0", "server1" and so on,
                // and servers_size tells the player how many such keys exist.
                for (int index=0; index < servers.size(); index++){
                    i.putParcelableArrayListExtra("server"+index, servers.get(index).episodes);
                }
                i.putExtra("servers_size",servers.size());
                i.putExtra("server_default_index",defaultServerIndex);
                i.putExtra("episode_index",position);
                i.putExtra("title",movie.getTitle()+" - "+episodes.get(position).name);
                i.putExtra("episode",episodes.get(position).name);
                i.putExtra("title_simple",movie.getTitle());
                startActivity(i);
                // Saved after the player starts; the next onCreate shows this name as the last
                // watched episode.
                App.getInstance().prefs.edit().putString(movie.getProvider() + "episode",episodes.get(position).name).apply();
            }
        });

        // ArrayAdapter renders each ParcelLink through its toString in the row text view.
        episodeAdapter = new ArrayAdapter<ParcelLink>(this, R.layout.simplerow, R.id.rowTextView, episodes);
        episodesListView.setAdapter(episodeAdapter);

        episodesListView.requestFocus();
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        // Load an ad into the AdMob banner view.
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is requested only for users who are not pro.
        if (!App.isProUser){
            adView.loadAd(adRequest);
        }

        loadPage(movie.getProvider());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }
    /**
     * Delivered on the main thread, so the spinner, list and loader can be changed here regardless
     * of which thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoadStatus status) {
        if (status == LoadStatus.SUCCESS){
            String[] serversArr = new String[this.servers.size()];
            for (int i =0; i < this.servers.size(); i++){
                serversArr[i] = this.servers.get(i).name;
            }
            ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, serversArr);
            this.serversSpinner.setAdapter(ad);
            // Setting the selection makes the spinner listener copy that server's episodes into
            // the list.
            if (defaultServerIndex != -1){
                serversSpinner.setSelection(defaultServerIndex);
            }else{
                serversSpinner.setSelection(0);
            }
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            // Loads the same backend page that parseEpisodes already requested after adding the
            // server.
            webView.loadUrl(App.backendServer + "/licence/foo.php");
        }else if (status == LoadStatus.ERROR){
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
        }else if (status == LoadStatus.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        } else if (status == LoadStatus.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        } else if (status == LoadStatus.LOAD_FOO_LINK) {
            // Reloads the backend page on request; no other view work is done for this status.
            webView .loadUrl(App.backendServer + "/licence/foo.php");
        }
    }
    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
        return super.onNavigateUpFromChild(child);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The home arrow finishes the activity; every item reports itself as handled by
            // returning true.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

    }
}
