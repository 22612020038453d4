/*
 * Shows details for one cartoon passed in the launching intent and builds its episode list by
 * loading the cartoon's provider page in an XWalkView. When that page loads, PageResourceClient
 * pulls its HTML out through JavaScript and hands it to parseSources. parseSources fills the
 * shared sources list and posts LoadEvent.SUCCESS on the EventBus. onMessageEvent, running on the
 * main thread, then fills the server spinner. Choosing a spinner entry copies that source's links
 * into episodes, the list behind the grid, and tapping a grid cell opens PlayerActivityCartoon and
 * records the last episode in preferences, while favorite and watch-later state is kept in the
 * app's download database.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.LegacyItem;
import lanrimex.com.cinemax.model.ParcelLink;

public class CartoonDetailActivity extends AppCompatActivity {

    Button addFavButton;
    Spinner serverSpinner;
    TextView ratingText,dateText,plotText,statusText,genresText,titleText,lastEpisodeText;
    GridView episodeGrid;
    ImageView posterImage,posterBanner;
    XWalkView webView;
    Menu optionsMenu;

    MKLoader loader;

    private AdView adView;
    LegacyItem cartoon;

    Toolbar toolbar;

    /**
     * Parsed sources, each a Category holding episode links. The list is cleared in loadPage, and
     * the parse callbacks treat an empty list as "not parsed yet", so a page's sources are added
     * at most once.
     */
    ArrayList<Category> sources = new ArrayList<Category>();
    /**
     * Backing list of episodeAdapter and the grid. Each spinner selection replaces its contents
     * with the chosen source's links, and the whole list is also sent to the player.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<ParcelLink>();

    LinearLayout episodesLayout;
    private ArrayAdapter<ParcelLink> episodeAdapter;
    /**
     * Spinner entry to restore after sources load. -1 means none, and onMessageEvent falls back to
     * entry 0 in that case or when the index is out of range.
     */
    int selectedSource = -1;



    /**
     * Load states delivered through the default EventBus to onMessageEvent. SUCCESS is posted from
     * parseSources once sources holds at least one entry.
     */
    public enum LoadEvent{SUCCESS,ERROR,EPISODE_READY,EPISODE_FAILED,LOAD_FOO_LINK}

    /**
     * Configures the web view and starts loading url. Results come back later through
     * PageResourceClient, not from this method.
     */
    void loadPage(final String url){
        // Pages loaded from file URLs may not read other files or other origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Page scripts run and DOM and database storage are available to the loaded page, but
        // scripts may not open windows on their own.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setResourceClient(new PageResourceClient(webView));

        // Clearing sources before the load re-arms the parse callbacks, which skip their work
        // while sources is non-empty.
        sources.clear();
        webView.loadUrl(url);
    }


    /**
     * Builds one Category from the links inside the element with id details and then posts
     * SUCCESS. For three anchors, the episodes are named ep.1, ep.2 and ep.3 in document order,
     * and the category is named SOURCE 1  [ 3 episodes ]. isPlayLink is true only when called from
     * onLoadFinished.
     */
    void parseSources(String html, boolean isPlayLink){

        // Both resource-client callbacks can deliver HTML for the same page, so once a source
        // exists, later calls return without adding a duplicate.
        if(sources.size() > 0)
            return;

        Element doc = org.jsoup.Jsoup.parse(html);
        Element matinks = doc.getElementById("details");

        // Without a details element, a finished load becomes one source named SOURCE 1  [ 1 File ]
        // holding a single Play link to the provider URL itself. A per-frame document load instead
        // returns without posting, leaving sources empty so a later callback can still fill it.
        if(matinks == null){
            if(isPlayLink){//this is direct play link (not episode links)
                Category category = new Category();
                ParcelLink link = new ParcelLink();
                link.url = cartoon.provider;
                link.name = "Play";
                category.episodes.add(link);
                category.name = "SOURCE 1  [ "+ category.episodes.size()+" File ]";
                sources.add(category);

                EventBus.getDefault().post(LoadEvent.SUCCESS);
                return;
            }else{
                return;
            }
        }

        Category category = new Category();
        int i = 0;
        // The counter i numbers episodes from 1 in anchor order, and each href is copied exactly
        // as written in the page.
        for( Element link : matinks.getElementsByTag("a")){
            i++;
            String url = link.attr("href");
            String ep1_ep24 = i + "";

            String name = "ep." + ep1_ep24;
            ParcelLink parcelLink = new ParcelLink();
            parcelLink.name = name;
            parcelLink.url = url;

            category.episodes.add(parcelLink);
        }
        // A details element with no anchors adds no source and posts nothing.
        if(category.episodes.size() > 0) {
            category.name = "SOURCE 1  [ " + category.episodes.size() + " episodes ]";
            sources.add(category);
        }

        if(sources.size()>0) {
            EventBus.getDefault().post(LoadEvent.SUCCESS);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, supportFinishAfterTransition finishes the activity and
        // runs its exit transition when one is defined.
        supportFinishAfterTransition();
    }
    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate so the bus stops delivering LoadEvent values to
        // this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_detail);

        // Registered before loadPage runs further down, so a SUCCESS posted from the page
        // callbacks finds this subscriber.
        EventBus.getDefault().register(this);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        posterBanner=(ImageView) findViewById(R.id.poster2);

        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        loader = (MKLoader) findViewById(R.id.loader);
        serverSpinner = (Spinner)findViewById(R.id.spinner_servers);
        webView = (XWalkView) findViewById(R.id.webview);

        addFavButton = (Button)findViewById(R.id.add_favorites);
        episodeGrid = (GridView)findViewById(R.id.listview);
        posterImage=(ImageView)findViewById(R.id.poster);
        plotText = (TextView)findViewById(R.id.plot);
        ratingText = (TextView) findViewById(R.id.rating);
        dateText = (TextView) findViewById(R.id.date);
        statusText = (TextView) findViewById(R.id.status);
        genresText = (TextView) findViewById(R.id.genres);
        titleText = (TextView) findViewById(R.id.title);

        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);

        // The cartoon extra must be present, since every later step reads its fields. Its year
        // field is shown as the plot text, and its trailer field is shown after the genres label.
        cartoon =(LegacyItem) getIntent().getSerializableExtra("cartoon");
        plotText.setText(cartoon.year.trim());
        ratingText.setVisibility(View.GONE);
        titleText.setText(cartoon.title);
        dateText.setVisibility(View.GONE);
        genresText.setText(getString(R.string.genres_anime_label)+ cartoon.trailer);
        statusText.setVisibility(View.GONE);

        // The last watched episode name is stored under the provider URL plus the suffix "episode"
        // and written by the grid click handler. An empty default means nothing was watched, and
        // the label keeps its layout visibility.
        String lastEp = App.getInstance().prefs.getString(cartoon.provider+"episode","");
        if(!lastEp.equals("")){
            lastEp = App.getInstance().prefs.getString(cartoon.provider+"episode","");
            lastEpisodeText.setText(getString(R.string.last_episode_watched_mess) + lastEp);
            lastEpisodeText.setVisibility(View.VISIBLE);
        }


        addFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!App.getInstance().downloadDatabase.isFavorite(cartoon.toMediaItem())){
                    addFavButton.setText(R.string.favorited_label);
                    App.getInstance().downloadDatabase.insertFavorite(cartoon.toMediaItem());
                    Snackbar.make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                }else {
                    addFavButton.setText(R.string.add_fav_label);
                    App.getInstance().downloadDatabase.removeFavorite(cartoon.toMediaItem());
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(cartoon.title);
        }

        // In landscape the action bar is hidden. If there is no action bar, hide throws, and the
        // catch only logs it.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                getSupportActionBar().hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // Both poster loads catch OutOfMemoryError, so a failed image load leaves the view without
        // its picture and the activity keeps running.
        try {
            Picasso.with(this).load(cartoon.image).fit().centerCrop().into(posterBanner);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Each selection copies the chosen source's links into episodes and refreshes the grid.
        // This first listener is replaced in onMessageEvent once sources exist.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                episodes.addAll(sources.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        try {
            Picasso.with(this).load(cartoon.image).fit().placeholder(R.drawable.no_icon).centerCrop().into(posterImage);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        episodeGrid = (GridView)findViewById(R.id.listview);
        // Records the cartoon in history first, only logging failures. It then passes the full
        // episode list with the tapped index so the player can move between episodes, and saves
        // the tapped episode's name as the last watched one.
        episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    App.getInstance().downloadDatabase.insertHistory(cartoon.toMediaItem());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(CartoonDetailActivity.this, PlayerActivityCartoon.class);
                intent.putExtra("url",episodes.get(position).url);
                intent.putExtra("img_url",cartoon.image);
                intent.putExtra("movie",cartoon.toMediaItem());
                intent.putExtra("episode_index",position);
                intent.putParcelableArrayListExtra("episodes", episodes);
                intent.putExtra("title",cartoon.title + " - episode " + episodes.get(position).name);
                intent.putExtra("episode",episodes.get(position).name);
                intent.putExtra("title_simple",cartoon.title);
                startActivity(intent);

                String lik = episodes.get(position).name;

                App.getInstance().prefs.edit().putString(cartoon.provider+"episode",lik).apply();
            }
        });
        // The adapter wraps the episodes list itself, so changes to that list show once
        // notifyDataSetChanged is called.
        episodeAdapter = new ArrayAdapter<>(this, R.layout.simple_gridview_row,R.id.rowTextView,episodes);
        episodeGrid.setAdapter(episodeAdapter);
        episodeGrid.requestFocus();
        // get adview and set request to it if user not pro
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Ads are requested only for users who are not pro.
        if(!App.isProUser){
            adView.loadAd(adRequest);
        }

        // Starts the asynchronous page load that ends in parseSources and LoadEvent.SUCCESS.
        loadPage(cartoon.provider);

        //favorites
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Half a second after creation, the favorite and history state is read to set the
                // button text and menu icons. The menu may not be inflated yet, so each icon
                // update checks optionsMenu for null, and database errors are only logged.
                try {
                    if(App.getInstance().downloadDatabase.isFavorite(cartoon.toMediaItem())){
                        addFavButton.setText(R.string.favorited_label);
                        if(optionsMenu != null)
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



                try {
                    if(App.getInstance().downloadDatabase.isInHistory(cartoon.toMediaItem())) {
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 500);



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        // Kept so the delayed check in onCreate can update the favorite and watch icons.
        optionsMenu = menu;
        return true;
    }
    /**
     * Runs on the main thread whatever thread posted the event, so it can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CartoonDetailActivity.LoadEvent event) {
        if(event == LoadEvent.SUCCESS){

                    // Spinner labels follow the order of sources, so a spinner position indexes
                    // sources directly.
                    String [] spinnerSources = new String[sources.size()];
                    for (int i =0; i< sources.size();i++) {
                        String sITem = sources.get(i).name;
                        spinnerSources[i] = sITem;
                    }
                    serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            episodes.clear();
                            episodes.addAll(sources.get(position).episodes);
                            episodeAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    ArrayAdapter<String> adapterSrc = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item,spinnerSources);

                    serverSpinner.setAdapter(adapterSrc);
                    // Setting the selection triggers onItemSelected, which fills episodes. Entry 0
                    // is used when no earlier choice is stored or the stored one no longer fits.
                    if(selectedSource != -1 && selectedSource <sources.size())
                        serverSpinner.setSelection(selectedSource);
                    else
                        serverSpinner.setSelection(0);
                    episodeAdapter.notifyDataSetChanged();

                    episodesLayout.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    // With sources filled, the web view moves on to the backend's foo.php page.
                    // The page callbacks then skip parsing because sources is not empty.
                    webView.loadUrl(App.backendServer+ "/licence/foo.php");
        }
        else if(event == LoadEvent.ERROR){
            // ERROR and EPISODE_FAILED hide the loader and show a long snackbar, while
            // EPISODE_READY only hides the loader.
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.show_not_avail_label, Snackbar.LENGTH_LONG).show();
        }else if(event == LoadEvent.EPISODE_READY){
            loader.setVisibility(View.GONE);
        }else if(event == LoadEvent.EPISODE_FAILED){
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.ep_not_avail_message, Snackbar.LENGTH_LONG).show();
        }else if(event == LoadEvent.LOAD_FOO_LINK){
            // LOAD_FOO_LINK loads the same backend page as the end of SUCCESS but leaves the
            // spinner and grid untouched.
            webView.loadUrl(App.backendServer+ "/licence/foo.php");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_fav:
                // The toggle reads the current database state each time, so pressing it twice
                // returns to the starting state.
                if(App.getInstance().downloadDatabase.isFavorite(cartoon.toMediaItem())){
                    item.setIcon(R.drawable.love);
                    App.getInstance().downloadDatabase.removeFavorite(cartoon.toMediaItem());
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                }else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().downloadDatabase.insertFavorite(cartoon.toMediaItem());
                    Snackbar.make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_watch:

                // This item only adds to history. When the cartoon is already there, nothing
                // changes and no snackbar appears.
                if(!App.getInstance().downloadDatabase.isInHistory(cartoon.toMediaItem())) {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().downloadDatabase.insertHistory(cartoon.toMediaItem());
                    Snackbar.make(findViewById(R.id.main_view), R.string.added_watchlist_lab, Snackbar.LENGTH_SHORT).show();
                }
                break;
            default:
                // Unhandled items go to the default handling, while handled ones break out and
                // return true.
                return super.onOptionsItemSelected(item);
        }


        return true;
    }


    /**
     * Reads the rendered page back out of the web view. Its two load callbacks run the same
     * extraction and differ only in the isPlayLink flag passed to parseSources.
     */
    class PageResourceClient extends XWalkResourceClient{
        boolean loading = false;
        public PageResourceClient(XWalkView view) {
            super(view);

        }
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            // Skips extraction once a source exists, including after the view has moved on to the
            // backend page.
            if(sources.size() <=0){
                if(webView!= null) {
                    // The script returns the inner HTML of the root element, and the callback
                    // receives it as an Object that it casts to String.
                    webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                        public void handleHtml(String html) {
                            // Results shorter than 100 characters are ignored, as are any that
                            // arrive after another callback has already filled sources.
                            if (html == null || html.length() < 100 || sources.size() > 0) {
                                return;
                            }
                            String unescaped;
                            try {
                                // unescapeJava turns backslash escapes in the returned string back
                                // into plain characters before Jsoup parses it. If that throws,
                                // this callback adds no sources.
                                unescaped = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            // Passing false means a frame without a details element is not taken
                            // as a direct play link.
                            parseSources(unescaped,false);
                        }

                        @Override
                        public void onReceiveValue(Object value) {
                            handleHtml((String) value);
                        }
                    });
                }
            }
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            if(sources.size() <=0){
                if(webView!= null) {
                    webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                        public void handleHtml(String html) {
                            if (html == null || html.length() < 100 || sources.size() > 0) {
                                return;
                            }
                            String unescaped;
                            try {
                                unescaped = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            // Passing true means that when the whole load finishes without a
                            // details element, the provider URL itself becomes the single Play
                            // link.
                            parseSources(unescaped,true);
                        }

                        @Override
                        public void onReceiveValue(Object value) {
                            handleHtml((String) value);
                        }
                    });
                }
            }

        }
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);

        }
    }
}
