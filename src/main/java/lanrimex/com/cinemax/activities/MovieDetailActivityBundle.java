/*
 * Shows the detail screen for one media item passed in the launching intent, filling its text
 * fields from an OMDb lookup while stream sources are gathered in the background. For items whose
 * source is not "yes_series", onCreate loads the item's provider page into a hidden Crosswalk
 * view. When a frame's document loads, the resource client reads the page HTML and collects server
 * entries from the "pas-list" element. It hands them to loadServerStreams, whose chained Volley
 * requests fill streamSources or fallbackSources; onStreamRequestFinished, the embed callbacks or
 * a LicenseResult event reveal the play layout. Tapping that layout opens showQualityDialog, whose
 * Play and Download buttons read the chosen URL from the "actual_stream_url" preference, while
 * timers at 30 and 100 seconds warn if streams never became ready.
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
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.LabelValue;
import lanrimex.com.cinemax.model.MediaItem;

/**
 * Most fields are shared between the Volley listeners, the page-scraping callbacks and the delayed
 * Handler runnables. All of these run on the main thread, so they read and change the fields
 * without locking.
 */
public class MovieDetailActivityBundle extends AppCompatActivity {
    /**
     * Item shown on this screen, read from the "movie" serializable extra in onCreate.
     * loadOmdbDetails later sets its id and adult flag, and the Play and all-seasons paths may
     * swap its image for the OMDb poster.
     */
    MediaItem movie;
    TextView movieTitleText, movieTitleButtonText, imdbText, totalSeasonsText, pgRatingText, productionText,
            infoText, writersText, directorText, boxOfficeText, ratingText, castText, plotText, moreText,
            qualityText;
    Button imdbButton, subscribeButton, watchLaterButton, allSeasonButton, favoritesButton;

    /**
     * Toggled by the plot click, focus and "more" label handlers. True means the plot shows up to
     * 60 lines and the label reads "less"; false means 6 lines and "more".
     */
    boolean plotExpanded = false;
    /**
     * Set to true once any path decides the play layout may be shown. The 30-second and 100-second
     * timers in onCreate only raise their warning dialog while this is still false.
     */
    boolean streamsReady = false;
    /**
     * Fixed once in onCreate from the current orientation. In landscape, loadOmdbDetails writes a
     * compact one-line info string and puts the rating in its own text view.
     */
    boolean landscape = false;
    LinearLayout movieLayout, trailerLayout;
    Toolbar toolbar;
    MKLoader playProgress;
    ImageView smallImage, bigPoster;
    /**
     * Filled with the computed key only when the title looks like a season. The subtitle search
     * uses it when no IMDb id was obtained.
     */
    String seriesTitle = "";
    /**
     * IMDb id taken from the OMDb reply and null until then. The IMDb button and menu item fall
     * back to an IMDb search URL while it is null or shorter than three characters.
     */
    String imdbId = null;
    private AdView ad;
    InterstitialAd interstitialAd;
    boolean isSeries = false;
    View decorView;
    ImageButton favButton;
    /**
     * Built from the IMDb id once the OMDb details arrive. Callers copy it into the item's image
     * only if it passes their own length and "http" checks.
     */
    String posterUrl = "";
    String googleApiKey = "YOUR_GOOGLE_API_KEY";
    /**
     * Index of the last row tapped in the quality dialog, passed to the built-in player as
     * "index". It is -1 until a row is chosen.
     */
    int selectedIndex = -1;
    /**
     * Trimmed body of the trailer lookup reply. playTrailer does nothing while it is null or
     * empty.
     */
    String trailerId = "";
    MKLoader subProgress;
    /**
     * Menu saved by onCreateOptionsMenu so the 500 ms check in onCreate can switch the favourite
     * and watch icons. If the menu is not created yet, only the buttons are updated.
     */
    Menu optionsMenu;
    /**
     * Makes reportAddSuccess run at most once per activity instance, however often the quality
     * dialog is opened.
     */
    boolean reportSent = false;
    /**
     * Hidden page view used to scrape server entries. It is set to null on back press, and later
     * callbacks that check for null then skip it.
     */
    XWalkView webView;
    String logTag = "TAGG";
    /**
     * Caption URL handed to the built-in player as the "cap" extra. Only its empty initial value
     * is assigned in this class.
     */
    String captionUrl = "";
    boolean captionsLoaded = false;
    boolean subtitlesChecked = false;
    ArrayList<String> pendingUrls = new ArrayList<>();
    String lastUrl = "";
    String lastTitle = "";
    /**
     * Server entries read from the page: label holds an li's data-id and value its data-server.
     * Once this list is non-empty, later frame loads stop scraping.
     */
    ArrayList<LabelValue> scrapedServers = new ArrayList<>();
    /**
     * Sources listed in the quality dialog and passed to the player. Key is the visible label and
     * value the URL; iframe sources carry the embed marker suffix checked by isEmbedUrl.
     */
    ArrayList<KeyValue> streamSources = new ArrayList<>();
    /**
     * Sources kept out of streamSources by the host filter. They are copied into streamSources
     * only when every token chain has finished and no direct source was found.
     */
    ArrayList<KeyValue> fallbackSources = new ArrayList<>();
    /**
     * Set once scraped servers are handed to loadServerStreams. This stops a later HTML callback
     * from starting the same requests a second time.
     */
    boolean serversLoaded = false;
    /**
     * Number of token-request chains still running. It goes up once per token request and down
     * once when each chain ends, by success or by error.
     */
    int pendingStreamRequests = 0;
    /**
     * Requests a fresh interstitial. It is called at startup, after each ad is closed, and on
     * resume when none is loaded, so interstitialAd must already be created.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Looks up the item on OMDb by title and year and fills the detail texts and the big poster. A
     * short reply or a request error falls back to showing the item's own year, key and image.
     */
    void loadOmdbDetails() {
        new ArrayList<>();
        String tmpTitle = "";
        String year = "";
        // A title ending in ")" is assumed to end in "(YYYY)". For example, "Heat (1995)" gives
        // the last six characters "(1995)", the brackets are stripped to leave "1995", and the
        // query title comes from computeKey.
        if (movie.getTitle().endsWith(")")) {
            year = movie.getTitle().substring(movie.getTitle().length() - 6).replace("(", "").replace(")", "").trim();
            tmpTitle = movie.computeKey(); //ends with year
        } else {
            tmpTitle = movie.getTitle();
        }
        // Drops the extracted year unless isNumeric accepts it with length 4. A title ending in
        // "(HD)" therefore sends an empty y parameter.
        if (!App.isNumeric(year, 4)) {
            year = "";
        }
        String url = "http://www.omdbapi.com/?t=" + Uri.encode(tmpTitle) + "&y=" + year + "&plot=full&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        // Titles that look like a season switch to a query without year or tomatoes and mark the
        // screen as a series. seriesTitle then keeps the computed key for the subtitle search.
        if (movie.getTitle().contains("season") || tmpTitle.contains("Season") || tmpTitle.contains("SEASON")) {
            String title = movie.computeKey();
            url = "http://www.omdbapi.com/?t=" + Uri.encode(title) + "&plot=full&r=json&apikey=YOUR_OMDB_API_KEY";
            seriesTitle = title;
            isSeries = true;
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ACTIVITY_DETAIL", response.toString());
                        // Replies under 100 characters, such as a not-found object, are treated as
                        // no match. The plot view then shows the item's year, the cast view its
                        // key, and the poster the item's own image.
                        if (response.toString().length() < 100) {
                            try {
                                plotText.setText(movie.getYear());
                                castText.setText(movie.getKey());
                               // Picasso loads are wrapped to catch OutOfMemoryError, so a poster
                               // that cannot be decoded is logged and skipped instead of ending
                               // the activity.
                               try {
                                   Picasso.with(MovieDetailActivityBundle.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                               }catch (OutOfMemoryError e){
                                   e.printStackTrace();
                               }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                String plot = "";
                                String actors = "";
                                // Plot and actors are read in their own try blocks, so a missing
                                // one falls back alone and the other fields are still read.
                                try {
                                    plot = response.getString("Plot");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                    plotText.setText(movie.getYear());
                                }
                                try {
                                    actors = response.getString("Actors");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                    castText.setText(movie.getKey());
                                }
                                // These reads have no guard of their own. A missing key jumps to
                                // the outer catch and leaves the remaining texts and the poster
                                // unset, but the caption search below still runs.
                                String releaseDate = response.getString("Released");
                                String duration = response.getString("Runtime");
                                String genre = response.getString("Genre");
                                String pgRating = response.getString("Rated");
                                // A rating of R or X in either case marks the item adult. The play
                                // layout checks that flag against the parental control preference.
                                if (pgRating != null && pgRating.equals("R") || pgRating.equals("r") || pgRating.equals("x") || pgRating.equals("X")){
                                    movie.setAdult(true);
                                }
                                String director = response.getString("Director");
                                String writers = response.getString("Writer");
                                response.getString("Poster");
                                String imdbID = response.getString("imdbID");

                                try {
                                    String imdbRating = response.getString("imdbRating");
                                    imdbText.setText(imdbRating + " | ");
                                }catch (JSONException e1){
                                    e1.printStackTrace();
                                    imdbText.setText("N/A");
                                }
                                imdbId = imdbID;
                                // The big poster comes from the OMDb image endpoint for this IMDb
                                // id, requested at height 600.
                                posterUrl = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=600";
                                String production = "N/A";
                                String boxOffice = "N/A";
                                // Series show the total season count and hide that text if the key
                                // is missing. Films show production and box office, each set to
                                // "N/A" if either key is missing.
                                if (movie.isSeries()) {
                                    try {
                                        String totalSeasons = response.getString("totalSeasons");
                                        totalSeasonsText.setText("Total Seasons: " + totalSeasons);
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                        totalSeasonsText.setVisibility(View.GONE);
                                    }
                                } else {
                                    try {
                                        production = response.getString("Production");
                                        boxOffice = response.getString("BoxOffice");
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                        production = "N/A";
                                        boxOffice = "N/A";
                                    }
                                }
                                // Portrait shows four labelled lines. Landscape keeps only the
                                // last word of the release date, so "16 Dec 1995" becomes "1995",
                                // joins the parts with " | ", and shows the rating in its own
                                // view.
                                if(!landscape) {
                                    String info = "Release date: " + releaseDate + "\nDuration: " + duration + "\nGenre: " + genre + "\nRated: " + pgRating;
                                    infoText.setText(info);
                                }else{
                                    try {
                                        if (releaseDate != null && releaseDate.length() > 5 && releaseDate.contains(" ")) {
                                            String[] split = releaseDate.split(" ");
                                            releaseDate = split[split.length - 1];
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String info = releaseDate + " | " + duration + " | " + genre + "  ";
                                    infoText.setText(info);
                                    pgRatingText.setText(pgRating);
                                }
                                // Storing the IMDb id on the item makes the player's "imdbID"
                                // extra and the database entries carry it.
                                movie.setId(imdbID);
                                productionText.setText(production);
                                directorText.setText(director);
                                writersText.setText(writers);
                                boxOfficeText.setText(boxOffice);
                                plotText.setText(plot);
                                castText.setText(actors);
                               try {
                                   Picasso.with(MovieDetailActivityBundle.this).load(posterUrl).fit().centerCrop().into(bigPoster);
                               }catch (OutOfMemoryError e){
                                   e.printStackTrace();
                               }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // When the captions preference (on by default) is set and the item is
                            // not a series, subtitles are searched by IMDb id. If no id was read,
                            // seriesTitle is used instead.
                            if (App.getInstance().prefs.getBoolean("captions", true)) {
                                if (!movie.isSeries()) {
                                    if (imdbId != null && imdbId.length() > 2) {
                                        App.getInstance().searchSubtitlesByName(imdbId);
                                    } else {
                                        App.getInstance().searchSubtitlesByName(seriesTitle);
                                    }
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or parse error takes the same fallback as a short reply: year,
                        // key and the item's own image.
                        VolleyLog.d("DETAIL_ACTIVITY", "Error: " + error.getMessage());
                        try {
                            plotText.setText(movie.getYear());
                            castText.setText(movie.getKey());
                            try {
                              Picasso.with(MovieDetailActivityBundle.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                            }catch (OutOfMemoryError e){
                                e.printStackTrace();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
        // Queued under the "MOVIES_SEARCH" tag, which the trailer lookup also uses.
        App.getInstance().addRequest(jsObjRequest, "MOVIES_SEARCH");
    }

    /**
     * Loads the provider page into the Crosswalk view with JavaScript enabled and file-URL access
     * disabled. The resource client is attached before loadUrl, so the first document load is seen
     * and scraped.
     */
    void loadWebPage(String url) {
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new WebViewResourceClient(webView));
        // Resumes JavaScript timers, which onBackPressed pauses on this view.
        webView.resumeTimers();

        if (webView != null)
            webView.loadUrl(url);
    }

    /**
     * Called exactly once at the end of each token chain. The play layout appears as soon as any
     * direct source exists. Fallback sources are used only when the count reaches zero with none:
     * for three servers that all yield only filtered URLs, the count goes 3, 2, 1, 0 and the
     * fallbacks are copied in at the last call.
     */
    private void onStreamRequestFinished() {
        pendingStreamRequests--;
        if (streamSources.size() > 0) {
            streamsReady = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        } else if (pendingStreamRequests <= 0 && fallbackSources.size() > 0) {
            streamSources.addAll(fallbackSources);
            streamsReady = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts one request chain per scraped server. A data-server value below 14 goes through a
     * token request and then a sources request; 14 or above fetches an embed description. A
     * non-numeric value, including an empty attribute, makes parseInt throw and is treated as 6,
     * so it takes the token path.
     */
    void loadServerStreams(ArrayList<LabelValue> items) {
        // The mid parameter for every token request comes from the item's provider URL through
        // extractMovieId.
        String id = extractMovieId(movie.getProvider());
        for (int i = 0; i < items.size(); i++) {
            int provider = 0;
            try {
                provider = Integer.parseInt(items.get(i).value.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                provider = 6;
            }
            if (provider < 14) {
                final String eid = items.get(i).label;
                pendingStreamRequests++;
                // The current time in milliseconds is sent as the "_" parameter, so each token URL
                // differs from earlier ones.
                final String url = App.yesMoviesTokenLink + "eid=" + items.get(i).label + "&mid=" + id + "&_=" + System.currentTimeMillis();

                StringRequest string_request = new StringRequest
                        (Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Semicolons are removed and the reply is split on commas. The
                                // first two parts must each be "name = value", otherwise the chain
                                // ends here and still counts as finished. For example, "x = 'abc',
                                // y = \"def\";" yields x "abc" and y "def" once the quotes are
                                // stripped.
                                String[] split = response.replace(";", "").split(",");
                                if (split.length < 2 || split[0].trim().split("=").length < 2 || split[1].trim().split("=").length < 2) {
                                    onStreamRequestFinished();
                                    return;
                                }
                                String a = split[0];
                                String[] split3 = a.trim().split("=");
                                final String x = split3[1].trim().replaceAll("'", "");
                                String b = split[1];
                                String[] split4 = b.trim().split("=");
                                final String y = split4[1].trim().replaceAll("'", "").replaceAll("\"", "");
                                // The sources URL appends the server's data-id to the sources link
                                // and passes the two token values as x and y.
                                final String url2 = App.yesMoviesSourcesLink + eid + "?x=" + x.replaceAll("\"", "") + "&y=" + y;
                                StringRequest string_request2 = new StringRequest
                                        (Request.Method.GET, url2, new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response2) {
                                                // Replies shorter than 100 characters are skipped
                                                // without parsing, but the chain still counts as
                                                // finished below.
                                                if (response2 != null && response2.length() >= 100) {
                                                       // Removes every backslash and one leading and one
                                                       // trailing double quote. This turns a quoted,
                                                       // escaped JSON string into text that JSONObject can
                                                       // parse.
                                                       String json = response2.replaceAll("\\\\", "").replaceAll("^\"|\"$", "");
                                                    try {
                                                        JSONObject obj = new JSONObject(json);
                                                        // Each playlist entry holds a "sources" array. Every
                                                        // source needs "file"; a missing "label" or "type"
                                                        // defaults to empty, but a missing "file" ends
                                                        // parsing of the whole reply through the outer
                                                        // catch.
                                                        final JSONArray playlist = obj.getJSONArray("playlist"); //resolutions
                                                        for (int z = 0; z < playlist.length(); z++) {
                                                            JSONArray sources = playlist.getJSONObject(z).getJSONArray("sources");
                                                            for (int w = 0; w < sources.length(); w++) {
                                                                JSONObject obj2 = sources.getJSONObject(w);
                                                               String  label = "";
                                                                try {
                                                                      label = obj2.getString("label");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                String url_video = obj2.getString("file");
                                                                String type = "";
                                                                try {
                                                                    type = obj2.getString("type");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                // Label "720p" with type "mp4" gives "720p - mp4",
                                                                // and removing "- mp4" leaves "720p". Without a
                                                                // label the key is just the type.
                                                                String computedLabel = type;
                                                                if (label.length() > 0) {
                                                                    computedLabel = label + " - " + type;
                                                                }
                                                                KeyValue item = new KeyValue();
                                                                item.key = computedLabel.replace("- mp4", "").trim();
                                                                item.value = url_video;
                                                                // Only URLs containing "blogspot" or "google" that
                                                                // are not already listed go into streamSources, with
                                                                // duplicates judged by KeyValue's equals. All others
                                                                // go to fallbackSources unless already there or
                                                                // containing "lemonstream".
                                                                if (!url_video.contains("blogspot") && !url_video.contains("google") || streamSources.contains(item)) {
                                                                   if (!fallbackSources.contains(item) && !item.value.contains("lemonstream")) {
                                                                        fallbackSources.add(item);
                                                                    }
                                                                    continue; //do not add it
                                                                } else {
                                                                    streamSources.add(item);
                                                                    // A URL ending in "=m22" also adds a "360p" entry
                                                                    // with the suffix "=m18". One ending in "=m37" adds
                                                                    // "720p" with "=m22" and "360p" with "=m18".
                                                                    if (url_video.endsWith("=m22")) {
                                                                        KeyValue item_360p = new KeyValue();
                                                                        item_360p.key = "360p";
                                                                        item_360p.value = url_video.replace("=m22", "=m18");
                                                                        streamSources.add(item_360p);
                                                                    }
                                                                    if (url_video.endsWith("=m37")) {
                                                                        KeyValue item_720p = new KeyValue();
                                                                        item_720p.key = "720p";
                                                                        item_720p.value = url_video.replace("=m37", "=m22");
                                                                        streamSources.add(item_720p);
                                                                        KeyValue item_360p = new KeyValue();
                                                                        item_360p.key = "360p";
                                                                        item_360p.value = url_video.replace("=m37", "=m18");
                                                                        streamSources.add(item_360p);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // Runs after every success reply, including short or
                                                // unparsable ones, so the pending count drops
                                                // exactly once per chain.
                                                onStreamRequestFinished();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                onStreamRequestFinished();
                                            }
                                        });

                                App.getInstance().addRequest(string_request2, "MOVIES_App_UpdateFFHQ_FLIXANITY12");
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onStreamRequestFinished();
                            }
                        });

                App.getInstance().addRequest(string_request, "MOVIES_App_UpdateFFHQ_FLIXANITY10");
            } else {
                // Embed path: the server's data-id is appended to the embed link. These requests
                // are not counted in pendingStreamRequests and their errors are ignored, so they
                // affect the layout only through their own check below.
                String s = items.get(i).label;
                final String url4 = App.yesMoviesEmbedLink + s;
                StringRequest string_request2 = new StringRequest
                        (Request.Method.GET, url4, new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response2) {
                                // Replies of ten characters or more are parsed 1.5 seconds later
                                // by a Handler created on the main thread, where Volley delivers
                                // responses.
                                if (response2.length() >= 10) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject obj = new JSONObject(response2);
                                                String src = obj.getString("src");
                                                KeyValue item = new KeyValue();
                                                try {
                                                    item.key = src.split("/")[2].toUpperCase();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    item.key = "EMBED";
                                                }
                                                // Appending the embed marker lets isEmbedUrl later
                                                // send this source to the web player and refuse
                                                // downloads. The Play handler strips the marker
                                                // before launching.
                                                String url_video = src + "freeflix_embed";
                                                item.value = url_video;
                                                if (url_video != null && url_video.length() >= 10) {
                                                    if (!streamSources.contains(item)) {
                                                        streamSources.add(item);
                                                    }
                                                    // The layout is shown here only while every listed
                                                    // source is an embed. When direct sources exist,
                                                    // onStreamRequestFinished handles visibility
                                                    // instead.
                                                    if (allSourcesEmbedded()) {
                                                        streamsReady = true;
                                                        movieLayout.setVisibility(View.VISIBLE);
                                                        playProgress.setVisibility(View.GONE);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 1500);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });

                App.getInstance().addRequest(string_request2, "MOVIES_App_UpdateFFHQ_FLIXANITY1");
            }
        }
    }

    /**
     * Shows a single-choice list of source keys. Tapping a row stores its URL in the
     * "actual_stream_url" preference, which both buttons read back; values under ten characters
     * count as no selection.
     */
    void showQualityDialog(final List<KeyValue> sources) {
        // A success report is sent once, and only when at least one listed source is not an embed.
        if (streamSources.size() > 0) {
            if (!allSourcesEmbedded()) {//if not embedded
                if (!reportSent) {
                    App.getInstance().reportAddSuccess(movie);
                    reportSent = true;
                }
            }
        }

        CharSequence[] sourceLabels = new CharSequence[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            sourceLabels[i] = sources.get(i).key;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_resolution_label));
        // No row is preselected (-1), so until a row is tapped the buttons see the value cleared
        // when the previous dialog was dismissed.
        builder.setSingleChoiceItems(sourceLabels, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedIndex = i;
                App.getInstance().prefs.edit().putString("actual_stream_url", sources.get(i).value).apply();
            }
        });
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String key = App.getInstance().prefs.getString("actual_stream_url", "");
                if (key.length() < 10) {
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    // Embed sources cannot be downloaded, so only a snackbar is shown.
                    if (isEmbedUrl(key)) {
                        Snackbar.make(findViewById(R.id.main_view), getString(R.string.content_cannot_be_downloaded), 0).show();
                    } else {
                        try {
                            int hasReadExtStorage = ContextCompat.checkSelfPermission(MovieDetailActivityBundle.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            // -1 is the denied result of checkSelfPermission. Read and write
                            // storage are requested with code 200 and the method returns with the
                            // dialog still open, so Download can be pressed again after granting.
                            if (hasReadExtStorage == -1) {
                                ActivityCompat.requestPermissions(MovieDetailActivityBundle.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                return;
                            } else {
                                App.getInstance().startDownload(MovieDetailActivityBundle.this, Uri.parse(key), movie.getTitle(), movie.getImage());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        dialogInterface.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton("PLay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String key = App.getInstance().prefs.getString("actual_stream_url", "");
                if (key.length() < 10) {
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    // Play routes in this order: any HLS playlist URL goes to ExoMediaActivity,
                    // even an embed whose marker is stripped; then embeds go to WebPlayerActivity;
                    // everything else goes to an external or the built-in player.
                    if (key.contains("m3u8")) {
                        key = key.replace("freeflix_embed", "");
                        Intent playIntent = new Intent(MovieDetailActivityBundle.this, ExoMediaActivity.class);
                        playIntent.putExtra("url", key);
                        startActivity(playIntent);
                    } else if (isEmbedUrl(key)) {
                        key = key.replace("freeflix_embed", "");
                        Intent embedIntentStream = new Intent(MovieDetailActivityBundle.this, WebPlayerActivity.class);
                        embedIntentStream.putExtra("url", key);
                        startActivity(embedIntentStream);
                    } else {
                        // With "change_player" set, a VIEW intent with type video/mp4 is sent.
                        // player_index 0 to 3 pins one of four package names, while any other
                        // value, including the default 4, leaves the package open for the system
                        // to resolve. A failure to start shows a toast.
                        if (App.getInstance().prefs.getBoolean("change_player", false)) {
                            try {
                                Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                                int value = App.getInstance().prefs.getInt("player_index", 4);
                                if (value == 0)
                                    vlcIntent.setPackage("com.mxtech.videoplayer.ad");
                                else if (value == 1)
                                    vlcIntent.setPackage("org.videolan.vlc");
                                else if (value == 2)
                                    vlcIntent.setPackage("com.mxtech.videoplayer.pro");
                                else if (value == 3)
                                    vlcIntent.setPackage("com.bsplayer.bspandroid.free");
                                vlcIntent.setDataAndType(Uri.parse(key), "video/mp4");
                                startActivity(vlcIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The built-in player receives the full source list and the chosen
                            // index, along with title, caption URL, images and the item itself.
                            Intent intent = new Intent(MovieDetailActivityBundle.this, PlayerActivity.class);
                            intent.putExtra("url", key);
                            intent.putExtra("title", movie.getTitle());
                            intent.putExtra("cap", captionUrl);
                            intent.putExtra("img_url", movie.getImage());
                            intent.putExtra("index", selectedIndex);
                            intent.putExtra("movie", movie);
                            intent.putExtra("episode_number", 1);
                            intent.putExtra("imdbID", movie.getId());
                            intent.putExtra("title_simple", movie.getTitle());
                            intent.putExtra("movie_url", movie.getProvider());
                            intent.putExtra("BIG_POSTER_URL", posterUrl);
                            intent.putParcelableArrayListExtra("uris", streamSources);
                            startActivity(intent);
                        }
                        // Only the direct-stream path dismisses the dialog, records the item in
                        // history with the OMDb poster when one is set, and clears the chosen URL.
                        dialogInterface.dismiss();
                        try {
                            if (posterUrl != null && posterUrl.length() > 10)
                                movie.setImage(posterUrl);
                            App.getInstance().downloadDatabase.insertHistory(movie);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        App.getInstance().prefs.edit().putString("actual_stream_url", "").apply();
                    }
                }
            }
        });
        //listen for dismiss dialog
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the choice on every dismissal means the next dialog starts with no
                // selection.
                App.getInstance().prefs.edit().putString("actual_stream_url", "").apply();
            }
        });
        builder.show();
    }

    /**
     * Takes the numeric id from the provider URL. With six slash-separated parts the second-last
     * is used, with seven the third-last, and the text after its last hyphen is returned. For
     * example, a path ending in "/some-title-1234/watching.html" gives "some-title-1234" and then
     * "1234"; any other part count leaves the result empty.
     */
    String extractMovieId(String url) {
        String id = "";
        String realId = "";
        String[] split = url.split("/");
        if (split.length == 7) {
            id = split[split.length - 3];
        }
        if (split.length == 6) {
            id = split[split.length - 2];
        }
        String[] split2 = id.split("-");
        realId = split2[split2.length - 1];
        return realId.replace("/", "");
    }

    /**
     * Does nothing until loadTrailerId has stored an id. A failure to start TrailerActivity shows
     * a snackbar instead.
     */
    void playTrailer() {
        if (trailerId == null || trailerId.length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent(MovieDetailActivityBundle.this, TrailerActivity.class);
            intent.putExtra("id", trailerId);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the backend trailer script for "<title> trailer" and keeps the trimmed reply as the
     * trailer id. Errors are ignored, which leaves the id empty so trailer taps do nothing.
     */
    void loadTrailerId() {
        String url = App.backendServer + "/scripts/windows8/youtube_app/get_trailer.php?q=" + Uri.encode(movie.getTitle()) + "+trailer";
        StringRequest serverRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    trailerId = response.trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        App.getInstance().addRequest(serverRequest, "MOVIES_SEARCH");
    }

    /**
     * True exactly when the URL contains the embed marker added in loadServerStreams. The URL must
     * not be null.
     */
    boolean isEmbedUrl(String url) {
        String host = url;
        if (host.contains("freeflix_embed")) {
            return true;
        } else return false;
    }

    /**
     * Shown when inflating the layout fails, with the Crosswalk-missing texts. Each button
     * finishes the activity; two of them first open a download page for the Crosswalk runtime in
     * the browser.
     */
    void showWebViewMissingDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        dialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String url = "https://play.google.com/store/apps/details?id=org.xwalk.core";
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(url));
                startActivity(webIntent);
                finish();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String url = "http://www.apkmonk.com/app/org.xwalk.core/";
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(url));
                startActivity(webIntent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Watches page-load events of the hidden view and scrapes the server list from the loaded
     * HTML.
     */
    class WebViewResourceClient extends XWalkResourceClient {
        boolean loaded = false;
        public WebViewResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView xWalkView, long l) {
            super.onDocumentLoadedInFrame(xWalkView, l);
            if (scrapedServers.size() > 0 || streamSources.size() > 0) {
                return;
            } else {
                webView.evaluateJavascript("document.documentElement.innerHTML",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        handleHtml(s);
                    }
                    public void handleHtml(String html) {
                        // Checked again inside the callback because another frame's evaluation may
                        // have finished first. serversLoaded stops a second start of
                        // loadServerStreams.
                        if (scrapedServers.size() > 0 || streamSources.size() > 0 || serversLoaded) {
                            return;
                        }
                        if (html != null && html.length() >= 100) {
                            String decodeUtf8 = null;
                            try {
                                // Java-style escape sequences in the returned string are decoded
                                // before parsing, so escaped markup becomes tags that Jsoup can
                                // read. A decoding failure drops this attempt.
                                decodeUtf8 = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            // Only the first "pas-list" element is read, and every li in its ul
                            // elements becomes one server entry. An li without data attributes
                            // gives empty strings, which loadServerStreams treats as server 6.
                            Elements elems = Jsoup.parse(decodeUtf8).getElementsByClass("pas-list");
                            if (elems.size() >= 1) {
                                Element element = elems.get(0);
                                List<Element> list = element.getElementsByTag("UL");
                                for (Element UL : list) {
                                    List<Element> LI_list = UL.getElementsByTag("LI");
                                    for (Element LI : LI_list) {
                                        LabelValue item = new LabelValue();
                                        String dataId = LI.attr("data-id");
                                        String dataServer = LI.attr("data-server");
                                        item.label = dataId;
                                        item.value = dataServer;
                                        scrapedServers.add(item);
                                    }
                                }
                                if (scrapedServers.size() > 0) {
                                    serversLoaded = true;
                                    loadServerStreams(scrapedServers);
                                }
                            }
                        }
                    }
                });

            }
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if(!captionsLoaded) {
                if (webView != null) {
                    webView.evaluateJavascript("", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    handleResult(s);
                                }

                                public void handleResult(String result) {
                                    if (result != null && result.length() < 100) {
                                    }
                                }
                            }
                    );
                    }
                }
            }

            @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
    }

    /**
     * True when every source carries the embed marker, and also true for an empty list. It gates
     * both the embed-path layout reveal and the success report.
     */
    public boolean allSourcesEmbedded() {
        for (KeyValue item : streamSources) {
            if (!isEmbedUrl(item.value))
                return false;
        }
        return true;
    }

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
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation fails, the Crosswalk dialog is shown and the method returns before EventBus
        // registration or view lookups. This is why onDestroy checks registration first.
        try {
            setContentView(R.layout.activity_movie_detail_cafe);
        } catch (Exception e) {
            e.printStackTrace();
            showWebViewMissingDialog();
            return;
        }

        decorView = getWindow().getDecorView();
        // Hides the status bar at start. onWindowFocusChanged applies a fuller set of flags later.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the IMDb title page when an id is known, otherwise an IMDb search for the
                // computed key with spaces turned into "+".
                if (imdbId != null && imdbId.length() > 2) {
                    String imdbUrl = "http://www.imdb.com/title/" + imdbId;
                    Intent moviePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(moviePageIntent);
                } else {
                    String search = movie.computeKey().replace(" ", "+");
                    String imdbUrl = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + search;
                    Intent moviePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(moviePageIntent);
                }
            }
        });
        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Landscape hides the action bar and switches loadOmdbDetails to its compact format.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else {
            getSupportActionBar().hide();
            landscape = true;
        }
        // Registration lets onMessageEvent receive LicenseResult events on the main thread.
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
        App.getInstance().subtitleServed = false;
        subProgress = (MKLoader) findViewById(R.id.progress_sub);
        MobileAds.initialize(this, getResources()
                .getString(R.string.admob_app_id));
        ad = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The banner is requested only for users who are not pro.
        if (!App.getInstance().isProUser)
            ad.loadAd(adRequest);

        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        movieTitleText = (TextView) findViewById(R.id.movie_title);
        movie.isSeries();
        // Tidies the key text. For example, "Director:A Stars:B" becomes "Director: A Stars: B"
        // and then "Director: A \nStars: B"; any double spaces are removed first.
        String newTitle = movie.getKey().replace("  ", "");
        newTitle = newTitle.replace(":", ": ");
        //Stars should dop down below it
        newTitle = newTitle.replace("Stars:", "\nStars:");
        movie.setKey(newTitle);
        movieTitleText.setText(movie.getTitle());
        allSeasonButton = (Button) findViewById(R.id.all_season_button);
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);
        playProgress = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (LinearLayout) findViewById(R.id.trailer_lin);
        movieLayout = (LinearLayout) findViewById(R.id.movie_lin);
        infoText = (TextView) findViewById(R.id.info);
        writersText = (TextView) findViewById(R.id.writers);
        directorText = (TextView) findViewById(R.id.director);
        boxOfficeText = (TextView) findViewById(R.id.box_office);
        ratingText = (TextView) findViewById(R.id.rating);
        castText = (TextView) findViewById(R.id.cast);
        qualityText = (TextView) findViewById(R.id.quality);
        productionText = (TextView) findViewById(R.id.prodution);
        plotText = (TextView) findViewById(R.id.plot);
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(type);
        totalSeasonsText.setTypeface(type);
        infoText.setTypeface(type);
        writersText.setTypeface(type);
        directorText.setTypeface(type);
        boxOfficeText.setTypeface(type);
        try {
            ratingText.setTypeface(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        castText.setTypeface(type);
        productionText.setTypeface(type);
        plotText.setTypeface(type);
        // The all-seasons button shows only for series, and only when the launching intent did not
        // pass "hide_button_all_season".
        if (movie.isSeries() && getIntent().getStringExtra("hide_button_all_season") == null) {
            allSeasonButton.setVisibility(View.VISIBLE);
        } else {
            allSeasonButton.setVisibility(View.GONE);
        }

        // Opens the seasons list with the computed key and source id, using the OMDb poster when
        // it looks like a URL.
        allSeasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MovieDetailActivityBundle.this, SerieSeasonsActivity.class);
                intent.putExtra("query", movie.computeKey());
                intent.putExtra("server", movie.sourceId());
                if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http")) {
                    movie.setImage(posterUrl);
                }
                intent.putExtra("img_url", movie.getImage());
                startActivity(intent);
            }
        });
        // Flips the plot state on both focus gain and focus loss, so each focus change toggles the
        // plot's length.
        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    plotExpanded = !plotExpanded;
                    if (plotExpanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                } else {
                    plotExpanded = !plotExpanded;
                    if (plotExpanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }
            }
        });

        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the item to history only once and then disables the button. A repeat tap
                // just keeps it disabled.
                if (!App.getInstance().downloadDatabase.isInHistory(movie)) {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                } else {
                    watchLaterButton.setEnabled(false);
                }
            }
        });
        // Toggles the favourite state in the database and updates the button text to match.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().downloadDatabase.isFavorite(movie)) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);
        movieTitleButtonText = (TextView) findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        // The flag button stays hidden for sources whose name contains "series".
        if (!movie.getSource().contains("series")) {
            subscribeButton.setVisibility(View.VISIBLE);
        }
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only shows an explanation dialog and records that it was shown.
                // Later taps flag the item.
                if (!App.getInstance().prefs.getBoolean("nsfk_notification_dialog_shown", false)) {
                    App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1", false).apply();
                    AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.nsfk_not_title));
                    dialog.setIcon(R.drawable.ic_action_live_help);
                    dialog.setMessage(getString(R.string.message_flag_nsfk));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                    App.getInstance().prefs.edit().putBoolean("nsfk_notification_dialog_shown", true).apply();
                } else {
                    App.getInstance().flagMovie(movie);
                }
            }
        });

        // "yes_series" items skip scraping and show the WATCH layout at once. All other sources
        // load the provider page to find streams.
        if (movie.getSource().equals("yes_series")) {
            movieTitleButtonText.setText("WATCH");
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        } else {
            loadWebPage(movie.getProvider());
        }
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plotExpanded = !plotExpanded;
                if (plotExpanded) {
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
                plotExpanded = !plotExpanded;
                if (plotExpanded) {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                } else {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });
        smallImage = (ImageView) findViewById(R.id.image_small);
        try {
            // Puts a colon after "IMDb" in the rating text. A null rating throws and is caught,
            // which also leaves the quality text unset.
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Picasso.with(MovieDetailActivityBundle.this).load(movie.getImage()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallImage);
        // The OMDb details and the trailer id are fetched in parallel with the page scrape.
        loadOmdbDetails();
        loadTrailerId();
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play layout is disabled for two seconds while the trailer starts.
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

        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adult items, flagged from the OMDb rating, are blocked while parental control is
                // on.
                if(movie.isAdult() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                }else{
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    }, 2000);
                    // "cafe_series" items open the series screen. Other items open the quality
                    // dialog only once sources exist, so earlier taps do nothing.
                    if (movie.getSource().equals("cafe_series")) {
                        Intent intent = new Intent(MovieDetailActivityBundle.this, SerieActivityCafe.class);
                        if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http")) {
                            movie.setImage(posterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else {
                        if(streamSources.size() > 0)
                            showQualityDialog(streamSources);
                    }
                }
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        // Each closed interstitial triggers loading the next one, so one is ready for a later
        // resume.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();
        // After 500 ms, the favourite and watch states are read from the database. The buttons are
        // updated, and the menu icons too if optionsMenu has been set by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().downloadDatabase.isFavorite(movie)) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null) {
                            MenuItem item = optionsMenu.findItem(R.id.action_fav);
                            item.setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (App.getInstance().downloadDatabase.isInHistory(movie)) {
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu != null) {
                            MenuItem item = optionsMenu.findItem(R.id.action_watch);
                            item.setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 500);
        // Items from the "cafemovie" source get an extra check after 100 seconds, with the same
        // dialog as the 30-second timer.
        if(movie.getSource().equals("cafemovie")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!streamsReady){
                        try {
                            String[] errorMessageArray = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!",
                                    "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            // Picks a random title from the list for the warning dialog.
                            int index = new Random().nextInt(errorMessageArray.length);
                            if(index >= errorMessageArray.length)
                                index = errorMessageArray.length -1;
                            playProgress.setVisibility(View.GONE);
                            AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
                            dialog.setTitle(errorMessageArray[index] + " \uD83D\uDE2C");
                            dialog.setMessage(getString(R.string.taking_too_long_mess));
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            },100000);
        }
        // After 30 seconds, if streams were not marked ready but some sources exist, the layout is
        // shown anyway. Otherwise the spinner is hidden and a "taking too long" dialog appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!streamsReady){
                    if(streamSources.size() > 0){
                        playProgress.setVisibility(View.GONE);
                        movieLayout.setVisibility(View.VISIBLE);
                    }else {
                        try {
                            String[] errorMessageArray = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!",
                                    "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            int index = new Random().nextInt(errorMessageArray.length);
                            if (index >= errorMessageArray.length)
                                index = errorMessageArray.length -1;
                            playProgress.setVisibility(View.GONE);
                            AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
                            dialog.setTitle(errorMessageArray[index] + " \uD83D\uDE2C");
                            dialog.setMessage(getString(R.string.taking_too_long_mess));
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 30000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        optionsMenu = menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Event type delivered through EventBus to onMessageEvent.
     */
    public enum LicenseResult {
        SUCCESS,
        ERROR
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LicenseResult success) {
        if (success == LicenseResult.SUCCESS) {
            streamsReady = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
            try {
                webView.loadUrl(App.backendServer + "/licence/foo.php");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (streamSources.size() > 0) {
                if (webView != null)
                    webView.loadUrl(App.backendServer + "/licence/foo.php");
            } else {
                playProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            // app icon in action bar clicked; go home
            case android.R.id.home:
                finish();
                break;
            case R.id.action_imdb:
                if (imdbId != null && imdbId.length() > 2) {
                    String imdbUrl = "http://www.imdb.com/title/" + imdbId;
                    Intent moviePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(moviePageIntent);
                } else {
                    String search = movie.computeKey().replace(" ", "+");
                    String imdbUrl = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + search;
                    Intent moviePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                    startActivity(moviePageIntent);
                }
                break;
            case R.id.action_fav:
                if (App.getInstance().downloadDatabase.isFavorite(movie)) {
                    mi.setIcon(R.drawable.love);
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    mi.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_watch:
                if (App.getInstance().downloadDatabase.isInHistory(movie)) {
                    mi.setIcon(R.drawable.ic_action_history);
                    App.getInstance().downloadDatabase.removeFromHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();
                } else {
                    mi.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(mi);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        int rand = new Random().nextInt(App.adFrequency);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if (rand == 1) {
                    if (!App.getInstance().isProUser) {
                        interstitialAd.show();
                    }
                }
            } else {
                loadAd();
            }
        }
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                decorView.setSystemUiVisibility(5894);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
