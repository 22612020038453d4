/*
 * Searches anime for the "query" extra and shows the results in a grid. onCreate loads a banner ad
 * for non-pro users, creates the adapter over animeList, derives the column count from the screen
 * width and calls searchAnime. searchAnime queues a Volley GET to a search script on
 * App.freeflixServer and appends one StoredItem per parsed element to animeList before notifying
 * the adapter. An empty result and a request error both show a dialog that offers either
 * FilterDialog2 or a retry, which increments App.retryCounter and recreates the activity.
 * openAnimeDetail opens a tapped result with a poster transition.
 */
package lanrimex.com.cinemax.activities;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tuyenmonkey.mkloader.MKLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.AnimeAdapter;
import lanrimex.com.cinemax.dialogs.FilterDialog2;
import lanrimex.com.cinemax.model.StoredItem;

public class SearchResultActivtyAnime extends AppCompatActivity{

    public static final String TAG = App.class.getSimpleName();
    AnimeAdapter adapter;
    ArrayList<StoredItem> animeList;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    MKLoader loader;
    AdView adView;
    int maxResults = 200;
    int viewType = 100;

    /**
     * The server number comes from the "server_anime" pref, defaulting to "1", and is sent as the
     * server parameter. The loader stays visible until the response or error callback hides it.
     */
    void searchAnime(String query){
        String server = App.getInstance().prefs.getString("server_anime","1");
        loader.setVisibility(View.VISIBLE);
        // the query goes into a URL parameter, so it is encoded
        String encodedQuery = query;
        // A null query skips encoding, so string concatenation writes the text "null" into q. If
        // encoding throws, the raw query is used unchanged. For example, "tom & jerry" encodes to
        // "tom+%26+jerry".
        if (query != null) {
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String url = App.freeflixServer+"/projects/scripts/movies/anime_search_v2.php?q="+encodedQuery+"&server="+server; // v2
        //generate request for JSONArray
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("", response.toString());
                // Any response text shorter than 100 characters hides the loader early. Parsing
                // still runs, so an empty result such as "[]" gets the no-results dialog below.
                if(response.toString().length() < 100){//no anime found
                    loader.setVisibility(View.GONE);

                }
                {

                    //parse results
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject o = response.getJSONObject(i);
                            // Several StoredItem fields carry other data: "url" goes into
                            // provider, "genres" into country, "plot" into year, "id" into genre,
                            // "server" into source, "quality" into key and "title_with_year" into
                            // trailer. Code that reads these items relies on this mapping.
                            StoredItem item = new StoredItem();
                            item.title = o.getString("title");
                            item.provider = o.getString("url");
                            item.type = o.getString("tags");
                            item.image = o.getString("img_url");
                            item.country = o.getString("genres");
                            item.cast = o.getString("cast");
                            item.year = o.getString("plot");
                            item.genre = o.getString("id");
                            item.source = o.getString("server");
                            item.key = o.getString("quality");
                            item.rating = o.getString("rating");
                            item.trailer = o.getString("title_with_year");


                            animeList.add(item);
                        }catch (Exception e){

                        }
                    }
                    // A non-empty result resets the shared App.retryCounter, so the counter tracks
                    // only the retries made since the last search that returned items.
                    if(animeList.size() > 0)
                        App.retryCounter = 0;
                    // The list is still empty when the array was empty or when every element
                    // failed to parse, and both cases lead to the same dialog.
                    if(animeList.size() < 1) {//no anime found
                        loader.setVisibility(View.GONE);
                        AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivtyAnime.this).create();
                        alertDialog.setTitle(getString(R.string.no_anime_found));


                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_filter_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        FragmentManager ft = getFragmentManager();
                                        // show() sits inside a try block, so an exception thrown
                                        // while showing the filter dialog is printed instead of
                                        // crashing the activity.
                                        FilterDialog2 filterDialog2 = FilterDialog2.newInstance(false,SearchResultActivtyAnime.this);
                                        try {
                                            filterDialog2.show(ft, "");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.retry_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        App.retryCounter++;
                                        dialog.dismiss();
                                        // recreate() runs onCreate again, which rebuilds animeList
                                        // and sends the same query from the Intent extra.
                                        SearchResultActivtyAnime.this.recreate();

                                    }
                                });
                        // The response arrives asynchronously, so show() is guarded in case the
                        // activity's window is no longer valid.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // notifying list adapter about data changes
                    // so that it renders the list view with updated data
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.invalidate();
                    loader.setVisibility(View.GONE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, including a timeout or a body that is not a JSON array, shows
                // the same dialog as an empty result.
                VolleyLog.d("", "Error: " + error.getMessage());
                loader.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivtyAnime.this).create();
                alertDialog.setTitle(getString(R.string.no_anime_found));


                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });

                alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_filter_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FragmentManager ft = getFragmentManager();
                                FilterDialog2 filterDialog2 = FilterDialog2.newInstance(false,SearchResultActivtyAnime.this);
                                try {
                                    filterDialog2.show(ft, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.retry_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                App.retryCounter++;
                                dialog.dismiss();
                                SearchResultActivtyAnime.this.recreate();

                            }
                        });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Adding request to volley request queue
        App.getInstance().addRequest(req, "MOVIES_SEARCH");


    }

    /**
     * Sends the item under the "anime" extra to AnimeDetailActivity, with v as the shared element
     * named "poster_image".
     */
    public void openAnimeDetail(StoredItem item, View v){

            Intent detailIntent = new Intent(SearchResultActivtyAnime.this, AnimeDetailActivity.class);
            detailIntent.putExtra("anime", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(SearchResultActivtyAnime.this, v, "poster_image").toBundle();
            startActivity(detailIntent, options);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_activty_anime);

        adView = (AdView)findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Only non-pro users get an ad request. The AdView still exists for pro users, and the
        // lifecycle methods below still pass calls to it.
        if(!App.getInstance().isProUser)
            adView.loadAd(adRequest);

        animeList = new ArrayList<>();
        // The adapter wraps the same list that searchAnime appends to, so appending followed by
        // notifyDataSetChanged is what fills the grid.
        adapter = new AnimeAdapter(getBaseContext(), animeList,SearchResultActivtyAnime.this, viewType);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        loader = (MKLoader) findViewById(R.id.loader);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // The column count is the screen width in dp divided by 120, rounded. For example, 1080 px
        // at density 3.0 is 360 dp, and 360 / 120 gives 3 columns; 411 dp gives 3.43, which rounds
        // to 3.
        int columns = Math.round(dpWidth/120);


        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        String query = getIntent().getStringExtra("query");
        getSupportActionBar().setTitle("Results for \""+query+"\"");
        searchAnime(query);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }



}
