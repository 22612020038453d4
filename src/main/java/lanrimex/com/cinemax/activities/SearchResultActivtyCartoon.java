/*
 * Runs a cartoon search against the app's server and shows the hits as a grid of posters. onCreate
 * builds the grid, sets its column count from the screen width, and then passes the intent's query
 * to loadSearchResults. That method sends a Volley GET, fills cartoonList and notifies the
 * adapter. An empty or failed search opens a dialog that offers either the filter dialog or a
 * retry; retry increments the shared App.retryCounter and recreates the activity so the search
 * runs again. openDetail starts the detail screen with a shared poster transition, and the
 * lifecycle overrides keep the banner ad in step with the activity.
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

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.CartoonAdapter;
import lanrimex.com.cinemax.dialogs.FilterDialog3;
import lanrimex.com.cinemax.model.LegacyItem;

public class SearchResultActivtyCartoon extends AppCompatActivity {


    public static final String TAG = App.class.getSimpleName();
    /**
     * Given to the adapter in onCreate; loadSearchResults appends to it and then calls
     * notifyDataSetChanged so the grid shows the new items.
     */
    ArrayList<LegacyItem> cartoonList;
    CartoonAdapter adapter;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    com.google.android.gms.ads.AdView adView;
    /**
     * posterWidth is passed to the adapter when it is built.
     */
    int posterHeight = 200, posterWidth = 100;
    MKLoader loader;

    /**
     * Shows the loader, queues the request and returns at once; the listeners below run later,
     * when the reply or the error arrives.
     */
    void loadSearchResults(String query) {
        loader.setVisibility(View.VISIBLE);
        // The query is percent-encoded, so for example "tom & jerry" becomes tom%20%26%20jerry and
        // cannot break the query string.
        String searchReq = App.freeflixServer + "/projects/scripts/movies/cartoon_search.php?q=" + android.net.Uri.encode(query);
        // method 0 is GET
        JsonArrayRequest jsonObjReq = new JsonArrayRequest(0,
                searchReq, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.d("", response.toString());
                // A reply shorter than 100 characters when serialized counts as no results. Only
                // the loader is hidden: no dialog is shown and the adapter is not refreshed. An
                // empty array "[]" takes this branch.
                if (response.toString().length() < 100) {
                    loader.setVisibility(View.GONE);
                }else {

                    for (int i = 0; i < response.length(); i++) {
                        try {
                            // Each element is read one field at a time. A missing key throws
                            // before add, so that element is skipped and the rest still load.
                            final JSONObject movie = response.getJSONObject(i);
                            final LegacyItem item = new LegacyItem();
                            String title = movie.getString("title");
                            String url = movie.getString("url");
                            String posterUrl = movie.getString("img_url");
                            // Keys are stored as they stand: genres goes into trailer, server into
                            // source and plot into year.
                            item.trailer = movie.getString("genres");
                            item.source = movie.getString("server");
                            item.year = movie.getString("plot");
                            item.title = title;
                            item.provider = url;
                            item.image = posterUrl;
                            cartoonList.add(item);
                        } catch (Exception ignored) {
                        }
                    }
                    // Any successful hit resets the shared counter that both retry buttons
                    // increment.
                    if (cartoonList.size() > 0) {
                        App.retryCounter = 0;
                    }
                    // Reached when the reply was long enough to pass the check above but no
                    // element parsed.
                    if (cartoonList.size() < 1) {
                        loader.setVisibility(View.GONE);

                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(SearchResultActivtyCartoon.this).create();
                        alertDialog.setTitle(getString(R.string.no_cartoon_found));
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }        });
                        alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));
                        // Change filter opens FilterDialog3 through the platform FragmentManager.
                        // show is wrapped because it can throw once the activity's state has been
                        // saved.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FragmentManager Fmanager = getFragmentManager();
                                FilterDialog3 dialogfragment = FilterDialog3.newInstance(false, SearchResultActivtyCartoon.this);
                                try{
                                    dialogfragment.show(Fmanager, "");
                                }catch (Exception e){e.printStackTrace();}
                            }
                        });

                        // Retry recreates the activity, so onCreate builds a new list and adapter
                        // and repeats the search with the same query extra.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                App.retryCounter++;
                                dialog.dismiss();
                                recreate();
                            }
                        });

                        // Guarded because the reply can arrive while the activity is finishing,
                        // when showing a window can fail.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Also runs on the empty path after the dialog is shown, so the grid is
                    // refreshed and the loader hidden either way.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.invalidate();
                    loader.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                //volleyError is the error that you get
                VolleyLog.d("", "Error: " + error.getMessage());
                // A network or parse error hides the loader and shows the same dialog with the
                // same two choices as an empty result.
                loader.setVisibility(View.GONE);
                AlertDialog alertDialog;

                alertDialog = new AlertDialog.Builder(SearchResultActivtyCartoon.this).create();
                alertDialog.setTitle(getString(R.string.no_cartoon_found));
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }        });
                alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FragmentManager Fmanager = getFragmentManager();
                        FilterDialog3 dialogfragment = FilterDialog3.newInstance(false, SearchResultActivtyCartoon.this);
                        try{
                            dialogfragment.show(Fmanager, "");
                        }catch (Exception e){e.printStackTrace();}
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.retryCounter++;
                        dialog.dismiss();
                        recreate();
                    }
                });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Adding request to request queue
        App.getInstance().addRequest(jsonObjReq, "MOVIES_SEARCH");
    }

    /**
     * Opens CartoonDetailActivity with the item in the "cartoon" extra. sharedView animates into
     * the new screen under the transition name poster_image, which must match the name of the
     * target view there.
     */
    public void openDetail(LegacyItem movie, View sharedView) {
        Intent intent = new Intent(this, CartoonDetailActivity.class);
        intent.putExtra("cartoon", movie);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedView, "poster_image");
        startActivity(intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_activty_anime);
        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Ads are requested only for non-pro users. The ad view is still looked up and still gets
        // its lifecycle calls for pro users.
        if (!App.getInstance().isProUser) {
            adView.loadAd(adRequest);
        }
        cartoonList = new ArrayList<>();
        adapter = new CartoonAdapter(getBaseContext(), cartoonList, this, posterWidth);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        loader = (MKLoader) findViewById(R.id.loader);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The column count is the screen width in dp divided by 120, then rounded. For example,
        // 1080 px at density 3 is 360 dp, which gives 3 columns; 1440 px at density 3.5 is about
        // 411 dp, 3.43, which rounds to 3.
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth / 120);
        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // This one extra feeds both the action bar title and the search.
        String query = getIntent().getStringExtra("query");
        getSupportActionBar().setTitle("Results for \""+query + "\"");
        loadSearchResults(query);
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call and resumed after it in onResume, so it
        // stays idle while the activity is not in the foreground.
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
