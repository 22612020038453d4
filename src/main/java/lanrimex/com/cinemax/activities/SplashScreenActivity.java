/*
 * Routes the app's launch. After showing the app version, it either waits a fixed delay and opens
 * the home screen, with an intro stacked on top on first start, or, when started with notification
 * extras, fetches the announced movie from the server and forwards it to the home screen. onCreate
 * picks the route from the intent extras. fetchMovie runs the network round trip and falls back to
 * a plain home-screen start on an empty result or any failure. Every route ends by calling finish,
 * so the splash screen does not stay in the back stack.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.HistoryEntry2;
import lanrimex.com.cinemax.model.MediaItem;

public class SplashScreenActivity extends AppCompatActivity {
    TextView versionText;
    /**
     * Splash hold time is 3000 + 1000 = 4000 ms, used wherever the code waits before leaving for
     * the home screen.
     */
    private static final int DELAY_MILLIS = 3000+1000;

    /**
     * Requests one item by id and source and builds a MediaItem from the first element of the
     * returned array. It records the item in the recently played store and opens the home screen
     * with the item attached. poster and title come from the notification and only feed the
     * history entry. The request is asynchronous, so all of this happens later in the listeners.
     */
    void fetchMovie(final String poster, String itemId, String server, final String title) {
        final MediaItem movie = new MediaItem();
        // String concatenation turns a null id or server into the literal text null inside the
        // URL.
        String BASE_SEARCH_URL = App.freeflixServer+"/projects/scripts/movies/get_single_movie_by_id.php?server=" + server + "&id=" + itemId;

        JsonArrayRequest jsArrayRequest =
                new JsonArrayRequest(Request.Method.GET, BASE_SEARCH_URL, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // An empty array means no item matched, so the home screen opens
                                // at once, without the splash delay.
                                if(response.length() < 1){
                                    //not found than load homepage
                                    Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    finish();
                                }else {
                                    JSONObject obj;
                                    try {
                                        // Only the first element is read; any further elements are
                                        // ignored.
                                        obj = response.getJSONObject(0);
                                        //set the parsed item
                                        movie.setSource(obj.getString("server"));
                                        // For this one source, the Android-specific url is kept
                                        // only when it contains the ">>" marker. Otherwise, and
                                        // for every other source, the plain url field is used.
                                        if(movie.getSource().equals("cafemovie")) {
                                            movie.setProvider(obj.getString("url_android"));
                                            if(!movie.getProvider().contains(">>"))
                                                movie.setProvider(obj.getString("url"));
                                        }else
                                            movie.setProvider(obj.getString("url"));

                                        // Every key read below must be present. getString throws
                                        // otherwise, and control jumps to the outer catch, past
                                        // the forward with the item, and the home screen opens.
                                        movie.setTitle(obj.getString("title_with_year"));
                                        movie.setKey(obj.getString("cast"));
                                        movie.setCountry(obj.getString("info_url"));
                                        movie.setImage(obj.getString("img_url"));
                                        // The item id is stored in the trailer field, and the
                                        // poster-path branch below reads it back from there to
                                        // name the image file.
                                        movie.setTrailer(obj.getString("id"));
                                        movie.setCast(obj.getString("quality"));
                                        movie.setRating(obj.getString("rating"));
                                        movie.setYear(obj.getString("plot"));
                                        //try to add link to recently played
                                        try {
                                            // The history write sits in its own try, so a database
                                            // failure is only logged and the forward with the item
                                            // still happens.
                                            HistoryEntry2 entry = new HistoryEntry2();
                                            entry.setPoster(poster);
                                            entry.setItem(movie);
                                            entry.setTitle(title);
                                            // The timestamp is the current epoch time in
                                            // milliseconds, stored as text.
                                            entry.setTimestamp("" + System.currentTimeMillis());
                                            App.getInstance().downloadDatabase.insertNotification(entry);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        //check if its movies or series to build the poster path
                                        if(movie.getSource().equals("xmovies")){
                                            String posterUrl = App.backendServer+"/images/movies_xmovies/"+ movie.getTrailer()+".jpg";
                                            movie.setImage(posterUrl);
                                        }else if(movie.getSource().equals("fmovies_io")){
                                            String posterUrl = App.backendServer+"/images/movies_fmovies_io/"+ movie.getTrailer()+".jpg";
                                            movie.setImage(posterUrl);
                                        }else if(movie.getSource().equals("fmovies_series_io")){
                                            String posterUrl = App.backendServer+"/images/series_fmovies_io/"+ movie.getTrailer()+".jpg";
                                            movie.setImage(posterUrl);
                                        }else if(movie.getSource().equals("xmovies_series")){
                                            String posterUrl = App.backendServer+"/images/series_xmovies/"+ movie.getTrailer()+".jpg";
                                            movie.setImage(posterUrl);
                                        }
                                        //go to mainactivity
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                                                // Passing the item as an intent extra requires
                                                // MediaItem to be Serializable or Parcelable.
                                                i.putExtra("movie",movie);
                                                startActivity(i);
                                                finish();
                                            }
                                        }, DELAY_MILLIS);

                                    }catch (Exception e){
                                        // Any exception thrown before the delayed forward is
                                        // posted ends here, and the home screen opens immediately
                                        // without the item.
                                        e.printStackTrace();
                                        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        finish();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //on error go to main
                        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                        // Network and HTTP failures get the same immediate fallback as an empty
                        // result.
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                });
        // Volley delivers the listeners above later, on the main thread.
        App.getInstance().addRequest(jsArrayRequest,"MOVIES_SEARCH");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The version label is best effort: if the package lookup fails, the text stays as the
        // layout set it.
        versionText = (TextView) this.findViewById(R.id.version);
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText("\u00a92017 FreeFlix HQ, v"+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //check if its activity by notification and has bundle or default splash activity
       if(getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
            Bundle bundle = getIntent().getExtras();
            String notificationType = bundle.getString("not_type");
            String movieTitle = bundle.getString("title");
            String movieId = bundle.getString("movie_id");
            String server = bundle.getString("server");
            String posterImgUrl = bundle.getString("message"); //we need it for recently played but also to check if its from notification post
            // Without a poster url there is nothing to fetch, so this launch degrades to the plain
            // home-screen start after the delay.
            if(posterImgUrl == null){
                //load homepage
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                }, DELAY_MILLIS);
            }else {
                fetchMovie(posterImgUrl, movieId, server, movieTitle);
            }
        }else { //default splash screen
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   try {
                       // FSIntro defaults to true, so the first launch with no stored value takes
                       // the intro branch. The flag is cleared before the intro starts, so later
                       // launches go straight home even if the intro is left early.
                       boolean firstStart = App.getInstance().prefs.getBoolean("FSIntro", true);
                       if (firstStart) {
                           App.getInstance().prefs.edit().putBoolean("FSIntro", false).apply();
                           // TV devices and TV mode get a separate intro screen. Either way, the
                           // builder places the home screen under the intro, so leaving the intro
                           // returns home instead of exiting.
                           if (App.isAndroidTv || App.isTvMode) {
                               //go tv mode
                               TaskStackBuilder.create(SplashScreenActivity.this)
                                       .addNextIntentWithParentStack(new Intent(SplashScreenActivity.this, MainActivity.class))
                                       .addNextIntent(new Intent(SplashScreenActivity.this, IntroActivityFireTV.class))
                                       .startActivities();
                           } else {
                               TaskStackBuilder.create(SplashScreenActivity.this)
                                       .addNextIntentWithParentStack(new Intent(SplashScreenActivity.this, MainActivity.class))
                                       .addNextIntent(new Intent(SplashScreenActivity.this, IntroActivity.class))
                                       .startActivities();
                           }
                       } else {
                           Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                           startActivity(i);
                           overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                       }
                   } catch (Exception e) {
                       // Any failure, such as in the preference access, falls back to the plain
                       // home-screen start.
                       Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                       startActivity(i);
                       overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                   }
                   // finish runs on every branch of the default route, so the splash leaves the
                   // back stack.
                   finish();
               }
           }, DELAY_MILLIS);
       }
    }
}
