package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.view.MenuInflater;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.MediaItem;

public class MovieDetailActivityIsStream extends AppCompatActivity {
    Toolbar toolbar;
    LinearLayout movieLayout;
    TextView info, quality, moreText, movieTitle, movieTitleButton;

    TextView plot;
    ImageView smallImage, bigPoster;

    Button subscribeButton, imdbButton, watchLaterButton, allSeasonsButton, favoritesButton;
    Menu optionsMenu;
    TextView  writers, director, boxOffice, rating, cast, production;
    ImageButton favButton;
    boolean plotExpanded = false;
    boolean streamsFound = false;
    boolean isLandscape = false;
    String queryTitle = "";
    String imdbId = null;
    boolean isSeries = false;
    String bigPosterUrl = "";
    MKLoader subtitleLoader;
    LinearLayout trailerLayout;
    String youtubeApiKey = "YOUR_YOUTUBE_API_KEY";
    int selectedIndex=-1;
    String trailerId = "";
    TextView imdbRating, totalSeasons, pgRating;
    MKLoader playLoader;
    MediaItem movie;
    XWalkView webView;

    private AdView adView;
    InterstitialAd interstitialAd;
    boolean adShown=false;
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }
    String tag = "TAGG";
    void loadMovieDetails(){
        String title ="";
        ArrayList<MediaItem> serieList = new ArrayList<>();
        String year = "";
        if(movie.getTitle().endsWith(")")){
            year = movie.getTitle().substring(movie.getTitle().length()-6);
            year = year.replace("(","").replace(")","").trim();
            title = movie.computeKey();
        }else{
            title = movie.getTitle();
            year ="";

        }
        if(!App.isNumeric(year,4)){
            year = "";
        }
        String url = "http://www.omdbapi.com/?t="+Uri.encode(title)+"&y="+year+"&plot=full&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        queryTitle = title;

		if(movie.getTitle().contains("season")||title.contains("Season")||
                title.contains("SEASON")){
			 title = (movie.computeKey());
			 url = "http://www.omdbapi.com/?t="+Uri.encode(title)+"&plot=full&r=json&apikey=YOUR_OMDB_API_KEY";
            queryTitle = title;
			isSeries = true;
		}

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ACTIVITY_DETAIL", response.toString());
                        if(response.toString().length()<100){
                            try {
                                plot.setText(movie.getYear());
                                cast.setText(movie.getKey());
                                try {
                                    Picasso.with(MovieDetailActivityIsStream.this).load(movie.getImage()).fit().centerCrop()
                                            .into(bigPoster);

                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }else {

                            try {

                                String info1 = null;
                                String released = null;
                                String runtime = null, genre = null, rated = null, plotStr =null, castStr = null, director1 = null, production1 = null, boxoffice = null,
                                        imdbId = null, imdbScore = null, writer, totalSeasons = null;
                                try {
                                    plotStr = response.getString("Plot");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    plot.setText(movie.getYear());
                                }
                                try {
                                    castStr = response.getString("Actors");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    cast.setText(movie.getKey());
                                }
                                released = response.getString("Released");
                                runtime = response.getString("Runtime");
                                genre = response.getString("Genre");
                                rated = response.getString("Rated");
                                if(rated!=null && rated.equals("R")||rated.equals("r")||rated.equals("x")||rated.equals("X")){
                                    movie.setAdult(true);
                                }
                                director1 = response.getString("Director");
                                writer = response.getString("Writer");
                                response.getString("Poster");
                                imdbId = response.getString("imdbID");
                                try {
                                    imdbScore = response.getString("imdbRating");
                                    imdbRating.setText(imdbScore+" | ");
                                } catch (JSONException e) {
                                    imdbRating.setText("N/A");
                                    e.printStackTrace();
                                }
                                MovieDetailActivityIsStream.this.imdbId = imdbId;

                                bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=600";
                                if(movie.isSeries()){
                                    try {
                                        totalSeasons = response.getString("totalSeasons");
                                        MovieDetailActivityIsStream.this.totalSeasons.setText("Total Seasons: "+totalSeasons);
                                    } catch (JSONException e) {
                                        MovieDetailActivityIsStream.this.totalSeasons.setVisibility(View.GONE);
                                        e.printStackTrace();
                                    }
                                    production1 = "N/A";
                                    boxoffice = "N/A";

                                }else {
                                    try {
                                        production1 = response.getString("Production");
                                        boxoffice = response.getString("BoxOffice");
                                    } catch (JSONException e) {
                                        production1 = "N/A";
                                        boxoffice = "N/A";
                                        e.printStackTrace();
                                    }
                                }
                                if(!isLandscape) {
                                    info1 = 			       		   "Release date: "+released+"\n"+
                                            "Duration: "+runtime+"\n"+
                                            "Genre: "+genre +"\n"+
                                            "Rated: "+rated;
                                    info.setText(info1);

                                }else{
                                    try {
                                        if (released != null) {
                                            if (released.length() > 5 && released.contains(" ")) {
                                                String[] arr = released.split(" ");
                                                released = arr[arr.length - 1];
                                            }
                                        }
                                    }catch(Exception e){e.printStackTrace();}
                                    info1 = 			      released+" | "+runtime+" | "+genre +"  ";
                                    info.setText(info1);
                                    pgRating.setText(rated);
                                }

                                movie.setId(imdbId);
                                production.setText(production1);
                                writers.setText(writer);
                                director.setText(director1);
                                boxOffice.setText(boxoffice);
                                plot.setText(plotStr);
                                cast.setText(castStr);
								try {
									Picasso.with(MovieDetailActivityIsStream.this).load(bigPosterUrl).fit().centerCrop()
											.into(bigPoster);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}

                            }catch(JSONException e){
                                e.printStackTrace();
                            }


                            if(App.getInstance().prefs.getBoolean("captions",true)&&!movie.isSeries()) {
                                if(imdbId!=null&&imdbId.length()>2) {
                                    App.getInstance().searchSubtitlesByName(imdbId);
                                }else App.getInstance().searchSubtitlesByName(queryTitle);
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("DETAIL_ACTIVITY", "Error: " + error.getMessage());
                        try {
                            plot.setText(movie.getYear());
                            cast.setText(movie.getKey());
                            try {
                                Picasso.with(MovieDetailActivityIsStream.this).load(movie.getImage()).fit().centerCrop()
                                        .into(bigPoster);

                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }

                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
        // Adding request to volley request queue
        App.getInstance().addRequest(request, "MOVIES_SEARCH");


    }
    void loadWebViewUrl(String url){
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new TokenResourceClient(webView));

        if(webView!=null){
            webView.loadUrl(url);

        }
    }
    void showStreamChooser(final List<KeyValue> items) {
        if(streams.size()>0) {
            if(!App.isAllFreeflixEmbeds(streams)) {
                if (!adShown) {
                    App.reportAddSuccess(movie);
                    adShown = true;
                }
            }
        }
        final CharSequence[] items1 = new CharSequence[items.size()];
        for(int i=0;i<items.size();i++){
            items1[i] = items.get(i).key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_resolution_label));
        builder.setSingleChoiceItems(items1,-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                selectedIndex = item;
                App.getInstance().prefs.edit().putString("actual_stream_url",items.get(item).value).apply();
            }
        });
        builder.setPositiveButton(getString(R.string.download_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = App.getInstance().prefs.getString("actual_stream_url","");
                if(!url.contains("blogspot")&&!url.contains("google")){
                    Toast.makeText(getBaseContext(),
                            "THIS lINK CANNOT BE DOWNLOADED",
                            Toast.LENGTH_LONG).show();
                }else {
                    if(url.length()<10){
                        Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT)
                                .show();
                    }else{
                        try {
                            if (ContextCompat.checkSelfPermission(MovieDetailActivityIsStream.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                ActivityCompat.requestPermissions(MovieDetailActivityIsStream.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        200);
                                return;
                            }
                            App.getInstance().startDownload(MovieDetailActivityIsStream.this, Uri.parse(url),movie.getTitle(),movie.getImage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = App.getInstance().prefs.getString("actual_stream_url","");
                if(url.length()<10){
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.please_select_res_label), Snackbar.LENGTH_SHORT)
                            .show();
                }else {
                    if(url.contains("freeflix_embed")){
                        url = url.replace("freeflix_embed","");
                        Intent intent = new Intent(MovieDetailActivityIsStream.this, WebPlayerActivity.class);
                        intent.putExtra("url", url.replace("freeflix_embed", ""));
                        startActivity(intent);
                        return;
                    }
                    //NOT EXTERNAL PLAYER
                    if(!App.getInstance().prefs.getBoolean("change_player",false)) {
                        Intent pdIntent = new Intent(MovieDetailActivityIsStream.this, PlayerActivity.class);
                        if(!url.contains("blogspot")&&!url.contains("google")){
                            pdIntent = new Intent(MovieDetailActivityIsStream.this, WebPlayerActivity.class);
                        }
                        pdIntent.putExtra("url", url);
                        pdIntent.putExtra("title", movie.getTitle());
                        pdIntent.putExtra("cap",captionPath);
                        pdIntent.putExtra("img_url", movie.getImage());
                        pdIntent.putExtra("index", selectedIndex);
                        pdIntent.putExtra("movie", movie);
                        pdIntent.putExtra("episode_number",1);
                        pdIntent.putExtra("imdbID", movie.getId());
                        pdIntent.putExtra("title_simple", movie.getTitle());
                        pdIntent.putExtra("movie_url", movie.getProvider());
                        pdIntent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        pdIntent.putParcelableArrayListExtra("uris", streams);
                        startActivity(pdIntent);

                    }else{
                        //EXTERNAL PLAYER
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            int player_id = App.getInstance().prefs.getInt("player_index", 4);

                            if(player_id==0)
                                intent.setPackage("com.mxtech.videoplayer.ad");
                            else if(player_id==1) {
                                intent.setPackage("org.videolan.vlc");
                            }else if(player_id==2)
                                intent.setPackage("com.mxtech.videoplayer.pro");
                            else if(player_id==3)
                                intent.setPackage("com.bsplayer.bspandroid.free");

                                intent.setDataAndType(Uri.parse(url), "video/mp4");

                            startActivity(intent);
                        }catch(Exception e){
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(),
                                    getString(R.string.could_not_start_ext_player_mess),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                    try {
                        if (bigPosterUrl != null && bigPosterUrl.length() > 10) {
                            movie.setCast(bigPosterUrl);
                        }

                        App.getInstance().downloadDatabase.insertHistory(movie);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    App.getInstance().prefs.edit().putString("actual_stream_url","").apply();
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                App.getInstance().prefs.edit().putString("actual_stream_url","").apply();
            }
        });

        builder.show();
    }
    void playTrailer(){
        if(trailerId!=null&&trailerId.length()!=0){

            try{
                    Intent launchIntent = new Intent(MovieDetailActivityIsStream.this, TrailerActivity.class);
                    launchIntent.putExtra("id", trailerId);
                    startActivity(launchIntent);
            }catch(Exception e){
                e.printStackTrace();
                Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT)
                        .show();
            }

        }
    }
    String captionPath = "";
    void fetchTrailerId(){
        String url = App.backendServer+"/scripts/windows8/youtube_app/get_trailer.php?q="+Uri.encode(movie.getTitle());
        url+="+trailer";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            trailerId = response.trim();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addRequest(stringRequest, "MOVIES_SEARCH");

    }

    ArrayList<KeyValue> streams = new ArrayList<>();

    boolean resumeFlag = false;
    ArrayList<String> urls = new ArrayList<>();
    String token = "";
    boolean tokenFound = false;
    void fetchEmbedStreams(){
        //fetch embed streams
        String url = App.flixanityBase + "/" + App.flixanityEmbedsPath;

        if(movie.getProvider().contains("cartoonhd")) {
            url = App.cartoonHdBase + "/" + App.cartoonHdEmbedsPath;
        }

        StringRequest embedsRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(streams.size()>0){
                            webView.loadUrl(App.fooLink);
                            return;
                        }
                        if(response.length()<20){
                            playLoader.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(),
                                    R.string.episode_unavailable_try_later_change_server_mess,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONObject jsonObj = null;
                        if(response.contains("google")||response.contains("blogspot.com")){
                            try {
                                jsonObj = new JSONObject(response);
                                // Getting JSON Array node
                                JSONArray streamsJSON = jsonObj.names();
                                for (int i = 0; i < streamsJSON.length(); i++) {
                                    JSONObject t = null;
                                    t = jsonObj.getJSONObject(streamsJSON.getString(i));
                                    String iframeData = t.getString("embed");
                                    String resolution = t.getString("type");
                                    if(!resolution.contains("blogspot")&&!resolution.contains("google")){
                                        continue;
                                    }
                                    // src of the first iframe in the embed html
                                    org.jsoup.select.Elements iframes = org.jsoup.Jsoup.parse(iframeData).getElementsByTag("IFRAME");
                                    if(iframes.isEmpty()){
                                        continue;
                                    }
                                    String stringh = iframes.get(0).attr("src");
                                    KeyValue keyValue = new KeyValue();
                                    if(resolution.contains("-")){
                                        try{
                                            resolution = resolution.split("-")[1];
                                        }catch(Exception e){e.printStackTrace();}
                                    }
                                    keyValue.key =resolution;
                                    keyValue.value=stringh.replace("\\","");
                                    streams.add(keyValue);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(streams.size()>0){
                                streamsFound = true;
                                playLoader.setVisibility(View.GONE);
                                movieLayout.setVisibility(View.VISIBLE);
                            }
                        }else {

                            try {
                                jsonObj = new JSONObject(response);
                                // Getting JSON Array node
                                JSONArray streamsJSON = jsonObj.names();
                                for (int i = 0; i < streamsJSON.length(); i++) {
                                    JSONObject t = null;
                                    t = jsonObj.getJSONObject(streamsJSON.getString(i));
                                    String iframeData = t.getString("embed");
                                    String resolution = t.getString("type");
                                    // src of the first iframe in the embed html
                                    org.jsoup.select.Elements iframes = org.jsoup.Jsoup.parse(iframeData).getElementsByTag("IFRAME");
                                    if(iframes.isEmpty()){
                                        continue;
                                    }
                                    String stringh = iframes.get(0).attr("src");
                                    KeyValue keyValue = new KeyValue();
                                    keyValue.key =resolution;
                                    // marks the stream for the web player
                                    keyValue.value=stringh.replace("\\","") + "freeflix_embed";
                                    streams.add(keyValue);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(streams.size()>0){
                                streamsFound = true;
                                playLoader.setVisibility(View.GONE);
                                movieLayout.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                playLoader.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(),
                        R.string.episode_unavailable_try_later_change_server_mess,
                        Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders()  {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("x-requested-with", "XMLHttpRequest");
                headers.put("referer", "https://cartoonhd.cc/");
                headers.put("cookie", "BDC=YOUR_BDC_COOKIE; expires=Thu, 31-Dec-37 23:55:55 GMT; path=/");


                return headers;

            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "getMovieEmb");
                params.put("idEl", movie.getKey());
                params.put("token", token);


                return params;

            }
        };
        App.getInstance().getRequestQueue().add(embedsRequest);
    }

    @Override
    public void onBackPressed() {
        try{
            if(webView!=null){
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        }catch(Exception e){
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    protected void onDestroy() {
        if(webView!=null){
            webView.onDestroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_movie_detail_cafe);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imdbId!=null&&imdbId.length()>2) {
                    String url = "http://www.imdb.com/title/"+imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }else{
                String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+movie.computeKey().replace(" ", "+");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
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
            }catch(Exception e){e.printStackTrace();}
        }

        if(getResources().getConfiguration().orientation==1) {
            isLandscape = false;

        }else{
            getSupportActionBar().hide();
            isLandscape = true;
        }
        App.getInstance().subtitleServed = false;
        subtitleLoader = (MKLoader) findViewById(R.id.progress_sub);


        Resources res1 =getResources();
        MobileAds.initialize(this, res1.getString(R.string.admob_app_id));

        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.ad_view);

        /* AdRequest is a request for a new ad */
        AdRequest request = new AdRequest.Builder().build();

        if(!App.isProUser) {
            adView.loadAd(request);
        }
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        movieTitle = (TextView) findViewById(R.id.movie_title);
        movie.buildSlug();
        movie.setCast(movie.getKey().replace("  ", "").replace(":", ": ").replace("Stars:","\nStars:"));
        movieTitle.setText(movie.getTitle());
        allSeasonsButton = (Button) findViewById(R.id.all_season_button);
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        imdbRating = (TextView) findViewById(R.id.imdb_text);
        totalSeasons = (TextView) findViewById(R.id.total_seasons);
        pgRating = (TextView) findViewById(R.id.pg_rating);
        playLoader = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (LinearLayout) findViewById(R.id.trailer_lin);
        movieLayout = (LinearLayout) findViewById(R.id.movie_lin);
        info = (TextView) findViewById(R.id.info);
        writers = (TextView) findViewById(R.id.writers);
        director = (TextView) findViewById(R.id.director);
        boxOffice = (TextView) findViewById(R.id.box_office);
        rating = (TextView) findViewById(R.id.rating);
        cast = (TextView) findViewById(R.id.cast);
        quality = (TextView) findViewById(R.id.quality);
        production = (TextView) findViewById(R.id.prodution);
        plot = (TextView) findViewById(R.id.plot);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbRating.setTypeface(typeface);
        totalSeasons.setTypeface(typeface);
        info.setTypeface(typeface);
        writers.setTypeface(typeface);
        director.setTypeface(typeface);
        boxOffice.setTypeface(typeface);
        try {
            rating.setTypeface(typeface);
        }catch(Exception e){e.printStackTrace();}
        cast.setTypeface(typeface);
        production.setTypeface(typeface);
        plot.setTypeface(typeface);
        if (movie.isSeries()&&getIntent().getStringExtra("hide_button_all_season")==null) {
            allSeasonsButton.setVisibility(View.VISIBLE);
        } else {
            allSeasonsButton.setVisibility(View.GONE);

        }
        allSeasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MovieDetailActivityIsStream.this, SerieSeasonsActivity.class);
                intent.putExtra("query", movie.computeKey());
                intent.putExtra("server", movie.sourceId());
                if (bigPosterUrl != null&& bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                    movie.setImage(bigPosterUrl);
                }
                intent.putExtra("img_url", movie.getImage());
                startActivity(intent);
            }
        });
        plot.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    plotExpanded = !plotExpanded;
                    if(plotExpanded) {
                        plot.setMaxLines(60);
                        moreText.setText("less");
                    }else {
                        plot.setMaxLines(6);
                        moreText.setText("more");
                    }
                }else {
                    plotExpanded = !plotExpanded;
                    if(plotExpanded) {
                        plot.setMaxLines(60);
                        moreText.setText("less");
                    }else {
                        plot.setMaxLines(6);
                        moreText.setText("more");
                    }
                }

            }
        });
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().downloadDatabase.isInHistory(movie)) {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT)
                            .show();
                    watchLaterButton.setEnabled(false);

                }else{
                    watchLaterButton.setEnabled(false);
                }
            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().downloadDatabase.isFavorite(movie)) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                }else{
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        });

        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);
        movieTitleButton = (TextView) findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        loadWebViewUrl(movie.getProvider());

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plotExpanded = !plotExpanded;
                if(plotExpanded) {
                    plot.setMaxLines(60);
                    moreText.setText("less");
                }else {
                    plot.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });
        plot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plotExpanded = !plotExpanded;
                if(plotExpanded) {
                    plot.setMaxLines(60);
                    moreText.setText("less");
                }else {
                    plot.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });
        smallImage = (ImageView)findViewById(R.id.image_small);

        try {
            rating.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            quality.setText("HD");
        }catch(Exception e){
            e.printStackTrace();
        }


        try {

            Picasso.with(MovieDetailActivityIsStream.this).load(movie.getImage()).fit().placeholder(R.drawable.no_cover).centerCrop()
                    .into(smallImage);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();

        }

        loadMovieDetails();
        fetchTrailerId();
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

        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (movie.isAdult()&&App.getInstance().prefs.getBoolean("parental_control",false)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.parental_control_active_content_resctr_lab),
                            Toast.LENGTH_LONG).show();
                }else {
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    }, 2000);
                    if (movie.getSource().equals("cafe_series")) {
                        Intent intent = new Intent(MovieDetailActivityIsStream.this, SerieActivityCafe.class);
                        if (bigPosterUrl != null&&bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    } else {
                        if (streams.size() > 0) {
                            showStreamChooser(streams);
                        }
                    }
                }
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();

            }
        });
        loadAd();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if(App.getInstance().downloadDatabase.isFavorite(movie)){
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if(optionsMenu!=null) {
                            MenuItem item = optionsMenu.findItem(R.id.action_fav);
                            item.setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
                try{
                    if(App.getInstance().downloadDatabase.isInHistory(movie)){
                        watchLaterButton.setEnabled(false);
                        if(optionsMenu!=null) {
                            MenuItem item = optionsMenu.findItem(R.id.action_watch);
                            item.setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        }, 500);


        if(movie.getSource().equals("is_movies")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!streamsFound) {
                        try {
                            String[] arr = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!",
                                    "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            int rnd = new Random().nextInt(arr.length);
                            if (rnd >= arr.length) {
                                rnd = rnd - 1;
                            }
                            playLoader.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityIsStream.this).create();
                            alertDialog.setTitle(arr[rnd] + " \uD83D\uDE2C");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.got_it),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                        }catch(Exception e){e.printStackTrace();}
                    }
                }
            }, 30000);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.movie_detail_menu, menu);
        optionsMenu=menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                    R.id.media_route_menu_item);
        }catch(Exception e){e.printStackTrace();}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_imdb:
                if(imdbId!=null&&imdbId.length()>2) {
                    String url = "http://www.imdb.com/title/"+imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }else{
                String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+movie.computeKey().replace(" ", "+");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                }
                break;
            case R.id.action_fav:
                // Events for the fav icon
                if (App.getInstance().downloadDatabase.isFavorite(movie)) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT)
                            .show();

                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.action_watch:
                if (App.getInstance().downloadDatabase.isInHistory(movie)) {
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().downloadDatabase.removeFromHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT)
                            .show();

                } else {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        int rand = new Random().nextInt(App.adFrequency);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if(rand==1&&!App.isProUser)
                interstitialAd.show();
            } else  {
                // Next ad hasn't been loaded yet...
                loadAd();
            }
        }
        super.onResume();
    }
    class TokenResourceClient extends XWalkResourceClient {
        boolean scanned = false;
        public TokenResourceClient(XWalkView xWalkView) {
            super(xWalkView);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if(tokenFound){
                return;
            }
            if(webView!=null) {
                webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()",
                        new ValueCallback() {

                            @Override
                            public void onReceiveValue(Object value) {
                                String html = (String) value;
                                parseToken(html);
                            }

                            // reads the token out of the page scripts and then requests the embed streams
                            void parseToken(String html) {

                                if (html != null && html.length() >= 100) {

                                    if (token == null || token.length() <= 0) {

                                        try {
                                            html = StringEscapeUtils.unescapeJava(html);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        for (org.jsoup.nodes.Element el : org.jsoup.Jsoup.parse(html).getElementsByTag("script")) {
                                            String data = el.data();
                                            if(data.contains("token")){
                                                String[] arr = data.split(";");
                                                if(arr.length>0){
                                                    String st = arr[0];
                                                    if(st.contains("=")){
                                                        arr = st.split("=");
                                                        if(arr.length>0){
                                                            st = arr[arr.length-1];
                                                            token = st.trim().replace("'","");
                                                            tokenFound = true;
                                                            //restart webview to load embed streams
                                                            fetchEmbedStreams();
                                                            webView.loadUrl(App.fooLink);
                                                            break;
                                                        }
                                                    }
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
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

    }
}
