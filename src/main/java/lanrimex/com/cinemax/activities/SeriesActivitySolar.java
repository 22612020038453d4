/*
 * Shows a series' episodes grouped by source, collecting them by loading the provider page in an
 * embedded XWalkView and scraping its HTML. onCreate wires the views and calls loadPage with the
 * movie's provider URL. When a page finishes loading, SeriesWebClient pulls the document's markup
 * through JavaScript and hands it to parseServers, which fills servers and posts SUCCESS on the
 * EventBus. onMessageEvent then fills the source spinner and episode list on the main thread.
 * Tapping an episode records history, may start a subtitle search, starts the player with every
 * source's episode list and remembers the episode name in prefs.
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.ParcelLink;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.KeyValue;

public class SeriesActivitySolar extends AppCompatActivity {
    boolean sourceLoaded = false;
    boolean episodeLoaded = false;
    LinearLayout episodesLayout;
    XWalkView webView;
    /**
     * Backing list of episodeAdapter; it always holds the selected source's episodes and is
     * changed in place, so the adapter sees each change after notifyDataSetChanged.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    private ArrayAdapter<ParcelLink> episodeAdapter;
    Spinner serversSpinner;
    ListView listView;
    MKLoader loader;
    MediaItem movie;
    ImageView poster, posterSecond;
    private AdView adView;
    /**
     * Filled at most once by parseServers; a source's index here equals its spinner position and
     * the i in the player's "server" + i extras.
     */
    List<Category> servers = new ArrayList<>();
    String lastUrl = "";
    /**
     * Stays -1 until an "active" item is parsed. It is then set to serverCount, the number of
     * sources kept before the current block, which is the index that block gets if kept. For
     * example, an active item in the third block after two kept blocks gives 2.
     */
    int defaultServerIndex = -1;
    List<KeyValue> history = new ArrayList<>();
    TextView lastEpisodeText;
    String title = "";
    Toolbar toolbar;

    /**
     * A fresh SeriesWebClient is attached on every call, so the load that follows ends in
     * onLoadFinished and triggers the scrape.
     */
    void loadPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new SeriesWebClient(webView));
        history.clear();
        webView.loadUrl(url);
    }

    public enum SeriesEvent {
        SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK
    }

    void parseServers(String source) {
        // Returns early once sources exist, because onLoadFinished can run again (for example
        // after the later App.fooLink load) and would otherwise append duplicate sources.
        if (servers.size() > 0) return;
        int serverCount = 0;
        int index = -1;
        for (org.jsoup.nodes.Element element : org.jsoup.Jsoup.parse(source).getElementsByClass("server-list-item")) {
            index++;
            Category server = new Category();
            org.jsoup.select.Elements ul = element.getElementsByTag("li");
            // Blocks without li items are skipped and do not use up a source number.
            if (ul.size() < 1) continue;
            for (org.jsoup.nodes.Element el : ul) {
                try {
                    // Jsoup's first() returns null when the item has no anchor. The attr call
                    // below then throws, and the catch drops only that item.
                    org.jsoup.nodes.Element link = el.getElementsByTag("a").first();
                    String episode_id = el.attr("data-id");
                    String title = link.attr("title");
                    String class_ = el.attr("class");
                    if (class_.contains("active")) {
                        // the active item marks the source to select by default
                        defaultServerIndex = serverCount;
                    }
                    String ser_id2 = el.attr("data-server");
                    // the player looks the episode's sources up by its id and its server's type
                    ParcelLink episode = new ParcelLink();
                    episode.name = title;
                    episode.url = episode_id;
                    episode.info = ser_id2;
                    server.episodes.add(episode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Episodes are listed in the reverse of page order. Every position used later, such as
            // episode_index and episode_number, counts in this reversed order.
            Collections.reverse(server.episodes);
            // Only blocks that kept at least one episode are numbered and added. For example, the
            // second kept block with 12 items is labeled "SOURCE 2  [ 12 episodes ]".
            if (server.episodes.size() > 0) {
                serverCount++;
                server.name = "SOURCE " + serverCount + "  [ " + server.episodes.size() + " episodes ]";
                servers.add(server);
            }
        }
        // SUCCESS is posted only when at least one source was found. Otherwise nothing is posted
        // and the loader keeps showing.
        if (servers.size() > 0) {
            EventBus.getDefault().post(SeriesEvent.SUCCESS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the loader when control returns from an activity started from here.
        if (loader != null) loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clearing the cache, pausing timers and dropping the reference make the null checks in
        // onMessageEvent and SeriesWebClient skip any later navigation or scraping.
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
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        // The last watched episode is stored under the provider URL followed by "episode"; the
        // episode click handler below writes it.
        if (!App.getInstance().prefs.getString(movie.getProvider() + "episode", "").equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getProvider() + "episode", ""));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            // In landscape the action bar is hidden after being set up.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getSupportActionBar().hide();
            }
        }
        // Registration comes before loadPage so the SUCCESS posted after scraping reaches
        // onMessageEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);
        loader = (MKLoader) findViewById(R.id.loader);
        poster = (ImageView) findViewById(R.id.poster);
        posterSecond = (ImageView) findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);
        serversSpinner = (Spinner) findViewById(R.id.spinner_servers);
        try {
            // OutOfMemoryError is caught for each poster on its own, so a failed image neither
            // crashes the screen nor stops the second load.
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(poster);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(posterSecond);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        serversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clears and refills the shared list from the chosen source. Because it clears
                // first, firing after onMessageEvent has filled the list does not double its
                // contents.
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                episodes.addAll(servers.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Failing to write history is logged and does not stop playback.
                    App.getInstance().downloadDatabase.insertHistory(movie);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Subtitle search runs for series when the "captions" pref is on, which is its
                // default. It uses the movie id when longer than 3 characters, or computeKey
                // otherwise, and a 1-based episode number: position 4 searches episode "5".
                if (App.getInstance().prefs.getBoolean("captions", true) && movie.isSeries()) {
                    if (movie.getId() != null && movie.getId().length() > 3) {
                        App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(), "" + (position + 1));
                    } else
                        App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(), "" + (position + 1));
                }
                Intent intent = new Intent(SeriesActivitySolar.this, PlayerActivityBundleSeries.class);
                intent.putExtra("url", episodes.get(position).url);
                intent.putExtra("img_url", movie.getImage());
                intent.putExtra("movie", movie);
                // A first episode name containing "00" is read as zero-based numbering, so
                // position 0 sends episode_number 0. Otherwise position 0 sends 1.
                if (episodes.get(0).name.contains("00"))
                    intent.putExtra("episode_number", position);
                else intent.putExtra("episode_number", (position + 1));
                // Each source's episodes go out as "server0", "server1" and so on. servers_size
                // tells the player how many keys to read back.
                for (int i = 0; i < servers.size(); i++) {
                    intent.putParcelableArrayListExtra("server" + i, servers.get(i).episodes);
                }
                intent.putExtra("episode_index", position);
                intent.putExtra("servers_size", servers.size());
                intent.putExtra("server_default_index", defaultServerIndex);
                intent.putExtra("title", movie.getTitle() + " - " + episodes.get(position).name);
                intent.putExtra("episode", episodes.get(position).name);
                intent.putExtra("title_simple", movie.getTitle());
                startActivity(intent);
                // Saved after launching the player; onCreate shows it on the next visit for the
                // same provider.
                App.getInstance().prefs.edit().putString(movie.getProvider() + "episode", episodes.get(position).name).apply();
            }
        });
        // Rows show each ParcelLink's toString in rowTextView, and the adapter reads the episodes
        // list directly.
        episodeAdapter = new ArrayAdapter<ParcelLink>(this,
                R.layout.simplerow, R.id.rowTextView, episodes);
        listView.setAdapter(episodeAdapter);
        listView.requestFocus();
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Ads load only for users who are not pro; MobileAds is initialized either way.
        if (!App.getInstance().isProUser) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SeriesEvent movieEvent) {
        if (movieEvent == SeriesEvent.SUCCESS) {
            // Labels follow the order of servers, so a spinner position maps straight to a source
            // index.
            final String[] spinnerArray = new String[servers.size()];
            for (int i = 0; i < servers.size(); i++) {
                spinnerArray[i] = servers.get(i).name;
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            serversSpinner.setAdapter(spinnerArrayAdapter);
            // With no active item found, source 0 is selected and recorded, so the player receives
            // 0 as server_default_index, not -1.
            if (defaultServerIndex != -1) {
                serversSpinner.setSelection(defaultServerIndex);
            } else {
                serversSpinner.setSelection(0);
                defaultServerIndex = 0;
            }
            episodes.addAll(servers.get(defaultServerIndex).episodes);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            // After the sources are shown, the view navigates to App.fooLink. The onLoadFinished
            // that follows finds servers filled and does not scrape again.
            if (webView != null) webView.loadUrl(App.fooLink);
        } else if (movieEvent == SeriesEvent.ERROR) {
            // ERROR and EPISODE_FAILED hide the loader and ask the user to pick another source;
            // EPISODE_READY only hides it.
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), "This show is not available for the moment. Please change Server", Snackbar.LENGTH_LONG)
                    .show();
        } else if (movieEvent == SeriesEvent.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        } else if (movieEvent == SeriesEvent.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG)
                    .show();
        } else if (movieEvent == SeriesEvent.LOAD_FOO_LINK) {
            if (webView != null) webView.loadUrl(App.fooLink);
        }
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        if (loader != null) loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the activity. Every item returns true, so all menu selections count as
            // handled.
            case android.R.id.home:
                this.finish();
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

    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    class SeriesWebClient extends XWalkResourceClient {
        boolean pageLoaded = false;

        public SeriesWebClient(XWalkView xWalkView) {
            super(xWalkView);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // Skips the markup read once sources exist. The same check is repeated inside the
            // callback because it runs later, after another load may already have filled them.
            if (servers.size() <= 0) {
                if (webView != null)
                    // read the page's HTML to extract the server lists
                    webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (servers.size() <= 0) {
                                // Results shorter than 100 characters are ignored as pages without
                                // content. The returned string carries escape sequences, and
                                // unescapeJava turns them back into markup for Jsoup. If
                                // unescaping throws, the callback returns without parsing, so
                                // nothing is posted.
                                if (value != null && value.length() >= 100) {
                                    try {
                                        value = StringEscapeUtils.unescapeJava(value);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    parseServers(value);
                                }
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
}
