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

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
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

public class MovieDetailPageSolarST extends AppCompatActivity {
    Button imdbButton, favoritesButton, watchLaterButton, subscribeButton,allSeasonButton;
    ImageButton favButton;
    TextView movieTitleText,imdbText,totalSeasonsText,pgRatingText,infoText,writersText,directorText,boxOfficeText,ratingText,castText, qualityText,productionText,plotText,moreText,movieTitleButton;
    ImageView smallPoster,bigPoster;
    LinearLayout trailerLayout,movieLayout;
    Toolbar toolbar;
    MKLoader playProgress,subProgress;
    boolean plotExpanded = false,licenceChecked = false,landscape = false;
    MediaItem movie;
    String seriesTitle = "",imdbId = null;
    boolean isSeries = false;
    String bigPosterUrl = "";
    XWalkView webView;
    InterstitialAd interstitialAd;
    Menu optionsMenu;

    String apiKey = "YOUR_API_KEY";
    int selectedIndex = -1;
    String trailerId = "";
    boolean moviesSaved = false;
    String logTag = "TAGG";
    void loadMovieDetails()
    {
        ArrayList<MediaItem> temp = new ArrayList<MediaItem>();
        String title = "";
        String year = "";
        if(movie.getTitle().endsWith(")"))
        {
            year = movie.getTitle().substring(movie.getTitle().length()-6).replace("(","").replace(")","").trim();
            title = movie.computeKey();
        }
        else
        {
            title = movie.getTitle();
        }
        if(!App.isNumeric(year,4))
        {
            year = "";
        }

        String DETAIL_URL =  "";
        if(movie.getTitle().contains("season") || title.contains("Season") || title.contains("SEASON"))
        {
            String title_simple = movie.computeKey();

            DETAIL_URL = "http://www.omdbapi.com/?t="+encodeQuery(title_simple)+"&plot=full&r=json&apikey=YOUR_OMDB_API_KEY";
            seriesTitle = title_simple;
            isSeries = true;
        }
        else
        {
            DETAIL_URL = "http://www.omdbapi.com/?t="+encodeQuery(title)+"&y="+year+"&plot=full&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";

        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                DETAIL_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ACTIVITY_DETAIL",response.toString());
                        if(response.toString().length() < 100)
                        {
                            try {
                                plotText.setText(movie.getYear());
                                castText.setText(movie.getKey());
                                try {
                                    Picasso.with(MovieDetailPageSolarST.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                                }catch (OutOfMemoryError o){
                                    o.printStackTrace();
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try {
                                String Plot = "";
                                try {
                                    Plot = response.getString("Plot");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    plotText.setText(movie.getYear());
                                }
                                String Actors = "";
                                try {
                                    Actors = response.getString("Actors");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    castText.setText(movie.getKey());
                                }
                                String Released = response.getString("Released");
                                String Runtime = response.getString("Runtime");
                                String Genre = response.getString("Genre");
                                String Rated = response.getString("Rated");
                                if((Rated!= null && Rated.equals("R")) || Rated.equals("r") || Rated.equals("x") || Rated.equals("X") ){
                                    movie.setAdult(true);
                                }
                                String Director = response.getString("Director");
                                String Writer = response.getString("Writer");
                                String Poster = response.getString("Poster");
                                String imdbID = response.getString("imdbID");

                                try {
                                    String imdbRating = response.getString("imdbRating");
                                    imdbText.setText(imdbRating+" | ");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                    imdbText.setText("N/A");
                                }
                                imdbId = imdbID;
                                bigPosterUrl = "http://img.omdbapi.com/?i="+imdbID+"&apikey=YOUR_OMDB_API_KEY&h=600";

                                String BoxOffice = "N/A";
                                String Production = "N/A";
                                if(movie.isSeries())
                                {
                                    String totalSeasons = "";
                                    try {
                                        totalSeasons = response.getString("totalSeasons");
                                        totalSeasonsText.setText("Total Seasons: "+totalSeasons);
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                        totalSeasonsText.setVisibility(View.GONE);
                                    }



                                }
                                else
                                {
                                    try {
                                        Production = response.getString("Production");
                                        BoxOffice = response.getString("BoxOffice");
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                        Production = "N/A";
                                        BoxOffice = "N/A";
                                    }
                                }
                                if(!landscape)
                                {
                                    String formatted = "Release date: "+Released +"\n"+
                                            "Duration: "+Runtime +"\n"+
                                            "Genre: "+Genre +
                                            "\nRated: "+Rated;
                                    infoText.setText(formatted);
                                }
                                else
                                {
                                    try {
                                        if(Released!= null && Released.length() > 5 && Released.contains(" "))
                                        {
                                            String[] released = Released.split(" ");
                                            Released = released[released.length-1];

                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    String formatted = Released +
                                            " | "+Runtime +
                                            " | "+Genre +"  ";
                                    infoText.setText(formatted);
                                    pgRatingText.setText(Rated);
                                }
                                movie.setId(imdbID);
                                productionText.setText(Production);
                                directorText.setText(Director);
                                writersText.setText(Writer);
                                boxOfficeText.setText(BoxOffice);
                                plotText.setText(Plot);
                                castText.setText(Actors);

                                try {
                                    Picasso.with(MovieDetailPageSolarST.this).load(bigPosterUrl).fit().centerCrop().into(bigPoster);
                                }catch (OutOfMemoryError o){
                                    o.printStackTrace();
                                }

                            }catch(JSONException e){
                                e.printStackTrace();
                            }

                            if(App.getInstance().prefs.getBoolean("captions",true) && !movie.isSeries())
                            {
                                if(imdbId !=null && imdbId.length() > 2)
                                {
                                    App.getInstance().searchSubtitlesByName(imdbId);
                                }
                                else
                                {
                                    App.getInstance().searchSubtitlesByName(seriesTitle);
                                }

                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                VolleyLog.d("DETAIL_ACTIVITY", "Error: " + volleyError.getMessage());
                try {
                    plotText.setText(movie.getYear());
                    castText.setText(movie.getKey());
                    try {
                        Picasso.with(MovieDetailPageSolarST.this).load(movie.getImage()).fit().centerCrop().into(bigPoster);
                    }catch (OutOfMemoryError o){
                        o.printStackTrace();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        App.getInstance().addRequest(req,"MOVIES_SEARCH");
    }
    void setupWebView(String url)
    {
        webView =(XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new WebClient(webView));
        if(webView != null)
        {
            webView.loadUrl(url);
        }
    }

    boolean hasStream = false;
    boolean playerReady = false;
    ArrayList<String> extraUrls = new ArrayList<>();

    ArrayList<KeyValue> streams = new ArrayList<>();
    String captionUrl = "";
    String extraText = "";
    String pendingText = "";
    ArrayList<KeyValue> extraStreams = new ArrayList<>();
    class WebClient extends XWalkResourceClient {
        boolean fetched = false;
        public WebClient(XWalkView view) {
            super(view);
        }



        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            if(streams.size() > 0){
                return;
            }
            if(webView != null)
            {
                if(!pageFinished)
                {
                    webView.evaluateJavascript("(function(){" +
                            "var el = document.getElementById('player'); " +
                            "var xml = el.innerHTML; " +
                            "return xml;" +
                            "})()", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {

                            handleResult(value);
                        }

                        private void handleResult(String html) {
                            if(html != null && html.length() >= 100)
                            {
                                if(streams.size() > 0){
                                    return;
                                }
                                try{
                                    html = StringEscapeUtils.unescapeJava(html);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    return;
                                }
                                Document doc = Jsoup.parse(html);
                                Elements elements = doc.getElementsByTag("video");
                                if(elements.size() > 0)
                                {
                                    Element element = elements.get(0);
                                    String videoUrl = URLDecoder.decode(element.attr("src"));
                                    if(videoUrl != null && videoUrl.length() > 10 && videoUrl.contains("http")){
                                        hasStream = true;
                                    }
                                    if(videoUrl!= null && videoUrl.length() > 10)
                                    {
                                        final KeyValue kv = new KeyValue();
                                        kv.value = videoUrl;
                                        if(videoUrl.contains("=m18"))
                                        {
                                            kv.key = "360p";
                                            streams.add(kv);

                                        }
                                        else if(videoUrl.contains("=m22"))
                                        {
                                            kv.key = "720p";
                                            streams.add(kv);



                                            final KeyValue kv3 = new KeyValue();
                                            kv3.key = "360p";
                                            kv3.value = videoUrl.replace("=m22", "=m18");
                                            streams.add(kv3);
                                        }
                                        else if(videoUrl.contains("=m37"))
                                        {
                                            kv.key = "1080p";
                                            streams.add(kv);

                                            final KeyValue kv2 = new KeyValue();
                                            kv2.key = "720p";
                                            kv2.value = videoUrl.replace("=m37", "=m22");
                                            streams.add(kv2);



                                            final KeyValue kv3 = new KeyValue();
                                            kv3.key = "360p";
                                            kv3.value = videoUrl.replace("=m37", "=m18");
                                            streams.add(kv3);
                                        }
                                        else
                                        {
                                            kv.key = "720p";
                                            streams.add(kv);

                                        }
                                    }

                                }

                                if(streams.size() >0)
                                {
                                    try {
                                        EventBus.getDefault().post(PlayerEvent.SUCCESS);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }



                            }
                        }
                    });
                }
            }

        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            pageFinished = true;
            if(streams.size() > 0)
            {
                if(!allStreamsEmbedded())
                    return;
            }

            if(webView != null)
            {
                if(!url.contains("foo"))
                {
                    if(allSourcesTried)
                    {
                        webView.loadUrl(App.fooLink);
                    }
                    else
                    {
                        if(pendingServerUrls.size() == 0 && !serversChecked)
                        {
                            webView.evaluateJavascript("(function(){" +
                                    "var el = document.getElementById('servers'); " +
                                    "var xml = el.innerHTML; " +
                                    "return xml;" +
                                    "})()", new ValueCallback<String>() {

                                @Override
                                public void onReceiveValue(String value) {

                                    handleResult(value);
                                }

                                private void handleResult(String html) {
                                    serversChecked = true;
                                    if (html != null && html.length() >= 100) {
                                        try {
                                            html = StringEscapeUtils.unescapeJava(html);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        Document doc = Jsoup.parse(html);
                                        for (Element element : doc.getElementsByAttribute("data-type")) {
                                            if (element.attr("data-type").equalsIgnoreCase("iframe")) {
                                                try {
                                                    Element aTag = element.getElementsByTag("A").first();
                                                    String iframeUrl = "https://solarmovie.st"+aTag.attr("href");
                                                    pendingServerUrls.add(iframeUrl);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                        if(pendingServerUrls.size() == 0){
                                            allSourcesTried = true;
                                            movieLayout.setVisibility(View.GONE);
                                            playProgress.setVisibility(View.GONE);
                                        }
                                        else{
                                            //Load first URL
                                            String nextUrl = pendingServerUrls.get(0);
                                            webView.loadUrl(nextUrl);
                                            pendingServerUrls.remove(0);
                                        }

                                    }
                                }
                            });
                        }
                        else
                        {
                            //Get the IFRAMES
                            webView.evaluateJavascript("(function(){" +
                                    "var el = document.getElementById('player'); " +
                                    "var xml = el.innerHTML; " +
                                    "return xml;" +
                                    "})()", new ValueCallback<String>() {

                                @Override
                                public void onReceiveValue(String value) {

                                    handleResult(value);
                                }

                                private void handleResult(String html) {
                                    if(html != null && html.length() >= 100)
                                    {
                                        try{
                                            html = StringEscapeUtils.unescapeJava(html);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            return;
                                        }
                                        Document doc = Jsoup.parse(html);
                                        Elements elements = doc.getElementsByTag("iframe");
                                        if(elements.size() == 0)
                                        {
                                            //No Iframe Found on the page
                                            if(pendingServerUrls.size() == 0){
                                                allSourcesTried = true;
                                                playProgress.setVisibility(View.GONE);
                                            }
                                            else
                                            {
                                                //Load next Url
                                                String nextUrl = pendingServerUrls.get(0);
                                                webView.loadUrl(nextUrl);
                                                pendingServerUrls.remove(0);
                                            }
                                        }
                                        else
                                        {
                                            //transform one of the Iframes to a KeyValue object
                                            final KeyValue iframeObject = new KeyValue();
                                            Element iframe = elements.first();
                                            String iframeUrl = iframe.attr("src");
                                            try {
                                                String title_ = iframeUrl.split("/")[2].toUpperCase();
                                                iframeObject.key = title_;
                                            }catch (Exception e){
                                                e.printStackTrace();
                                                iframeObject.key = "EMBED";
                                            }
                                            if(iframeUrl.startsWith("//"))
                                            {
                                                iframeUrl = "http:"+iframeUrl;
                                            }
                                            iframeUrl = iframeUrl+ "freeflix_embed";
                                            iframeObject.value = iframeUrl;
                                            if(!streams.contains(iframeObject)){
                                                streams.add(iframeObject);
                                            }
                                            movieLayout.setVisibility(View.VISIBLE);
                                            playProgress.setVisibility(View.GONE);
                                            //load next Url
                                            if(pendingServerUrls.size() > 0) {
                                                String nextUrl = pendingServerUrls.get(0);
                                                webView.loadUrl(nextUrl);
                                                pendingServerUrls.remove(0);
                                            }
                                            else
                                            {
                                                allSourcesTried = true;
                                            }

                                        }


                                    }
                                    else
                                    {
                                        //No Iframe Found on the page
                                        if(pendingServerUrls.size() == 0){
                                            allSourcesTried = true;
                                            movieLayout.setVisibility(View.GONE);
                                            playProgress.setVisibility(View.GONE);
                                        }
                                        else
                                        {
                                            //Load next Url
                                            String nextUrl = pendingServerUrls.get(0);
                                            webView.loadUrl(nextUrl);
                                            pendingServerUrls.remove(0);
                                        }
                                    }
                                }
                            });
                        }

                    }
                }
            }
        }


    }
    boolean serversChecked = false;
    boolean allSourcesTried = false;
    ArrayList<String> pendingServerUrls = new ArrayList<>();
    boolean pageFinished = false;

    void showResolutionDialog(final List<KeyValue> streamList)
    {
        if(streams.size() >0 )
        {
            if(!App.getInstance().isAllFreeflixEmbeds(streams))
            {
                if(!moviesSaved)
                {
                    App.getInstance().reportAddSuccess(movie);
                    moviesSaved = true;
                }
            }
        }
        final CharSequence[] items = new CharSequence[streamList.size()];
        for(int i=0;i<streamList.size();i++)
        {
            KeyValue kv = streamList.get(i);
            items[i] = kv.key;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MovieDetailPageSolarST.this);
        builder.setTitle(getString(R.string.select_resolution_label));
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                selectedIndex = item;
                App.getInstance().prefs.edit().putString("actual_stream_url",streamList.get(item).value).apply();
            }
        });
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String actual_url = App.getInstance().prefs.getString("actual_stream_url","");
                if(actual_url.length() < 10)
                {
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.please_select_res_label),Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    if(actual_url.contains("freeflix_embed"))
                    {
                        Snackbar.make(findViewById(R.id.main_view),getString(R.string.content_cannot_be_downloaded),Snackbar.LENGTH_LONG).show();
                    }
                    else {


                        try {
                            if (ContextCompat.checkSelfPermission(MovieDetailPageSolarST.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)   //if not given, ask for permission
                            {
                                ActivityCompat.requestPermissions(MovieDetailPageSolarST.this,
                                        new String[]{
                                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }
                                        , 200);
                                return;

                            }
                            App.getInstance().startDownload(MovieDetailPageSolarST.this, Uri.parse(actual_url), movie.getTitle(), movie.getImage());
                        } catch (Exception e) {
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
                String actual_url = App.getInstance().prefs.getString("actual_stream_url","");
                if(actual_url.length() < 10)
                {
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.please_select_res_label),Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    //open browser player
                    boolean cafe_embed = actual_url.contains("freeflix_embed");
                    if(cafe_embed)
                    {
                        String url_ = actual_url.replace("freeflix_embed","");

                        Intent intent = new Intent(MovieDetailPageSolarST.this,WebPlayerActivity.class);
                        intent.putExtra("url",url_.replace("freeflix_embed",""));
                        startActivity(intent);
                    }
                    else
                    {
                        if (App.getInstance().prefs.getBoolean("change_player", false) == true) {


                            try {
                                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                int v = App.getInstance().prefs.getInt("player_index", 4);
                                if (v == 0)
                                    intent2.setPackage("com.mxtech.videoplayer.ad");
                                else if (v == 1)
                                    intent2.setPackage("org.videolan.vlc");
                                else if (v == 2)
                                    intent2.setPackage("com.mxtech.videoplayer.pro");
                                else if (v == 3)
                                    intent2.setPackage("com.bsplayer.bspandroid.free");
                                intent2.setDataAndType(Uri.parse(actual_url), "video/mp4");
                                startActivity(intent2);

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Intent intent = new Intent(MovieDetailPageSolarST.this, PlayerActivity.class);

                            if (actual_url.contains("openload") || actual_url.contains("streamango")) {
                                intent = new Intent(MovieDetailPageSolarST.this, WebPlayerActivity.class);

                            }

                            intent.putExtra("url", actual_url);
                            intent.putExtra("title", movie.getTitle());
                            intent.putExtra("cap", captionUrl);


                            intent.putExtra("img_url", movie.getImage());



                            intent.putExtra("index", selectedIndex);
                            intent.putExtra("movie", movie);

                            intent.putExtra("episode_number", 1);

                            intent.putExtra("imdbID",movie.getId());
                            intent.putExtra("title_simple",movie.getTitle());
                            intent.putExtra("movie_url",movie.getProvider());

                            intent.putExtra("BIG_POSTER_URL",bigPosterUrl);

                            intent.putParcelableArrayListExtra("uris",streams);
                            startActivity(intent);
                        }
                        dialogInterface.dismiss();
                        try {
                            if(bigPosterUrl != null && bigPosterUrl.length() > 10)
                            {
                                movie.setCast(bigPosterUrl);
                            }
                            App.getInstance().downloadDatabase.insertHistory(movie);


                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        App.getInstance().prefs.edit().putString("actual_stream_url","").apply();
                    }

                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                App.getInstance().prefs.edit().putString("actual_stream_url","").apply();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    void playTrailer()
    {
        if(trailerId != null && trailerId.length() != 0)
        {
            try {
                Intent intent = new Intent(this,TrailerActivity.class);
                intent.putExtra("id", trailerId);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
                Snackbar.make(findViewById(R.id.activity_player),getString(R.string.cannot_be_played_on_device_yt_lab),Snackbar.LENGTH_SHORT).show();
            }
        }
    }
    void fetchTrailerId()
    {
        String url = App.backendServer+"/scripts/windows8/youtube_app/get_trailer.php?q="+encodeQuery(movie.getTitle())+"+trailer";
        StringRequest strReq = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try{

                    trailerId = response.trim();

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addRequest(strReq,"MOVIES_SEARCH");
    }
    private static String encodeQuery(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
            return s.replace(" ","+");
        }
    }
    void showXWalkMissingDialog()
    {
        AlertDialog alertDialogBuilder = new AlertDialog.Builder(this).create();
        alertDialogBuilder.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialogBuilder.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        alertDialogBuilder.setButton(AlertDialog.BUTTON_NEUTRAL,getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        alertDialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(goToMarket);
                finish();

            }
        });
        alertDialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(goToMarket);
                finish();

            }
        });

        alertDialogBuilder.show();
    }
    boolean allStreamsEmbedded()
    {
        boolean b = true;
        for(KeyValue kv: streams)
        {
            if(!kv.value.contains("freeflix_embed"))
            {
                b = false;
                break;
            }
        }
        return b;
    }
    private AdView adView;
    @Override
    public void onBackPressed() {
        try {
            if (webView != null)
            {
                webView.clearCache(true);
                webView.pauseTimers();
                webView = null;
            }
        }catch (Exception e){
            e.printStackTrace();
            webView = null;
        }

        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_movie_detail_cafe);

        }catch (Exception e){
            e.printStackTrace();
            showXWalkMissingDialog();
            return;
        }


        imdbButton  = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imdbId != null && imdbId.length() > 2)
                {
                    String url = "http://www.imdb.com/title/"+imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                else
                {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+movie.computeKey().replace(" ","+");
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
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;

        } else {
            getSupportActionBar().hide();
            landscape = true;
        }
        EventBus.getDefault().register(this);

        App.getInstance().subtitleServed = false;
        subProgress = (MKLoader) findViewById(R.id.progress_sub);
        MobileAds.initialize(this,getResources().getString(R.string.admob_app_id));
        adView =  (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if(!App.isProUser)
            adView.loadAd(adRequest);
        subscribeButton  = (Button) findViewById(R.id.subscribe_button);
        movieTitleText = (TextView) findViewById(R.id.movie_title);
        movie.buildSlug();
        movie.setKey(movie.getKey().replace("  ","").replace(":",": ").replace("Stars:","\nStars:"));
        movieTitleText.setText(movie.getTitle());
        allSeasonButton  = (Button) findViewById(R.id.all_season_button);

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
        Typeface tf =  Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(tf);
        totalSeasonsText.setTypeface(tf);
        infoText.setTypeface(tf);
        writersText.setTypeface(tf);
        directorText.setTypeface(tf);
        boxOfficeText.setTypeface(tf);
        try {
            ratingText.setTypeface(tf);
        }catch (Exception e){
            e.printStackTrace();
        }
        castText.setTypeface(tf);
        productionText.setTypeface(tf);
        plotText.setTypeface(tf);
        if(movie.isSeries() && getIntent().getStringExtra("hide_button_all_season") == null)
        {
            allSeasonButton.setVisibility(View.VISIBLE);
        }
        else
        {
            allSeasonButton.setVisibility(View.GONE);
        }
        allSeasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MovieDetailPageSolarST.this, SerieSeasonsActivity.class);
                intent.putExtra("query",movie.computeKey());
                intent.putExtra("server",movie.sourceId());
                if(bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http"))
                {
                    movie.setImage(bigPosterUrl);
                }
                intent.putExtra("img_url",movie.getImage());
                startActivity(intent);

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
                if(!App.getInstance().downloadDatabase.isInHistory(movie))
                {
                    App.getInstance().downloadDatabase.insertHistory(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_watchlist_lab),Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                }
                else
                {
                    watchLaterButton.setEnabled(false);
                }

            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!App.getInstance().downloadDatabase.isFavorite(movie))
                {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().downloadDatabase.insertFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_fav_label),Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().downloadDatabase.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),getString(R.string.removed_fav_label),Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);
        movieTitleButton = (TextView) findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        if(!movie.getSource().contains("series")){
            subscribeButton.setVisibility(View.VISIBLE);}
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!App.getInstance().prefs.getBoolean("nsfk_notification_dialog_shown", false)) {
                    App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1", false).apply();

                    android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(MovieDetailPageSolarST.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(getString(R.string.nsfk_not_title));
                    alertDialog.setIcon(R.drawable.ic_action_live_help);
                    alertDialog.setMessage(getString(R.string.message_flag_nsfk));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();

                    App.getInstance().prefs.edit().putBoolean("nsfk_notification_dialog_shown", true).apply();
                } else {
                    App.getInstance().flagMovie(movie);
                }
            }
        });

        setupWebView(movie.getProvider());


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
        smallPoster = (ImageView) findViewById(R.id.image_small);
        try {
            ratingText.setText(movie.getRating().trim().replace("IMDb","IMDb:"));
            qualityText.setText("HD");
        }catch (Exception e){
            e.printStackTrace();
        }

        Picasso.with(this).load(movie.getImage()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallPoster);

        loadMovieDetails();
        fetchTrailerId();
        //load Trailer
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                movieLayout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieLayout.setEnabled(true);
                    }
                },2000);
                playTrailer();
            }
        });

        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (movie.isAdult() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                } else
                {
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    },2000);

                     if(movie.getSource().equals("cafe_series"))
                    {
                        Intent intent = new Intent(MovieDetailPageSolarST.this, SerieActivityCafe.class);
                        if(bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")){
                            movie.setImage(bigPosterUrl);
                        }
                        intent.putExtra("movie", movie);
                        startActivity(intent);
                    }
                    else if (streams.size() > 0)
                    {
                        showResolutionDialog((List<KeyValue>) streams);
                    }
                }
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                loadAd();
            }
        });
        loadAd();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(App.getInstance().downloadDatabase.isFavorite(movie)){
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if(optionsMenu != null)
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if( App.getInstance().downloadDatabase.isInHistory(movie)){
                        watchLaterButton.setEnabled(false);
                        if(optionsMenu != null)
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!licenceChecked)
                {
                    if (streams.size() > 0)
                    {
                        //streams exist. Stop Progress
                        playProgress.setVisibility(View.GONE);
                        movieLayout.setVisibility(View.VISIBLE);
                    }
                else
                    {
                        try {
                            String[] dialogNotTextOptions = new String[]{"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            int randIndex = new Random().nextInt(dialogNotTextOptions.length);
                            if (randIndex >= dialogNotTextOptions.length)
                                randIndex--;
                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageSolarST.this).create();
                            alertDialog.setTitle(dialogNotTextOptions[randIndex] + " \uD83D\uDE2C");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 30000);

    }

    public enum PlayerEvent {
        SUCCESS,ERROR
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent event) {
        if(event == PlayerEvent.SUCCESS)
        {
            licenceChecked = true;
            hasStream = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);



            try {
                webView.loadUrl(App.backendServer+"/licence/foo.php");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else
        {
            if(streams.size() > 0){
                if(webView != null)
                    webView.loadUrl(App.backendServer+"/licence/foo.php");
            }
            else{
                playProgress.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_imdb) {
            if(imdbId != null && imdbId.length() > 2)
            {
                String url = "http://www.imdb.com/title/"+imdbId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            else
            {
                String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q="+movie.computeKey().replace(" ","+");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }

        }else if(id == R.id.action_fav){
            if(App.getInstance().downloadDatabase.isFavorite(movie))
            {

                item.setIcon(R.drawable.love);
                App.getInstance().downloadDatabase.removeFavorite(movie);
                Snackbar.make(findViewById(R.id.main_view),getString(R.string.removed_fav_label),Snackbar.LENGTH_SHORT).show();
            }
            else
            {
                item.setIcon(R.drawable.ic_action_favorite);
                App.getInstance().downloadDatabase.insertFavorite(movie);
                Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_fav_label),Snackbar.LENGTH_SHORT).show();
            }
        }
        else if(id == R.id.action_watch){
            if(App.getInstance().downloadDatabase.isInHistory(movie))
            {

                item.setIcon(R.drawable.ic_action_history);
                App.getInstance().downloadDatabase.removeFromHistory(movie);
                Snackbar.make(findViewById(R.id.main_view),R.string.removed_from_watchlist_label,Snackbar.LENGTH_SHORT).show();
            }
            else
            {
                item.setIcon(R.drawable.ic_action_watch_later);
                App.getInstance().downloadDatabase.insertHistory(movie);
                Snackbar.make(findViewById(R.id.main_view),getString(R.string.added_watchlist_lab),Snackbar.LENGTH_SHORT).show();
            }

        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);
    }
    @Override
    protected void onResume() {
        int loadInterInt = new Random().nextInt(App.adFrequency);
        if(interstitialAd !=null)
        {
            if (interstitialAd.isLoaded()) {
                if(loadInterInt == 1 && !App.isProUser)
                {
                    interstitialAd.show();
                }

            } else {
                loadAd();
            }
        }


        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
