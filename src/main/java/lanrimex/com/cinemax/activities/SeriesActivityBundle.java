/*
 * Shows a series' source servers and episodes by loading the provider page in an embedded XWalk
 * web view, reading the rendered HTML back through JavaScript, and parsing it with Jsoup. Parsing
 * fills the shared sources list and posts a LoadStatus on EventBus; onMessageEvent then handles it
 * on the main thread by filling the server spinner. Choosing a server copies that source's links
 * into the episodes list behind the list view. Tapping an episode starts the player with every
 * server's episode list, and the episode name is saved per provider so the next visit can show it.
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
import java.util.Collections;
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

public class SeriesActivityBundle extends AppCompatActivity  {


    LinearLayout episodesLayout;
    ImageView poster;
    ImageView posterSecond;
    MKLoader loader;
    Toolbar toolbar;
    boolean busy= false;
    Spinner serverSpinner;
    XWalkView webView;
    ListView episodeList;
    MediaItem movie;
    private AdView adView;
    TextView lastEpisodeText;
    private ArrayAdapter<ParcelLink> episodeAdapter;
    boolean paused = false;
    /**
     * Statuses posted on EventBus and handled in onMessageEvent; SUCCESS and ERROR are posted by
     * parseServers.
     */
    public enum LoadStatus{SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK }
    ArrayList<ParcelLink> episodes = new ArrayList<ParcelLink>();
    /**
     * One Category per parsed server block, in page order, each holding its episode links; the
     * spinner, the episodes list and the player intent all index into it.
     */
    List<Category> sources = new ArrayList<Category>();
    String pendingUrl = "";
    /**
     * Index in sources of the server whose item carries an "active" class, or -1 when none does;
     * onMessageEvent then selects the first server.
     */
    int defaultServerIndex = -1;
    List<KeyValue> requests = new ArrayList<KeyValue>();
    String lastUrl ="";
    /**
     * Sets up the web view and installs a new PageLoadClient before loading, so the finish
     * callback for this URL sees an empty sources list and parses the page.
     */
    void loadPage(String url ){
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // A new client per load; its onLoadFinished is the only shown route from a loaded page
        // into parseServers.
        final PageLoadClient client = new PageLoadClient(webView);
        webView.setResourceClient(client);
        requests.clear();
        webView.loadUrl(url);
    }
    class PageLoadClient extends XWalkResourceClient
    {
        boolean loaded = false;

        public PageLoadClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

                // Once sources hold data, later page finishes skip reading the HTML back.
                if(sources.size() <= 0) {
                    if(webView != null) {

                        // read the rendered page HTML back from the web view
                        webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object i) {
                                // The script result arrives as an escaped string literal, which is
                                // why it is unescaped with unescapeJava before parsing. Results
                                // under 100 characters are ignored, so an empty or near-empty
                                // document does not count as a failed parse.
                                String html = (String) i;
                                if (html != null && html.length() >= 100) {
                                    // Checked again inside the callback because it runs
                                    // asynchronously and an earlier callback may already have
                                    // filled sources.
                                    if (sources.size() <= 0) {
                                        try {
                                            html = StringEscapeUtils.unescapeJava(html);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        parseServers(html);
                                    }
                                }
                            }
                        });
                    }
                }



        }
    }

/**
 * Builds sources from the page and posts SUCCESS if at least one server had episodes, otherwise
 * ERROR. It returns at once if sources are already filled, which keeps repeated calls from adding
 * the same servers twice.
 */
void parseServers(String pageHtml)
{
    if(sources.size() > 0) return;
    Document doc= null;
    try {
        doc = Jsoup.parse(pageHtml);
    } catch (Exception e) {
        e.printStackTrace();
    }
    if(doc == null) {
        EventBus.getDefault().post(LoadStatus.ERROR);
        return;
    }
    // Each element with class server-list-item is one server. Its li children become episodes,
    // with data-id as url, data-server as info and the anchor title as name.
    Elements items = doc.getElementsByClass("server-list-item");
    Element lis = doc.getElementById("servers-list");
    List<String> idsList = new ArrayList<>();
    if(lis != null) for (Element item: lis.getElementsByTag("li")) {
        String id = item.attr("data-id");
        idsList.add(id);
    }
    // i counts servers actually added, so it is the index the current block will get in sources.
    // For example, if the first block was added and the second holds the active item,
    // defaultServerIndex becomes 1.
    int i=0;
    int idx = -1;
    for (Element div: items) {
        idx++;
        Category sourceX = new Category();
        Elements links = div.getElementsByTag("li");
        if(links.size() >=1) {
            for (Element item : links) {
                // A malformed item, such as one without an anchor, throws and is skipped; the
                // other items of the block are still added.
                try {
                    Element link = item.getElementsByTag("a").first();
                    String id = item.attr("data-id");
                    String serverId = item.attr("data-server");
                    String nameS = link.attr("title");
                    String active = item.attr("class");
                    if(active.contains("active")) defaultServerIndex = i;
                    ParcelLink pL = new ParcelLink();
                    // Items with no data-server attribute get the server value "14".
                    if(serverId == null || serverId.isEmpty()) serverId = "14";
                    pL.info = serverId;
                    pL.name = nameS;
                    pL.url = id;
                    sourceX.episodes.add(pL);

                }catch (Exception e){e.printStackTrace();}
            }
            // Reverses the order read from the page, so the page's last item becomes the first
            // episode.
            Collections.reverse(sourceX.episodes);
            // Blocks with no usable items are dropped and take no number. For example, a third
            // kept block with 12 links is named "SOURCE 3  [ 12 episodes ]".
            if(sourceX.episodes.size()>0) {
                i++;
                sourceX.name = "SOURCE "+i + "  [ " + sourceX.episodes.size() + " episodes ]";
                sources.add(sourceX);
            }
        }
    }

    if(sources.size() > 0 ) {
        EventBus.getDefault().post(LoadStatus.SUCCESS);
    }
    else EventBus.getDefault().post(LoadStatus.ERROR);

}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(loader!= null) loader.setVisibility(View.GONE);
        super.onActivityResult( requestCode,  resultCode,  data);
    }



    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        if(loader!= null) loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }

    /**
     * Clears the web view cache, pauses its timers and drops the reference before leaving;
     * onResume checks for null, so it does not touch the view afterwards.
     */
    @Override
    public void onBackPressed() {

        try{
            if(webView != null)
            {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            webView = null;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);

        episodesLayout = findViewById(R.id.linear_layout_episodes);
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverSpinner.performClick();
            }
        });
        lastEpisodeText = findViewById(R.id.last_episode_text);

        // The "movie" extra must be present, because its provider value is used both as the page
        // URL to load and as the prefix of the preference key for the last episode.
        movie = (MediaItem)getIntent().getSerializableExtra("movie");
        // Shows the episode name that the click handler below saved under provider + "episode" on
        // an earlier visit.
        if(!App.getInstance().prefs.getString(movie.getProvider()+"episode", "").equals("")) lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getProvider()+"episode", ""));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) getSupportActionBar().hide();//hide the action bar
        }

        // Registered here and unregistered in onDestroy, so LoadStatus events reach onMessageEvent
        // only while the activity exists.
        EventBus.getDefault().register(this);
        loader = findViewById(R.id.loader);
        poster = findViewById(R.id.poster);
        posterSecond = findViewById(R.id.poster2);
        webView = findViewById(R.id.webview);
        serverSpinner = findViewById(R.id.spinner_servers);
        // An OutOfMemoryError while loading the poster is caught, so the screen still opens
        // without the image.
        try{
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(poster);}catch (OutOfMemoryError oome){ oome.printStackTrace();
        }
        try{
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(posterSecond);}catch (OutOfMemoryError oome){ oome.printStackTrace();
        }
        // The spinner entries are built from sources in the same order, so position i selects
        // sources.get(i). The shared episodes list is refilled, and that list backs
        // episodeAdapter.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                episodes.addAll(sources.get(i).episodes);
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        episodeList = findViewById(R.id.listview);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                }catch (Exception e){e.printStackTrace();}

                // Subtitle search runs only for series, and only when the captions preference is
                // on (default true). An id longer than 3 characters is used as the lookup key,
                // otherwise computeKey() is used; the episode number sent is position + 1.
                if(App.getInstance().prefs.getBoolean("captions", true) && movie.isSeries()) {
                    if (movie.getId() != null && movie.getId().length() > 3) {
                        App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(), "" + (i + 1));
                    } else {
                        App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(), "" + (i + 1));
                    }
                }
                Intent intent = new Intent(SeriesActivityBundle.this, PlayerActivityBundleSeries.class);
                intent.putExtra("url", episodes.get(i).url);
                intent.putExtra("img_url", movie.getImage());
                intent.putExtra("movie", movie);
                // If the first episode's name contains "00", numbering is taken to start at zero.
                // For example, position 3 then sends episode_number 3 instead of 4.
                if (episodes.get(0).name.contains("00")) {
                    intent.putExtra("episode_number", i);
                } else {
                    intent.putExtra("episode_number", i + 1);
                }
                // Every server's list goes in under keys "server0", "server1" and so on, with
                // servers_size giving the count, so the player can switch servers for the same
                // episode index.
                for(int j=0; j<sources.size(); j++)
                {
                    intent.putParcelableArrayListExtra("server"+ j  , sources.get(j).episodes);
                }
                intent.putExtra("servers_size", sources.size());
                intent.putExtra("server_default_index", defaultServerIndex);
                intent.putExtra("episode_index", i);
                intent.putExtra("title", movie.getTitle() + " - " + episodes.get(i).name);
                intent.putExtra("episode", episodes.get(i).name);
                intent.putExtra("title_simple", movie.getTitle());
                startActivity(intent);
                // Saved after starting the player; onCreate reads this key to show the last
                // watched episode.
                App.getInstance().prefs.edit().putString(movie.getProvider()+"episode", episodes.get(i).name).apply();
            }
        });
        // The adapter wraps the episodes list itself, so changes made in onItemSelected show after
        // notifyDataSetChanged. Each row shows the ParcelLink's toString text.
        episodeAdapter = new ArrayAdapter<ParcelLink>(this, R.layout.simplerow, R.id.rowTextView, episodes);
        episodeList.setAdapter(episodeAdapter);
        episodeList.requestFocus();

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = findViewById(R.id.ad_view);

        AdRequest adRequest = new AdRequest.Builder().build();
        App.getInstance();
        // Ads load only for users who are not pro.
        if(!App.isProUser) adView.loadAd(adRequest);

        // Starts the chain: the page finishes loading, parseServers runs, and then onMessageEvent
        // fills the spinner.
        loadPage(movie.getProvider());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }

    /**
     * Runs on the main thread even though parseServers posts from the web view callback, so the
     * views can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoadStatus status) {
        if(status == LoadStatus.SUCCESS)
        {
            String[] serMesItemsNames = new String[sources.size()];
            for(int i=0; i<serMesItemsNames.length; i++)
            {
                serMesItemsNames[i] = sources.get(i).name;
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(SeriesActivityBundle.this, android.R.layout.simple_spinner_dropdown_item, serMesItemsNames);
            serverSpinner.setAdapter(spinnerArrayAdapter);
            // Setting the selection makes the spinner listener fill the episodes list for that
            // server.
            if(defaultServerIndex != -1 ) serverSpinner.setSelection(defaultServerIndex); else
            serverSpinner.setSelection(0);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        }
        else if(status == LoadStatus.ERROR)
        {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
        }else if( status == LoadStatus.EPISODE_READY)
        {
            loader.setVisibility(View.GONE);
        }else if( status == LoadStatus.EPISODE_FAILED)
        {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }else if(status == LoadStatus.LOAD_FOO_LINK)
        {
            // Loads the backend page into the same web view. Its finish callback parses the HTML
            // only if sources are still empty.
            webView.loadUrl(App.backendServer +  "/licence/foo.php");
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button has an action; every item still returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(webView != null) webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
