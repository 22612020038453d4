/*
 * Shows the detail screen for the anime passed in the "anime" intent extra, scrapes its provider
 * page for servers and episodes, and starts a player when an episode is tapped. onCreate fills the
 * views and calls loadPage with the provider URL. WebClient callbacks pull the rendered HTML out
 * of the XWalkView and hand it to parseServerSources or parseEpisodeLinks, depending on
 * anime.source. The parser fills the shared sources list and posts Status.SUCCESS over EventBus.
 * onMessageEvent then fills the server spinner, and each spinner selection refills the episodes
 * list behind the grid. Parsing only runs while sources is empty, so the first successful parse of
 * a page wins.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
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
import lanrimex.com.cinemax.model.ParcelLink;
import lanrimex.com.cinemax.model.StoredItem;

public class AnimeDetailActivity extends AppCompatActivity {

    /**
     * EventBus messages handled by onMessageEvent. This activity itself posts only SUCCESS; the
     * handler also reacts to the other values.
     */
    public enum Status{
        SUCCESS,ERROR,EPISODE_READY,EPISODE_FAILED,LOAD_FOO_LINK;
    }

    Spinner serverSpinner;
    ImageView poster;
    ImageView posterBackdrop;
    TextView plot;
    TextView rating;
    TextView title;
    TextView date;
    TextView genres;
    TextView status;
    GridView episodeGrid;

    /**
     * One Category per scraped server, each holding its episode links. An empty list means the
     * current page has not been parsed yet, and every parse path checks for that. loadPage clears
     * it.
     */
    ArrayList<Category> sources = new ArrayList<>();
    /**
     * The same list instance backs episodeAdapter and is passed whole to the player. Change it in
     * place and call notifyDataSetChanged; replacing the reference would detach the grid.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    LinearLayout episodesLayout;

    /**
     * Position in sources of the server whose link the page marks "active"; -1 when none was seen.
     * onMessageEvent uses it only when it is below sources.size().
     */
    int selectedSourceIndex = -1;

    Button addFavButton;
    private AdView adView;
    private ArrayAdapter<ParcelLink> episodeAdapter;
    StoredItem anime;
    Menu menu;
    Toolbar toolbar;
    MKLoader loader;
    XWalkView webView;
    TextView lastEpisodeText;

    /**
     * Applies the web settings and a fresh WebClient before each load. sources is cleared before
     * loadUrl so the parse guards of the new page's callbacks are open again.
     */
    void loadPage(String url) {

        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setResourceClient(new WebClient(webView));
        sources.clear();
        webView.loadUrl(url);
    }



        /**
         * Finishes with the shared element return transition after the default back handling.
         */
        @Override
        public void onBackPressed() {
            super.onBackPressed();
            supportFinishAfterTransition();
        }

        /**
         * Pairs with the register call in onCreate; without it EventBus would keep delivering
         * Status events to a destroyed activity.
         */
        @Override
        protected void onDestroy() {
            EventBus.getDefault().unregister(this);
            super.onDestroy();
        }

        /**
         * Binds the views, fills them from the intent's StoredItem, wires the favorite button,
         * spinner and episode grid, then starts the page load and two delayed tasks.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_anime_detail);
            EventBus.getDefault().register(this);
            MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
            adView = ((AdView) findViewById(R.id.ad_view));
            posterBackdrop = (ImageView) findViewById(R.id.poster2);
            episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
            loader = (MKLoader) findViewById(R.id.loader);
            serverSpinner = (Spinner) findViewById(R.id.spinner_servers);
            webView = (XWalkView) findViewById(R.id.webview);
            addFavButton = (Button) findViewById(R.id.add_favorites);
            episodeGrid = (GridView) findViewById(R.id.listview);
            poster = (ImageView) findViewById(R.id.poster);
            plot = (TextView) findViewById(R.id.plot);
            rating = (TextView) findViewById(R.id.rating);
            date = (TextView) findViewById(R.id.date);
            status = (TextView) findViewById(R.id.status);
            genres = (TextView) findViewById(R.id.genres);
            title = (TextView) findViewById(R.id.title);
            lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);

            // The extra must be present; a null here fails at the next line. StoredItem fields are
            // shown under other labels: year as the plot, cast as the air date, country as the
            // genres and key as the status.
            anime = (StoredItem)getIntent().getSerializableExtra("anime");
            plot.setText(anime.year.trim());
            rating.setText(getString(R.string.rating_label) + anime.rating);
            title.setText(anime.title);
            date.setText(getString(R.string.date_aired_label)+anime.cast);
            genres.setText(getString(R.string.genres_anime_label)+anime.country);
            status.setText(getString(R.string.status_anime_label)+anime.key);
            // For the "anime123" source, the aired, status and score lines are overwritten with
            // fixed N/A text.
            if(anime.source.equals("anime123")){
                date.setText("Aired: N/A");
                status.setText("Status: N/A");
                rating.setText("Score: N/A");
            }

            // The last watched episode is stored under the provider URL plus "episode", written by
            // the grid click handler below. An empty default means nothing has been watched yet,
            // and the label stays hidden.
            String lastEp = App.getInstance().prefs.getString(anime.provider+"episode","");
            if(!lastEp.equals("")) {
                String lastWatchedEp = App.getInstance().prefs.getString(anime.provider+"episode","") ;
                lastEpisodeText.setText(getString(R.string.last_episode_watched_mess)+lastWatchedEp);
                lastEpisodeText.setVisibility(View.VISIBLE);
            }

            // Checks the database on every click rather than caching state, so it stays in step
            // with the menu favorite action that toggles the same record.
            addFavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!App.getInstance().downloadDatabase.isFavorite(anime.toMediaItem())) {
                        addFavButton.setText(R.string.favorited_label);
                        App.getInstance().downloadDatabase.insertFavorite(anime.toMediaItem());
                        Snackbar.make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                    } else {
                        addFavButton.setText(R.string.add_fav_label);
                        App.getInstance().downloadDatabase.removeFavorite(anime.toMediaItem());
                        Snackbar.make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(anime.title);
            }

            // In landscape the action bar is hidden. The catch covers getSupportActionBar
            // returning null.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                try {
                    getSupportActionBar().hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // OutOfMemoryError is caught so that an oversized image leaves the backdrop empty
            // instead of crashing the screen.
            try {
                Picasso.with(AnimeDetailActivity.this).load(anime.image).fit().centerCrop().into(posterBackdrop);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            }
            // A placeholder listener: the spinner has no adapter yet, and onMessageEvent replaces
            // this listener before it gives the spinner any items.
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        AnimeDetailActivity.this.episodes.clear();
                        AnimeDetailActivity.this.episodeAdapter.notifyDataSetChanged();
                        AnimeDetailActivity.this.episodes.addAll(sources.get(position).episodes);
                        AnimeDetailActivity.this.episodeAdapter.notifyDataSetChanged();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            try {
                Picasso.with(this).load(anime.image).fit().placeholder(R.drawable.no_icon).centerCrop().into(poster);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            }
            episodeGrid  = (GridView) findViewById(R.id.listview);
            // Records the anime in history, picks the player (PlayerActivityCartoon by default,
            // PlayerActivityAnime for "anime9"), and passes the tapped episode plus the whole list
            // and its index.
            episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    App.getInstance().downloadDatabase.insertHistory(anime.toMediaItem());
                }catch (Exception e){
                    e.printStackTrace();
                }
                Intent intent = new Intent(AnimeDetailActivity.this,PlayerActivityCartoon.class);
                if(anime.source.equals("anime9")){
                    intent =  new Intent(AnimeDetailActivity.this,PlayerActivityAnime.class);
                }else if(anime.source.equals("anime123")){
                    intent = new Intent(AnimeDetailActivity.this,PlayerActivityCartoon.class);
                }

                intent.putExtra("url", episodes.get(position).url);
                intent.putExtra("img_url", anime.image);
                intent.putExtra("movie", anime.toMediaItem());
                intent.putExtra("episode_index",position);
                intent.putParcelableArrayListExtra("episodes",episodes);
                intent.putExtra("title", anime.title+" - episode "+episodes.get(position).name);
                intent.putExtra("episode",episodes.get(position).name);
                intent.putExtra("title_simple", anime.title);
                startActivity(intent);
                // Saved after starting the player under the same key read at the top of onCreate,
                // so the "last episode" label shows it next time.
                String episodeName = episodes.get(position).name;
                App.getInstance().prefs.edit().putString(anime.provider+"episode",episodeName).apply();
            }
        });
            // ArrayAdapter shows each ParcelLink's toString() in rowTextView, backed by the live
            // episodes list.
            episodeAdapter = new ArrayAdapter<ParcelLink>(this, R.layout.simple_gridview_row, R.id.rowTextView,episodes);
            episodeGrid.setAdapter(episodeAdapter);
            episodeGrid.requestFocus();
            AdRequest adRequest = new AdRequest.Builder().build();
            // Ads are requested only for users who are not pro.
            if(!App.getInstance().isProUser){
                adView.loadAd(adRequest);
            }
            // The provider field holds the page URL that is scraped.
            loadPage(anime.provider);

            // nextInt(6) returns 0 to 5, so the notice has a one-in-six chance per visit, and only
            // until the flag is set. The flag is written before the dialog is shown, so it appears
            // at most once even if show() throws after the activity has gone.
            if (new Random().nextInt(6) == 2 && App.getInstance().prefs.getBoolean("shown_security_message_anime", false) == false) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                App.getInstance().prefs.edit().putBoolean("shown_security_message_anime",true).apply();
                                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(AnimeDetailActivity.this).create();
                                dialog.setTitle(getString(R.string.notice_word));
                                dialog.setIcon(R.drawable.ic_action_live_help);
                                dialog.setMessage(getString(R.string.denied_for_security_label));
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                try {
                                    dialog.show();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        },
                        5000);
            }
            // After 500 ms, reflects the stored favorite and history state in the button and menu
            // icons. menu stays null until onCreateOptionsMenu runs; in that case only the button
            // text is updated.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (App.getInstance().downloadDatabase.isFavorite(anime.toMediaItem())) {
                            addFavButton.setText(R.string.favorited_label);
                            if(menu != null){
                                menu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        if (App.getInstance().downloadDatabase.isInHistory(anime.toMediaItem())) {
                            if(menu != null){
                                menu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }, 500);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
            // Kept for the delayed icon update in onCreate.
            this.menu = menu;
            return true;
        }


        /**
         * Runs on the main thread because the parsers post from WebView callbacks.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(final Status event) {
            if (event == Status.SUCCESS) {

                // Spinner labels are the source names in sources order, so spinner position equals
                // the index into sources.
                String []strings = new String[sources.size()];
                for(int i=0;i<sources.size();i++){
                    strings[i] = sources.get(i).name;
                }

                // Replaces the onCreate listener. Selecting a position swaps the episodes list for
                // that source's episodes and refreshes the grid.
                serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            AnimeDetailActivity.this.episodes.clear();
                            AnimeDetailActivity.this.episodes.addAll(sources.get(position).episodes);
                            AnimeDetailActivity.this.episodeAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, strings);
                serverSpinner.setAdapter(spinner_adapter);
                // For example, selectedSourceIndex 2 with three sources selects the third server;
                // with two sources, or with -1, it falls back to the first. The selection fires
                // the listener above, which fills the grid.
                if(selectedSourceIndex != -1 && selectedSourceIndex < sources.size()) {
                    serverSpinner.setSelection(selectedSourceIndex);
                }else{
                    serverSpinner.setSelection(0);
                }
                episodeAdapter.notifyDataSetChanged();

                episodesLayout.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                // This load goes straight to loadUrl, not loadPage, so sources is kept. The
                // WebClient callbacks for the new page therefore skip parsing.
                webView.loadUrl(App.backendServer + "/licence/foo.php");
            } else if (event == Status.ERROR) {
                loader.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.show_not_avail_label, Snackbar.LENGTH_LONG).show();
            } else if (event == Status.EPISODE_READY) {
                loader.setVisibility(View.GONE);

            } else if (event == Status.EPISODE_FAILED) {
                loader.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.ep_not_avail_message, Snackbar.LENGTH_LONG).show();
            } else if(event == Status.LOAD_FOO_LINK){
                webView.loadUrl(App.backendServer + "/licence/foo.php");
            }
        }

        /**
         * The favorite action toggles the record and swaps the icon. The watch action only adds to
         * history and never removes. Home closes the screen.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            switch (id)
            {
                case R.id.action_fav: {
                    if (App.getInstance().downloadDatabase.isFavorite(anime.toMediaItem())) {
                        item.setIcon(R.drawable.love);
                        App.getInstance().downloadDatabase.removeFavorite(anime.toMediaItem());
                        Snackbar.make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                    } else {
                        item.setIcon(R.drawable.ic_action_favorite);
                        App.getInstance().downloadDatabase.insertFavorite(anime.toMediaItem());
                        Snackbar.make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                    }
                }
                return true;
                case R.id.action_watch: {
                    if (!App.getInstance().downloadDatabase.isInHistory(anime.toMediaItem())) {
                        item.setIcon(R.drawable.ic_action_watch_later);
                        App.getInstance().downloadDatabase.insertHistory(anime.toMediaItem());
                        Snackbar.make(findViewById(R.id.main_view), R.string.added_watchlist_lab, Snackbar.LENGTH_SHORT).show();
                    }
                }
                return true;
                case android.R.id.home:
                    AnimeDetailActivity.this.finish();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

    /**
     * Used for "anime123" pages. Every anchor inside the element with id "details" becomes one
     * episode, with its raw href and trimmed text, all under a single source. A page without that
     * element returns quietly, so a later load callback can try again.
     */
    void parseEpisodeLinks(String html){
        if (sources.size() <= 0) {
            Element details = Jsoup.parse(html).getElementById("details");
            if (details == null) {
                return;
            }
            Elements elements = details.getElementsByTag("A");

            Category s = new Category();
            for (Element link : elements) {
                try {
                    String url = link.attr("href");
                    String label = link.text().trim();
                    ParcelLink ds = new ParcelLink();
                    ds.name = label;
                    ds.url = url;
                    s.episodes.add(ds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (s.episodes.size() > 0) {
                if(s.episodes.size() == 1){
                    // For example, one link gives "SOURCE 1  [ 1 File ]" and twelve links give
                    // "SOURCE 1  [ 12 episodes ]".
                    s.name = "SOURCE " + 1 +"  [ "+s.episodes.size()+" File ]";
                }else {
                    s.name = "SOURCE " + 1 +"  [ "+s.episodes.size()+" episodes ]";
                }
                sources.add(s);
            }
            // SUCCESS is posted only when a source was actually added, so a page with no links
            // does not fill the spinner.
            if (sources.size() > 0) {
                EventBus.getDefault().post(Status.SUCCESS);
            }
        }
    }

    /**
     * Used for "anime9" pages. Each server row element becomes one source, made from the anchor
     * inside each of its li items. The href is made absolute by prefixing the site origin.
     */
    void parseServerSources(String html){
        if (sources.size() <= 0) {
            int index = 0;
            for(Element row : Jsoup.parse(html).getElementsByClass("server row")){
                Category s = new Category();
                Elements links = row.getElementsByTag("li");
                if(links.size() >= 1) {
                    for (Element link : links) {
                        try {
                            // An li without an anchor makes aElement null; the exception is caught
                            // and that item is skipped.
                            Element aElement = link.getElementsByTag("a").first();
                            String url ="https://9anime.to"+ aElement.attr("href");
                            String label = aElement.text().trim();
                            ParcelLink ds = new ParcelLink();
                            ds.name = label;
                            ds.url = url;
                            s.episodes.add(ds);
                            // Remember the server whose link is marked active
                            if(aElement.attr("class")!=null&&aElement.attr("class").contains("active")){
                                // index is still the 0-based position this source will take in
                                // sources. For example, after two non-empty rows an active link in
                                // the third row sets 2.
                                selectedSourceIndex = index;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // index counts only rows that produced episodes, so labels run 1, 2, 3 without
                    // gaps and stay aligned with sources positions.
                    if(s.episodes.size()>0) {
                        index++;
                        // Movies are labelled by file count and series by episode count.
                        if(anime.isMovie()){
                            s.name = "SOURCE " + (index) + "  [ " + s.episodes.size() + " File ]";
                        }else {
                            s.name = "SOURCE " + (index) + "  [ " + s.episodes.size() + " episodes ]";
                        }
                        sources.add(s);
                    }
                }
            }
            if (sources.size() > 0) {
                EventBus.getDefault().post(Status.SUCCESS);
            }

        }
    }

    /**
     * Both the frame-loaded and the load-finished callbacks run the same extraction. Whichever
     * first yields a parseable page fills sources, and later calls stop at the size check.
     */
    class WebClient extends XWalkResourceClient {
        boolean initialized = false;
        public WebClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            // Read the rendered page HTML and parse it until sources are found
            if (sources.size() <= 0 && webView != null) {
                // The script returns the innerHTML of the root element. unescapeJava turns
                // backslash escape sequences in the returned value back into characters before
                // Jsoup parses it.
                webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()",
                        new ValueCallback<String>() {
                            void onHtmlReceived(String html) {
                                // Results shorter than 100 characters are treated as a page not
                                // yet rendered, and are ignored.
                                if(html != null && html.length() >= 100){
                                    // Checked again because another callback may have filled
                                    // sources while the script was running.
                                    if (sources.size() <= 0) {
                                        String data = null;
                                        try {
                                            data = StringEscapeUtils.unescapeJava(html);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        if(anime.source.equals("anime9")){
                                            parseServerSources(data);
                                        }else if(anime.source.equals("anime123")){
                                            parseEpisodeLinks(data);
                                        }
                                    }

                                }

                            }

                            @Override
                            public void onReceiveValue(String value) {
                                onHtmlReceived(value);
                            }
                        });

            }
        }
        /**
         * Same extraction as onDocumentLoadedInFrame, as a second chance once the whole load has
         * finished.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (sources.size() <= 0 && webView != null) {
               webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()",
                        new ValueCallback<String>() {
                            void onHtmlReceived(String html) {
                                if(html != null && html.length() >= 100){
                                    if (sources.size() <= 0) {
                                        String data = null;
                                        try {
                                            data = StringEscapeUtils.unescapeJava(html);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        if(anime.source.equals("anime9")){
                                            parseServerSources(data);
                                        }else if(anime.source.equals("anime123")){
                                            parseEpisodeLinks(data);
                                        }
                                    }

                                }

                            }

                            @Override
                            public void onReceiveValue(String value) {
                                onHtmlReceived(value);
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
