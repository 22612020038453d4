/*
 * Shows the detail screen for one MediaItem passed in the launching Intent, fills it from an OMDb
 * title lookup, and routes the play action to a screen chosen by the item's source string.
 * onCreate binds the views and wires every click handler, then starts up to three asynchronous
 * Volley requests: loadMovieInfo, loadTrailerId and, for the "fmovies_io" source only,
 * loadStreamUrl. The response listeners write into fields (imdbId, bigPosterUrl, trailerId,
 * streamUrl) that the click handlers read later, so a tap made before a response arrives sees the
 * empty defaults. Favourites and the watch list go through App's downloadDatabase from both the
 * buttons and the options menu, and interstitial ads are reloaded in a loop and shown at random in
 * onResume.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;

/**
 * Fields are shared between onCreate's listeners and the network callbacks; view fields are null
 * if setContentView failed and onCreate returned early.
 */
public class MovieDetailActivity extends AppCompatActivity {
    LinearLayout movieLayout;
    Button watchLaterButton, favoritesButton, subscribeButton, allSeasonButton, imdbButton;
    MKLoader playProgress, subProgress;
    TextView titleText, infoText, castText, writersText, productionText, plotText, moreText,
            ratingText, qualityText, directorText, boxOfficeText, pgRating;
    TextView totalSeasons, imdbText;
    ImageView smallImage;
    ImageView bigPoster;
    LinearLayout trailerLayout;
    private AdView adView;
    Toolbar toolbar;
    InterstitialAd interstitialAd;
    /**
     * Shared by the moreText and plotText click handlers, so tapping either one flips the same
     * state.
     */
    boolean expanded = false;
    /**
     * Set once in onCreate from the orientation; loadMovieInfo reads it to choose a compact or
     * multi-line info layout.
     */
    boolean landscape = false;
    /**
     * searchTitle is set only for season titles; imdbId and bigPosterUrl come from the OMDb
     * response; trailerId comes from loadTrailerId. All start as "" and stay so until a response
     * arrives.
     */
    String searchTitle = "", imdbId = "", bigPosterUrl = "", trailerId = "";
    int index = 0;
    MediaItem movie;
    String logTag = "TAGG";
    ArrayList<KeyValue> items = new ArrayList<>();
    String pendingUrl = "";
    /**
     * Filled by loadStreamUrl and passed to WebPlayerActivity when the source is "fmovies_io".
     */
    String streamUrl = "";
    /**
     * Kept from onCreateOptionsMenu so the delayed check in onCreate can change menu icons; it is
     * null until the menu has been created.
     */
    Menu optionsMenu;

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the shared-element exit transition is
        // requested.
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    /**
     * Builds an OMDb "by title" query from the item title and, on success, fills the text views,
     * the big poster and the imdbId and bigPosterUrl fields, then may start a subtitle search.
     * Failures and thin responses fall back to the item's own year, key and image.
     */
    void loadMovieInfo() {
        new ArrayList<String>();
        String title = "";
        String key = "";
        // A title ending in ")" is taken to end in a "(yyyy)" suffix. For "Heat (1995)", the last
        // 6 characters "(1995)" lose both parentheses and become "1995", and the lookup key comes
        // from computeKey. Without ")", the whole title is the key and no year is sent.
        if (movie.getTitle().endsWith(")")) {
            title = movie.getTitle().substring(movie.getTitle().length() - 6).replace("(", "").replace(")", "").trim();
            key = movie.computeKey();
        } else {
            title = "";
            key = movie.getTitle();
        }
        // A year candidate that App.isNumeric(title, 4) rejects is blanked, so the query is then
        // sent with an empty y parameter.
        if (!App.isNumeric(title, 4)) title = "";
        String url;
        // Titles naming a season in any of these three casings are looked up by computeKey alone,
        // with no year or tomatoes parameter. That key is also kept in searchTitle as the
        // subtitle-search fallback.
        if (movie.getTitle().contains("season") || movie.getTitle().contains("Season") || movie.getTitle().contains("SEASON")) {
            key = movie.computeKey();
            // Uri.encode leaves spaces alone because " " is passed as allowed, and they then
            // become '+'. A key of "the office" is sent as t=the+office.
            url = "http://www.omdbapi.com/?t=" + Uri.encode(key, " ").replace(" ", "+") + "&plot=full&r=json&apikey=YOUR_OMDB_API_KEY";
            searchTitle = key;
        } else {
            url = "http://www.omdbapi.com/?t=" + Uri.encode(key, " ").replace(" ", "+") + "&y=" + title + "&plot=full&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("ACTIVITY_DETAIL", response.toString());
                // Any body shorter than 100 characters is treated as a miss. For example, an error
                // object saying the movie was not found falls into this branch, which shows the
                // item's year and key in the plot and cast fields and its own image as the big
                // poster.
                if (response.toString().length() < 100) {// too short to hold movie details
                    String gUrl = movie.getImage();
                    try {
                        plotText.setText(movie.getYear());
                        castText.setText(movie.getKey());
                        try {
                            Picasso.with(MovieDetailActivity.this).load(gUrl).fit().centerCrop().into(bigPoster);
                        } catch (OutOfMemoryError er) {
                            er.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        String plot = "";
                        // Plot and Actors are optional. A missing one shows a fallback from the
                        // item, but if the required fields below all parse, the plot and cast
                        // views are set again from these variables at the end of the block.
                        try {
                            plot = response.getString("Plot");
                        } catch (JSONException js) {
                            js.printStackTrace();
                            plotText.setText(movie.getYear());
                        }
                        String actors = "";
                        try {
                            actors = response.getString("Actors");
                        } catch (JSONException js) {
                            js.printStackTrace();
                            castText.setText(movie.getKey());
                        }
                        // These getString calls are required: a missing key throws JSONException,
                        // which jumps to the outer catch and leaves the rest of the views as they
                        // were. The subtitle step after the catch still runs.
                        String year = response.getString("Released");
                        String runtime = response.getString("Runtime");
                        String genre = response.getString("Genre");
                        String rated = response.getString("Rated");
                        // Ratings "R", "r", "x" and "X" mark the item as adult. The movieLayout
                        // click then blocks playback for it when the parental_control preference
                        // is on.
                        if((rated!= null&&rated.equals("R"))||rated.equals("r")||rated.equals("x")||rated.equals("X")){
                            movie.setAdult(true);
                        }
                        String director = response.getString("Director");
                        String writer = response.getString("Writer");
                        String poster = response.getString("Poster");
                        String imdbID = response.getString("imdbID");

                        String imdbRating = "";
                        try {
                            imdbRating = response.getString("imdbRating");

                            // The rating is shown followed by a separator, for example "7.5 | ".
                            // If the key is absent, "N/A" is shown instead.
                            imdbText.setText(imdbRating + " | ");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            imdbText.setText("N/A");
                        }

                        // imdbId drives both IMDb actions and the subtitle search. bigPosterUrl is
                        // a 600-pixel-high poster request keyed by the same id, and the play
                        // handlers later copy it into the item's image when it looks like a URL.
                        imdbId = imdbID;
                        bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbID + "&apikey=YOUR_OMDB_API_KEY&h=600";
                        String production = "N/A";
                        String boxOffice = "N/A";

                        // Series show a season count and hide that view if the field is missing.
                        // Movies read Production and BoxOffice, and if either is missing, both
                        // revert to "N/A".
                        if (movie.isSeries()) {
                            try {
                                String totalSeaons = response.getString("totalSeasons");
                                totalSeasons.setText("Total Seasons: " + totalSeaons);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                totalSeasons.setVisibility(View.GONE);

                            }

                        } else {
                            // it is a movie
                            try {
                                production = response.getString("Production");
                                boxOffice = response.getString("BoxOffice");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                production = "N/A";
                                boxOffice = "N/A";
                            }

                        }
                        // In landscape, a release date such as "12 May 2000" is cut to its last
                        // space-separated word, "2000". Values of 5 characters or fewer, or values
                        // without a space, are kept whole. The rating goes to its own pgRating
                        // view.
                        if (landscape) {
                            try {
                                if (year != null && year.length() > 5 && year.contains(" ")) {
                                    String[] tmpArray = year.split(" ");
                                    year = tmpArray[tmpArray.length - 1];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String infoStr = year + " | " + runtime + " | " + genre + "  ";
                            infoText.setText(infoStr);
                            pgRating.setText(rated);
                        } else {
                            String infoStr = "Release date: " + year + "\nDuration: " + runtime + "\nGenre: " + genre + "\nRated: " + rated;
                            infoText.setText(infoStr);
                        }
                        // The id is stored on the item itself, so it travels in the "movie" extra
                        // of every Intent the play handlers build.
                        movie.setId(imdbID);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writer);
                        boxOfficeText.setText(boxOffice);
                        plotText.setText(plot);
                        castText.setText(actors);
                        Picasso.with(MovieDetailActivity.this).load(bigPosterUrl).fit().centerCrop().into(bigPoster);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // subtitle dl if enabled
                    if (App.getInstance().prefs.getBoolean("captions", true) && !movie.isSeries()) {
                        if (imdbId != null && imdbId.length() > 2) {
                            App.getInstance().searchSubtitlesByName(imdbId);
                        } else {
                            App.getInstance().searchSubtitlesByName(searchTitle);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure, the same fallback as the short-response case is
                // shown: the item's year, key and image.
                VolleyLog.d("DETAIL_ACTIVITY", "Error: " + error.getMessage());
                try {
                    plotText.setText(movie.getYear());
                    castText.setText(movie.getKey());
                    Picasso.with(MovieDetailActivity.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });
        // All three requests in this screen are queued under the same "MOVIES_SEARCH" tag.
        App.getInstance().addRequest(req, "MOVIES_SEARCH");
    }

    /**
     * Does nothing until loadTrailerId's response has set a non-empty trailerId. If the trailer
     * screen cannot be started, a Snackbar is shown instead.
     */
    void playTrailer() {
        if (trailerId == null || trailerId.length() == 0) return;
        try {
            Intent intent = new Intent(this, TrailerActivity.class);
            intent.putExtra("id", trailerId);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), R.string.cannot_be_played_on_device_yt_lab, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the backend for a trailer id for the item's title. The whole trimmed response body
     * becomes trailerId, and on error it stays "", so playTrailer silently returns.
     */
    void loadTrailerId(){
        // Title spaces become '+' and "+trailer" is appended. For example, "Heat (1995)" becomes
        // q=Heat+(1995)+trailer. Other reserved characters are percent-encoded.
        String searchUrl = App.backendServer+"/scripts/windows8/youtube_app/get_trailer.php?q="+Uri.encode(movie.getTitle(), " ").replace(" ","+")+"+trailer";
        StringRequest req = new StringRequest(Request.Method.GET, searchUrl,
                new Response.Listener<String>() {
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
        App.getInstance().addRequest(req, "MOVIES_SEARCH");
    }

    /**
     * Fetches a playable URL for the item's provider page. Both outcomes hide the progress loader
     * and show movieLayout, so the play row only becomes usable once this finishes. It is called
     * from onCreate for the "fmovies_io" source only.
     */
    void loadStreamUrl() {
        // The provider value is percent-encoded into the query.
        String url = App.backendServer + "/projects/scripts/movies/movie_info_fetcher_fmov_io.php?url=" + Uri.encode(movie.getProvider());

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            if (response.startsWith("//")) {
                                response = response.replace("//", "https://");
                            }
                            // Bodies of 20 characters or fewer are taken as a failed lookup;
                            // streamUrl then stays "" and an error Snackbar is shown.
                            if (response.length() > 20) {
                                playProgress.setVisibility(View.GONE);
                                movieLayout.setVisibility(View.VISIBLE);
                                streamUrl = response;
                                // proceed to webplayer
                            } else {
                                // error
                                playProgress.setVisibility(View.GONE);
                                movieLayout.setVisibility(View.VISIBLE);
                                Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_loading_mov_mess), Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                playProgress.setVisibility(View.GONE);
                movieLayout.setVisibility(View.VISIBLE);
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_loading_mov_mess), Snackbar.LENGTH_SHORT).show();
            }
        });
        // 20000 ms socket timeout, one retry and a backoff multiplier of 1.0, so the retry waits
        // the same 20 s.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        App.getInstance().addRequest(req, "MOVIES_SEARCH");
    }

    /**
     * Offers cancel and two download links. Every button dismisses the dialog and then finishes
     * the activity, so the screen never continues past this dialog.
     */
    void showCrosswalkMissingDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(i);
                finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(i);
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the dialog is shown and onCreate returns at once. No
        // views, listeners, requests or interstitial are set up then, so interstitialAd stays null
        // for onResume.
        try {
            setContentView(R.layout.activity_movie_detail);
        } catch (Exception e) {
            // Crosswalk runtime is missing
            showCrosswalkMissingDialog();
            e.printStackTrace();
            return;
        }
        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a known id, the title page opens directly. Otherwise an IMDb find is opened
                // with computeKey's spaces turned into '+', for example q=the+matrix, with no
                // further encoding.
                if (imdbId != null && imdbId.length() > 2) {
                    String uri = "http://www.imdb.com/title/" + imdbId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } else {
                    String uri = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + movie.computeKey().replace(" ", "+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            }
        });
        allSeasonButton = (Button) findViewById(R.id.all_season_button);

        // Reset for each detail screen; its meaning lies in App.
        App.getInstance().subtitleServed = false;
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Banner ads load only for non-pro users; the AdView is still bound either way.
        if (!App.getInstance().isProUser) {
            adView.loadAd(adRequest);
        }
        titleText = (TextView) findViewById(R.id.movie_title);

        // The "movie" extra is required: nearly every later step dereferences movie, so a missing
        // extra fails here.
        movie = (MediaItem) getIntent().getSerializableExtra("movie");
        titleText.setText(movie.getTitle());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
        }

        // Any orientation other than portrait counts as landscape, and the action bar is hidden
        // then. loadMovieInfo's info layout follows this flag.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else {
            try {
                getSupportActionBar().hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
            landscape = true;
        }
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        pgRating = (TextView) findViewById(R.id.pg_rating);
        totalSeasons = (TextView) findViewById(R.id.total_seasons);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        playProgress = (MKLoader) findViewById(R.id.progress_play);
        subProgress = (MKLoader) findViewById(R.id.progress_sub);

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
        moreText = (TextView) findViewById(R.id.more_text);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(custom_font);
        totalSeasons.setTypeface(custom_font);
        infoText.setTypeface(custom_font);
        writersText.setTypeface(custom_font);
        directorText.setTypeface(custom_font);
        boxOfficeText.setTypeface(custom_font);
        try {
            ratingText.setTypeface(custom_font);
        } catch (Exception e) {
            e.printStackTrace();
        }
        castText.setTypeface(custom_font);
        productionText.setTypeface(custom_font);
        plotText.setTypeface(custom_font);

        // Series get the all-seasons button unless the launching Intent carries a
        // "hide_button_all_season" string extra; any value hides it.
        if (movie.isSeries() && getIntent().getStringExtra("hide_button_all_season") == null) {
            allSeasonButton.setVisibility(View.VISIBLE);
        } else {
            allSeasonButton.setVisibility(View.GONE);
        }
        allSeasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the "is_series" source, a season picker opens. Other series open
                // SerieSeasonsActivity with computeKey as the query and sourceId as the server.
                if (movie.getSource().equals("is_series")) {
                    int seasonsNum = 10;
                    try {
                        // The list length is the numeric key plus 2. A key of "3" gives 5 entries,
                        // "Season 1" to "Season 5", and a non-numeric key keeps 10. A key of "-2"
                        // or lower makes a negative array size.
                        seasonsNum = Integer.parseInt(movie.getKey()) + 2;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    CharSequence[] cs = new CharSequence[seasonsNum];
                    for (int i = 0; i < seasonsNum; i++) {
                        cs[i] = "Season " + (i + 1);
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MovieDetailActivity.this);
                    dialogBuilder.setTitle(R.string.select_season_label);
                    dialogBuilder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index is 0-based and becomes a 1-based season number,
                            // both as the "season_index" extra and on movie.season.
                            Intent intent = new Intent(MovieDetailActivity.this, SeriesActivityISStream.class);
                            intent.putExtra("season_index", "" + (which + 1));
                            movie.season = "" + (which + 1);
                            intent.putExtra("movie", movie);
                            // The OMDb poster replaces the item's image only once loadMovieInfo
                            // has produced a URL containing "http"; before that the original image
                            // is passed.
                            if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                                movie.setImage(bigPosterUrl);
                            }
                            intent.putExtra("img_url", movie.getImage());
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();


                } else {

                    Intent intent = new Intent(MovieDetailActivity.this, SerieSeasonsActivity.class);
                    intent.putExtra("query", movie.computeKey());
                    intent.putExtra("server", movie.sourceId());
                    if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                        movie.setImage(bigPosterUrl);
                    }
                    intent.putExtra("img_url", movie.getImage());
                    startActivity(intent);
                }
            }
        });

        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the item to the history table only once. The button is then disabled and is
                // not re-enabled in this screen.
                if (!App.getInstance().downloadDatabase.isInHistory(movie)) {
                    // not exist in db so add it
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                }
            }
        });

        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles favourite state from the database's answer and updates the button text
                // to match. The menu icon is not changed here.
                if (!App.getInstance().downloadDatabase.isFavorite(movie)) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    favoritesButton.setText(R.string.add_fav_label);
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // The flag button is shown only when the source string does not contain "series".
        if (!movie.getSource().contains("series")) {
            subscribeButton.setVisibility(View.VISIBLE);
        }
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only shows an explanation and records that it was shown, without
                // flagging anything. Every later tap calls App.flagMovie.
                if (!App.getInstance().prefs.getBoolean("nsfk_notification_dialog_shown", false)) {
                    App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1", false).apply();
                    //show the dialog first time
                    AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivity.this).create();
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.nsfk_not_title));
                    dialog.setIcon(R.drawable.ic_action_live_help);
                    dialog.setMessage(getString(R.string.message_flag_nsfk));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    });
                    dialog.show();

                    App.getInstance().prefs.edit().putBoolean("nsfk_notification_dialog_shown", true).apply();
                } else {
                    App.getInstance().flagMovie(movie);
                    //flag as nsfk
                }
            }
        });

        // Items from "is_series" start with the play row hidden and the all-seasons button
        // relabelled as a season picker.
        if (movie.getSource().equals("is_series")) {
            movieLayout.setVisibility(View.GONE);
            allSeasonButton.setVisibility(View.VISIBLE);
            allSeasonButton.setText(R.string.pick_season_label);
        }
        // For "fmovies_io", the play row's visibility is left to loadStreamUrl's callbacks. Every
        // other source shows the row and hides the loader here.
        if (movie.getSource().equals("fmovies_io")) {
            loadStreamUrl();
        } else {
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanded shows up to 60 plot lines and collapsed shows 6; the label names the
                // next action.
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

        try {
            // A rating such as "IMDb 7.5" is shown as "IMDb: 7.5". If this throws, for example on
            // a null rating, the "HD" quality label is skipped too.
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Picasso.with(this).load(movie.getImage()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallImage);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }

        // Both requests are asynchronous. Until they answer, bigPosterUrl and trailerId are "",
        // which every handler below tolerates.
        loadMovieInfo();
        loadTrailerId();
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the trailer disables the play row for 2 s, so a tap on it right after
                // starting a trailer is ignored.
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
                // Adult items are blocked only when the parental_control preference is on; its
                // default is off.
                if (movie.isAdult() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), R.string.parental_control_active_content_resctr_lab, Toast.LENGTH_LONG).show();
                } else {
                    // The play row is disabled for 2 s so repeated taps do not start the next
                    // screen twice; the watch-later button is disabled for good.
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    }, 2000);
                    try {
                        // Before the history insert, a poster URL longer than 10 characters is
                        // stored in the item's cast field.
                        if (bigPosterUrl != null && bigPosterUrl.length() > 10) {
                            movie.setCast(bigPosterUrl);
                        }
                        App.getInstance().downloadDatabase.insertHistory(movie);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The next screen depends on the exact source string. A source matching none
                    // of these branches only gets the history insert and the temporary disable.
                    if (movie.getSource().equals("solar_movies_2")) {
                        Intent intent = new Intent(MovieDetailActivity.this, MovieDetailActivityBundle.class);
                        intent.putExtra("movie", movie);
                        intent.putExtra("episode_number", 1);
                        intent.putExtra("url", movie.getProvider());
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("title_simple", movie.getTitle());
                        intent.putExtra("img_url", movie.getImage());
                        intent.putExtra("movie_url", movie.getProvider());
                        intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        startActivity(intent);
                    } else if (movie.getSource().equals("solar_st_series")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivitySolarST.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        intent.putExtra("title", movie.getTitle());
                        startActivity(intent);

                    } else if (movie.getSource().equals("is_movies")) {
                        Intent intent = new Intent(MovieDetailActivity.this, MovieDetailActivityIsStream.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        intent.putExtra("title", movie.getTitle());
                        startActivity(intent);

                    } else if (movie.getSource().equals("yes_series")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivityBundle.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else if (movie.getSource().equals("xseries_new")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivityXSeries.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else if (movie.getSource().equals("goseries")) {
                        Intent intent = new Intent(MovieDetailActivity.this, GoSeriesActivity.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else if (movie.getSource().equals("solar_series")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivitySolar.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else if (movie.getSource().equals("solar_movies")
                            || movie.getSource().equals("gomovies")
                            || movie.getSource().equals("yes_movies")) {
                        Intent intent = new Intent(MovieDetailActivity.this, MovieDetailActivityBundle.class);
                        intent.putExtra("url", movie.getProvider());
                        intent.putExtra("movie", movie);
                        intent.putExtra("episode_number", 1);
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("title_simple", movie.getTitle());
                        intent.putExtra("img_url", movie.getImage());
                        intent.putExtra("movie_url", movie.getProvider());
                        intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        startActivity(intent);
                    } else if (movie.getSource().equals("fmovies_io")) {
                        Intent intent = new Intent(MovieDetailActivity.this, WebPlayerActivity.class);
                        intent.putExtra("url", streamUrl);
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("movie", movie);
                        intent.putExtra("episode_number", 1);
                        intent.putExtra("title_simple", movie.getTitle());
                        intent.putExtra("img_url", movie.getImage());
                        intent.putExtra("movie_url", movie.getProvider());
                        intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        startActivity(intent);
                    } else if (movie.getSource().equals("fmovies_series_io")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivityFmovies.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else if (movie.getSource().equals("xmovies_series")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivityXSeries.class);
                        if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else if (movie.getSource().equals("xmovies")) {
                        Intent intent = new Intent(MovieDetailActivity.this, XMoviesSeriesEpisodePlayer.class);
                        intent.putExtra("url", movie.getProvider());
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("img_url", movie.getImage());
                        intent.putExtra("title_simple", movie.getTitle());
                        intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        intent.putExtra("movie", movie);
                        intent.putExtra("episode_number", 1);
                        intent.putExtra("movie_url", movie.getProvider());
                        startActivity(intent);
                    } else if (movie.getSource().equals("solar_st_movies")) {
                        Intent intent = new Intent(MovieDetailActivity.this, XMoviesSeriesEpisodePlayer.class);
                        intent.putExtra("url", movie.getProvider());
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("img_url", movie.getImage());
                        intent.putExtra("title_simple", movie.getTitle());
                        intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        intent.putExtra("movie", movie);
                        intent.putExtra("episode_number", 1);
                        intent.putExtra("movie_url", movie.getProvider());
                        startActivity(intent);
                    } else if (movie.getSource().equals("series123")) {
                        Intent intent = new Intent(MovieDetailActivity.this, SeriesActivitySolarST.class);
                        intent.putExtra("url", movie.getProvider());
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("img_url", movie.getImage());
                        intent.putExtra("title_simple", movie.getTitle());
                        intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        intent.putExtra("movie", movie);
                        intent.putExtra("episode_number", 1);
                        intent.putExtra("movie_url", movie.getProvider());
                        startActivity(intent);
                    } else if (movie.getSource().equals("is_series")) {
                        // Same season count as the all-seasons picker: numeric key plus 2,
                        // otherwise 10.
                        int seasonsNum = 10;
                        try {
                            seasonsNum = Integer.parseInt(movie.getKey()) + 2;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        CharSequence[] cs = new CharSequence[seasonsNum];
                        for (int i = 0; i < seasonsNum; i++) {
                            cs[i] = "Season " + (i + 1);
                        }
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MovieDetailActivity.this);
                        dialogBuilder.setTitle(getString(R.string.select_season_label));
                        dialogBuilder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(MovieDetailActivity.this, SeriesActivityISStream.class);
                                intent.putExtra("season_index", "" + (which + 1));
                                movie.season = "" + (which + 1);
                                // The item is renamed from buildSlug with the season appended, for
                                // example "… (Season 2)" for the second entry. The rename stays on
                                // movie for later taps in this screen.
                                movie.setTitle(movie.buildSlug() + " (Season " + (which + 1) + ")");
                                intent.putExtra("movie", movie);
                                if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                                    movie.setImage(bigPosterUrl);
                                }
                                intent.putExtra("img_url", movie.getImage());
                                startActivity(intent);
                            }
                        });
                        dialogBuilder.show();
                    }
                }
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Each closed interstitial immediately starts loading the next one, so onResume usually
        // finds one ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // After 500 ms, the button and menu states are synced with the database. The menu icons
        // are updated only if onCreateOptionsMenu has already run by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().downloadDatabase.isFavorite(movie)) {
                        //favorited
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (App.getInstance().downloadDatabase.isInHistory(movie)) {
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        // Stored for the delayed state check in onCreate. A failure to add the cast route button
        // is logged and the menu is still shown.
        optionsMenu = menu;
        try{
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_imdb:
                // Same rule as imdbButton: the title page when the id is longer than 2 characters,
                // otherwise a search by computeKey.
                if (imdbId != null && imdbId.length() > 2) {
                    String uri = "http://www.imdb.com/title/" + imdbId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } else {
                    String uri = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + movie.computeKey().replace(" ", "+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
                break;
            case R.id.action_fav:
                // Toggles favourite state and sets the icon to match; the favourites button text
                // is not updated here.
                if (App.getInstance().downloadDatabase.isFavorite(movie)) {
                    //  favorited
                    //it will not fav it again but unfav it
                    item.setIcon(R.drawable.love);
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_watch:
                // Adds to history once and disables the watch-later button as well, matching the
                // button's own handler.
                if (!App.getInstance().downloadDatabase.isInHistory(movie)) {
                    // not exist in db so add it
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                }
                break;
            default:
                // Unhandled items go to the default handling; every handled case falls through to
                // return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // random runs from 0 to App.adFrequency − 1, and App.adFrequency must be positive or
        // nextInt throws. Only a draw of 1 reaches interstitialAd.b(), for example a 1-in-4 chance
        // when App.adFrequency is 4.
        int random = new Random().nextInt(App.adFrequency);
        // interstitialAd is null only when onCreate returned early on the layout failure. Pro
        // users never see the ad; a loaded one is simply reloaded. An ad that is not loaded yet is
        // requested again.
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if (App.getInstance().isProUser) {
                    requestNewInterstitial();
                } else {
                    if (random == 1) {
                        interstitialAd.show();
                    }
                }
            } else {
                requestNewInterstitial();
            }
        }
        super.onResume();
    }

    /**
     * Needs interstitialAd to be created first. It is called after construction in onCreate, after
     * each close and from onResume.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load ads into Interstitial Ads
        interstitialAd.loadAd(adRequest);
    }
}
