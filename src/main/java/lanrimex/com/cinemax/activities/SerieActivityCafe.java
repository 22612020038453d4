/*
 * Shows a series' episodes by loading the provider page in an XWalkView, pulling its HTML out
 * through JavaScript and parsing the episode lists into one Category per source. onCreate wires
 * the views and calls loadPage; PageClient.onLoadFinished reads the DOM HTML and passes it to
 * parseEpisodes, which fills servers and posts SUCCESS on EventBus. onMessageEvent then fills the
 * spinner, and picking a spinner entry copies that source's episodes into the list. Tapping an
 * episode starts EpisodePlayerActivity with every source's episode list and stores the episode
 * name in preferences; servers, episodes and selectedServer are the state these steps share.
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

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.ParcelLink;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.KeyValue;

public class SerieActivityCafe extends AppCompatActivity {
    String licenceUrl = App.backendServer + "/licence/foo.php";
    boolean  loaded = false;
    boolean  failed = false;
    MediaItem movie;
    MKLoader loader;
    Toolbar toolbar;
    ImageView poster;
    ImageView secondPoster;
    XWalkView webView;
    Spinner  serverSpinner;
    LinearLayout episodesLayout;
    ListView episodeList;
    /**
     * Wraps the episodes list itself, so clearing or adding to episodes and then calling
     * notifyDataSetChanged is enough to refresh the list.
     */
    private ArrayAdapter<ParcelLink> episodeAdapter;
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    /**
     * One Category per parsed source, filled only while it is empty, so parsing runs once per
     * activity.
     */
    ArrayList<Category> servers = new ArrayList<>();
    TextView lastEpisodeText;

    //**** ADMOB ***
    private AdView adView;

    /**
     * Posted on EventBus and handled in onMessageEvent; in this class only parseEpisodes posts,
     * and it posts only SUCCESS.
     */
    public enum ActivityEvent{
        SUCCESS,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED,
        LOAD_FOO_LINK}



    String lastValue = "";
    /**
     * -1 means no source chosen yet; parseEpisodes sets it from "active" markers, the spinner sets
     * it on selection, and it goes to the player as server_default_index.
     */
    int selectedServer = -1;
    String pageText = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);
        episodesLayout = (LinearLayout)findViewById(R.id.linear_layout_episodes);
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere in the episodes area opens the source dropdown.
                serverSpinner.performClick();
            }
        });
        lastEpisodeText = (TextView)findViewById(R.id.last_episode_text);
        // The movie extra is required here: its provider is both the URL loaded and the prefix of
        // the last-episode preference key.
        movie = (MediaItem) getIntent().getSerializableExtra("movie");

        //set the last seen episode
        String last_episode = App.getInstance().prefs.getString(movie.getProvider() + "episode","");
        // The key is provider + "episode", written by the episode click handler after starting
        // playback.
        if(!last_episode.equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getProvider() + "episode", ""));
        }
        //-------------
        //toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            // In landscape the action bar is hidden to leave room for the content.
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                getSupportActionBar().hide();
        }
        // Registered before loadPage so the SUCCESS posted after parsing reaches this activity;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        loader = (MKLoader)findViewById(R.id.loader);
        poster = (ImageView)findViewById(R.id.poster);
        secondPoster = (ImageView)findViewById(R.id.poster2);
        webView = (XWalkView)findViewById(R.id.webview);
        serverSpinner = (Spinner) findViewById(R.id.spinner_servers);
        try {
            // OutOfMemoryError is caught so a poster that cannot be decoded leaves the view empty
            // instead of ending the activity.
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(poster);
        }catch (OutOfMemoryError er){
            er.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(secondPoster);
        }catch (OutOfMemoryError er){
            er.printStackTrace();
        }

        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Spinner positions match servers indexes because onMessageEvent builds the labels in
            // servers order, so position picks the matching Category.
            public  void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedServer = position;

                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                //remove old serie
                episodes.addAll(servers.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        episodeList = (ListView) findViewById(R.id.listview);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public  void onItemClick(AdapterView<?> parent, final View view,
                                     int position, long id) {

                try {
                    // A history insert failure is only logged; playback still starts.
                    App.getInstance().downloadDatabase.insertHistory(movie);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Subtitles are searched when the captions setting (default true) is on and the
                // item is a series; an id longer than 3 characters is used, else computeKey, and
                // the episode number is position + 1 as text.
                if(App.getInstance().prefs.getBoolean("captions",true)&& movie.isSeries() ){

                    if(movie.getId() != null && movie.getId().length() > 3 )
                        App.getInstance().searchSubtitles(movie.getId(), movie.extractSeason(),""+(position+1));
                    else
                        App.getInstance().searchSubtitles(movie.computeKey(), movie.extractSeason(),""+(position+1));

                }

                Intent i = new Intent(SerieActivityCafe.this,EpisodePlayerActivity.class);
                i.putExtra("url",episodes.get(position).url);
                i.putExtra("img_url", movie.getImage());
                for(int ii = 0;ii<servers.size();ii++){
                    // Each source's list goes under "server0", "server1" and so on, with
                    // servers_size telling the player how many keys to read back.
                    i.putParcelableArrayListExtra("server"+ii,servers.get(ii).episodes);
                }
                i.putExtra("servers_size",servers.size());
                i.putExtra("server_default_index",selectedServer);
                i.putExtra("episode_index",position);
                i.putExtra("movie",movie);

                // If the first episode name contains "00", position 0 is sent as episode 0;
                // otherwise position 0 is sent as episode 1.
                if(episodes.get(0).name.contains("00")){
                    // because some shows start with 00 so this is not episode 1
                    i.putExtra("episode_number",position);
                }else{
                    //give episode number
                    i.putExtra("episode_number",position + 1);
                }
                //give movie title with episode title or name
                i.putExtra("title", movie.getTitle()+" - "+episodes.get(position).name);
                i.putExtra("episode", episodes.get(position).name);
                i.putExtra("title_simple",movie.getTitle());
                startActivity(i);
                //set the last seen episode
                App.getInstance().prefs.edit().putString(movie.getProvider()+"episode",episodes.get(position).name).apply();

            }
        });
        // Must exist before onMessageEvent sets the spinner adapter, since the spinner's selection
        // listener calls notifyDataSetChanged on it.
        episodeAdapter = new ArrayAdapter<ParcelLink>(this, R.layout.simplerow,R.id.rowTextView, episodes);
        episodeList.setAdapter(episodeAdapter);
        episodeList.requestFocus();
        //=============================
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // Ads are requested only for users who are not pro.
        if(!App.getInstance().isProUser)
            adView.loadAd(adRequest);
        //=============================

        loadPage(movie.getProvider());
    }
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent intent){
        //hide loader as it could stay lingering
        if(loader !=null)
            loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, intent);

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // Unregistered first so no event arrives while the web view is being torn down.
        EventBus.getDefault().unregister(this);
        if(webView!=null){
            webView.onDestroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * JavaScript is enabled because PageClient reads the page HTML with evaluateJavascript;
     * file-URL access is turned off, and the PageClient set here does the parsing when the load
     * finishes.
     */
    void loadPage(String url) {
        XWalkSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PageClient(webView));
        pages.clear();
        webView.loadUrl(url);
    }
    // builds the server list and their episodes from the page html
    void parseEpisodes(String html){

        // Only the first successful parse is used; later page loads, such as the backend page
        // loaded after SUCCESS, find servers already filled and are ignored.
        if(servers.size()<=0){

            //######## Construct Episode List #####
            Document doc = org.jsoup.Jsoup.parse(html);
            //get episodes
            Elements elements=doc.getElementsByClass("all-episode-list");
            ArrayList<Element> episodesElements = new ArrayList<Element>();
            boolean useOtherServer = false;
            // Two page layouts are handled: UL lists inside "all-episode-list" whose id contains
            // "episode-list" or whose class contains "episode-list row", or else elements with the
            // ep-server-YT class string, which also turns on the second pass below.
            if(elements.size()>0)
            for(Element e : elements.first().getElementsByTag("UL")){
                if(e.attr("id").contains("episode-list")||e.attr("class").contains("episode-list row")){
                    episodesElements.add(e);
                }
            }
            else{
                //other server
                episodesElements.addAll(doc.getElementsByClass("episode-list row no-margin no-padding ep-server-YT"));
                useOtherServer = true;
            }

            for(Element ee : episodesElements){
                Category ccc = new Category();
                try {
                    // servers.size() is the index this Category will take if it gets added, so an
                    // active list or link becomes the default source.
                    if (ee.attr("class").contains("active") || ee.attr("class").contains("Active") || ee.attr("class").contains("ACTIVE")) {
                        selectedServer = servers.size();
                        //get default server
                    }
                }catch (Exception er){er.printStackTrace();}


                for(Element e : ee.getElementsByTag("li")){
                    Element a = e.getElementsByTag("a").first();

                    String name=a.text().trim();

                    // A bare label such as "12" becomes "Episode 12", while "Episode 3" is kept as
                    // is.
                    if(!name.contains("Episode")&&!name.contains("episode")){
                        name = "Episode "+name;
                    }
                    ParcelLink aa = new ParcelLink();
                    aa.name = name;
                    // the link parts are stored reversed in the page
                    String a1 = reverse2(a.attr("data-target-i"));
                    String a2 = reverse2(a.attr("data-target-e"));
                    String newUrl = a1+a2;

                    String currentUrl = webView.getUrl();

                    if(a.attr("class").contains("active")){
                        selectedServer = servers.size();
                    }
                    aa.url = movie.getProvider()+"#"+a1+a2;
                    ccc.episodes.add(aa);

                }
                // Lists with no episodes are skipped; a kept one is labelled like "SOURCE 2  [ 24
                // episodes ]", numbered by its position in servers.
                if(ccc.episodes.size()>0) {
                    ccc.name = "SOURCE "+(servers.size() + 1) + "  [ "+ccc.episodes.size()+" episodes ]";
                    servers.add(ccc);
                }

            }// try another server -- looks like some shows got more than 1 server to watch from



            // Second pass for the ep-server-YT layout, building categories from elements matched
            // by the active class string in the same way as above.
            if(useOtherServer) {
                for (Element e : doc.getElementsByClass("episode-list row no-margin no-padding ep-server-YT active")) {
                    Category ccc = new Category();
                    for (Element ee : e.getElementsByTag("li")) {
                        Element a = ee.getElementsByTag("a").first();

                        String name = a.text().trim();

                        if (!name.contains("Episode") && !name.contains("episode")) {
                            name = "Episode " + name;
                        }
                        ParcelLink aa = new ParcelLink();
                        aa.name = name;

                        String a1 = reverse2(a.attr("data-target-i"));
                        String a2 = reverse2(a.attr("data-target-e"));
                        String newUrl = a1 + a2;

                        String currentUrl = webView.getUrl();

                        if (a.attr("class").contains("active")) {
                            selectedServer = servers.size();
                        }
                        aa.url = movie.getProvider() + "#" + a1 + a2;
                        ccc.episodes.add(aa);

                    }
                    if (ccc.episodes.size() > 0) {
                        ccc.name = "SOURCE " + (servers.size() + 1) + "  [ " + ccc.episodes.size() + " episodes ]";
                        servers.add(ccc);
                    }

                }
            }
            // SUCCESS is posted only when at least one source was found; otherwise nothing is
            // posted and the loader stays visible.
            if(servers.size()>0)
                EventBus.getDefault().post(ActivityEvent.SUCCESS);
        }

    }

    /**
     * Returns the characters of in in reverse order, for example "abc" gives "cba".
     */
    String reverse2(String in){
        StringBuilder input1 = new StringBuilder();
        // append a string into StringBuilder input1
        input1.append(in);
        // reverse StringBuilder input1
        input1 = input1.reverse();
        return input1.toString();
    }
    List<KeyValue> pages = new ArrayList<>();
    /**
     * After each page finishes loading, while no sources are parsed yet, pulls the page HTML and
     * hands it to parseEpisodes.
     */
    class PageClient extends org.xwalk.core.XWalkResourceClient {

         boolean loaded = false;
        public PageClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            if(servers.size()<=0 && webView!=null)
            webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback<String>() {
                void parseHtml(String value){
                    // Results under 100 characters are treated as no page; servers is checked
                    // again because another load may already have parsed.
                    if(value != null && value.length()>=100 && servers.size()<=0){

                        String news = "";
                        try{
                            news = StringEscapeUtils.unescapeJava(value);
                        }catch (Exception er){er.printStackTrace();return;}
                        parseEpisodes(news);
                    }
                }
                @Override
                public void onReceiveValue(String value) {
                    parseHtml(value);
                }
            });
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
    }
    @Override
    public void onBackPressed() {
        try {

            // Clears the cache and destroys the web view here, and nulls it so onDestroy and the
            // other null checks skip it.
            if(webView!=null){
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        }catch (Exception e){
            e.printStackTrace();webView = null;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        // Hides the loader when navigating up from a child activity.
        if(loader !=null)
            loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            // Home closes the activity; every item, handled or not, reports true.
            case android.R.id.home:
                finish();
                break;

        }

        return true;
    }
    /**
     * Runs on the main thread because it changes views, while SUCCESS is posted from the web
     * view's script callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActivityEvent event) {
        if (event== ActivityEvent.SUCCESS) {
            // Labels are built in servers order, so spinner positions line up with servers
            // indexes.
            String[] values = new String[servers.size()];
            for(int i = 0; i< servers.size(); i++){
                values[i] = servers.get(i).name;
            }
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values);
            serverSpinner.setAdapter(adapter);
            // With no valid default a source is picked at random, for example 0 to 2 when there
            // are 3 sources.
            if(selectedServer == -1 || selectedServer>= servers.size()){
                Random r = new Random();
                int rand = r.nextInt(servers.size());
                if(rand>= servers.size())
                    rand = 0 ;
                serverSpinner.setSelection(rand);
            }else
                serverSpinner.setSelection(selectedServer);

            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            // After the list is shown the web view loads the backend licence page; its load finish
            // does not re-parse since servers is filled.
            if(webView!=null)
                webView.loadUrl(App.backendServer + "/licence/foo.php");
        }else
        if (event == ActivityEvent.ERROR) {
            // ERROR hides the loader and suggests changing source.
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
        }else
        if (event == ActivityEvent.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        }else
        if (event == ActivityEvent.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            // EPISODE_FAILED does the same with the episode message.
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }else
        if (event == ActivityEvent.LOAD_FOO_LINK) {

            // LOAD_FOO_LINK reloads the same backend page while the web view still exists.
            if(webView!=null)
                webView.loadUrl(App.backendServer + "/licence/foo.php");

        }
    }
}
