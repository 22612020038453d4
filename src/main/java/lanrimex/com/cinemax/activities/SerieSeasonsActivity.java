/*
 * Shows a grid of search results for a title passed in by intent, over a backdrop poster, and
 * opens a detail screen for a tapped result. onCreate reads the server, image and query extras and
 * builds the grid around the shared results list. It then calls searchMovies, whose Volley
 * callback fills that list from a JSON array and refreshes the adapter, or shows a dialog that
 * closes the activity when nothing parses or the request fails. openDetail first consults the
 * update gate, then picks a detail activity from the item's source string. The pending request is
 * kept so onDestroy can cancel it.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.MovieAdapter;
import lanrimex.com.cinemax.model.MediaItem;

public class SerieSeasonsActivity extends AppCompatActivity {
    GridLayoutManager layoutManager;
    /**
     * Backing list shared with the adapter; searchMovies appends to it in place, so
     * notifyDataSetChanged is enough to show new rows.
     */
    ArrayList<MediaItem> results;
    MovieAdapter adapter;
    RecyclerView recyclerView;

    ImageView posterBack;
    TextView titleText;

    /**
     * Default server id sent with the search; onCreate overwrites it with the "server" intent
     * extra before any request is made.
     */
    String server = "4";

    /**
     * Kept only so onDestroy can cancel an in-flight search.
     */
    JsonArrayRequest searchRequest;

    /**
     * The tag is App's simple name, not this activity's, so these log lines appear under App's
     * tag.
     */
    public static final String TAG = App.class.getSimpleName();

    int thumbWidth = 100;
    /**
     * Passed to the adapter as its thumbnail height.
     */
    int thumbHeight = 400;

    /** Shows the update dialog and answers true while a mandatory update is pending. */
    static boolean showUpdateGate(final AppCompatActivity activity) {
        // All three must hold: the update flag is set, the stored update URL is longer than five
        // characters, and the update is marked mandatory; otherwise no dialog is shown and callers
        // proceed normally.
        if (App.getInstance().prefs.getBoolean("update", false) && App.getInstance().prefs.getString("update_url", "").length() > 5 && App.getInstance().prefs.getBoolean("mandatory_update", false)) {

            android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(activity).create();
            alertDialog.setTitle(activity.getString(R.string.update_available_label));
            // The message is the fixed intro text, then the stored update_message, then the
            // closing reminder, joined with no added separator.
            alertDialog.setMessage(activity.getString(R.string.new_update_available_mes) + App.getInstance().prefs.getString("update_message", "") + activity.getString(R.string.make_sure_you_get_it_mess));
            // "Later" only closes the dialog; the gate has already returned true, so the caller's
            // action is still skipped.
            alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.later_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.download_update_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String url = "";
                            // The download link depends on the CPU architecture: an os.arch
                            // containing "86" uses secureFreeflixHost, any other uses
                            // secureFreeflixServer.
                            if (System.getProperty("os.arch").contains("86")) {
                                url = App.secureFreeflixHost;
                            } else {
                                url = App.secureFreeflixServer;
                            }
                            // A link is opened in a viewer only if it contains "http"; otherwise
                            // the button just closes the dialog.
                            if (url.contains("http")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                            }

                        }
                    });
            alertDialog.show();
            // True as soon as the dialog is shown, whatever the user later taps.
            return true;
        }
        return false;
    }

    /**
     * Routes the item to a detail screen by its source string; the view is paired with the
     * transition name "poster_image" for a shared-element animation. Nothing happens while the
     * mandatory-update gate is open.
     */
    public void openDetail(View view, MediaItem item) {
        if (!showUpdateGate(this)) {
            if (item.getSource().equals("fmovies_io")) {

                Intent intent = new Intent(this, MovieDetailFMovies.class);
                intent.putExtra("movie", item);
                // Marks the detail screen as opened from this seasons list; every branch except
                // yes_movies sets this extra.
                intent.putExtra("hide_button_all_season", "aa");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "poster_image").toBundle());

            } else if (item.getSource().equals("xmovies") || item.getSource().equals("fmovies_series_io") || item.getSource().equals("xmovies_hot") ||
                    item.getSource().equals("fmovies_series_io_hot") || item.getSource().equals("gomovies") || item.getSource().equals("se_fmovies")) {

                Intent intent = new Intent(this, MovieDetailActivity.class);
                intent.putExtra("movie", item);
                intent.putExtra("hide_button_all_season", "aa");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "poster_image").toBundle());

            } else if (item.getSource().equals("cafemovie")) {

                Intent intent = new Intent(this, MovieDetailActivityCafe.class);
                intent.putExtra("movie", item);
                intent.putExtra("hide_button_all_season", "aa");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "poster_image").toBundle());

            } else if (item.getSource().equals("cafe_series")) {
                Intent intent = new Intent(this, MovieDetailActivityCafe.class);
                intent.putExtra("movie", item);
                intent.putExtra("hide_button_all_season", "aa");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "poster_image").toBundle());

            } else if (item.getSource().equals("xmovies_series") || item.getSource().equals("goseries") || item.getSource().equals("solar_movies_2") ||
                    item.getSource().equals("solar_series") || item.getSource().equals("solar_movies") || item.getSource().equals("se_fseries")) {

                Intent intent = new Intent(this, MovieDetailActivity.class);
                intent.putExtra("movie", item);
                intent.putExtra("hide_button_all_season", "aa");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "poster_image").toBundle());

            } else if (item.getSource().equals("yes_movies")) {

                // yes_movies goes to the bundle detail screen and, unlike the other branches, gets
                // no hide_button_all_season extra.
                Intent intent = new Intent(this, MovieDetailActivityBundle.class);
                intent.putExtra("movie", item);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "poster_image").toBundle());

            } else {
                // Any unlisted source falls back to the default detail screen, started without the
                // shared-element transition.
                Intent intent = new Intent(this, MovieDetailActivity.class);
                intent.putExtra("movie", item);
                intent.putExtra("hide_button_all_season", "aa");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Issues one GET to the v2 search script with the current server and the query, and fills
     * results from the returned array. It runs once per activity, from onCreate.
     */
    void searchMovies(String query) {

        try {
            // Form encoding turns spaces into "+", so the later space replacement only affects the
            // rest of the URL. If encoding fails, the raw query is used.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String search_Url = App.freeflixServer + "/projects/scripts/movies/v2/movie_search_v2a.php?server=" + server + "&q=" + query;
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, search_Url.replace(" ", "%20"),
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Each array element becomes one MediaItem; a JSON field that is missing makes
                // getString throw, and the empty catch below drops that element and moves on.
                Log.d(TAG, response.toString());
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject o = response.getJSONObject(i);
                        MediaItem item = new MediaItem();
                        item.setSource(o.getString("server"));
                        item.setTitle(o.getString("title_with_year"));
                        // For cafemovie the url_android value is kept only when it contains ">>";
                        // otherwise the plain url field is used, as for every other source.
                        if(item.getSource().equals("cafemovie")){
                            item.setProvider(o.getString("url_android"));
                            if(!item.getProvider().contains(">>")) {
                                item.setProvider(o.getString("url"));
                            }
                        } else {

                            item.setProvider(o.getString("url"));
                        }
                        // JSON fields are stored as written here: cast via setKey, info_url via
                        // setCountry, id via setTrailer, quality via setCast and plot via setYear.
                        // getTrailer therefore returns the id used in the image paths below.
                        item.setKey(o.getString("cast"));
                        item.setCountry(o.getString("info_url"));
                        item.setImage(o.getString("img_url"));

                        item.setTrailer(o.getString("id"));
                        item.setCast(o.getString("quality"));
                        item.setRating(o.getString("rating"));
                        item.setYear(o.getString("plot"));
                        // This check stands apart from the else-if chain that follows; no branch
                        // of that chain matches "xmovies", so its image is set only here. For
                        // example, id "123" gives backendServer +
                        // "/images/movies_xmovies/123.jpg".
                        if (item.getSource().equals("xmovies"))
                            item.setImage(App.backendServer + "/images/movies_xmovies/" + item.getTrailer() + ".jpg");
                        // Sources in this chain build the image either from the id plus ".jpg" or
                        // from the img_url file name under a per-source folder; unlisted sources
                        // keep img_url unchanged.
                        if (item.getSource().equals("fmovies_io"))
                            item.setImage(App.backendServer + "/images/movies_fmovies_io/" + item.getTrailer() + ".jpg");
                        else if (item.getSource().equals("fmovies_series_io"))
                            item.setImage(App.backendServer + "/images/series_fmovies_io/" + item.getTrailer() + ".jpg");
                        else if (item.getSource().equals("xmovies_series"))
                            item.setImage(App.backendServer + "/images/series_xmovies/" + item.getTrailer() + ".jpg");
                        else if (item.getSource().equals("solar_st_series"))
                            item.setImage(App.backendServer + "/images/solar_st_series/" + item.getImage());
                        else if (item.getSource().equals("gomovies"))
                            item.setImage(App.backendServer + "/images/gomovies/" + item.getImage());
                        else if (item.getSource().equals("goseries"))
                            item.setImage(App.backendServer + "/images/goseries/" + item.getImage());
                        else if (item.getSource().equals("solar_movies"))
                            item.setImage(App.backendServer + "/images/solar_movies/" + item.getImage());
                        else if (item.getSource().equals("solar_series"))
                            item.setImage(App.backendServer + "/images/solar_series/" + item.getImage());
                        else if (item.getSource().equals("yes_movies"))
                            item.setImage(App.backendServer + "/images/yes_movies/" + item.getImage());
                        else if (item.getSource().equals("yes_series"))
                            item.setImage(App.backendServer + "/images/yes_series/" + item.getImage());
                        else if (item.getSource().equals("se_fmovies")||item.getSource().equals("se_fseries")) {// image address is the part after the last "url="
                            try {
                                // If img_url has no "url=", split returns the whole string, so the
                                // image stays img_url unchanged.
                                String[]parts =o.getString("img_url").split("url=");
                                item.setImage(parts[parts.length-1]);
                            }catch(Exception e){e.printStackTrace();}
                        } else if (item.getSource().equals("solar_movies_2"))
                            item.setImage(App.backendServer + "/images/solar_movies_3/" + item.getImage());
                        // Runs after every field is set and before the item is added, so the
                        // adapter only sees parsed titles.
                        item.parseTitle();
                        results.add(item);

                    } catch (Exception e) {
                    }
                }
                // Nothing parsed (empty array, or every element failed) shows a dialog that cannot
                // be cancelled, and both the OK button and the dismiss listener finish the
                // activity.
                if (results.size() == 0) {
                    final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(SerieSeasonsActivity.this).create();
                    alertDialog.setTitle(getString(R.string.no_result_mess));
                    alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                    alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                            new DialogInterface.OnClickListener() {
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
                    // Only reached with at least one item; the adapter already holds the same
                    // list, so a full refresh picks up the appended rows.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.invalidate();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Unlike the empty-result dialog, this one stays cancelable and has no dismiss
                // listener, so only the OK button finishes the activity.
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(SerieSeasonsActivity.this).create();
                alertDialog.setTitle(getString(R.string.error_loading_seasons_mess));
                alertDialog.setMessage(getString(R.string.go_back_try_again_change_server_mess));
                alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                alertDialog.show();


            }
        });
        // Stored before queuing so onDestroy can cancel it even while it is still pending.
        searchRequest = req;
        App.getInstance().addRequest(req, "MOVIES_SEARCH");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_seasons);

        posterBack = (ImageView) findViewById(R.id.poster_back);
        titleText = (TextView) findViewById(R.id.series_title_text);
        server = getIntent().getStringExtra("server");
        // Backdrop image URL from the launching intent, loaded independently of the search.
        String url = getIntent().getStringExtra("img_url");

        try {
            // An OutOfMemoryError while loading the poster is caught and printed, so the screen
            // still opens without a backdrop.
            com.squareup.picasso.Picasso.with(getBaseContext())
                    .load(url)
                    .fit().centerCrop()
                    .into(posterBack);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        // results and the adapter must exist before searchMovies runs, since its response callback
        // appends to this list and notifies the adapter.
        results = new ArrayList<>();
        adapter = new MovieAdapter(getBaseContext(), results, this, thumbHeight);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Columns are the screen width in dp divided by 115 and rounded; for example, 1080 px at
        // density 3 is 360 dp, and 360 / 115 ≈ 3.13 gives 3 columns.
        int columns = Math.round(dpWidth / 115);

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The query both titles the screen and drives the single search request.
        String query = getIntent().getStringExtra("query");
        titleText.setText(query);
        searchMovies(query);

    }

    @Override
    public void onDestroy() {
        // Cancelling before super.onDestroy stops Volley from delivering the response, so the
        // callbacks do not build dialogs or touch the grid of a destroyed activity.
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
