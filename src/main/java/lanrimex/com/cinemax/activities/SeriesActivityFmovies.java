/*
 * Shows one series and its episodes by scraping web pages in an embedded XWalkView. The series
 * page is loaded first, and when it finishes loading, injected JavaScript returns the episode
 * markup, which jsoup parses into ParcelLink items. A SUCCESS ResultState posted on EventBus then
 * fills the list on the main thread. Tapping an episode loads its page with fetchingLinks set, so
 * the same resource client instead collects the page's script links, builds KeyValue choices and
 * opens a dialog. The chosen link travels through the shared preference "actual_stream_url_ser" to
 * the Play and Download buttons, and Play opens WebPlayerActivity.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.ParcelLink;

public class SeriesActivityFmovies extends AppCompatActivity {
    private ArrayAdapter<ParcelLink> episodeAdapter;
    MKLoader loader;
    ListView episodeList;
    ImageView posterView,backdropView;
    XWalkView webView;
    String streamUrl = "";
    Toolbar toolbar;
    LinearLayout episodesLayout;
    MediaItem movie;
    /**
     * Filled by the episode scrape callback and wrapped directly by episodeAdapter, so its order
     * is the order shown in the list. Its size also gates whether the episode scrape runs again.
     */
    ArrayList<ParcelLink> episodes  = new ArrayList<>();
    /**
     * Each SUCCESS event appends one category named "SOURCE 1" that holds this same episodes list.
     */
    ArrayList<Category>   sources   = new ArrayList<>();
    /**
     * Decides which scraper onDocumentLoadedInFrame runs. It becomes true on the first episode tap
     * and is not reset afterwards, so every later page load goes to extractStreamLinks.
     */
    boolean fetchingLinks = false;
    boolean hasStreamLinks = false;
    /**
     * Raw link strings taken from the current episode page. A non-empty list makes repeated
     * extraction a no-op until the next episode tap clears it.
     */
    ArrayList<String> rawLinks = new ArrayList<>();
    /**
     * Label/URL pairs offered in the stream dialog. Each value carries the "freeflix_embed" marker
     * appended during extraction.
     */
    ArrayList<KeyValue> streamLinks = new ArrayList<>();
    int selectedStream = 0;
    TextView lastEpisodeText;
    /**
     * List position of the last tapped episode, with -1 meaning none yet. A repeat tap on the same
     * position reuses streamLinks instead of reloading the page.
     */
    int selectedEpisode= -1;
    int selectedSourceIndex = 0;
    private AdView adView;

    /**
     * Outcome events delivered through EventBus to onMessageEvent, which hides the loader for each
     * and shows episodes or an error message.
     */
    public static enum ResultState {
        SUCCESS,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED
    }
    /**
     * Asks the page for the concatenated outerHTML of every script element and turns the result
     * into streamLinks, then opens the dialog.
     */
    void extractStreamLinks(){
        // onDocumentLoadedInFrame fires once per frame, so this guard stops a second extraction
        // once one frame already produced links.
        if(rawLinks.size() > 0)return;
        webView.evaluateJavascript("(function()\n" +
                        "{\n" +
                        "    var val = '';\n" +
                        "  var x = document.getElementsByTagName('SCRIPT');\n" +
                        "  for(var i=0; i<x.length; i++)\n" +
                        "    {\n" +
                        "      val = val + x[i].outerHTML;\n" +
                        "    }\n" +
                        "    return val;\n" +
                        "\n" +
                        "})()"
                , new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        processScripts((String)o);
                    }
                    public void processScripts(String all){
                        // Checked again inside the callback because several evaluations can be in
                        // flight before the first one adds links.
                        if(rawLinks.size() > 0)return;
                        // Results under 10000 characters are taken as a page without the link
                        // scripts, so the method returns and the loader stays visible.
                        if(all == null || all.length() < 10000)return;
                        String scripts = "";
                        try {
                           // The script result comes back as a quoted, escaped string literal.
                           // Unescaping restores real quotes and newlines so jsoup can parse the
                           // tags.
                           scripts = StringEscapeUtils.unescapeJava(all);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        org.jsoup.select.Elements scriptElements = org.jsoup.Jsoup.parse(scripts).getElementsByTag("SCRIPT");
                        if (scriptElements.size() >= 1) {
                            for (org.jsoup.nodes.Element e: scriptElements){
                                // Only script bodies that contain "link_server_f1" are split for
                                // links.
                                if (e.data().contains("link_server_f1")){
                                    // Strips the tag text and literal \n and \t sequences, then
                                    // splits the body into statements on semicolons.
                                    String[] parts = e.data().replace("</script>", "").replace("<script>","").replace("\\n", "").replace("\\t", "").trim().split(";");
                                    for(String part : parts){
                                        if (part.length() >= 10){
                                            try {
                                                String link = part.split("\"")[1];
                                                if(link.startsWith("//"))link = "http:" + link;
                                                rawLinks.add(link);
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            if (rawLinks.size() == 0) return;
                            String freeflixEmbedLink = "";
                            for (String s : rawLinks){
                                // A link qualifies if it contains "embed" in one of three casings
                                // or one host name, and does not contain the excluded substring.
                                if ((s.contains("embed") || s.contains("Embed") || s.contains("EMBED") || s.contains("streamango")) && !s.contains("fmovie")){
                                    // These four hosts are skipped even when they qualify. The
                                    // host named in the previous check is in this list too, so it
                                    // is never added.
                                    if (s.contains("thevideo.me") || s.contains("vidlox.tv") || s.contains("kingvid.tv") || s.contains("streamango")) continue;
                                    KeyValue keyVal =  new KeyValue();
                                    try{
                                            keyVal.key = s.split("/")[2].toUpperCase();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        keyVal.key = "AUTO";
                                    }
                                    // The marker tells the dialog buttons that this is a page for
                                    // WebPlayerActivity rather than a downloadable file. Play
                                    // strips it before use.
                                    s+= "freeflix_embed";
                                    keyVal.value = s;
                                    streamLinks.add(keyVal);
                                }

                                // If several links contain "streaming.php", the last one wins and
                                // becomes the AUTO entry.
                                if (s.contains("streaming.php")){
                                    freeflixEmbedLink = s;
                                }
                            }
                            loader.setVisibility(View.GONE);
                            // The AUTO entry is added even when no streaming.php link was found.
                            // Its value is then just the marker, which Play turns into an empty
                            // link and answers with the "change server" message.
                            KeyValue keyVal =  new KeyValue();
                            keyVal.key = "AUTO";
                            keyVal.value = freeflixEmbedLink+"freeflix_embed";
                            streamLinks.add(keyVal);

                            // Reversing moves the AUTO entry, which was added last, to the top of
                            // the dialog.
                            if(streamLinks.size() > 0)Collections.reverse(streamLinks);
                            if (streamLinks.size() > 0) {
                                hasStreamLinks = true;
                                showStreamDialog(streamLinks);
                            }


                        }
                    }
        });


    }
    /**
     * Used for the series page. It installs the resource client that drives all scraping and
     * clears episodes so the episode scrape's size guards let it run.
     */
    void loadPage(String url){
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PlayerResourceClient(webView));
        episodes.clear();
        webView.loadUrl(url);

    }
    /**
     * Only labels are shown. The picked value is written to a preference rather than a field, and
     * each button reads it back from there.
     */
    void showStreamDialog(final List<KeyValue> stream_list){
        final CharSequence  []items = new CharSequence[stream_list.size()];
        for(int i=0; i<stream_list.size();i++){
            items[i] = stream_list.get(i).key;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // selectedEpisode is the zero-based list position, so tapping the first row titles the
        // dialog "Episode0".
        builder.setTitle(getString(R.string.select_link_label) + " - "+"Episode"+selectedEpisode);
        // Passing -1 leaves no item preselected, so the preference stays empty until the user taps
        // a choice.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                selectedStream = item;
                App.getInstance().prefs.edit().putString("actual_stream_url_ser", stream_list.get(item).value).apply();
            }
        });

        // Every entry built by extractStreamLinks carries the marker, so for those lists this
        // shows the cannot-download toast. Unmarked links only dismiss the dialog.
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                String link = App.getInstance().prefs.getString("actual_stream_url_ser", "");
                // Values shorter than 10 characters, including the empty default, count as no
                // selection.
                if (link.length() < 10){
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                }
                else {

                        if (link.contains("freeflix_embed")){
                            Toast.makeText(getBaseContext(), getString(R.string.content_cannot_be_downloaded), Toast.LENGTH_LONG).show();
                        }else{
                            d.dismiss();
                        }
                }
            }
        });

        // A marked link has its marker removed and opens in WebPlayerActivity. For example, an
        // AUTO value of only "freeflix_embed" becomes empty and gets the episode-not-available
        // message instead.
        builder.setNegativeButton("PLay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                String link = App.getInstance().prefs.getString("actual_stream_url_ser", "");
                if (link.length() < 10){
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                }
                else {

                        if (link.contains("freeflix_embed")){
                            link = link.replace("freeflix_embed", "");
                            if (link.isEmpty()){
                                Snackbar.make(findViewById(R.id.main_view), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_SHORT).show();
                                return;
                            }
                            Intent i = new Intent(SeriesActivityFmovies.this, WebPlayerActivity.class);
                            i.putExtra("url", link);
                            startActivity(i);
                        }else{
                            d.dismiss();
                            // Clearing the preference here means a later press without a new
                            // selection gets the select-a-link message.
                            App.getInstance().prefs.edit().putString("actual_stream_url_ser", "").apply();
                        }


                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing on every dismissal keeps a choice from one dialog from carrying over to
                // the next.
                App.getInstance().prefs.edit().putString("actual_stream_url_ser", "").apply();
            }
        });

        builder.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the spinner when returning from another activity, such as the web player.
        if (loader != null)loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        // Drops the view reference after clearing its cache and pausing timers. Resource callbacks
        // check for null, so any that arrive later do nothing.
        try{
            if(webView != null) {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        }catch (Exception e){
            e.printStackTrace();
            webView = null;
        }


        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_fmovies);
        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        Intent i = getIntent();
        // The "movie" extra is required. Its provider value is both the page URL loaded below and
        // the prefix of the last-episode preference key.
        movie = (MediaItem) i.getSerializableExtra("movie");
        // The key is provider plus "episode". The episode click handler writes the tapped
        // episode's name under it.
        if (!App.getInstance().prefs.getString(movie.getProvider()+"episode", "").equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getProvider()+"episode", ""));
        }
        try {
            // A failed history insert is only logged, so the screen still opens.
            App.getInstance().downloadDatabase.insertHistory(movie);
        }catch (Exception e){
            e.printStackTrace();

        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            // In landscape the toolbar is hidden to leave room for content.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                getSupportActionBar().hide();
            }

        }
        // Registers for ResultState events, which onDestroy unregisters.
        EventBus.getDefault().register(this);
        loader = (MKLoader) findViewById(R.id.loader);
        posterView = (ImageView) findViewById(R.id.poster);
        backdropView = (ImageView) findViewById(R.id.poster2);
        webView = (XWalkView)findViewById(R.id.webview);

        try {
            // Poster and backdrop both load the same image. OutOfMemoryError is caught so a failed
            // decode leaves the view empty instead of crashing.
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(posterView);
        }
        catch (OutOfMemoryError  e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImage()).fit().centerCrop().into(backdropView);
        }
        catch (OutOfMemoryError  e) {
            e.printStackTrace();
        }
        episodeList = (ListView) findViewById(R.id.listview);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the same row again after links were found reopens the dialog without
                // reloading the page.
                if (selectedEpisode == position && streamLinks.size() > 0){
                    showStreamDialog(streamLinks);
                }else {
                    selectedEpisode = position;
                    // Resetting streamLinks and rawLinks lets the extraction guards pass for the
                    // new page. fetchingLinks sends that page's load events to extractStreamLinks.
                    streamLinks.clear();
                    fetchingLinks = true;
                    rawLinks.clear();
                    loader.setVisibility(View.VISIBLE);
                    webView.loadUrl(episodes.get(position).url);
                    try {
                        App.getInstance().downloadDatabase.insertHistory(movie);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // Saves the tapped episode's name so the next visit shows it as the last
                    // watched.
                    App.getInstance().prefs.edit().putString(movie.getProvider() + "episode", episodes.get(position).name).apply();

                }
            }
        });

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Ads are requested only for users who are not pro.
        if (!App.isProUser){
            adView.loadAd(adRequest);
        }

        // The provider value is used directly as the series page URL.
        loadPage(movie.getProvider());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }

    /**
     * Runs on the main thread because the event is posted from a web view callback, and the list
     * and views can only be touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultState success) {
        if (success == ResultState.SUCCESS) {
            // Reverses the scraped order in place. The adapter wraps this same list, so the
            // reversed order is what appears.
            Collections.reverse(episodes);
            Category category = new Category();
            category.episodes = episodes;
            category.name = "SOURCE 1";
            sources.add(category);
            episodeAdapter = new ArrayAdapter<ParcelLink>(this, R.layout.simple_row_2, R.id.rowTextView, episodes);
            episodeList.setAdapter(episodeAdapter);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            episodeList.requestFocus();
            // Navigates away once episodes are shown. Because episodes is no longer empty, any
            // scrape triggered by the new page returns early.
            if (webView != null)webView.loadUrl(App.fooLink);
        }else  if (success == ResultState.ERROR) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
        }
        else if (success == ResultState.EPISODE_READY){
            loader.setVisibility(View.GONE);

        }else if (success == ResultState.EPISODE_FAILED){
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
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
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Hooks page and frame load events of the web view and decides which scraper runs, using the
     * activity's fetchingLinks and episodes state.
     */
    class PlayerResourceClient extends XWalkResourceClient {
        boolean pageLoaded=false;
        public PlayerResourceClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            if(webView != null) {
                if(fetchingLinks){
                    extractStreamLinks();
                }
                else{
                    // The episode scrape is skipped once more than one episode is known. With
                    // exactly one, processEpisodes still returns because the list is not empty.
                    if(episodes.size() <= 1) {
                        webView.evaluateJavascript("(function()\n" +
                                        "{\n" +
                                        "    var val = '';\n" +
                                        "  var x = document.getElementsByClassName('eps');\n" +
                                        "  for(var i=0; i<x.length; i++)\n" +
                                        "    {\n" +
                                        "      val = val + x[i].outerHTML;\n" +
                                        "    }\n" +
                                        "    return val;\n" +
                                        "\n" +
                                        "})()"
                                , new ValueCallback() {
                                    @Override
                                    public void onReceiveValue(Object o) {
                                        processEpisodes((String) o);
                                    }

                                    public void processEpisodes(String all) {
                                        if(episodes.size() > 0) return;
                                        // Results under 1000 characters are taken as a page
                                        // without the episode block and ignored.
                                        if(all == null || all.length() < 1000)return;
                                        String episodesList = "";
                                        try {
                                            episodesList = StringEscapeUtils.unescapeJava(all);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        // Both branches below read the list from the second "eps"
                                        // block. With two or more blocks the result is the same,
                                        // and with one block nothing is added.
                                        org.jsoup.select.Elements episodeElements = org.jsoup.Jsoup.parse(episodesList).getElementsByClass("eps");
                                        if (episodeElements.size() >= 1) {

                                            try {
                                                if (episodeElements.size() > 2) {
                                                    org.jsoup.select.Elements li = episodeElements.get(1).getElementsByTag("ul").get(0).getElementsByTag("li");
                                                    for (org.jsoup.nodes.Element li2 : li) {
                                                        ParcelLink episode = new ParcelLink();
                                                        org.jsoup.nodes.Element a = li2.getElementsByTag("a").get(0);
                                                        // Each episode URL is built from a fixed site root
                                                        // plus the anchor's href.
                                                        String link = "https://fmovies.io" + a.attr("href");
                                                        // Takes the text after the last "Episode". For
                                                        // example, "Season 2 Episode 5" gives "Episode 5",
                                                        // while text without "Episode" is kept whole after
                                                        // the prefix.
                                                        String[] split = a.text().trim().split("Episode");
                                                        episode.name = "Episode " + split[split.length-1].trim();
                                                        episode.url = link;
                                                        episodes.add(episode);

                                                    }
                                                } else if (episodeElements.size() > 1) {
                                                    org.jsoup.select.Elements li = episodeElements.get(1).getElementsByTag("ul").get(0).getElementsByTag("li");
                                                    for (org.jsoup.nodes.Element li2 : li) {
                                                        ParcelLink episode = new ParcelLink();
                                                        org.jsoup.nodes.Element a = li2.getElementsByTag("a").get(0);
                                                        String link = "https://fmovies.io" + a.attr("href");
                                                        String[] split =  a.text().trim().split("Episode");
                                                        episode.name = "Episode " + split[split.length-1].trim();
                                                        episode.url = link;
                                                        episodes.add(episode);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                            }
                                            // SUCCESS is posted only when at least one episode was
                                            // found. Otherwise no event is posted.
                                            if (episodes.size() > 0) {
                                                try {
                                                    EventBus.getDefault().post(ResultState.SUCCESS);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                });
                        super.onDocumentLoadedInFrame(view, frameId);
                    }
                }
            }
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // While no episodes are known, the spinner is hidden when the page finishes loading.
            // After that, hiding it is left to the scrape callbacks and events.
            if (episodes.size() < 1) loader.setVisibility(View.GONE);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);}
    }
}
