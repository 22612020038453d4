/*
 * Shows the episodes of one series by loading the item's provider page in an embedded Crosswalk
 * web view, reading back the rendered markup and scraping each source and its episode links.
 * Control runs from loadPage to PageClient.onLoadFinished to parseServers, which fills the shared
 * servers list and posts LoadState.SUCCESS through EventBus. onMessageEvent then fills the server
 * spinner, and picking a source copies its episodes into the list. Tapping an episode starts the
 * player with that episode and every source's episode list, and stores its name as the last one
 * watched.
 */
package lanrimex.com.cinemax.activities;

import android.app.Activity;
import android.content.Intent;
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

public class GoSeriesActivity extends AppCompatActivity {

    ListView listView ;


    /**
     * Series passed in by the caller; its provider string is both the page URL and the prefix of
     * the last-episode preference key.
     */
    MediaItem movie;

    boolean serversLoaded = false;
    boolean loadingEpisodes =false;

    /**
     * Backing list of episodeAdapter, refilled from the spinner's selected entry of servers.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    private ArrayAdapter<ParcelLink> episodeAdapter;
    /**
     * Filled once by parseServers; its indexes match the spinner positions and the "server"+k
     * extras sent to the player.
     */
    List<Category> servers = new ArrayList<>();

    ImageView poster ,poster2;
    LinearLayout episodesLayout;
    TextView lastEpisodeText;

    String  pendingUrl="";

    /**
     * Index in servers of the source holding the last "active" link, or -1 when none was marked.
     */
    int defaultServerIndex =-1;
    List<KeyValue> historyItems= new ArrayList<>();
    MKLoader loader;

    XWalkView webView;

    private AdView adView;

    String lastMessage="";

    Toolbar toolbar;

    Spinner serverSpinner;
    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        // The loader may not exist yet if this runs before onCreate finishes.
        if(loader !=null)
            loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);
        episodesLayout =(LinearLayout)findViewById(R.id.linear_layout_episodes);
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverSpinner.performClick();
            }
        });
        lastEpisodeText =(TextView)findViewById(R.id.last_episode_text);

        // The extra must be present; a missing one makes the next line throw on the null movie.
        movie =(MediaItem)getIntent().getSerializableExtra("movie");
        // The key is written when an episode is tapped, so the label shows the name saved on a
        // previous visit.
        if(!App.getInstance().prefs.getString(movie.getProvider()+"episode","").equals(""))
        {
            lastEpisodeText.setText(getString(R.string.last_episode_watched_mess)+App.getInstance().prefs.getString(movie.getProvider()+"episode",""));
        }
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
        }
        // Registration comes before loadPage so the SUCCESS posted after parsing reaches
        // onMessageEvent.
        EventBus.getDefault().register(this);
        //get references to views
        loader =(MKLoader)findViewById(R.id.loader) ;
        poster =(ImageView)findViewById(R.id.poster);
        poster2 =(ImageView)findViewById(R.id.poster2);
        webView =(XWalkView)findViewById(R.id.webview) ;

        serverSpinner =(Spinner)findViewById(R.id.spinner_servers);

        //configure views and load remote images
        try {
            // OutOfMemoryError is caught so a large poster image does not close the screen.
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(poster);

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(poster2);
        }catch (OutOfMemoryError ex){
            ex.printStackTrace();
        }
        // The spinner position indexes servers directly, since onMessageEvent builds the names in
        // the same order.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                // For example, choosing position 1 shows the episodes of the second source found.
                episodes.addAll(servers.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listView =(ListView)findViewById(R.id.listview) ;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id) {

                try {
                    // A failed history insert is only logged so playback still starts.
                    App.getInstance().downloadDatabase.insertHistory(movie);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Captions default to on when the preference was never set.
                if(App.getInstance().prefs.getBoolean("captions",true) && movie.isSeries()){
                    // Ids longer than three characters are used as the subtitle key, otherwise
                    // computeKey(); the episode is the one-based row, so row 0 asks for "1".
                    if(movie.getId()!=null && movie.getId().length()>3)
                        App.getInstance().searchSubtitles(movie.getId(),movie.extractSeason()  ,""+(position+1));
                    else
                        App.getInstance().searchSubtitles(movie.computeKey() ,movie.extractSeason()  ,""+(position+1));

                }
                Intent intent = new Intent(GoSeriesActivity.this,PlayerActivityBundleSeries.class);
                intent.putExtra("url", episodes.get(position).url);
                intent.putExtra("img_url",movie.getImage());
                intent.putExtra("movie",movie);
                // A list whose first name contains "00" counts from zero: tapping row 3 sends 3,
                // while with names starting at "01" it sends 4.
                if(episodes.get(0).name.contains("00"))
                    intent.putExtra("episode_number",position );
                else
                    intent.putExtra("episode_number",position+1 );
                // With three sources the player gets extras server0, server1 and server2, and
                // servers_size 3.
                for(int k=0; k<servers.size(); k++){
                    intent.putParcelableArrayListExtra ("server"+k,servers.get(k).episodes);
                }
                intent.putExtra("episode_index",position);
                intent.putExtra("servers_size",servers.size());
                intent.putExtra("server_default_index",defaultServerIndex );
                intent.putExtra("title",movie.getTitle()+" - "+episodes.get(position).name );
                intent.putExtra("episode",episodes.get(position).name );
                intent.putExtra("title_simple",movie.getTitle() );

                startActivity(intent);
                // Saved per provider, so reopening this series shows this name as the last episode
                // watched.
                App.getInstance().prefs.edit().putString(movie.getProvider()+"episode",episodes.get(position).name).apply();

            }
        });
        episodeAdapter = new ArrayAdapter<>(this, R.layout.simplerow, R.id.rowTextView, episodes);
        listView.setAdapter(episodeAdapter);
        listView.requestFocus();

        MobileAds.initialize(this,this.getResources().getString(R.string.admob_app_id));
        adView = (AdView)findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Ads load only for users without the pro flag.
        if(!App.getInstance().isProUser)
            adView.loadAd(adRequest);

         // The provider value is used as the page URL.
         loadPage(movie.getProvider());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Parses only while servers is empty, so a later page load cannot add duplicate sources.
     * Sources without links are skipped and not numbered. sourceNumber equals the index the current source
     * will take, so defaultServerIndex points at the source holding the last "active" link.
     * SUCCESS is posted only if at least one source was found.
     */
    void parseServers(String html){
        // Only the first successful parse fills servers; later calls return without changes.
        if(servers.size()<=0 ){
            int sourceNumber=0;
            for(Element pr: Jsoup.parse(html).getElementsByClass("le-server server-item vip")){
                Category category = new Category();
                Elements links = pr.getElementsByTag("a");
                   if(links.size()<1 )
                    continue;
                    links.last();

                    for(Element link:links){
                    String episode = link.attr("title");
                    String id = link.attr("data-id");
                        String status = link.attr("class");
                        if(status.contains("active")){
                            defaultServerIndex=sourceNumber;
                        }
                        ParcelLink parcelLink = new ParcelLink();
                        parcelLink.name = episode;
                        // the player looks the episode's sources up by its id
                        parcelLink.url = id;
                        category.episodes.add(parcelLink);

                }
                if(category.episodes.size()>0) {
                    sourceNumber++;
                    // For example, the second source kept with 12 links is named "SOURCE 2  [ 12
                    // episodes ]".
                    category.name = "SOURCE "+sourceNumber +"  [ "+category.episodes.size()+ " episodes ]";
                    servers.add(category);
                }
            }

            // No SUCCESS is posted when nothing was found, so the loader stays visible.
            if(servers.size()>0)
                EventBus.getDefault().post(LoadState.SUCCESS);

        }
    }

    ///////////////////////////////////WEB PAGE CLIENT ///////////////
    class PageClient extends XWalkResourceClient {
        public PageClient(XWalkView view) {
            super(view);
        }
        boolean finishedLoading=false;
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // Later loads, such as the backend page opened after SUCCESS, skip the markup read
            // because servers is already filled.
            if(servers.size()<=0 && webView !=null){
                // read back the rendered page markup to extract the server list
                webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        // servers is checked again because the callback is asynchronous, and
                        // results shorter than 100 characters are ignored.
                        if (html != null && html.length() >= 100 && servers.size()<=0) {
                            try {
                                // Restores the escaped quotes and line breaks so Jsoup sees real
                                // markup; on failure the page is left unparsed.
                                html = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                           parseServers(html);
                        }
                    }
                });
            }

        }

    }

    /**
     * Sets up the web view with JavaScript on and file-URL access off, then loads the URL, which
     * later calls onLoadFinished on PageClient.
     */
    void loadPage(String url){
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PageClient(webView));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE  , null);

        historyItems.clear();

        webView.loadUrl(url);

    }
    /**
     * Events posted on EventBus and handled by onMessageEvent on the main thread.
     */
    public enum LoadState{
        SUCCESS,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED,
        LOAD_FOO_LINK
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoadState loadState) {

        if(loadState == LoadState.SUCCESS){
            String[] serversNames = new String[servers.size()];
            for(int i=0;i<servers.size();i++){
                serversNames[i] =servers.get(i).name;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,serversNames);
            serverSpinner.setAdapter(adapter);
            // Changing the selection calls onItemSelected, which fills the episode list from the
            // chosen source.
            if(defaultServerIndex !=-1)
                serverSpinner.setSelection(defaultServerIndex);
            else
                serverSpinner.setSelection(0);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            // Once servers is filled the web view moves to a backend page; onLoadFinished no
            // longer parses.
            webView.loadUrl(App.backendServer + "/licence/foo.php");

        }else if(loadState == LoadState.ERROR){
            loader.setVisibility(View.GONE);
            // A duration of 0 is Snackbar.LENGTH_LONG.
            Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.show_not_avail_change_server, 0)
                    .show();
        }else if(loadState ==LoadState.EPISODE_READY ){
            loader.setVisibility(View.GONE);
        }else if(loadState == LoadState.EPISODE_FAILED){
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.episode_not_avail_change_server_mess, 0)
                    .show();
        }else if(loadState == LoadState.LOAD_FOO_LINK){
           // webView is null after onBackPressed, so this load is skipped while leaving.
           if(webView !=null){
               webView.loadUrl(App.fooLink);
           }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_series, menu);
         return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Returns true for every item, so none is passed on to the default handling.
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(loader !=null)
            loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode,resultCode,data);
    }
    @Override
    public void onBackPressed() {

        try {
            if (webView != null) {
                // Clearing the cache and pausing timers stops page work before the activity
                // closes; null marks the view as released.
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            webView =null;
        }
        super.onBackPressed();


    }
}
