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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.Subscription;

public class MovieDetailPageXMovies extends AppCompatActivity {

    XWalkView webView;
    Toolbar toolbar;
    LinearLayout trailerLayout, movieLayout;
    MediaItem movie;
    MKLoader playProgress;
    TextView imdbText, totalSeasonsText, pgRatingText, infoText, castText, writersText, directorText, boxOfficeText, ratingText, productionText, plotText, qualityText, moreText, titleText, titleButtonText;
    ImageView smallPoster, bigPoster;
    MKLoader subscribeProgress;
    ImageButton favButton;
    boolean plotExpanded = false, licenceValid = false, landscape = false;
    String searchTitle = "";
    String imdbId = null;
    boolean isSeasonSearch = false;
    String bigPosterUrl = "";
    String apiKey = "YOUR_GOOGLE_API_KEY";
    Button subscribeButton, favoriteButton, watchLaterButton, allSeasonsButton, imdbButton;
    int selectedIndex = -1;
    String trailerId = "";
    Menu optionsMenu;
    boolean reportedSuccess = false;
    String tag = "TAGG";
    String captions = "";
    private AdView adView;
    InterstitialAd interstitialAd;
    boolean extraFlag = false, spareFlag = false;
    ArrayList<String> extraLinks = new ArrayList<>();
    String extraUrl = "";
    String extraText = "";
    ArrayList<KeyValue> streams = new ArrayList<>();
    boolean reserveFlag = false;
    String episodeId = "";
    public enum LicenceEvent
    {
        SUCCESS, ERROR;


    }


    private void updateSubscription(final String action){
        subscribeButton.setVisibility(View.GONE);
        subscribeProgress.setVisibility(View.VISIBLE);
        String guid = App.getInstance().prefs.getString("guid","");
        String url = App.backendServer + "/projects/scripts/api/subscribe_by_id.php?guid=" +guid+ "&movie_id="+ movie.buildSlug().replace(" ", "%20" )+ "&action="+action;

        StringRequest srequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.trim().equals("success")) {
                            // remembered for the button's next press, which offers to unsubscribe
                            Set<String> subs = new HashSet<>(App.getInstance().prefs.getStringSet("subs", new HashSet<String>()));
                            if (action.equals("add")) subs.add(movie.buildSlug()); else subs.remove(movie.buildSlug());
                            App.getInstance().prefs.edit().putStringSet("subs", subs).apply();
                            if (action.equals("add")){
                                subscribeButton.setText(getString(R.string.subscribed_label));
                                subscribeButton.setBackgroundColor(getResources().getColor(R.color.black_overlay));
                                Snackbar.make(findViewById(R.id.main_view), getString(R.string.you_successfully_sub_to_label) + movie.computeKey(), Snackbar.LENGTH_SHORT).show();
                                Subscription sub = new Subscription();
                                sub.setSimpleName(movie.buildSlug());
                                sub.setImageUrl(movie.getImage());
                                sub.setTitle(movie.getTitle());
                                App.getInstance().downloadDatabase.insertSubscription(sub);
                            }
                            else{
                                subscribeButton.setText(getString(R.string.subscribe_label));
                                subscribeButton.setBackgroundColor(getResources().getColor(R.color.colorAccent2));
                                Snackbar.make(findViewById(R.id.main_view), getString(R.string.subscription_removed_label), Snackbar.LENGTH_SHORT).show();
                                Subscription sub = new Subscription();
                                sub.setSimpleName(movie.buildSlug());
                                sub.setImageUrl(movie.getImage());
                                sub.setTitle(movie.getTitle());
                                App.getInstance().downloadDatabase.deleteSubscription(sub);
                            }
                        } else {
                       Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_occured_please_retry), Snackbar.LENGTH_SHORT).show();

                        }
                        subscribeButton.setVisibility(View.VISIBLE);
                        subscribeProgress.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                subscribeButton.setVisibility(View.VISIBLE);
                subscribeProgress.setVisibility(View.GONE);

                Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_occured_please_retry), Snackbar.LENGTH_SHORT).show();
            }
        });
        App.getInstance().addRequest(srequest, "MOVIES_FCM_SUBSCRIBE");


    }
    private void loadInterstitialAd()
    {
        AdRequest inter = new AdRequest.Builder().build();
        interstitialAd.loadAd(inter);
    }
    @Override
    public void onBackPressed() {

        try{

            if (webView!=null) {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
            }
            catch(Exception e){
            e.printStackTrace();
            webView = null; }
        super.onBackPressed();
        supportFinishAfterTransition();

    }

    class CrosswalkClient extends XWalkResourceClient {
        boolean scriptsScanned = false;

        public CrosswalkClient(XWalkView view) {
            super(view);

        }


        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            if (episodeId.length() <= 0) { // episode id not found yet
                    // collect the html of all script tags of the page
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
                                    "})()",
                            new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                            if (value != null && value.length() >= 100 && episodeId.length() <= 0) {
                                try {
                                    value = StringEscapeUtils.unescapeJava(value);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                Document doc = Jsoup.parse(value);
                                Elements jsElements = doc.getElementsByTag("script");
                                if (jsElements.size() >= 1) {
                                    for (Element js : jsElements) {
                                        if (js.data().contains("load_player("))
                                        {
                                            try {
                                                String key = js.data().split("episode_id =")[1].trim().split(";")[0];
                                                if (key.length()>2&& key.length()<20){
                                                    episodeId= key; // assign embed code
                                                    loadStreamPlayer(key);
                                                    return;
                                                }
                                            }
                                            catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }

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
        }

        @Override
        public void onLoadStarted(XWalkView view, java.lang.String url) {
            super.onLoadStarted(view, url);

        }
    }
@Override
    protected void onResume() {
        Random rand = new Random();

        int draw = rand.nextInt(App.adFrequency);
        if (interstitialAd != null)
        {

            if(interstitialAd.isLoaded()) //loaded and not shown
            {
                if (draw==1 && !App.isProUser)
                {
                    interstitialAd.show();
                }

            }
            else{
                loadInterstitialAd();
            }

        }

        super.onResume();


    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_movie_detail_cafe);
        }
        catch (Exception e) { e.printStackTrace();
            showCrosswalkMissingDialog();
            return;
        }

        imdbButton = (Button)findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     String url ="";
                                     if (imdbId!=null&&imdbId.length()>2) {//use imdbid
                                          url = "http://www.imdb.com/title/"+ imdbId;
                                     }
                                     else { //not available from omdb
                                         url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + movie.computeKey().replace(" ", "+");
                                     }
                                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                     startActivity(intent);
                                 }

                             });

        movie = (MediaItem) getIntent().getSerializableExtra("movie");


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape=false;
        } else {
            getSupportActionBar().hide();
            landscape=true;
        }
        EventBus.getDefault().register(this);
       App.getInstance().subtitleServed=false;

        subscribeProgress = (MKLoader) findViewById(R.id.progress_sub);


        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        // Request for banner ads
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!App.isProUser)
        {adView.loadAd(adRequest);}

        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        subscribeButton.setText(R.string.subscribe_label);
        subscribeButton.setVisibility(View.VISIBLE);
        titleText = (TextView)findViewById(R.id.movie_title);
        movie.buildSlug();
        String adc = movie.getKey().replace("  ","").replace(":", ": "). replace("Stars:", "\nStars:");

        movie.setKey(adc);
        titleText.setText(movie.getTitle());
        allSeasonsButton = (Button) findViewById(R.id.all_season_button);
        favoriteButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        imdbText =  (TextView)findViewById(R.id.imdb_text);
        totalSeasonsText =  (TextView)findViewById(R.id.total_seasons);
        pgRatingText =   (TextView)findViewById(R.id.pg_rating);
        playProgress = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (LinearLayout) findViewById(R.id.trailer_lin);
        movieLayout = (LinearLayout) findViewById(R.id.movie_lin);
        infoText =  (TextView)findViewById(R.id.info);
        writersText =   (TextView)findViewById(R.id.writers);
        directorText =   (TextView)findViewById(R.id.director);
        boxOfficeText =   (TextView)findViewById(R.id.box_office);
        ratingText =   (TextView)findViewById(R.id.rating);
        castText =   (TextView)findViewById(R.id.cast);
        qualityText =   (TextView)findViewById(R.id.quality);
        productionText =   (TextView)findViewById(R.id.prodution);
        plotText =   (TextView)findViewById(R.id.plot);
        Typeface  font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(font);
        totalSeasonsText.setTypeface(font);
        infoText.setTypeface(font);
        writersText.setTypeface(font);
        directorText.setTypeface(font);
        boxOfficeText.setTypeface(font);
        try {ratingText.setTypeface(font);}
        catch (Exception e){e.printStackTrace();}
        castText.setTypeface(font);

        productionText.setTypeface(font);
        plotText.setTypeface(font);
        if (movie.isSeries()&&getIntent().getStringExtra("hide_button_all_season")==null)
        {
            allSeasonsButton.setVisibility(View.VISIBLE);

        }
        else {
            allSeasonsButton.setVisibility(View.GONE);
        }

        allSeasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MovieDetailPageXMovies.this, SerieSeasonsActivity.class);
                i.putExtra("query", movie.computeKey());
                i.putExtra("server", movie.sourceId());
                if (bigPosterUrl!=null && bigPosterUrl.length()>5&&bigPosterUrl.contains("http"))
                {
                    movie.setImage(bigPosterUrl);
                }
                i.putExtra("img_url", movie.getImage());
                startActivity(i);

            }
        });

        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    plotExpanded = !plotExpanded;
                    if (plotExpanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }

                else {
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
            public void onClick(View v) {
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
            public void onClick(View v) {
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
        favButton = (ImageButton) findViewById(R.id.fav);
        titleButtonText = (TextView)findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeButton.setVisibility(View.GONE);
                subscribeProgress.setVisibility(View.VISIBLE);
                if (App.getInstance().prefs.getStringSet("subs",new HashSet<String>()).contains(movie.buildSlug())) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
                    alertDialog.setTitle(getString(R.string.unsubscribe_label) );
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            subscribeButton.setVisibility(View.VISIBLE);
                            subscribeProgress.setVisibility(View.GONE);
                        }
                    });
                    alertDialog.setMessage(getString(R.string.want_to_stop_following_mess)+movie.computeKey().toUpperCase()+" ?");

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_unsubscribe_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    updateSubscription("remove");
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
                } else {
                   updateSubscription("add");
                }
            }
        });

        loadWebView(movie.getProvider());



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


        smallPoster = (ImageView) findViewById(R.id.image_small);

        try {
            ratingText.setText(movie.getRuntime().trim().replace("IMDb","IMDb:"));
            qualityText.setText("HD");
        }
        catch (Exception e){
            e.printStackTrace();
        }


        com.squareup.picasso.Picasso.with(MovieDetailPageXMovies.this).load(movie.getImage()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallPoster);


        loadOmdbDetails(); //load data from omdb

        loadTrailerId();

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

                MovieDetailPageXMovies.this.playTrailer();
            }
        });
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (movie.isAdult() && App.getInstance().prefs.getBoolean("parental_control",false))
                 {
                     Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();

                 }
                 else {

                     watchLaterButton.setEnabled(false);
                     movieLayout.setEnabled(false);
                     new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             movieLayout.setEnabled(true);

                         }
                     }, 2000);


                     if (streams.size() > 1) {
                         showResolutionDialog(streams);
                     } else if (streams.size() == 1) {
                         Intent i = new Intent(MovieDetailPageXMovies.this, PlayerActivity.class);
                         i.putExtra("url", streams.get(0).value);
                         i.putExtra("title", movie.getTitle());
                         i.putExtra("cap", captions);
                         i.putExtra("img_url", movie.getImage());
                         i.putExtra("index", selectedIndex);
                         i.putExtra("movie", movie);
                         i.putExtra("episode_number", 1);
                         i.putExtra("imdbID", movie.getId());
                         i.putExtra("title_simple", movie.getTitle());
                         i.putExtra("movie_url", movie.getProvider());
                         i.putExtra("BIG_POSTER_URL", bigPosterUrl);
                         i.putParcelableArrayListExtra("uris", streams);
                         startActivity(i);
                     }
                 }
            }
        });



            interstitialAd = new InterstitialAd(MovieDetailPageXMovies.this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (App.getInstance().downloadDatabase.isFavorite(movie))
                    {
                        favoriteButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu!=null)
                        { optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);}
                    }
                }
                catch(Exception e){e.printStackTrace();}

                try
                {
                    if (App.getInstance().downloadDatabase.isInHistory(movie)) {
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu!=null)
                        {optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);}
                    }
                }
                catch(Exception e){e.printStackTrace();}
            }
        }, 500);

        if (movie.getSource().equals("cafemovie")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (licenceValid == false)
                    {
                        try {
                            String[] bads = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            Random rand = new Random();
                            int n = rand.nextInt(bads.length);
                            if (n >= bads.length)
                                n--;

                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
                            alertDialog.setTitle(bads[n] + " \uD83D\uDE2C");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 100000);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (licenceValid ==false)
                {
                    if (streams.size()>0){
                        playProgress.setVisibility(View.GONE);
                        movieLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        try {
                            String[] bads = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            Random rand = new Random();
                            int n = rand.nextInt(bads.length);
                            if (n >= bads.length)
                                n--;

                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
                            alertDialog.setTitle(bads[n] + " \uD83D\uDE2C");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
            }
        }, 30000);
    }

    void loadWebView(String provider)
    {

        webView = (XWalkView)findViewById(R.id.webview);

        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically (false); //block popups
        webView.setResourceClient(new CrosswalkClient(webView));

        if (webView !=null){
            webView.loadUrl(provider);
        }



    }





    void loadOmdbDetails() {
        ArrayList<String> titles = new ArrayList<>();
        String newTitle = "";
        String title = "";
        String year = "";
        if (movie.getTitle().endsWith(")"))//contains year in the name
        {
            //get the year of the movie
            year = movie.getTitle().substring(movie.getTitle().length() - 6).replace("(", "").replace(")", "").trim();
            newTitle = movie.computeKey(); // without year
            title = newTitle;

        } else {
            title = movie.getTitle();
            year = "";
        }
        if (!App.isNumeric(year, 4))
            year = "";
        String url = "";

        if (movie.getTitle().contains("season") || title.contains("Season") || title.contains("SEASON")) {
            String key = movie.computeKey();

            url = "http://www.omdbapi.com/?t=" + Uri.encode(key) + "&plot=full&r=json&apikey=YOUR_OMDB_API_KEY";
            searchTitle = key;
            isSeasonSearch = true;
        } else {
            url = "http://www.omdbapi.com/?t=" + Uri.encode(title) + "&y=" + year + "&plot=full&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";

        }
        final JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ACTIVITY_DETAIL", response.toString());
                        if (response.toString().length() < 100) // invalid json
                        {
                            try {
                                plotText.setText(movie.getYear());
                                castText.setText(movie.getKey());
                                try {
                                    com.squareup.picasso.Picasso.with(MovieDetailPageXMovies.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {

                                String resultPlot = "";
                                try {
                                    resultPlot = response.getString("Plot");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    plotText.setText(movie.getYear());
                                }
                                String resultActors = "";
                                try {
                                    resultActors = response.getString("Actors");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    castText.setText(movie.getKey());
                                }
                                String resultReleased = response.getString("Released");
                                final String resultRuntime = response.getString("Runtime");
                                final String resultGenre = response.getString("Genre");
                                final String resultRated = response.getString("Rated");
                                if (resultRated != null && (resultRated.equals("R") || resultRated.equals("r") || resultRated.equals("x") || resultRated.equals("X"))) {
                                    movie.setAdult(true);

                                }
                                final String resultDirector = response.getString("Director");
                                final String resultWriter = response.getString("Writer");

                                String resultPoster = response.getString("Poster");
                                String resultid = response.getString("imdbID");
                                String rating = "";
                                try {
                                    rating = response.getString("imdbRating");
                                    imdbText.setText(rating + " | ");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    imdbText.setText("N/A");
                                }
                                imdbId = resultid;//set imdb id here
                                bigPosterUrl = "http://img.omdbapi.com/?i=" + resultid + "&apikey=YOUR_OMDB_API_KEY&h=600";



                                String resultProduction = "N/A";
                                String resultBoxOffice = "N/A";

                                if (movie.isSeries()) {
                                    String resultSeasons = "";
                                    try {
                                        resultSeasons = response.getString("totalSeasons");
                                        totalSeasonsText.setText("Total Seasons: " + resultSeasons);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        totalSeasonsText.setVisibility(View.GONE);
                                    }
                                } else {
                                    try {
                                        resultProduction = response.getString("Production");
                                        resultBoxOffice = response.getString("BoxOffice");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        resultProduction = "N/A";
                                        resultBoxOffice = "N/A";
                                    }


                                }


                                if (landscape == false) {
                                    String tags = "Release date: " + resultReleased
                                            + "\nDuration: " + resultRuntime + "\n" +
                                            "Genre: " + resultGenre + "\n" +
                                            "Rated: " + resultRated + "";
                                    infoText.setText(tags);

                                }
                                else {
                                    try {
                                        if (resultReleased!=null && resultReleased.length()>5 && resultReleased.contains(" "))
                                        {
                                            String[] parts =resultReleased.split(" ");
                                            resultReleased=parts[parts.length-1];
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    String tags = resultReleased + " | "
                                            + resultRuntime + " | " +
                                            resultGenre + "  ";
                                    infoText.setText(tags);
                                    pgRatingText.setText(resultRated);
                                }



                                movie.setId(resultid);



                                productionText.setText(resultProduction);
                                directorText.setText(resultDirector);
                                writersText.setText(resultWriter);

                                boxOfficeText.setText(resultBoxOffice);
                                plotText.setText(resultPlot);
                                castText.setText(resultActors);
                                try {
                                    com.squareup.picasso.Picasso.with(MovieDetailPageXMovies.this).load(bigPosterUrl).fit().centerCrop().into(bigPoster);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            if (App.getInstance().prefs.getBoolean("captions", true)&&!movie.isSeries()) {
                                if (imdbId!=null&&imdbId.length()>2)
                                {
                                    App.getInstance().searchSubtitlesByName(imdbId);
                                }
                                else {
                                    App.getInstance().searchSubtitlesByName(searchTitle);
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
                    castText.setText(movie.getKey());
                    try {
                        com.squareup.picasso.Picasso.with(MovieDetailPageXMovies.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

// Adding request to request queue
        App.getInstance().addRequest(jsonRequest, "MOVIES_SEARCH");
    }

    public boolean allStreamsEmbedded()
    {
        boolean allEmbedded=true;
        for (KeyValue uri : streams)
        {
            if (uri.key.equalsIgnoreCase("embed"))//external
            {

            }
            else // at least one direct.
            {
                allEmbedded= false;
                break;
            }
        }
        return allEmbedded;
    }

    void loadStreamPlayer(final String id)   {

        String url = "https://xmovies8.es/ajax/movie/load_player_v3?id=" + id;
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mainObj = new JSONObject(response);
                            String linkx = "";

                            linkx = mainObj.getString("value");

                            if (linkx.startsWith("//")) {
                                linkx = "https:" + linkx;

                            }
                            String linkxx = linkx + "&_=" + System.currentTimeMillis();
                            //now fetch the link in html page via get request and parse response



                            if (webView!=null)
                            {
                                String js =   "(function()\n" +
                                        "{\n" +
                                        "    var xhr = new XMLHttpRequest();\n" +
                                        "    xhr.open('GET', '" + StringEscapeUtils.escapeEcmaScript(linkxx) + "', false);\n" +
                                        "    xhr.setRequestHeader('accept','application/json, text/javascript, */*; q=0.01');" +
                                        "    xhr.send(null);\n" +
                                        "    return xhr.response;\n" +
                                        "\n" +
                                        "})();";
                                webView.evaluateJavascript(js,
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String response) {

                                                try {
                                                    response = response.replace("\"{", "{");
                                                    response = response.replace("}\"", "}");
                                                    response = response.replace("\\","");



                                                    JSONObject mainObj = new JSONObject(response);
                                                    JSONArray list = mainObj.getJSONArray("playlist");
                                                    for (int i=0; i<list.length(); i++)
                                                    {
                                                        JSONObject obj2 = list.getJSONObject(i);
                                                        String fileLink = obj2.getString("file");
                                                        KeyValue file = new KeyValue();
                                                        file.key="LINK";
                                                        file.value = fileLink;
                                                        streams.add(file);

                                                    }
                                                    if (streams.size()>0)
                                                    {
                                                        movieLayout.setVisibility(View.VISIBLE);
                                                        playProgress.setVisibility(View.GONE);
                                                        if (webView !=null)
                                                        {
                                                            webView.loadUrl(App.fooLink);
                                                        }
                                                    }
                                                }
                                                catch (JSONException e) {

                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        App.getInstance().addRequest(sr,"MOVIES_App_UpdateFFHQ");

    }




    void loadTrailerId()
    {
        String url = App. backendServer + "/scripts/windows8/youtube_app/get_trailer.php?q=" +Uri.encode(movie.getTitle())+"+trailer";
        StringRequest sr = new   StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            trailerId=response.trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        App.getInstance().addRequest(sr,"MOVIES_SEARCH");

    }

boolean isEmbedUrl(String url)
{
    return url.contains("freeflix_embed");
}
    void showResolutionDialog(final List<KeyValue> uris) {
        if (streams.size()>0&&!allStreamsEmbedded()&&!reportedSuccess) {
            App.getInstance().reportAddSuccess(movie);
            reportedSuccess = true;
        }

        CharSequence[] langs = new CharSequence[uris.size()];
        for (int i = 0; i < uris.size(); i++) {
            langs[i] = uris.get(i).key;

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_resolution_label));
        builder.setSingleChoiceItems(langs, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex =which;
                App.getInstance().prefs.edit().putString("actual_stream_url",uris.get(which).value).apply();
            }
        });
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String url = App.getInstance().prefs.getString("actual_stream_url","");
                if (url.contains(".m3u"))
                {
                    Toast.makeText(getBaseContext(),"Movies from this server cannot be downloaded",Toast.LENGTH_LONG).show();

                }
                else {
                    if (url.length() < 10) {
                        Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();
                    }
                    else if (isEmbedUrl(url))
                    {
                        Snackbar.make(findViewById(R.id.main_view), getString(R.string.content_cannot_be_downloaded), Snackbar.LENGTH_LONG).show();

                    }
                    else {
                        try {
                            if (ContextCompat.checkSelfPermission(MovieDetailPageXMovies.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_DENIED) {

                                ActivityCompat.requestPermissions(MovieDetailPageXMovies.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                return;

                            } else {
                                App.getInstance().startDownload(MovieDetailPageXMovies.this, Uri.parse(url), movie.getTitle(), movie.getImage());

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        dialog.dismiss();
                    }
                }



            }
        });
        builder.setNegativeButton("PLay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String url = App.getInstance().prefs.getString("actual_stream_url","");

                if (url.length() < 10) {
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT).show();

                }
                else if (isEmbedUrl(url))
                {
                    String embedLink = url.replace("freeflix_embed","");

                    Intent intent = new Intent(MovieDetailPageXMovies.this, WebPlayerActivity.class);
                    intent.putExtra("url",embedLink);
                    startActivity(intent);

                }
                else {
                    if (App.getInstance().prefs.getBoolean("change_player", false)) {
                        try {
                            Intent vlc2 = new Intent(Intent.ACTION_VIEW);
                            int id_player = App.getInstance().prefs.getInt("player_index", 4);
                            if (id_player==0){
                                vlc2.setPackage("com.mxtech.videoplayer.ad");
                            }
                            else  if (id_player==1){
                                vlc2.setPackage("org.videolan.vlc");
                            }
                            else  if (id_player==2){
                                vlc2.setPackage("com.mxtech.videoplayer.pro");
                            }
                            else  if (id_player==3){
                                vlc2.setPackage("com.bsplayer.bspandroid.free");
                            }


                            vlc2.setDataAndType(Uri.parse(url), "video/mp4");

                            startActivity(vlc2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(),getString(R.string.could_not_start_ext_player_mess),Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Intent i = new Intent(MovieDetailPageXMovies.this, PlayerActivity.class);
                        i.putExtra("url", url);
                        i.putExtra("title", movie.getTitle());
                        i.putExtra("cap", captions);
                        i.putExtra("img_url", movie.getImage());
                        i.putExtra("index", selectedIndex);
                        i.putExtra("movie", movie);
                        i.putExtra("episode_number", 1);
                        i.putExtra("imdbID", movie.getId());
                        i.putExtra("title_simple", movie.getTitle());
                        i.putExtra("movie_url", movie.getProvider());
                        i.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        i.putParcelableArrayListExtra("uris",streams);
                        startActivity(i);
                    }

                    dialog.dismiss();
                    try {

                        if ((bigPosterUrl!=null && bigPosterUrl.length()>10))
                        {
                            movie.setImage(bigPosterUrl);
                        }
                        App.getInstance().downloadDatabase.insertHistory(movie);//update image
                    }
                    catch (Exception e){

                        e.printStackTrace();

                    }
                    App.getInstance().prefs.edit().putString("actual_stream_url","").apply();

                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                App.getInstance().prefs.edit().putString("actual_stream_url","").apply();

            }
        });
        builder.show();


    }

    void playTrailer()
    {
        try {
            if (trailerId!=null && trailerId.length()!=0) {
                Intent i = new Intent(MovieDetailPageXMovies.this, TrailerActivity.class);
                i.putExtra("id", trailerId);
                startActivity(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }

    }
    void showCrosswalkMissingDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder( this).create();
        alertDialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();


                    }

                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                        startActivity(i);
                        finish();
                    }

                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        optionsMenu = menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode. MAIN )
    public void onMessageEvent( LicenceEvent event) {
        if (event == LicenceEvent. SUCCESS) {
            licenceValid = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
            try {
            if (webView !=null)
           {  webView.loadUrl(App.backendServer +"/licence/foo.php"); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            if (streams.size()>0) //streams detected
            {
                if (webView !=null)
                {webView.loadUrl(App.backendServer +"/licence/foo.php"); }

            }
            else
            {

                playProgress.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id==R.id.action_imdb) {
            String url ="";
            if (imdbId!=null&&imdbId.length()>2) {//use imdbid
                url = "http://www.imdb.com/title/"+ imdbId;

            }
            else { //not available from omdb
                url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + movie.computeKey().replace(" ", "+");

            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;

        }
        if (id==R.id.action_fav) {

            if (App.getInstance().downloadDatabase.isFavorite(movie)) {
                item.setIcon(R.drawable.love);
               App.getInstance().downloadDatabase.removeFavorite(movie);
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();

            } else {
                item.setIcon(R.drawable.ic_action_favorite);
                App.getInstance().downloadDatabase.insertFavorite(movie);
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();

            }
            return true;

        }
        if (id==R.id.action_watch) {

            if (App.getInstance().downloadDatabase.isInHistory(movie)) {
                item.setIcon(R.drawable.ic_action_history);
                App.getInstance().downloadDatabase.removeFromHistory(movie);
                Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();

            } else {
                item.setIcon(R.drawable.ic_action_watch_later);
                App.getInstance().downloadDatabase.insertHistory(movie);
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();


            }
            return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
