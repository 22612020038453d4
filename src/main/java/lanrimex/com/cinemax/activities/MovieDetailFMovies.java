/*
 * Shows a detail screen for one movie or series item passed in the intent. Metadata comes from the
 * OMDb API, while the item's provider page loads in a Crosswalk web view that is scraped for
 * playable stream links. SourceWebClient reads the page HTML after loads, fills streamLinks and
 * posts a LoadResult on EventBus. onMessageEvent then reveals the play area, and a tap on it opens
 * showStreamChooser. The chooser keeps the picked URL in the shared preference "actual_stream_url"
 * and hands it to the in-app player, an external player, a web player or the download manager.
 * onCreate must run first, because it sets movie and every view that these callbacks write into.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;

/**
 * Screen state is spread over package-private fields that the Volley callbacks, web-view
 * callbacks, EventBus handler and dialog listeners all read and write. Every one of them runs on
 * the main thread, so no locking is used.
 */
public class MovieDetailFMovies extends AppCompatActivity {

    Button subscribeButton, favoritesButton, watchLaterButton, allSeasonButton, imdbButton;
    Menu optionsMenu;
    private AdView adView;
    InterstitialAd interstitialAd;
    XWalkView webView;
    /**
     * Event type posted by SourceWebClient. SUCCESS means streamLinks holds at least one entry.
     * ERROR is posted only by the SOURCE-tag scan when it finds nothing.
     */
    public enum LoadResult {SUCCESS, ERROR}
    Toolbar toolbar;
    LinearLayout trailerLayout, movieLayout;
    /**
     * Deserialized from the "movie" intent extra in onCreate. Almost every method dereferences it
     * without a null check, so the caller must always supply it.
     */
    MediaItem movie;
    MKLoader playLoader;
    TextView imdbText, totalSeasonsText, pgRatingText, infoText, castText, writersText, directorText, boxOfficeText, ratingText, productionText, plotText, qualityText, moreText, movieTitleText, movieTitleButton;
    ImageView smallImage, bigPoster;
    MKLoader subLoader;
    ImageButton favButton;
    /**
     * licensed becomes true on the first SUCCESS event, and the one-minute timeout dialog checks
     * it. isLandscape is fixed in onCreate and picks between the long and compact info text
     * layouts.
     */
    boolean expanded = false, licensed = false, isLandscape = false;
    /**
     * seriesQuery is set only when the title mentions a season, and it serves as the fallback
     * subtitle query. imdbId stays null until OMDb answers, and callers treat it as usable only
     * when it is longer than two characters.
     */
    String seriesQuery = "", imdbId=null;
    boolean isSeries=false;
    String posterUrl="";
    String apiKey = "YOUR_YOUTUBE_API_KEY";
    /**
     * Index picked in the chooser, or -1 before any pick. It is passed to the in-app player
     * alongside the full link list.
     */
    int selectedIndex = -1;
    /**
     * Filled by fetchTrailerId. While it is empty, a tap on the trailer area does nothing.
     */
    String trailerVideoId = "";
    /**
     * Makes sure reportAddSuccess runs at most once per activity instance, however often the
     * chooser is opened.
     */
    boolean mediaInitialized = false;
    String logTag = "TAGG";
    /**
     * Each entry maps a display label (key) to a URL (value). Both scans in SourceWebClient append
     * to it and nothing here clears it. Values ending in the "freeflix_embed" marker are embed
     * pages, not direct media.
     */
    ArrayList<KeyValue> streamLinks = new ArrayList<>();
    String caption = "";
    boolean resumed = false;
    ArrayList<String> linkUrls = new ArrayList<>();
    boolean paused=false;
    /**
     * Set once any scan has produced links. After that, onDocumentLoadedInFrame stops scanning.
     */
    boolean serverLinksFound = false;
    boolean pageLoaded = false;
    /**
     * Requests a fresh interstitial. It is called at startup, after each interstitial closes, and
     * from onResume when none is loaded.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Builds an OMDb query from the item's title and fills the detail views from the JSON answer.
     * When the answer is short or the request fails, it falls back to the data already in movie.
     */
    void loadMovieDetails(){
        ArrayList<String> tagsSTitle = new ArrayList<>();
        String searchTitle = "", limit="";
        // A title ending in ")" is taken to end with a parenthesised year. For "Heat (1995)" the
        // last six characters are "(1995)", which becomes "1995" once the brackets are removed.
        // The search title then comes from movie.computeKey.
        if (movie.getTitle().endsWith(")")) {
            String year = movie.getTitle().substring(movie.getTitle().length() - 6);
            limit = year.replace("(", "").replace(")", "").trim();
            searchTitle = movie.computeKey();
        } else {
            searchTitle = movie.getTitle();
            limit="";
        }
        // The year is sent only when App.isNumeric accepts it with argument 4. Otherwise the y
        // parameter goes out empty.
        if(!App.isNumeric(limit,4)){
            limit="";
        }
        String url = "http://www.omdbapi.com/?t=" + Uri.encode(searchTitle) + "&y=" + limit + "&plot=full&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        // A title that mentions a season switches to a query on computeKey with no year, records
        // that key in seriesQuery and marks the item as a series.
        if (movie.getTitle().contains("season") || searchTitle.contains("Season") || searchTitle.contains("SEASON")) {
            String area = movie.computeKey();
            url = "http://www.omdbapi.com/?t=" + Uri.encode(area) + "&plot=full&r=json&apikey=YOUR_OMDB_API_KEY";
            seriesQuery = area;
            isSeries = true;
        }
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        JsonObjectRequest jsonRObject = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("ACTIVITY_DETAIL",response.toString());
                // A body under 100 characters is treated as no match. The plot view then shows the
                // year, the cast view shows the stored cast, and the poster comes from the item's
                // own image.
                if(response.toString().length()<100){
                    try {
                        plotText.setText(movie.getYear());
                        castText.setText(movie.getCast());
                        try {
                            Picasso.with(MovieDetailFMovies.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }
                    }catch (Exception ex){ex.printStackTrace();}
                }else {
                    try {
                        String description = "";
                        // Plot and Actors are read in their own try blocks, so a missing key only
                        // falls back for that one field. A missing key among the fields read next
                        // throws to the outer catch, and every view set after that point is left
                        // unchanged.
                        try {
                            description = response.getString("Plot");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            plotText.setText(movie.getYear());
                        }

                        String cast = "";
                        try {
                            cast = response.getString("Actors");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            castText.setText(movie.getCast());
                        }
                        String released = response.getString("Released");
                        String runtime = response.getString("Runtime");
                        String gendre = response.getString("Genre");
                        String pgRating = response.getString("Rated");
                        // An R or X rating marks the item as adult. The play handler in onCreate
                        // then blocks playback while the "parental_control" preference is on.
                        if(pgRating!=null && pgRating.equals("R") || pgRating.equals("r") || pgRating.equals("x") || pgRating.equals("X")){
                            movie.setAdult(true);
                        }
                        String director = response.getString("Director");
                        String writters = response.getString("Writer");
                        String posterURL = response.getString("Poster");
                        // Stored in the field because the IMDb button and menu item, the subtitle
                        // search, the poster URL and the player extras all reuse it.
                        imdbId = response.getString("imdbID");
                        try{
                            String imdbRating = response.getString("imdbRating");
                            imdbText.setText(imdbRating+" | ");
                        }catch(JSONException e){e.printStackTrace(); imdbText.setText("N/A");}
                        String boxOffice = "N/A";
                        String production = "N/A";
                        // Poster requested from the OMDb image endpoint at a height of 600 pixels.
                        // The play handler and the all-seasons button copy it into the item's
                        // image.
                        posterUrl="http://img.omdbapi.com/?i="+imdbId+"&apikey=YOUR_OMDB_API_KEY&h=600";
                        // Series show a total-seasons line, and the view is hidden when the key is
                        // missing. Movies read Production and BoxOffice instead, and both fall
                        // back to "N/A" if either key is missing.
                        if(movie.isSeries()){

                            try{
                                String seasons = response.getString("totalSeasons");
                                totalSeasonsText.setText("Total Seasons: "+seasons);
                            }catch(JSONException e){e.printStackTrace();totalSeasonsText.setVisibility(View.GONE);}

                        }else {
                            try {
                                production = response.getString("Production");
                                boxOffice = response.getString("BoxOffice");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                production = "N/A";
                                boxOffice = "N/A";
                            }
                        }
                        // Portrait shows a four-line block. Landscape shows one compact line plus
                        // a separate rating view.
                        if(!isLandscape){
                            String infoMess = "Release date: "+released+"\nDuration: "+runtime+"\nGenre: "+gendre+"\nRated: "+pgRating ;
                            infoText.setText(infoMess);
                        }else {
                            try {
                                // Keeps only the last space-separated token of the release date,
                                // so "14 Dec 1995" becomes "1995". Short or space-free values pass
                                // through unchanged.
                                if (released != null && released.length() > 5 && released.contains(" ")) {
                                    String[] splits = released.split(" ");
                                    released = splits[splits.length - 1];
                                }
                            }catch (Exception ex){ex.printStackTrace();}
                            String infoMess = released+" | "+runtime+" | "+gendre+"  ";
                            infoText.setText(infoMess);
                            pgRatingText.setText(pgRating);
                        }

                        // The IMDb id becomes the item's id, and the in-app player later receives
                        // it as the "imdbID" extra.
                        movie.setId(imdbId);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writters);
                        boxOfficeText.setText(boxOffice);
                        plotText.setText(description);
                        castText.setText(cast);
                        try {
                            Picasso.with(MovieDetailFMovies.this).load(posterUrl).fit().centerCrop().into(bigPoster);
                        }catch (OutOfMemoryError error){error.printStackTrace();}
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even when parsing stopped partway. Subtitles are searched only for
                    // non-series items while the "captions" preference (default true) is on. The
                    // search uses the IMDb id when one was found, otherwise seriesQuery.
                    boolean showSubs = App.getInstance().prefs.getBoolean("captions", true);
                    if(showSubs && !movie.isSeries()){
                        if(imdbId!=null && imdbId.length()>2) {
                            App.getInstance().searchSubtitlesByName(imdbId);
                        }else {
                            App.getInstance().searchSubtitlesByName(seriesQuery);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DETAIL_ACTIVITY", "Error: " + error.getMessage());
                try {
                    plotText.setText(movie.getYear());
                    castText.setText(movie.getCast());
                    try {
                        Picasso.with(MovieDetailFMovies.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                    } catch (OutOfMemoryError error1) {
                        error1.printStackTrace();
                    }
                }catch (Exception ex){ex.printStackTrace();}
            }
        });
        // Queued under the "MOVIES_SEARCH" tag, the same tag the trailer request uses.
        App.getInstance().addRequest(jsonRObject,"MOVIES_SEARCH");
    }
    /**
     * Points the layout's XWalkView at a provider page and installs the scraping client.
     * JavaScript must be on because the client reads the live DOM through evaluateJavascript.
     * File-URL access and script-opened windows are turned off.
     */
    void loadWebUrl(String url){
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new SourceWebClient(webView));

        if(webView!=null){
            webView.loadUrl(url);
        }

    }
    /**
     * Scrapes stream links from whatever the web view loads, using two separate scans. One scan
     * reads SOURCE tags when a load finishes. The other reads links assigned in a SCRIPT block
     * when a frame's document is ready.
     */
    class SourceWebClient extends XWalkResourceClient{
        boolean documentLoaded = false;
        /**
         * URLs pulled from the script block. Once it is non-empty, the frame scan does nothing
         * more for this client.
         */
        ArrayList<String> sourceUrls = new ArrayList<>();
        public SourceWebClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // The licence page ("foo") is not scanned for video sources
            if(!url.contains("foo")) {
                    // evaluateJavascript hands back the HTML as an escaped string literal, so it
                    // is unescaped with unescapeJava before Jsoup parses it. A failure to unescape
                    // drops this load silently.
                    MovieDetailFMovies.this.webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            // Results under 100 characters are ignored, and no event is posted for
                            // them.
                            if (s != null && s.length() >= 100) {
                                String content;
                                try {
                                    content = StringEscapeUtils.unescapeJava(s);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Elements mySources = Jsoup.parse(content).getElementsByTag("SOURCE");
                                for (Element e : mySources) {
                                    String src = e.attr("src");
                                    // The label gains a "p" suffix, so "720" becomes "720p". For
                                    // labels containing "auto", every "p" is then removed, so
                                    // "auto" becomes "autop" and then "auto" again.
                                    String label = e.attr("label")+"p";
                                    if(label.contains("auto")){
                                        label = label.replace("p","");
                                    }
                                    KeyValue item = new KeyValue();
                                    item.key=label;
                                    item.value=src;
                                    streamLinks.add(item);
                                }
                                // The check covers the whole shared list, so links found by an
                                // earlier scan also count. Each finished load posts SUCCESS when
                                // the list is non-empty and ERROR when it is empty.
                                if(streamLinks.size()>0){
                                    serverLinksFound = true;
                                    try{
                                        EventBus.getDefault().post(LoadResult.SUCCESS);
                                    }catch (Exception ex){ex.printStackTrace();}
                                }
                                else {
                                    try{EventBus.getDefault().post(LoadResult.ERROR);}catch (Exception ex){ex.printStackTrace();}
                                }
                            }
                        }
                    });
            }

        }
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            // Skipped after the web view is released, or once this client already collected script
            // URLs. The callback can fire once for each frame.
            if(webView==null || sourceUrls.size()>0){return;}

                webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                        // Checked again inside the asynchronous callback, because another frame or
                        // the SOURCE scan may have finished in the meantime.
                        if (sourceUrls.size()>0 || serverLinksFound) {return;}

                        // Documents under 10000 characters are not scanned, which skips small
                        // frames.
                        if (s != null && s.length() >= 10000) {
                            String content;
                            try {
                                content = StringEscapeUtils.unescapeJava(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            Elements mySources = Jsoup.parse(content).getElementsByTag("SCRIPT");

                            if (mySources.size() >= 1) {
                                for (Element e : mySources) {
                                    if(e.data().contains("link_server_f1")){
                                        // Strips script tags and the two-character sequences
                                        // backslash-n and backslash-t, then splits the script into
                                        // statements on semicolons.
                                        String[] splits = e.data().replace("</script>","").replace("<script>","").replace("\\n","").replace("\\t","").trim().split(";");
                                        for(String x : splits){
                                            if(x.length()>=10){
                                                try {
                                                    String js = x.split("\"")[1];
                                                    if(js.startsWith("//")){js = "http:"+js;}
                                                    sourceUrls.add(js);
                                                }catch (Exception ex){ex.printStackTrace();}
                                            }
                                        }
                                    }
                                }
                                // Without script URLs, no event is posted at all. The one-minute
                                // dialog is then the only feedback.
                                if(sourceUrls.size()==0){
                                    return;
                                }
                                // The last "streaming.php" link becomes the AUTO entry
                                String streamangoUrl = "";
                                for(String src : sourceUrls){

                                    if((src.contains("embed") || src.contains("Embed") || src.contains("EMBED") ||  src.contains("streamango") ) && !src.contains("fmovie")){
                                        if(src.contains("thevideo.me") || src.contains("vidlox.tv") || src.contains("kingvid.tv") || src.contains("streamango") ){continue;}

                                        KeyValue item = new KeyValue();
                                        try {
                                            String server = src.split("/")[2];
                                            item.key=server.toUpperCase();
                                        } catch (Exception ex){ex.printStackTrace();item.key="AUTO";}
                                        // The marker tells the chooser to open this link in
                                        // WebPlayerActivity and to refuse downloading it.
                                        src+="freeflix_embed";
                                        item.value=src;
                                        streamLinks.add(item);
                                    }
                                    // When several URLs contain "streaming.php", the last one
                                    // wins. That URL may also have been added above as an embed
                                    // entry.
                                    if(src.contains("streaming.php")){streamangoUrl = src;}
                                }

                                // The AUTO entry is appended last on purpose, because the list is
                                // reversed next.
                                if(streamangoUrl.length()>0){
                                KeyValue item = new KeyValue();
                                item.key="AUTO";
                                item.value=streamangoUrl+"freeflix_embed";
                                streamLinks.add(item);
                                }

                                if(streamLinks.size()>0){
                                    // Reversing moves AUTO to the front. For example [A, B, AUTO]
                                    // becomes [AUTO, B, A]. Entries added earlier by the SOURCE
                                    // scan are reordered too.
                                    Collections.reverse(streamLinks);
                                }
                                // This scan posts only SUCCESS. An empty result sends no ERROR.
                                if(streamLinks.size()>0){
                                    serverLinksFound = true;
                                    try{
                                        EventBus.getDefault().post(LoadResult.SUCCESS);
                                    }catch (Exception ex){ex.printStackTrace();}
                                }
                            }
                        }
                    }
                });

            // The parent handler runs after the asynchronous scan has been started.
            super.onDocumentLoadedInFrame(view, frameId);
        }

    }

    /**
     * Opens a single-choice dialog over the given links. The buttons act on the URL saved to
     * preferences, not on the dialog's own selection state.
     */
    void showStreamChooser(final List<KeyValue> streams) {
        // The first time the chooser opens with links, the item is reported once through
        // App.reportAddSuccess.
        if(streamLinks.size()>0 && !mediaInitialized){
            App.getInstance().reportAddSuccess(movie);
            mediaInitialized = true;
        }
        final CharSequence[] cs = new CharSequence[streams.size()];
        for (int i = 0; i < streams.size(); i++) {
            cs[i] = streams.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_link_label));
        // No item is preselected (-1). Each tap saves the chosen URL at once under
        // "actual_stream_url", which both buttons read back.
        builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                App.getInstance().prefs.edit().putString("actual_stream_url",streams.get(which).value).apply();
            }
        });

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String actual_stream_url = App.getInstance().prefs.getString("actual_stream_url", "");
                // Fewer than 10 characters means nothing was picked, because dismissing the dialog
                // and a completed play both reset the value to "".
                if (actual_stream_url.length() < 10) {
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                } else {

                    if(actual_stream_url.contains("freeflix_embed")){
                        Toast.makeText(getBaseContext(), getString(R.string.content_cannot_be_downloaded),Toast.LENGTH_LONG).show();
                    }else {
                        try {
                            // A result of -1 means the read permission is denied. Read and write
                            // storage are requested with code 200, and the method returns without
                            // downloading, so the user has to press Download again after granting.
                            if (ContextCompat.checkSelfPermission(MovieDetailFMovies.this, Manifest.permission.READ_EXTERNAL_STORAGE) == -1)
                            {
                                ActivityCompat.requestPermissions(MovieDetailFMovies.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                return;
                            }

                            App.getInstance().startDownload(MovieDetailFMovies.this, Uri.parse(actual_stream_url), movie.getTitle(),movie.getImage());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        // Records the item in history first, then routes the saved URL by its kind.
        builder.setNegativeButton("PLay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String actual_stream_url = App.getInstance().prefs.getString("actual_stream_url", "");
                if (actual_stream_url.length() < 10) {
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    try{
                        App.getInstance().downloadDatabase.insertHistory(movie);
                    }catch (Exception ex){ex.printStackTrace();}

                    // Embed pages have the marker removed and open in WebPlayerActivity.
                    if(actual_stream_url.contains("freeflix_embed")){
                        String tempUrl = actual_stream_url.replace("freeflix_embed","");
                        Intent intent = new Intent(MovieDetailFMovies.this, WebPlayerActivity.class);
                        intent.putExtra("url", tempUrl);
                        startActivity(intent);
                    }
                    else {
                        // When "change_player" is on, the URL is sent as video/mp4 to another app.
                        // "player_index" values 0 to 3 pin one package. The default 4, or any
                        // other value, leaves the intent open for the system to choose, and a
                        // missing app shows a toast.
                        if (App.getInstance().prefs.getBoolean("change_player", false)) {
                            try {
                                Uri uri = Uri.parse(actual_stream_url);
                                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                int playerIndex = App.getInstance().prefs.getInt("player_index", 4);
                                if (playerIndex == 0) {
                                    myIntent.setPackage("com.mxtech.videoplayer.ad");
                                } else if (playerIndex == 1) {
                                    myIntent.setPackage("org.videolan.vlc");
                                } else if (playerIndex == 2) {
                                    myIntent.setPackage("com.mxtech.videoplayer.pro");
                                } else if (playerIndex == 3) {
                                    myIntent.setPackage("com.bsplayer.bspandroid.free");
                                }
                                myIntent.setDataAndType(uri, "video/mp4");
                                startActivity(myIntent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The in-app player receives the whole link list as "uris" together
                            // with selectedIndex, so it can switch sources. The episode number is
                            // always 1 here.
                            Intent intent = new Intent(MovieDetailFMovies.this, PlayerActivity.class);
                            intent.putExtra("url", actual_stream_url);
                            intent.putExtra("title", movie.getTitle());
                            intent.putExtra("cap", caption);
                            intent.putExtra("img_url", movie.getImage());
                            intent.putExtra("index", selectedIndex);
                            intent.putExtra("movie", movie);
                            intent.putExtra("episode_number", 1);
                            intent.putExtra("imdbID", movie.getId());
                            intent.putExtra("title_simple", movie.getTitle());
                            intent.putExtra("movie_url", movie.getProvider());
                            intent.putExtra("BIG_POSTER_URL", posterUrl);
                            intent.putParcelableArrayListExtra("uris",streamLinks);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                        try{
                            // When a poster URL is known, it replaces the item's image before the
                            // item is written to history a second time.
                            if(posterUrl!=null && posterUrl.length()>10) {
                                movie.setImage(posterUrl);
                            }
                            App.getInstance().downloadDatabase.insertHistory(movie);
                        }catch (Exception ex){ex.printStackTrace();}
                        // Cleared so that the next chooser starts with no selection.
                        App.getInstance().prefs.edit().putString("actual_stream_url", "").apply();
                    }

                }
            }
        });
        // Dismissing the dialog in any way also clears the saved selection.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                App.getInstance().prefs.edit().putString("actual_stream_url", "").apply();
            }
        });
        builder.show();
    }
    /**
     * Opens TrailerActivity with the fetched video id. Before the id arrives it returns quietly,
     * and a failure to start shows a snackbar.
     */
    void playTrailer() {
        if (trailerVideoId == null || trailerVideoId.length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent(this, TrailerActivity.class);
            intent.putExtra("id", trailerVideoId);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }
    }
    /**
     * Asks the backend for a trailer video id using the title plus "+trailer". The plain-text
     * reply is trimmed and stored. Errors are ignored, so trailerVideoId stays "" and trailer taps
     * keep doing nothing.
     */
    void fetchTrailerId() {
        String urlTrailer = App.backendServer+"/scripts/windows8/youtube_app/get_trailer.php?q="+Uri.encode(movie.getTitle())+"+trailer";
        StringRequest request = new StringRequest(Request.Method.GET, urlTrailer, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    trailerVideoId = response.trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        App.getInstance().addRequest(request, "MOVIES_SEARCH");
    }
    /**
     * Shown when the layout cannot be inflated, which onCreate treats as the Crosswalk runtime
     * being absent. Each of the three buttons finishes the activity, and two of them first open a
     * store page for the runtime.
     */
    void showCrosswalkMissingDialog(){

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        dialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(intent1);
                finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(intent1);
                finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        try{
            if(webView!=null) {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null ;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
        supportFinishAfterTransition();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_movie_detail_cafe);
        }catch (Exception ex){ex.printStackTrace();showCrosswalkMissingDialog();return;}
        imdbButton =(Button)findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imdbId!=null && imdbId.length()>2) {
                    String imdbUrl = "http://www.imdb.com/title/" + imdbId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(intent);
                }else {
                    String imdbUrl = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+ movie.computeKey().replace(" ","+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(intent);
                }
            }
        });
         // Every later step reads this item, and a missing extra makes onCreate throw.
         movie = (MediaItem) getIntent().getSerializableExtra("movie");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            }catch (Exception ex){ex.printStackTrace();}
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else {
            // Landscape hides the action bar, and loadMovieDetails later uses the compact info
            // line.
            getSupportActionBar().hide();
            isLandscape = true;

        }
        // Registered before the page load starts, so every LoadResult the client posts reaches
        // onMessageEvent. onDestroy undoes this.
        EventBus.getDefault().register( this);
        App.getInstance().subtitleServed = false;
        subLoader = (MKLoader) findViewById(R.id.progress_sub);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner ad is requested only for users who are not pro.
        if(!App.getInstance().isProUser) {adView.loadAd(adRequest);}
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        movieTitleText = (TextView) findViewById(R.id.movie_title);

        movie.extractSeason();
        // Tidies the stored cast text. "Director:X  Stars:A" becomes "Director:XStars:A", then
        // "Director: XStars: A", then "Director: X" and "Stars: A" on separate lines.
        movie.setCast(movie.getCast().replace("  ","").replace(":",": ").replace("Stars:","\nStars:"));

        movieTitleText.setText(movie.getTitle());
        allSeasonButton = (Button) findViewById(R.id.all_season_button);
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        playLoader = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (LinearLayout) findViewById(R.id.trailer_lin);
        movieLayout = (LinearLayout) findViewById(R.id.movie_lin);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);
        infoText = (TextView) findViewById(R.id.info);
        writersText = (TextView) findViewById(R.id.writers);
        directorText = (TextView) findViewById(R.id.director);
        boxOfficeText = (TextView) findViewById(R.id.box_office);
        ratingText = (TextView) findViewById(R.id.rating);
        castText = (TextView) findViewById(R.id.cast);
        qualityText = (TextView) findViewById(R.id.quality);
        productionText = (TextView) findViewById(R.id.prodution);
        plotText = (TextView) findViewById(R.id.plot);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(face);
        totalSeasonsText.setTypeface(face);
        infoText.setTypeface(face);
        writersText.setTypeface(face);
        directorText.setTypeface(face);
        boxOfficeText.setTypeface(face);
        try{
            ratingText.setTypeface(face);
        }catch (Exception ex){ex.printStackTrace();}

        castText.setTypeface(face);
        productionText.setTypeface(face);
        plotText.setTypeface(face);

        // The all-seasons button appears only for series, and only when the caller did not pass
        // "hide_button_all_season".
        if(movie.isSeries() && getIntent().getStringExtra("hide_button_all_season")==null) {
            allSeasonButton.setVisibility(View.VISIBLE);
        }
        else {allSeasonButton.setVisibility(View.GONE);}
        allSeasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MovieDetailFMovies.this, SerieSeasonsActivity.class);
                intent.putExtra("query", movie.computeKey());
                // The seasons screen receives the item's runtime value as its "server" extra, plus
                // the OMDb poster when one is known.
                intent.putExtra("server", movie.getRuntime());
                if(posterUrl!=null && posterUrl.length()>5 && posterUrl.contains("http")) {
                    movie.setImage(posterUrl);
                }
                intent.putExtra("img_url",movie.getImage());
                startActivity(intent);
            }
        });
        // Every focus change, gained or lost, flips expanded, just like the click handlers below.
        // Expanded shows up to 60 plot lines, and collapsed shows 6.
        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {

                if(hasFocus){
                    expanded = !expanded;
                    if (expanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }else {
                    expanded = !expanded;
                    if (expanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }
            }
        });
        // Adds the item to history only when it is absent. The button is disabled either way, so
        // it cannot be used to remove the item.
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean exists = App.getInstance().downloadDatabase.isInHistory(movie);
                if(!exists) {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                }
                else {
                    watchLaterButton.setEnabled(false);
                }
            }
        });

        // Toggles favourite state in the database and updates the button label to match.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean exists = App.getInstance().downloadDatabase.isFavorite(movie);

                if(!exists) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                else {
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);
        movieTitleButton = (TextView) findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        // The flag button is shown only for items whose source does not contain "series".
        if(!movie.getSource().contains("series")) {
            subscribeButton.setVisibility(View.VISIBLE);
        }
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only shows an explanation and records that it was shown. Every
                // later tap flags the item through App.flagMovie.
                boolean notificationShown = App.getInstance().prefs.getBoolean("nsfk_notification_dialog_shown",false);
                if(!notificationShown){
                    App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1",false).apply();
                    AlertDialog dialog = new AlertDialog.Builder(MovieDetailFMovies.this).create();
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.nsfk_not_title));
                    dialog.setIcon(R.drawable.ic_action_live_help);
                    dialog.setMessage(getString(R.string.message_flag_nsfk));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    App.getInstance().prefs.edit().putBoolean("nsfk_notification_dialog_shown",true).apply();
                }else {
                    App.getInstance().flagMovie(movie);
                }
            }
        });
        // Provider URLs are stored with ">>" in place of "#". Loading the page starts the scrape.
        loadWebUrl(movie.getProvider().replace(">>","#"));
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                if (expanded) {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                } else {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });
        plotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                if (expanded) {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                } else {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });

        smallImage = (ImageView) findViewById(R.id.image_small);
        try{
            // Turns a stored rating such as "IMDb 7.5" into "IMDb: 7.5".
            ratingText.setText(movie.getRating().trim().replace("IMDb","IMDb:"));
        }catch (Exception e){e.printStackTrace();}
        Picasso.with(this).load(movie.getImage()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallImage);
        loadMovieDetails();
        fetchTrailerId();
        // The play area is disabled for two seconds so that a trailer tap cannot also start
        // playback.
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                movieLayout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieLayout.setEnabled(true);
                    }
                }, 2000);
                playTrailer();
            }
        });
        // Adult items are blocked while parental control is on. The play area is disabled for two
        // seconds to absorb double taps. Without links, the tap does nothing beyond that.
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(movie.isAdult() && App.getInstance().prefs.getBoolean("parental_control", false)){
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                    return;
                }
                watchLaterButton.setEnabled(false);
                movieLayout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieLayout.setEnabled(true);
                    }
                }, 2000);
                if(streamLinks.size()>0){
                    showStreamChooser(streamLinks);
                }
            }
        });
        // The interstitial is reloaded after each close, so onResume usually finds one ready.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();
        // Half a second after creation, favourite and history state are synced into the buttons,
        // and also into the menu icons when the menu already exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    boolean exists = App.getInstance().downloadDatabase.isFavorite(movie);
                    if(exists) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if(optionsMenu!=null) {
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
                try{
                    boolean exists = App.getInstance().downloadDatabase.isInHistory(movie);
                    if(exists) {
                        watchLaterButton.setEnabled(false);
                        if(optionsMenu!=null) {
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                }catch(Exception ex){ex.printStackTrace();}
            }
        },500);
        // Warn the user when no stream links have arrived after a minute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // licensed is set only by a SUCCESS event, so the dialog appears whenever no
                    // links arrived within 60 seconds. nextInt keeps the index within the array's
                    // bounds.
                    if(!licensed) {
                        final String[] messages = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                        int index = new Random().nextInt(messages.length);
                        if(index>=messages.length)index=index-1;

                        playLoader.setVisibility(View.GONE);
                        AlertDialog dialog = new AlertDialog.Builder(MovieDetailFMovies.this).create();
                        dialog.setTitle(messages[index]+" \uD83D\uDE2C");
                        dialog.setMessage(getString(R.string.taking_too_long_mess));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        },60000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        optionsMenu=menu;
        try{
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Delivered on the main thread. SUCCESS reveals the play area, hides the loader and sends the
     * web view to the backend licence page, which onLoadFinished does not scan. ERROR also moves
     * to that page when links are already present, and otherwise just hides the loader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoadResult loadResult) {
       if(loadResult==LoadResult.SUCCESS) {
            licensed = true;
            movieLayout.setVisibility(View.VISIBLE);
            playLoader.setVisibility(View.GONE);
           try {
               webView.loadUrl(App.backendServer + "/licence/foo.php");
           } catch (Exception e) {
               e.printStackTrace();
           }
        }else {
           if(streamLinks.size()>0){
               if(webView!=null) {
                   webView.loadUrl(App.backendServer + "/licence/foo.php");
               }
           }else {
               playLoader.setVisibility(View.GONE);
           }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.action_imdb:
                if(imdbId!=null && imdbId.length()>2) {
                    String imdbUrl = "http://www.imdb.com/title/" + imdbId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(intent);
                }else {
                    String imdbUrl = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+ movie.computeKey().replace(" ","+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(intent);
                }
                break;
            case R.id.action_fav:
                boolean exists = App.getInstance().downloadDatabase.isFavorite(movie);
                if(exists) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.removed_fav_label),Snackbar.LENGTH_SHORT).show();
                }else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_fav_label),Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_watch:
                boolean exists1 = App.getInstance().downloadDatabase.isInHistory(movie);
                if(exists1) {
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().downloadDatabase.removeFromHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view),R.string.removed_from_watchlist_label,Snackbar.LENGTH_SHORT).show();
                }else {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_watchlist_lab),Snackbar.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        // nextInt throws if App.adFrequency is not positive. Otherwise a ready ad is shown in 1
        // of App.adFrequency resumes, and never to pro users.
        int index = new Random().nextInt(App.adFrequency);
        // interstitialAd is null when onCreate returned early after a failed inflation.
        if(interstitialAd!=null){
            if(interstitialAd.isLoaded()){
                if(index==1 && !App.getInstance().isProUser) {
                    interstitialAd.show();
                }
            }else {
                loadAd();
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        try{
            if(webView!=null){
                webView.onDestroy();
                webView = null;
            }
        }catch (Exception ex){ex.printStackTrace();}
        super.onDestroy();
    }

}
