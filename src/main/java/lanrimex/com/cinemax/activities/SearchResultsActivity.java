/*
 * Shows the search results for the query passed in the launching intent as a grid of posters.
 * onCreate builds the grid, with the column count taken from the screen width, and then calls
 * searchMovies. searchMovies sends a Volley request, parses the JSON array it returns into
 * MediaItem objects with readItem and setPoster, and adds them to the movies list that the
 * MovieAdapter was built over. openMovieDetail opens a detail screen chosen by the item's source
 * string, unless preferences flag a mandatory update, in which case it offers the update. The
 * nested DownloadApkTask saves that update to external storage behind a progress dialog, checks
 * its signatures against the installed app and starts the installer.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.MovieAdapter;
import lanrimex.com.cinemax.model.MediaItem;

/**
 * One screen per search; the query arrives as the intent extra "query" and is also used for the
 * toolbar title and the error dialog.
 */
public class SearchResultsActivity extends AppCompatActivity {



    Toolbar toolbar;
    /**
     * Spinner shown while the request runs; only the non-empty result branch hides it again.
     */
    MKLoader loader;
    AdView adView;

    //--Search
    ArrayList<MediaItem> movies;
    /**
     * Built in onCreate over the movies list, so the response listener only has to add to that
     * list and notify.
     */
    MovieAdapter adapter;
    SuperRecyclerView recyclerView;
    GridLayoutManager layoutManager;

    /**
     * Server id sent with the search; searchMovies overwrites this default from preferences before
     * each request.
     */
    String server = "4";
    /**
     * Log tag taken from the App class name, shared by the search logging.
     */
    public static final String logTag = App.class.getSimpleName();


    /**
     * v is the tapped view, used as the shared element named "poster_image" for the scene
     * transition into the detail screen.
     */
    public void openMovieDetail(View v,MediaItem movie){
        // A pending mandatory update blocks opening the movie and offers the download instead
        if (App.getInstance().prefs.getBoolean("update", false) && App.getInstance().prefs.getString("update_url", "").length() > 5 &&
                App.getInstance().prefs.getBoolean("mandatory_update", false)){

            // All three preference checks must hold for this dialog: the update flag, an
            // update_url longer than 5 characters, and mandatory_update.
            AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsActivity.this).create();
            alertDialog.setTitle(getString(R.string.update_available_label));
            alertDialog.setMessage(getString(R.string.new_update_available_mes) +
                    App.getInstance().prefs.getString("update_message", "") + getString(R.string.make_sure_you_get_it_mess));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_update_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // When storage permission is denied, this handler only requests it (request
                    // code 1000) and returns without downloading; once the permission is granted,
                    // a later tap reaches the else branch.
                    if (ContextCompat.checkSelfPermission(SearchResultsActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED){
                        Toast.makeText(getBaseContext(),R.string.grant_permissions_first_mess, Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(SearchResultsActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1000);
                    }else {
                        String update_url;
                        // The x86 check is a substring test, so both "x86" and "x86_64" style
                        // architecture names pick the apk_x86 preference.
                        if (System.getProperty("os.arch").contains("86")) {
                            update_url = App.getInstance().prefs.getString("apk_x86", App.secureFreeflixHost);
                            // A URL ending in "apk" is downloaded in-app; anything else that
                            // contains "http" is opened with ACTION_VIEW; if neither holds, the
                            // tap does nothing.
                            if (update_url.endsWith("apk")) {
                                new DownloadApkTask().execute(update_url);
                                return;
                            }
                        } else {
                            update_url = App.getInstance().prefs.getString("apk_url", App.secureFreeflixHost);
                            if (update_url.endsWith("apk")) {
                                new DownloadApkTask().execute(update_url);
                                return;
                            }
                        }
                        if (update_url.contains("http")) {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setData(Uri.parse(update_url));
                            startActivity(in);
                        }
                    }
                }
            });
            // show can throw when the activity window is no longer valid; the failure is only
            // logged and the movie is not opened.
            try{
                alertDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Routes each source string to its detail screen; sources not listed here fall through
            // to MovieDetailActivity. The source is non-null for items from readItem, because
            // getString throws on a missing key.
            if (movie.getSource().equals("is_movies")) {
                Intent in = new Intent(this, MovieDetailActivityIsStream.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("fmovies_io") || movie.getSource().equals("mv_movies")) {
                Intent in = new Intent(this, MovieDetailFMovies.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("xmovies")||movie.getSource().equals("fmovies_series_io") ||
                    movie.getSource().equals("xmovies_hot") || movie.getSource().equals("fmovies_series_io_hot") ||
                    movie.getSource().equals("gomovies") || movie.getSource().equals("se_fmovies")  ||
                    movie.getSource().equals("solar_movies_2")) {
                Intent in = new Intent(this, MovieDetailActivity.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("cafemovie")) {
                Intent in = new Intent(this, MovieDetailActivityCafe.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("cafe_series")) {
                Intent in = new Intent(this, MovieDetailActivityCafe.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("xmovies_series") || movie.getSource().equals("goseries")||
                    movie.getSource().equals("solar_series") || movie.getSource().equals("solar_movies") || movie.getSource().equals("se_fseries")||
                    movie.getSource().equals("yes_series")) {
                Intent in = new Intent(this, MovieDetailActivity.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("yes_movies")) {
                Intent in = new Intent(this, MovieDetailActivityBundle.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("solar_st_movies")) {
                Intent in = new Intent(this, MovieDetailPageSolarST.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else if (movie.getSource().equals("xmovies_new")) {
                Intent in = new Intent(this, MovieDetailPageXMovies.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            } else {
                Intent in = new Intent(this, MovieDetailActivity.class);
                in.putExtra("movie", movie);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "poster_image").toBundle());
            }
        }

    }

    /**
     * Reads an item of the catalogue or the search from its JSON, as the search lists it.
     */
    static MediaItem readItem(JSONObject obj) throws JSONException {
        MediaItem movie = new MediaItem();
        movie.setRuntime(App.getInstance().prefs.getString("server", ""));
        movie.setSource(obj.getString("server"));
        // Removes backslashes and the literal "(Trailer)" from the title before any season
        // handling reads it.
        movie.setTitle(obj.getString("title").replace("\\","").replace("(Trailer)", ""));
        // cafemovie keeps url_android only when it contains ">>"; otherwise it falls back to url.
        // A missing url_android key throws and drops the item.
        if(movie.getSource().equals("cafemovie")){
            movie.setProvider(obj.getString("url_android"));
            if(!movie.getProvider().contains(">>")){
                movie.setProvider(obj.getString("url"));
            }
        }else {
            movie.setProvider(obj.getString("url"));
        }
        movie.setKey(obj.getString("cast"));
        movie.setCountry(obj.getString("info_url"));
        movie.setImage(obj.getString("img_url"));
        movie.setTrailer(obj.getString("id"));
        movie.setCast(obj.getString("quality"));
        movie.setRating(obj.getString("rating"));
        movie.setYear(obj.getString("plot"));


        // nsfk is optional: a missing key is caught here and leaves the item non-adult. Only a
        // trimmed value of exactly "1" marks it adult.
        try{
            if(obj.getString("nsfk").trim().equals("1")){
                movie.setAdult(true);
            }
        }catch (Exception e ){
            e.printStackTrace();
        }

        // Rewrites solar_st_series titles that end in ")" and have no "Season". Cutting 6
        // characters drops "(yyyy)" and leaves a trailing space, which split ignores. "A Nero
        // Wolfe Mystery (1981)" has a last word of "Mystery" (7 characters) and becomes "A Nero
        // Wolfe Mystery (Season 1)". "Show 2 (2005)" has a last word of "2", so " 2" in the full
        // title is replaced, giving "Show(Season 2) (2005)".
        if(movie.getSource().equals("solar_st_series")){ //"title": "A Nero Wolfe Mystery (1981)",
            String title = movie.getTitle();
            if(title.endsWith(")")&&!title.contains("Season")){
                // strip the trailing " (yyyy)"
                title = title.substring(0, title.length() - 6);
                String[] seasonsArr = title.split(" ");
                String season = seasonsArr[seasonsArr.length-1];
                if(season.length() == 1||season.length() == 2){
                    movie.setTitle(movie.getTitle().replace(" "+season, "(Season "+season+")").trim());
                }else {
                    movie.setTitle(title+"(Season 1)");
                }
            }
        }

        // Must run after all the setters above, because setPoster reads country, trailer, image,
        // cast and year. parseTitle runs last, on the final title.
        setPoster(movie, obj);
        movie.parseTitle();
        return movie;
    }

    /**
     * Sets the poster of an item of the catalogue or the search from its JSON, by its source.
     */
    static void setPoster(MediaItem movie, JSONObject obj) {
        if(movie.getSource().equals("xmovies_new")||movie.getSource().equals("xseries_new")){
            movie.setImage(movie.getCountry());
        }else  if (movie.getSource().equals("fmovies_io") ){
            // Example: id "123" gives backendServer + "/images/movies_fmovies_io/123.jpg".
            movie.setImage(App.backendServer+"/images/movies_fmovies_io/"+movie.getTrailer()+".jpg");
        }else  if (movie.getSource().equals("fmovies_series_io") ){
            movie.setImage(App.backendServer+"/images/series_fmovies_io/"+movie.getTrailer()+".jpg");
        }else  if(movie.getSource().equals("xmovies_series")) {
            movie.setImage(App.backendServer+"/images/series_xmovies/"+movie.getTrailer()+".jpg");
        }else  if(movie.getSource().equals("gomovies")) {
            movie.setImage(App.backendServer+"/images/gomovies/"+movie.getImage());
        }else  if(movie.getSource().equals("goseries")) {
            movie.setImage(App.backendServer+"/images/goseries/"+movie.getImage());
        }else  if(movie.getSource().equals("solar_movies")) {
            movie.setImage(App.backendServer+"/images/solar_movies/"+movie.getImage());
        }else  if(movie.getSource().equals("solar_series")) {
            movie.setImage(App.backendServer+"/images/solar_series/"+movie.getImage());
        } else  if(movie.getSource().equals("solar_st_movies")) {
            movie.setImage(App.backendServer+"/images/solar_st_movies/"+movie.getImage());
        } else  if(movie.getSource().equals("solar_st_series")) {
            movie.setImage(App.backendServer+"/images/solar_st_series/"+movie.getImage());
        } else  if(movie.getSource().equals("yes_movies")) {
            movie.setImage(App.backendServer+"/images/yes_movies/"+movie.getImage());
        } else  if(movie.getSource().equals("yes_series")) {
            movie.setImage(App.backendServer+"/images/yes_series/"+movie.getImage());
        }else  if(movie.getSource().equals("is_movies")) {
            // The is_ sources also replace key: is_movies with the quality value (held in cast),
            // is_series with the plot value (held in year).
            movie.setImage(movie.getCountry());
            movie.setKey(movie.getCast());
        }else  if(movie.getSource().equals("is_series")) {
            movie.setImage(movie.getCountry());
            movie.setKey(movie.getYear());
        }else  if(movie.getSource().equals("mv_movies")) {
            movie.setImage(App.backendServer+"/images/mv_movies/"+movie.getImage());
        }else  if(movie.getSource().equals("mv_series")) {
            movie.setImage(App.backendServer+"/images/mv_series/"+movie.getImage());
        }else  if(movie.getSource().equals("se_fmovies")||movie.getSource().equals("se_fseries")) {
            // Keeps the text after the last "url=" in img_url, so "a/b?url=c.jpg" gives "c.jpg".
            // Without "url=", split returns the whole string, and the image is set to it
            // unchanged.
            try{
                String url = obj.getString("img_url");
                String[] urlparts = url.split("url=");
                url = urlparts[urlparts.length-1];
                movie.setImage(url);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else  if(movie.getSource().equals("solar_movies_2")) {
            // The solar_movies_2 source reads its posters from the solar_movies_3 folder.
            movie.setImage(App.backendServer+"/images/solar_movies_3/"+movie.getImage());
        }
    }

    //Search
    //----------------------------
    void searchMovies(String query){

        // Shown before the request; only the non-empty result branch hides it.
        loader.setVisibility(View.VISIBLE);
        try {
            // UTF-8 is always supported, so the catch is not expected to run; if it did, the raw
            // query would be sent.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The server comes from the "server" preference, then "default_server", then "4". It is
        // stored in the field and sent as a parameter.
        server = App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"));
        String url = App.freeflixServer + "/projects/scripts/movies/v2/movie_search_v2a.php?server="+server+"&q="+query;
        // Method 0 is a GET in Volley. URLEncoder already turns spaces into "+", so the %20
        // replacement only changes a query that failed to encode.
        JsonArrayRequest jsonReq = new JsonArrayRequest(0,
                url.replace(" " , "%20"), null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.d(logTag, response.toString());

                // Each element is parsed on its own; any exception, including a missing key in
                // readItem, silently skips just that element.
                for (int i = 0; i < response.length(); i++) {
                    try {

                        JSONObject obj = response.getJSONObject(i);
                        MediaItem movie = readItem(obj);
                        // With parental control on, items marked adult are left out, so a response
                        // made only of adult items ends in the no-result dialog.
                        if(!App.getInstance().prefs.getBoolean("parental_control", false)) {
                            movies.add(movie);
                        } else if(!movie.isAdult()) {
                            movies.add(movie);
                        }

                    } catch (Exception e) {

                    }
                }
                // With nothing to show, the dialog is non-cancelable; both its OK button and any
                // dismissal finish the activity.
                if(movies.size()==0){
                    AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsActivity.this).create();
                    alertDialog.setTitle(getString(R.string.no_result_mess));
                    alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                    alertDialog.setCancelable(false);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    // The adapter was built over the movies list in onCreate, so notifying it is
                    // enough to show the new items.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.invalidate();
                    loader.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or parse error shows a dialog naming the query from the intent; its OK
                // button finishes the activity.
                VolleyLog.d(logTag, "Error: " + error.getMessage());
                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsActivity.this).create();
                alertDialog.setTitle(getString(R.string.no_result_mess)+" for: \""+getIntent().getStringExtra("query") + "\"");
                alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alertDialog.show();
            }
        });

        // Adding request to request queue
        App.getInstance().addRequest(jsonReq, "MOVIES_SEARCH");
    }

    /**
     * Item width handed to MovieAdapter; the column count below is computed separately from the
     * screen width.
     */
    int itemWidth = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        //Ad
        //--------------------------------------
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads only when the user is not a pro user.
        if(!App.getInstance().isProUser )adView.loadAd(adRequest);
        //--------------------------------------
        //---SEARCH
        movies = new ArrayList<>();
        // The adapter is created over the still-empty list before the request, so the response
        // listener can fill that same list.
        adapter = new MovieAdapter(getBaseContext(), movies,  SearchResultsActivity.this,  itemWidth );
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        loader = (MKLoader) findViewById(R.id.loader);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width in dp divided by 115, rounded. Example: 1080 px at density 2.625 is about 411 dp;
        // 411 / 115 is about 3.6, which rounds to 4 columns.
        float logicalDensity = getResources().getDisplayMetrics().density;
        float px = metrics.widthPixels/logicalDensity;
        int columns = Math.round(px/115.0F);

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The loader and recycler view are already bound at this point, which searchMovies needs
        // because it touches both.
        String query = getIntent().getStringExtra("query");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Results for \""+query+"\"");
        searchMovies(query);
    }

    @Override
    public void onDestroy() {
        // Releases the AdView before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        // Destroy the AdView.
        super.onDestroy();
    }

    /** Called when leaving the activity. */
    @Override
    public void onPause() {
        // Pauses the banner with the activity, and onResume resumes it, keeping the ad in step
        // with visibility.
        if(adView!=null)adView.pause();
        super.onPause();
    }

    /** Called when returning to the activity. */
    @Override
    public void onResume() {
        super.onResume();
       if(adView!=null) adView.resume();
    }

    //Download and Install APK
    //----------------------------------------------------------------------------------------------
    ProgressDialog progressDialog;
    /**
     * Takes one URL, publishes whole percentages to the progress dialog and returns the saved file
     * path, or "" on an early failure. The path fields are shared with onCancelled and
     * onDownloadFinished.
     */
    private class DownloadApkTask extends AsyncTask<String, Integer, String> {
        /**
         * Read when apkPath is built and assigned only afterwards, so a new task builds the file
         * name with its initial empty value.
         */
        String versionSuffix = "";
        String storageDir = "";
        String apkPath = "";
        String fileName = "";

        /**
         * Opens the URL, builds the target path under external storage, then streams the body into
         * that file in 1024-byte chunks. On any exception it deletes the partial file. The
         * returned path is "" if the failure came before the path was built, and then
         * onDownloadFinished finds no file and shows the error dialog.
         */
        private String downloadFile(String... args) {

            String result = "";
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(args[0]);

                // This connection is used for the content length; url.openStream below opens a
                // separate one for the body.
                URLConnection connection = url.openConnection();
                connection.connect();
                storageDir = Environment.getExternalStorageDirectory().getPath();
                apkPath = storageDir + "/" + "FreeFlixHQ.Update" + versionSuffix.replace(" ", "").replace(".", "") + ".apk";
                result = apkPath;
                // this will be useful so that you can show a tipical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());

                PackageInfo version = null;
                try {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionSuffix = "." + version.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionSuffix = "";
                }

                // Output stream
                output = new FileOutputStream(apkPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....

                    int progress = (int) ((total * 100) / fileLength);
                    publishProgress(progress);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                return result;

            } catch (Exception e) {
                // A failure deletes whatever was written, so a truncated APK is not left behind
                // for the verification step.
                Log.e("Error", "" + e.getMessage());
                e.printStackTrace();
                try {
                    File fileDirs = new File(apkPath);
                    if (fileDirs.exists())
                        fileDirs.delete();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } finally {
                try {
                    if (output != null) output.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Returns true only when the archive parses, is signed, has this app's package name and
         * has the same number of signatures as the installed app, each one present among the
         * installed set. Any exception counts as a mismatch.
         */
        private boolean hasSameSignatureAsApp(File file) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                // Both arrays are cloned before comparison, so the contains checks never work on
                // the PackageInfo arrays directly.
                Signature[] archiveSigs = archive.signatures.clone();
                Signature[] installedSigs = installed.signatures.clone();
                if (archiveSigs.length != installedSigs.length) {
                    return false;
                }
                for (Signature sig : archiveSigs) {
                    if (!Arrays.asList(installedSigs).contains(sig)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the UI thread via onPostExecute. An existing file that fails verification is
         * deleted and an error dialog is shown. A verified file is handed to the package
         * installer.
         */
        protected void onDownloadFinished(String apkPath) {
            super.onPostExecute(apkPath);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Check if the file has been downloaded

            File file = new File(apkPath);
            boolean verified = file.exists() && hasSameSignatureAsApp(file);
            if (!verified && file.exists()) {
                file.delete();
            }
            if (!verified) {
                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsActivity.this).create();
                alertDialog.setTitle(getString(R.string.ooppss_label));
                alertDialog.setIcon(R.drawable.ic_action_error_outline);
                alertDialog.setMessage(getString(R.string.error_download_retry_go_to_freeflixhq_com_to_update_mess));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                Uri install;

                try {
                    // get the URI that points to the file on the SD card
                    if (Build.VERSION.SDK_INT >= 24) {
                        // From API 24 the file goes out as a content URI under the authority
                        // packageName + ".provider", with read permission granted to the receiving
                        // app.
                        install = FileProvider.getUriForFile(getBaseContext(),
                                getBaseContext().getApplicationContext().getPackageName() + ".provider",
                                file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(install);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        // Older releases get a plain file URI with the APK MIME type and NEW_TASK.
                        install = Uri.fromFile(file);
                        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                        openFileIntent.setDataAndType(install, "application/vnd.android.package-archive");

                        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openFileIntent);
                    }

                } catch (Exception e) {
                    // If no activity can open the file, the dialog gives the saved path so the APK
                    // can be installed by hand.
                    e.printStackTrace();
                    AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsActivity.this).create();
                    alertDialog.setTitle(getString(R.string.ooppss_label));
                    alertDialog.setIcon(R.drawable.ic_action_error_outline);
                    alertDialog.setMessage(getString(R.string.could_not_system_open_it_go_to_out_mess) + this.apkPath  +
                            getString(R.string.install_apk_manually_mess));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        }

        /**
         * Moves the horizontal bar; values are percentages on the 0 to 100 scale set in
         * onPreExecute.
         */
        protected void onDownloadProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);

        }

        /**
         * Runs on a worker thread and delegates to downloadFile.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        /**
         * After cancel(true), AsyncTask calls this instead of onPostExecute, so the partial file
         * is removed here.
         */
        @Override
        protected void onCancelled() {
            try {
                File fileDirs = new File(apkPath);
                if (fileDirs.exists())
                    fileDirs.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String s) {
            onDownloadFinished(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SearchResultsActivity.this);
            progressDialog.setTitle(getString(R.string.download_up_please_wait_mess));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DownloadApkTask.this.cancel(true);
                }
            });

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Forwards each published percentage to onDownloadProgress on the UI thread.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            onDownloadProgress(progress);
        }
    }
    //----------------------------------------------------------------------------------------------

}
