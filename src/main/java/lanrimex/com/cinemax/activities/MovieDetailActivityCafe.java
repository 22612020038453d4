/*
 * Shows a detail screen for one movie or series passed in the intent and, for non-series items,
 * drives a hidden XWalkView through the item's provider page to collect playable stream URLs.
 * onCreate wires the views, starts the OMDb detail request, the trailer-id lookup and, unless the
 * source is "cafe_series", the page scan. VideoResourceClient carries the scan: a first pass turns
 * up to five poster entries into pendingUrls, and each page load that finishes on the "foo" page
 * pops the next one, until a video source is found or the list runs out. The scan reports through
 * EventBus as a ScrapeResult, and onMessageEvent reveals the watch layout or shows an error toast.
 * showStreamChoices then lets the user pick a found stream to play in-app, in an external player
 * or an embed player, or to download.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.net.URLEncoder;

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

public class MovieDetailActivityCafe extends AppCompatActivity {

    /**
     * Tapping this layout opens the trailer through playTrailer, once fetchTrailerId has filled
     * trailerId.
     */
    LinearLayout trailerLayout;
    /**
     * The watch layout stays hidden while the scan runs; onMessageEvent, onLoadFinished or the
     * two-minute timeout reveal it once sources exist.
     */
    LinearLayout movieLayout;

    /**
     * The item read from the "movie" intent extra; most handlers read or change it, and it is the
     * object sent on to the player, history and favorites.
     */
    MediaItem movie;
    MKLoader playProgress;
    MKLoader subtitleProgress;

    TextView   castText;
    TextView   directorText;
    TextView   writersText;
    TextView   boxOfficeText;
    TextView   ratingText;
    TextView   qualityText;
    TextView   productionText;
    TextView   imdbText;
    TextView   totalSeasonsText;

    TextView   plotText;
    TextView   moreText;


    TextView   titleText;
    TextView   titleButtonText;
    TextView   pgRatingText;
    TextView   infoText;

    ImageView  smallPosterImage;
    ImageView  bigPosterImage;

    InterstitialAd interstitialAd;
    private AdView adView;
    Button     subscribeButton;
    Button     favoriteButton;
    Button     watchLaterButton;
    Button     allSeasonsButton;
    Button     imdbButton;

    ImageButton favoriteImageButton;

    Toolbar toolbar;
    /**
     * Shared by the plot click, the "more" click and the focus listener; each flips it and sets
     * the plot to 60 lines when true and 6 when false.
     */
    boolean plotExpanded=false;

    XWalkView webView;
    /**
     * Set only by a SUCCESS result; the two-minute timeout checks it to decide whether to warn the
     * user.
     */
    boolean playerReady =false;
    /**
     * Kept from onCreateOptionsMenu so the delayed favorite and history check in onCreate can
     * switch the menu icons; stays null until the menu is created.
     */
    Menu optionsMenu;
    /**
     * True when the screen opened in landscape; loadMovieDetails then writes a shorter one-line
     * info text and fills the separate rating view.
     */
    boolean landscape =false;
    /**
     * Filled only for season titles; used as the subtitle search term when no IMDb id came back.
     */
    String seasonTitle ="";
    /**
     * Set from the OMDb "imdbID" field; the IMDb button and menu item open its title page when it
     * has more than two characters, and a title search otherwise.
     */
    String imdbId=null;
    boolean isSeasonSearch=false;
    /**
     * Built from the IMDb id once details arrive; when it looks like a URL it replaces the item's
     * image before opening season or series screens, and it is passed to the player.
     */
    String bigPosterUrl="";
    String youtubeApiKey = "YOUR_YOUTUBE_API_KEY";
    /**
     * Index of the choice last tapped in the stream dialog, sent to the player as "index"; -1
     * means nothing was tapped yet.
     */
    int selectedStreamIndex=-1;
    /**
     * Empty until the trailer lookup answers; playTrailer does nothing while it is empty.
     */
    String trailerId="";
    /**
     * Makes showStreamChoices call reportAddSuccess at most once for this screen.
     */
    boolean recordedHistory = false;
    String tag = "TAGG";
    /**
     * Every stream found by the scan, as label and URL pairs; direct video sources keep their
     * label, iframe embeds get the upper-cased host as label and a "freeflix_embed" suffix on the
     * URL.
     */
    ArrayList<KeyValue> streamSources=new ArrayList<>();
    /**
     * Sent to the player as the "cap" extra.
     */
    String captionUrl = "";
    /**
     * Set once a direct video source is found, or when the last pending page finishes with any
     * source; both client callbacks then return at once, so no further page is loaded.
     */
    boolean sourcesFound = false;
    /**
     * Marks that the poster pass has run, so later document loads read video sources instead of
     * collecting posters again.
     */
    boolean scanDone = false;
    /**
     * Hold the raw attributes of the first poster seen, written only while still empty.
     */
    String firstTargetIdAttr = "";
    String firstTargetEpisodeAttr = "";
    /**
     * Sources of the other kind, kept apart from streamSources.
     */
    ArrayList<KeyValue> otherSources = new ArrayList<>();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        // Store the menu for the delayed check in onCreate, which sets the favorite and
        // watch-later icons when the item is already saved.
        optionsMenu = menu;
        try {
            // A failure while setting up the cast button is caught, so the menu still shows
            // without it.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Runs on the main thread for each ScrapeResult posted by the scan. On SUCCESS it reveals the
     * watch layout and loads the backend "foo" page; because sourcesFound is already true,
     * onLoadFinished then ignores that page and the scan stops there. On ERROR the lists are
     * checked again, since iframe sources may have arrived after the result was posted; if any
     * exist, loading the "foo" page once more with no pending pages makes onLoadFinished post
     * SUCCESS instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScrapeResult result) {
        if(result==ScrapeResult.SUCCESS){
            playerReady=true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
            try {
                webView.loadUrl(App.backendServer+"/licence/foo.php");
            }catch (Exception e){e.printStackTrace(); }
        }else{
            if(streamSources.size()>0){
                if(webView!=null){
                    webView.loadUrl(App.backendServer+"/licence/foo.php");
                }
            }else{
                // Nothing was found at all: the spinner stops and a toast asks for another server,
                // while the watch layout stays hidden.
                playProgress.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(),getString(R.string.not_avail_change_server_mess),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shown when the detail layout cannot be inflated, which onCreate treats as the Crosswalk
     * runtime being absent. Every one of its three buttons ends this activity; two of them first
     * open an external page where the runtime can be installed.
     */
    void showCrosswalkMissingDialog(){
        AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityCafe.this).create();
        dialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        dialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                MovieDetailActivityCafe.this.finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(intent);
                MovieDetailActivityCafe.this.finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(intent);
                MovieDetailActivityCafe.this.finish();
            }
        });
        dialog.show();
    }
    /**
     * Posted through EventBus by VideoResourceClient and handled in onMessageEvent.
     */
    public enum ScrapeResult {
        SUCCESS, ERROR
    }

    /**
     * Scan pages still to visit, built by the poster pass. onLoadFinished loads and removes the
     * last entry, so pages are visited from the fifth poster back to the first.
     */
    ArrayList<String> pendingUrls = new ArrayList<String>();

    @Override
    public void onBackPressed(){
        try {
            if(webView!=null){
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        }catch (Exception e){e.printStackTrace(); webView = null;}
      super.onBackPressed();
      supportFinishAfterTransition();
    }

    /**
     * Builds the screen, then starts three pieces of work in parallel: the OMDb detail request,
     * the trailer lookup and, for non-series items, the page scan. It also schedules three delayed
     * tasks: a favorite and history check after 500 ms, a two-minute timeout for "cafemovie" items
     * and a one-time waiting notice after ten seconds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout holds the XWalkView, so a failure here is read as a missing Crosswalk
            // runtime; onCreate returns early and EventBus is never registered, which is why
            // onDestroy checks before unregistering.
            setContentView(R.layout.activity_movie_detail_cafe);
        }catch (Exception e){ e.printStackTrace(); showCrosswalkMissingDialog(); return; }
        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice as the IMDb menu item: the title page when an id is known, otherwise
                // a search for the item's key with spaces as plus signs.
                if(imdbId!=null && imdbId.length()>2){
                    String url = "http://www.imdb.com/title/"+imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } else{

                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+movie.computeKey().replace(" ","+");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

            }
        });

        // Everything below reads this object without a null check, so the extra must be present.
        movie= (MediaItem) getIntent().getSerializableExtra("movie");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            }catch (Exception e){e.printStackTrace(); }

        }
        // Landscape hides the action bar and switches loadMovieDetails to the compact info format.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
           landscape = false;
        }
        else {
           getSupportActionBar().hide();
           landscape = true;
        }
        // Registered before the scan starts, so no ScrapeResult can be missed; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        // Resets the app-wide subtitleServed flag to false for this screen.
        App.getInstance().subtitleServed=false;
        subtitleProgress =(MKLoader) findViewById(R.id.progress_sub);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner ad loads only for users who are not pro.
        if(!App.getInstance().isProUser){
            adView.loadAd(adRequest);
        }
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
         titleText=(TextView) findViewById(R.id.movie_title);

        // A recreated activity can receive the same extra object, so the intent is marked once
        // this object has been normalised.
        if(!getIntent().getBooleanExtra("key_normalised",false)){
        movie.parseTitle();
        // Tidies the key for display as the fallback cast text. For example "Director:John
        // Stars:Ann" loses its double space, gains a space after each colon and a line break
        // before Stars, giving "Director: John" and "Stars: Ann" on two lines.
        movie.setKey(movie.getKey().replace("  ","").replace(":",": ").replace("Stars:","\nStars:"));
        getIntent().putExtra("key_normalised",true);
        }

        titleText.setText(movie.getTitle());

        allSeasonsButton = (Button) findViewById(R.id.all_season_button);
        favoriteButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);

         imdbText = (TextView) findViewById(R.id.imdb_text);
         totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
         pgRatingText = (TextView) findViewById(R.id.pg_rating);
        playProgress =(MKLoader) findViewById(R.id.progress_play);
         bigPosterImage = (ImageView) findViewById(R.id.big_poster);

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

        Typeface custom_font = Typeface.createFromAsset(getAssets(),"fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(custom_font);
        totalSeasonsText.setTypeface(custom_font);

        infoText.setTypeface(custom_font);
        writersText.setTypeface(custom_font);
        directorText.setTypeface(custom_font);
        boxOfficeText.setTypeface(custom_font);
        try {
            ratingText.setTypeface(custom_font);
        }catch (Exception e){e.printStackTrace(); }
        castText.setTypeface(custom_font);
        productionText.setTypeface(custom_font);
        plotText.setTypeface(custom_font);

        // The all-seasons button appears only for series, and only when the intent has no
        // "hide_button_all_season" extra at all; any value of that extra hides it.
        if(movie.isSeries() && getIntent().getStringExtra("hide_button_all_season")==null){
            allSeasonsButton.setVisibility(View.VISIBLE);
        } else{
            allSeasonsButton.setVisibility(View.GONE);
        }

        allSeasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MovieDetailActivityCafe.this, SerieSeasonsActivity.class);
                intent.putExtra("query",movie.computeKey());
                intent.putExtra("server",movie.sourceId());
                // Swaps in the larger OMDb poster when it looks like a URL, more than five
                // characters and containing "http"; this changes the item itself, so later extras
                // and saves use the new image too.
                if(bigPosterUrl!=null && bigPosterUrl.length()>5 && bigPosterUrl.contains("http")){
                    movie.setImage(bigPosterUrl);
                }
                intent.putExtra("img_url",movie.getImage());
                startActivity(intent);
            }
        });

        // Gaining and losing focus both flip plotExpanded, so every focus change toggles the plot
        // between 6 and 60 lines, just as a click does.
        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    plotExpanded = !plotExpanded;
                    if (plotExpanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                } else{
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
                // Adds the item to history only if absent; the button is disabled either way, and
                // the menu item is the only place here that removes it again.
                if (App.getInstance().downloadDatabase.isInHistory(movie) == false) {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                   watchLaterButton.setEnabled(false);
                } else {
                   watchLaterButton.setEnabled(false);
                }
            }
        });


        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the favorite state by asking the database each time, so the label
                // follows the stored state and not a field of this screen.
                if (App.getInstance().downloadDatabase.isFavorite(movie) == false) {
                    favoriteButton.setText(getString(R.string.favorited_label));
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();

                } else {

                    favoriteButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

       moreText = (TextView) findViewById(R.id.more_text);
        favoriteImageButton = (ImageButton) findViewById(R.id.fav);
        titleButtonText = (TextView) findViewById(R.id.movie_title_button);
        // Gives the watch layout focus at start, even while it is still hidden.
        movieLayout.requestFocus();

        // The subscribe button is made visible for sources whose name lacks "series"; otherwise it
        // keeps the visibility set by the layout.
        if(movie.getSource().contains("series")==false){
            subscribeButton.setVisibility(View.VISIBLE);
        }
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only shows an explanation dialog and stores that it was shown,
                // without flagging; only later taps call flagMovie. The first tap also sets
                // "fist_time_clear_not1" to false.
                if(App.getInstance().prefs.getBoolean("nsfk_notification_dialog_shown",false)==false){
                    App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1",false).apply();

                    AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityCafe.this).create();
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.nsfk_not_title));
                    dialog.setIcon(R.drawable.ic_action_live_help);
                    dialog.setMessage(getString(R.string.message_flag_nsfk));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                    App.getInstance().prefs.edit().putBoolean("nsfk_notification_dialog_shown",true).apply();
                } else{
                    App.getInstance().flagMovie(movie);
                }

            }
        });

        // "cafe_series" items are not scanned here: the watch layout shows at once and a tap opens
        // the series screen. All other items start the page scan on the provider URL, with ">>"
        // turned into "#".
        if(movie.getSource().equals("cafe_series")){
            titleButtonText.setText("WATCH");
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        } else{
            loadWebPage(movie.getProvider().replace(">>","#"));
        }

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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
            public void onClick(View view) {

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

        smallPosterImage = (ImageView) findViewById(R.id.image_small);

        try {
            // Turns a rating such as "IMDb 7.5" into "IMDb: 7.5"; a null rating throws and is
            // caught, which also skips the "HD" quality label.
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        }catch (Exception e){e.printStackTrace(); }

        // The small poster uses the item's own image right away, while the big poster waits for
        // the OMDb reply.
        Picasso.with(this)
                .load(movie.getImage())
                .fit()
                .placeholder(R.drawable.no_cover)
                .centerCrop()
                .into(smallPosterImage);

        // Both requests go through the app's request queue and update this screen from their
        // callbacks, in whatever order they finish.
        loadMovieDetails();
        fetchTrailerId();

        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disables the watch layout for two seconds while the trailer opens, so a quick
                // second tap cannot also start playback.
                movieLayout.setEnabled(false);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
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
            public void onClick(View view) {

                // Adult items are blocked while parental control is on; loadMovieDetails marks an
                // item adult from an OMDb rating of R or X, so the block only applies once that
                // reply has arrived or if the item already carries the flag.
                if(movie.isAdult()){
                    if(App.getInstance().prefs.getBoolean("parental_control",false)){
                        Toast.makeText(getBaseContext(),getString(R.string.parental_control_active_content_resctr_lab),Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                watchLaterButton.setEnabled(false);

                movieLayout.setEnabled(false);
                // Two-second lock so a double tap cannot open two screens or two dialogs.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       movieLayout.setEnabled(true);
                    }
                }, 2000);

                if(movie.getSource().equals("cafe_series")){
                    Intent intent = new Intent(MovieDetailActivityCafe.this, SerieActivityCafe.class);
                    if(bigPosterUrl!=null && bigPosterUrl.length()>5 && bigPosterUrl.contains("http")){
                        movie.setImage(bigPosterUrl);
                    }
                    intent.putExtra("movie", movie);

                    startActivity(intent);
                } else{
                   // A non-series item with no sources yet does nothing on tap, because the layout
                   // can already be visible before the scan finishes.
                   if(streamSources.size() > 0){
                       showStreamChoices(streamSources);
                   }

                }

            }
        });

        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Each time an interstitial closes, the next one starts loading, so onResume usually finds
        // one ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();

        // The 500 ms delay leaves time for onCreateOptionsMenu to run; if optionsMenu is still
        // null, only the buttons are updated and the menu icons keep their defaults.
        Handler h = new Handler();
         h.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (App.getInstance().downloadDatabase.isFavorite(movie) == true) {
                        favoriteButton.setText(getString(R.string.favorited_label));
                        if(optionsMenu!=null){
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                }catch (Exception e){e.printStackTrace(); }
                try {
                    if (App.getInstance().downloadDatabase.isInHistory(movie) == true) {
                        watchLaterButton.setEnabled(false);
                        if(optionsMenu!=null){
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                }catch (Exception e){e.printStackTrace(); }
            }
        }, 500);

        // Two-minute timeout (120000 ms) for "cafemovie" items. If no SUCCESS has come by then,
        // any sources found so far are revealed; with none, the spinner stops and a dialog with a
        // random title from the array says the server is slow.
        if(movie.getSource().equals("cafemovie")){
            h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(playerReady==false){
                        if(streamSources.size() > 0){
                            playProgress.setVisibility(View.GONE);
                            movieLayout.setVisibility(View.VISIBLE);
                        } else{
                            try {
                                Random random = new Random();
                                String[] messages = {"Holy Crap!!!","Holy Cow!!!","Crapppp!!!","Ooppsss!!!","Sweet Zombie Jesus!!!","Oh My Pants!!!","Sweet Whorish Mother of Christ!!!","Chit Pomme Frites!!!","Jumpin' Jesus Jones!!!","Sweet Lemony Lincoln!!!","Holy Chit!!!"};
                                int index = random.nextInt(messages.length);
                                index = index>=messages.length?index-1:index;
                                playProgress.setVisibility(View.GONE);
                                AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityCafe.this).create();
                                dialog.setTitle(messages[index] + " \uD83D\uDE2C");
                                dialog.setMessage(getString(R.string.taking_too_long_mess));
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                dialog.show();
                            }catch (Exception e){e.printStackTrace(); }
                        }
                    }
                }
            }, 120000);
        }
        // Shown only once per install: the preference is written when the dialog appears after ten
        // seconds, not when it is dismissed.
        if(App.getInstance().prefs.getBoolean("shown_cafe_waiting_message1",false)==false){
            h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    App.getInstance().prefs.edit().putBoolean("shown_cafe_waiting_message1",true).apply();

                    AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityCafe.this).create();
                    dialog.setTitle("Please wait");
                    dialog.setIcon(R.drawable.clock);
                    dialog.setMessage(getString(R.string.waiting_time_server_message));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    try {
                        dialog.show();
                    }catch (Exception e){e.printStackTrace(); }
                }
            }, 10000);
        }

    }

    /**
     * Sets up the web view with JavaScript on and file-URL access off, and attaches
     * VideoResourceClient before loading, so the very first document load already goes through the
     * scan callbacks.
     */
    void loadWebPage(String url) {
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new VideoResourceClient(webView));
        if(webView!=null){
            webView.loadUrl(url);
        }
    }


    /**
     * Runs the scan as a state machine over page loads, using the activity fields pendingUrls,
     * streamSources, scanDone and sourcesFound. onDocumentLoadedInFrame reads the page that just
     * loaded, and onLoadFinished decides which page to load next. Loading the backend "foo" page
     * acts as a step between scan pages.
     */
    class VideoResourceClient extends XWalkResourceClient {
         boolean scanned=false;
        public VideoResourceClient(XWalkView view) {
            super(view);
        }

        /**
         * Fires for every frame document that loads, so one page can run these scripts more than
         * once; the list and flag checks keep repeated runs from adding twice.
         */
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            if(webView==null || sourcesFound) return;
            // First pass collects the candidate player pages; later passes read the video sources of each page
            if(scanDone==false && pendingUrls.size()==0 && streamSources.size()==0){


                if(webView!=null){
                    webView.evaluateJavascript("document.documentElement.innerHTML",new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The script result arrives later, after other loads may have filled
                            // the lists, so the state is checked again here.
                            if(pendingUrls.size()>0 || streamSources.size() > 0) return;
                            String pageHtmlSource = null;
                            try {
                                // The result comes back as an escaped string literal; unescapeJava
                                // restores the quotes and markup so Jsoup can parse it as HTML.
                                pageHtmlSource = StringEscapeUtils.unescapeJava(s);

                            }catch (Exception e){e.printStackTrace(); return;}

                            Elements posters = Jsoup.parse(pageHtmlSource).getElementsByAttribute("data-target-i");

                            int i =0;
                            // i is counted before the check, so at most five posters become
                            // pending pages and the sixth ends the loop; it also counts posters
                            // whose URL could not be built.
                            for(Element poster: posters){
                                i++;
                                if(i > 5) break;
                                try {
                                    String idAttr = poster.attr("data-target-i");
                                    String eIdAttr = poster.attr("data-target-e");


                                    if(firstTargetIdAttr.equals("")){
                                        firstTargetIdAttr = idAttr;
                                    }
                                    if(firstTargetEpisodeAttr.equals("")){
                                        firstTargetEpisodeAttr = eIdAttr;
                                    }

                                    // the page stores both ids reversed
                                    idAttr = new StringBuilder(idAttr).reverse().toString();
                                    eIdAttr = new StringBuilder(eIdAttr).reverse().toString();
                                    String finalUrl = movie.getProvider().replace(">>","#").split("#")[0]+"#"+idAttr+eIdAttr;
                                    pendingUrls.add(finalUrl);
                                }catch (Exception e){e.printStackTrace(); }
                            }

                            // With no posters, i stays 0, scanDone stays false and nothing loads
                            // from here, so a later document load tries this pass again.
                            if(i > 0){
                                try {
                                    Collections.reverse(posters);
                                }catch (Exception e){e.printStackTrace(); }

                                // Loading the "foo" page makes onLoadFinished pop the first
                                // pending page.
                                scanDone = true;
                                if(webView!=null){
                                    webView.loadUrl(App.backendServer+"/licence/foo.php");
                                }
                            }
                        }
                    });
                }
            } else{
                if(webView!=null){
                    // Reads the markup inside the page's first video element; results under 100
                    // characters, including a null or "null" result, are taken to mean no video
                    // yet.
                    webView.evaluateJavascript("document.getElementsByTagName('VIDEO')[0].innerHTML", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if(s == null || s.length() < 100) return;

                            String pageHtmlSource = null;
                            try {
                                pageHtmlSource = StringEscapeUtils.unescapeJava(s);
                            }catch (Exception e){e.printStackTrace(); return;}

                            Elements videosElement = Jsoup.parse(pageHtmlSource).getElementsByTag("source");
                            if(videosElement.size()==0){
                                // A video element with no source tags ends poster collection for
                                // good, even if the poster pass never ran.
                                scanDone = true;
                            } else{

                                for(Element element: videosElement){
                                    KeyValue keyValue = new KeyValue();
                                    String url = element.attr("src");
                                    // Only URLs that App.isAllowedSource accepts are kept;
                                    // protocol-relative URLs get "http:" in front, and entries
                                    // labelled "raw" or "RAW" are skipped.
                                    if(App.isAllowedSource(url)){
                                        if(url.startsWith("//")){
                                            url = "http:"+url;
                                        }
                                        String label = element.attr("label");
                                        if(label.equals("raw") || label.equals("RAW")){
                                            continue;
                                        }
                                        keyValue.key = label;
                                        keyValue.value = url;
                                        // contains uses KeyValue's equals, so a pair already in
                                        // the list by that test is not added again.
                                        if(streamSources.contains(keyValue)==false){
                                            streamSources.add(keyValue);
                                        }
                                    }
                                }

                                // The first direct source ends the scan: sourcesFound makes every
                                // later callback return early, and SUCCESS reveals the watch
                                // layout.
                                if(streamSources.size() > 0){
                                    sourcesFound=true;
                                    try {
                                        EventBus.getDefault().post(ScrapeResult.SUCCESS);
                                    }catch (Exception e){e.printStackTrace(); }
                                }
                            }
                        }
                    });

                    // Collects iframe embeds from the first element with the class
                    // embed-responsive-item. These are added to streamSources but do not set
                    // sourcesFound, so the scan goes on looking for direct video.
                    webView.evaluateJavascript("document.getElementsByClassName('embed-responsive-item')[0].outerHTML", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if(s == null || s.length() < 100) return;

                            String pageHtmlSource = null;
                            try {
                                pageHtmlSource = StringEscapeUtils.unescapeJava(s);
                            }catch (Exception e){e.printStackTrace(); return;}

                            Elements videosElement = Jsoup.parse(pageHtmlSource).getElementsByTag("iframe");

                            for(Element element: videosElement){
                                KeyValue keyValue = new KeyValue();
                                String url = element.attr("src");

                                if(url!=null && url.length()>=10){
                                    if(url.startsWith("//")){
                                        url = "http:"+url;
                                    }
                                    try {
                                        keyValue.key = url.split("/")[2].toUpperCase();

                                    }catch (Exception e){e.printStackTrace(); keyValue.key = "EMBED";}

                                    keyValue.value = url+"freeflix_embed";//to identify the type of source in Download Choices dialog . Remove before sending it to player
                                    if(streamSources.contains(keyValue)==false){
                                        streamSources.add(keyValue);
                                    }
                                }
                            }

                        }
                    });

                    super.onDocumentLoadedInFrame(view, frameId);
                }
            }
        }

        /**
         * Decides the next page after each load. A URL containing "cafemovie" is followed by the
         * "foo" page; a finished "foo" page either loads the next pending page or, with none left,
         * posts the final result.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            if(webView==null || sourcesFound==true) return;

            if(url.contains("cafemovie")){
                if(webView!=null){
                    webView.loadUrl(App.backendServer+"/licence/foo.php");
                }
            }
            else if(url.contains("foo") && !sourcesFound){

                // Reveals the watch layout early, while the scan continues, once any found source
                // is not an embed.
                if(streamSources.size() > 0){
                    if(movieLayout.getVisibility() != View.VISIBLE){
                        if(App.isAllFreeflixEmbeds(streamSources)==false){
                            playProgress.setVisibility(View.GONE);
                            movieLayout.setVisibility(View.VISIBLE);
                        }
                    }

                }

                // No pages left: any source at all, even embeds only, counts as success; otherwise
                // ERROR lets onMessageEvent check the lists again before showing a toast.
                if(pendingUrls.size()==0){
                    if(streamSources.size() > 0){
                        sourcesFound=true;
                        try {
                            EventBus.getDefault().post(ScrapeResult.SUCCESS);
                        }catch (Exception e){e.printStackTrace(); }
                    } else{
                        try {
                            EventBus.getDefault().post(ScrapeResult.ERROR);
                        }catch (Exception e){e.printStackTrace(); }
                    }
                } else{
                    //load the next one

                    if(webView!=null){
                        webView.loadUrl(pendingUrls.get(pendingUrls.size()-1));
                    }

                    // The entry is removed right after the load call; the load runs
                    // asynchronously, so the index still names the page that was just requested.
                    pendingUrls.remove(pendingUrls.size()-1);
                }

            }

        }

        @Override
         public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
         }
    }

    /**
     * Looks up the item on OMDb and fills the detail views, the IMDb id, the big poster URL and
     * the adult flag, then starts a subtitle search for movies. A short reply or a network error
     * falls back to the item's own year, key and image.
     */
    void loadMovieDetails() {

        String title="";
        ArrayList<String> search_terms = new ArrayList<>();

        String year = "";

        if(movie.getTitle().endsWith(")")){
            // Takes the last six characters as the year. For example "Heat (1995)" gives "(1995)",
            // then "1995", and the title becomes computeKey(); a title without a closing
            // parenthesis is searched as it stands with no year.
            year = movie.getTitle().substring(movie.getTitle().length()-6).replace("(","").replace(")","").trim();
            title = movie.computeKey();
        } else{
            title = movie.getTitle();
        }

        // The year is kept only when App.isNumeric accepts it with a length of 4; otherwise it is
        // sent empty.
        year=App.isNumeric(year,4)?year:"";

        // The first test looks for lowercase "season" in the raw title, the other two look for
        // "Season" or "SEASON" in the search title; any match searches by computeKey() and marks a
        // season search.
        if(movie.getTitle().contains("season") || title.contains("Season") || title.contains("SEASON")){
            String key = movie.computeKey();
            title = key;
            seasonTitle = title;
            isSeasonSearch=true;
        }

        try {
            title = URLEncoder.encode(title, "UTF-8");
        }catch (Exception e){e.printStackTrace(); title = title.replace(" ", "+");}

        String omdb_url ="";
        if(isSeasonSearch){

            // Season searches send no year and no tomatoes flag, since the key they search for has
            // already dropped the year.
            omdb_url = "http://www.omdbapi.com/?t="+title+"&plot=full&r=json"+"&apikey=YOUR_OMDB_API_KEY";
        } else{
            omdb_url = "http://www.omdbapi.com/?t="+title+"&y="+year+"&plot=full&r=json&tomatoes=true"+"&apikey=YOUR_OMDB_API_KEY";
        }

        JsonObjectRequest getRequest = new JsonObjectRequest(0, omdb_url, null,
                new Response.Listener<JSONObject>()
                {

                    @Override
                    public void onResponse(JSONObject response) {
                       Log.d("ACTIVITY_DETAIL",response.toString());
                        // A reply under 100 characters is treated as "not found": the plot shows
                        // the year, the cast shows the key and the big poster uses the item's
                        // image.
                        if(response.toString().length() < 100){
                            try {
                                plotText.setText(movie.getYear());
                                castText.setText(movie.getKey());
                                try {
                                    Picasso.with(MovieDetailActivityCafe.this)
                                            .load(movie.getImage())
                                            .fit()
                                            .centerCrop()
                                            .into(bigPosterImage);
                                }catch (OutOfMemoryError e){e.printStackTrace(); }
                            }catch (Exception e){e.printStackTrace(); }
                             return;
                        }
                        try {
                            String plotstr ="";
                            try {
                                plotstr = response.getString("Plot");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                plotText.setText(movie.getYear());
                            }
                            String actors = "";
                            try {
                                actors = response.getString("Actors");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                castText.setText(movie.getKey());
                            }
                            // These fields are read without their own catch, so if any is missing
                            // the outer catch skips the rest of the view updates and the poster;
                            // the subtitle search below still runs.
                            String rList = response.getString("Released");
                            String runtimeList = response.getString("Runtime");
                            String genres =response.getString("Genre");
                            String pgRating = response.getString("Rated");
                            // A rating of R, r, X or x marks the item adult, which the watch
                            // layout checks against parental control.
                            if((pgRating!=null && pgRating.equals("R")) || (pgRating.equals("r"))||(pgRating.equals("x"))||(pgRating.equals("X"))){
                                movie.setAdult(true);
                            }
                            String dirList = response.getString("Director");
                            String writList = response.getString("Writer");
                            String poList = response.getString("Poster");
                            String idList = response.getString("imdbID");
                            try {
                                String imdbRating = response.getString("imdbRating");
                                imdbText.setText(imdbRating+" | ");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                imdbText.setText("N/A");
                            }
                            imdbId = idList;
                            // The big poster is built from the IMDb id with a height of 600; the
                            // same URL is later passed to the player and stored in the item's cast
                            // before the history save.
                            bigPosterUrl = "http://img.omdbapi.com/?i="+idList+"&apikey=YOUR_OMDB_API_KEY&h=600";
                            String productionList = "N/A";
                            String totalSeasonsString;
                            String boxOfficeString="N/A";
                            // Series show a total-seasons line, hidden when missing; movies read
                            // production and box office, both set to "N/A" if either is missing.
                            if(movie.isSeries()){
                                try {
                                    totalSeasonsString = response.getString("totalSeasons");
                                    totalSeasonsText.setText("Total Seasons: "+totalSeasonsString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    totalSeasonsText.setVisibility(View.GONE);
                                }

                            } else{
                                try {
                                    productionList = response.getString("Production");
                                    boxOfficeString = response.getString("BoxOffice");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    productionList = "N/A";
                                    boxOfficeString = "N/A";
                                }

                            }


                           if(landscape==false){
                               String infoString = "Release date: " + rList + "\nDuration: " + runtimeList + "\nGenre: " + genres + "\nRated: " + pgRating;
                               infoText.setText(infoString);
                            } else{

                               // keep only the year of the release date
                               try {
                                   if(rList!=null ) {
                                       if(rList.length()>5){
                                           if(rList.contains(" ")){
                                               String[] split = rList.split(" ");
                                               rList = split[split.length-1];
                                           }
                                       }
                                   }
                               }catch (Exception e){e.printStackTrace(); }

                               String infoString = rList + " | " + runtimeList + " | " + genres + "  ";
                               infoText.setText(infoString);
                               pgRatingText.setText(pgRating);
                           }

                            // Stores the IMDb id on the item, which the player receives as
                            // "imdbID".
                            movie.setId(idList);
                            productionText.setText(productionList);
                            directorText.setText(dirList);
                            writersText.setText(writList);
                            boxOfficeText.setText(boxOfficeString);
                            plotText.setText(plotstr);
                            castText.setText(actors);

                            try{
                                Picasso.with(MovieDetailActivityCafe.this)
                                        .load(bigPosterUrl)
                                        .fit()
                                        .centerCrop()
                                        .into(bigPosterImage);
                            }catch (OutOfMemoryError e){e.printStackTrace(); }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Subtitles are searched only when the "captions" preference is on (on by
                        // default) and only for movies; the term is the IMDb id if one came back,
                        // otherwise seasonTitle, which is empty for non-season titles.
                        if(App.getInstance().prefs.getBoolean("captions",true)==false) return;
                        if(movie.isSeries()==false){

                            if(imdbId!=null && imdbId.length()>2)
                            {
                                App.getInstance().searchSubtitlesByName(imdbId);
                            } else{
                                App.getInstance().searchSubtitlesByName(seasonTitle);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("DETAIL_ACTIVITY", "Error: " + error.getMessage());
                            try {
                                plotText.setText(movie.getYear());
                                castText.setText(movie.getKey());
                                try {
                                    Picasso.with(MovieDetailActivityCafe.this)
                                            .load(movie.getImage())
                                            .fit()
                                            .centerCrop()
                                            .into(bigPosterImage);
                                }catch (OutOfMemoryError e){e.printStackTrace(); }
                            }catch (Exception e){e.printStackTrace(); }

                    }
                }
        );

        // Both this request and the trailer lookup share the "MOVIES_SEARCH" tag in the app's
        // request queue.
        App.getInstance().addRequest(getRequest, "MOVIES_SEARCH");

    }

    /**
     * Starts loading a new interstitial; onResume and the ad's close listener both call this, so
     * one is usually ready.
     */
    private void loadInterstitialAd() {

        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
    }

    /**
     * Handles the menu. Home finishes the screen, IMDb opens the title page or a search, and the
     * watch and favorite items toggle their database entries and icons. Unlike the watch-later
     * button, the watch item also removes from history.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.action_imdb:{
                if(imdbId!=null && imdbId.length()>2){
                    String url = "http://www.imdb.com/title/"+imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                else{
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+movie.computeKey().replace(" ","+");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                break;
            }
            case R.id.action_watch:{

                if(App.getInstance().downloadDatabase.isInHistory(movie) == false){
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();

                } else {
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().downloadDatabase.removeFromHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();
                }

                break;
            }
            case R.id.action_fav:{

                if(App.getInstance().downloadDatabase.isFavorite(movie) == false){
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();

                } else {
                    item.setIcon(R.drawable.love);
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Lists the found streams by key, stores the chosen URL in the "actual_stream_url" preference
     * and acts on it from the Download or Play button. The dismiss listener clears that
     * preference, so a choice never carries over into a later dialog.
     */
    void showStreamChoices(final List<KeyValue> streams){
        // Reports the item once per screen, and only when at least one source is not an embed.
        if(streamSources.size() > 0){
            if(App.getInstance().isAllFreeflixEmbeds(streamSources)!=true && recordedHistory==false){
                App.getInstance().reportAddSuccess(movie);
                recordedHistory=true;
            }
        }
        CharSequence[] items = new CharSequence[streams.size()];

        for(int i=0; i < streams.size(); i++){
            items[i] = streams.get(i).key;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MovieDetailActivityCafe.this);
        dialogBuilder.setTitle(getString(R.string.select_resolution_label));
        // No item is preselected, so the preference stays empty until the user taps one; the
        // buttons then see it as too short and ask for a selection.
        dialogBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedStreamIndex = which;
                App.getInstance().prefs.edit().putString("actual_stream_url",streams.get(which).value).apply();
            }
        });

        dialogBuilder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String actualUrl = App.getInstance().prefs.getString("actual_stream_url","");
                // Fewer than ten characters, including the cleared empty value, means nothing was
                // chosen; the dialog stays open.
                if(actualUrl.length()<10){
                    Snackbar.make(MovieDetailActivityCafe.this.findViewById(R.id.main_view), MovieDetailActivityCafe.this.getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                }else{

                    // Embed URLs carry the marker added by the scan and cannot be downloaded.
                    if(actualUrl.contains("freeflix_embed")){
                        Snackbar.make(MovieDetailActivityCafe.this.findViewById(R.id.main_view), MovieDetailActivityCafe.this.getString(R.string.content_cannot_be_downloaded), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // Without storage permission the request is made with code 200 and the
                        // dialog stays open, so the user must tap Download again after granting.
                        if (ContextCompat.checkSelfPermission(MovieDetailActivityCafe.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(MovieDetailActivityCafe.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                            , Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    200);
                            return;
                        } else {
                            App.getInstance().startDownload(MovieDetailActivityCafe.this, Uri.parse(actualUrl), movie.getTitle(), movie.getImage());
                        }
                    }catch (Exception e){e.printStackTrace(); }

                    dialog.dismiss();
                }
            }
        });
        dialogBuilder.setNegativeButton("PLay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String actualUrl = App.getInstance().prefs.getString("actual_stream_url","");
                if(actualUrl.length()<10){
                    Snackbar.make(MovieDetailActivityCafe.this.findViewById(R.id.main_view), MovieDetailActivityCafe.this.getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                    return;
                }


                // Embeds go to WebPlayerActivity with the marker removed from the URL.
                if(actualUrl.contains("freeflix_embed")){
                    actualUrl = actualUrl.replace("freeflix_embed","");
                    Intent intent = new Intent(MovieDetailActivityCafe.this, WebPlayerActivity.class);
                    intent.putExtra("url",actualUrl.replace("freeflix_embed",""));
                    startActivity(intent);
                } else{
                    // With "change_player" on, the stream is sent as video/mp4 to an external app
                    // chosen by "player_index"; 0 to 3 pick a fixed package, and any other value,
                    // including the default 4, leaves the package unset so the system offers any
                    // app that handles the type.
                    if(App.getInstance().prefs.getBoolean("change_player",false)){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            int playerSelection = App.getInstance().prefs.getInt("player_index",4);
                            if(playerSelection==0){
                                intent.setPackage("com.mxtech.videoplayer.ad");
                            }else if(playerSelection==1){
                                intent.setPackage("org.videolan.vlc");
                            }else if(playerSelection==2){
                                intent.setPackage("com.mxtech.videoplayer.pro");
                            }else if(playerSelection==3){
                                intent.setPackage("com.bsplayer.bspandroid.free");
                            }
                            intent.setDataAndType(Uri.parse(actualUrl), "video/mp4");
                            startActivity(intent);
                        }catch (Exception e){e.printStackTrace(); Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show(); }

                    }else {
                        // The built-in player gets the chosen URL plus all sources under "uris"
                        // and the chosen index; URLs from two particular hosts go to the web
                        // player instead.
                        Intent intent = new Intent(MovieDetailActivityCafe.this, PlayerActivity.class);
                        if(actualUrl.contains("openload") || actualUrl.contains("streamango")){
                            intent = new Intent(MovieDetailActivityCafe.this, WebPlayerActivity.class);
                        }
                        intent.putExtra("url",actualUrl);
                        intent.putExtra("title",movie.getTitle());
                        intent.putExtra("cap",captionUrl);
                        intent.putExtra("img_url",movie.getImage());
                        intent.putExtra("index",selectedStreamIndex);
                        intent.putExtra("movie",movie);
                        intent.putExtra("episode_number",1);
                        intent.putExtra("imdbID",movie.getId());
                        intent.putExtra("title_simple",movie.getTitle());
                        intent.putExtra("movie_url",movie.getProvider());
                        intent.putExtra("BIG_POSTER_URL",bigPosterUrl);
                        intent.putParcelableArrayListExtra("uris", streamSources);
                        startActivity(intent);
                    }
                    dialog.dismiss();

                    try {
                        // Before the history save, the big poster URL is stored in the item's cast
                        // field when it is longer than ten characters.
                        if(bigPosterUrl!=null && bigPosterUrl.length()>10){
                            movie.setCast(bigPosterUrl);
                        }
                        App.getInstance().downloadDatabase.insertHistory(movie);
                    }catch (Exception e){e.printStackTrace(); }
                    // Cleared again after playback starts, alongside the dismiss listener, so the
                    // next dialog starts with no choice.
                    App.getInstance().prefs.edit().putString("actual_stream_url","").apply();
                }
            }
        });
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                App.getInstance().prefs.edit().putString("actual_stream_url","").apply();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Does nothing until fetchTrailerId has stored an id; if TrailerActivity cannot start, a
     * snackbar is shown instead.
     */
    void playTrailer(){
        if(trailerId==null || trailerId.length()==0) return;
        try {
            Intent intent = new Intent(MovieDetailActivityCafe.this, TrailerActivity.class);
            intent.putExtra("id", trailerId);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            Snackbar.make(this.findViewById(R.id.activity_player), MovieDetailActivityCafe.this.getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }
    }

    void fetchTrailerId(){
        // The query is the URL-encoded title plus "+trailer". For example, "Heat" gives
        // "Heat+trailer".
        String url = App.backendServer+"/scripts/windows8/youtube_app/get_trailer.php?q="+Uri.encode(movie.getTitle())+"+trailer";
        StringRequest request = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The trimmed response is used as the id as it stands; on a network error the
                    // id stays empty and the trailer tap does nothing.
                    trailerId = response.trim();
                }catch (Exception e){e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        App.getInstance().addRequest(request, "MOVIES_SEARCH");
    }
    @Override
    protected void onDestroy() {
        // onCreate can return before registering when the layout fails, so the subscriber is
        // checked first.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // nextInt gives a value from 0 to adFrequency - 1, and the ad is shown only on 1. For
        // example, with 4 the chance is one in four. Values of 1 or less never show it, and 0 or
        // below makes nextInt throw.
        int random = new Random().nextInt(App.adFrequency);
        // The ad is null when onCreate returned early; an ad that is not loaded yet starts loading
        // so a later resume can show it, and pro users never see it.
        if(interstitialAd!=null){
            if(interstitialAd.isLoaded()){

                if(random==1){
                    if(App.getInstance().isProUser==false){
                        interstitialAd.show();
                    }
                }
            } else{
                loadInterstitialAd();
            }
        }
        super.onResume();
    }


}
