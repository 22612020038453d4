/*
 * Shows a scrolling grid of cartoon entries fetched page by page from the app server, with a
 * search bar that offers live suggestions, plus a banner ad and an interstitial ad. onCreate
 * builds the grid, attaches the endless-scroll listener and requests page 0 through
 * fetchCartoonsAltFilter. Later pages come from fetchCartoons as the user scrolls, and both
 * methods append into the shared cartoons list that backs the adapter. Both fetches read the genre
 * and year filter from App preferences; when nothing is found or a request fails, they show a
 * dialog that either opens FilterDialog3 or increments App.retryCounter and recreates the
 * activity. Typed search text is sent to the suggestion service, and a submitted query or a tapped
 * suggestion opens SearchResultActivtyCartoon.
 */
package lanrimex.com.cinemax.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.tuyenmonkey.mkloader.MKLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.CartoonAdapter;
import lanrimex.com.cinemax.dialogs.FilterDialog3;
import lanrimex.com.cinemax.helpers.EndlessScrollListener;
import lanrimex.com.cinemax.model.LegacyItem;

public class CartoonListActivity extends AppCompatActivity {
    //instances
    Toolbar toolbar;
    MaterialSearchView searchView;
    MKLoader loader;
    /**
     * Both fetch methods append parsed items here and then notify the adapter that was built from
     * this list, so the grid grows page after page and is never cleared while this instance lives.
     */
    ArrayList<LegacyItem> cartoons;
    CartoonAdapter adapter;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    InterstitialAd interstitialAd;
    /**
     * Page 0 is requested once in onCreate, and the scroll listener increments this before each
     * later fetch, so scrolling requests pages 1, 2, 3 and so on; recreate starts a new instance
     * with this back at 0.
     */
    int currentPage = 0;
    /**
     * Passed to the CartoonAdapter constructor; the column count below is computed separately from
     * screen width.
     */
    int itemWidth = 200;
    int pageLimit = 100;
    /**
     * Arms the press-twice-to-exit check in onBackPressed; set by the first press and cleared by a
     * delayed runnable 2000 ms later.
     */
    boolean backPressedOnce = false;

    /**
     * Runs on each query change longer than one character, so each keystroke past the first issues
     * its own suggestion request.
     */
    private void loadSuggestions(Context context, String search) {

        //Handle your suggestion request here.
        final List<String> suggestions = new ArrayList<>();
        String url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q=";

        try {
            // Encoding turns spaces into '+' and non-ASCII characters into percent escapes, e.g.
            // "tom jerry" becomes "tom+jerry"; if encoding throws, the method returns before any
            // request is queued.
            url = url + URLEncoder.encode(search, "UTF-8");
        } catch (Exception e) {
            return;
        }

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response1) {
                // A reply shorter than 20 characters makes the substring call throw, and any JSON
                // parse failure also lands in the empty catch, so the previously shown suggestions
                // stay as they were.
                try {

                    // strip the callback wrapper around the JSON payload
                    String response = response1.substring(19, response1.length() - 1);
                    JSONArray first = new JSONArray(response);
                    // Index 1 of the outer array holds the entry list; each entry is itself an
                    // array whose index 0 is the suggestion text, and that text is all the loop
                    // keeps.
                    JSONArray jsonResponse = first.getJSONArray(1);

                    for (int j = 0; j < jsonResponse.length(); j++) {
                        JSONArray entry = (JSONArray) jsonResponse.get(j);
                        String suggestion = entry.get(0).toString();
                        suggestions.add(suggestion);
                    }

                    // Clearing before adding replaces the list on every reply instead of piling up
                    // suggestions from earlier keystrokes.
                    searchView.clearSuggestions();
                    searchView.addSuggestions(suggestions);


                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {

            // Network errors are ignored, which leaves the current suggestions on screen.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // The request goes onto the App's shared request queue with this tag and runs
        // asynchronously; the response listener above then updates searchView on the main thread.
        App.getInstance().addRequest(strReq, "MOVIES_App_Update_version");

    }

    /**
     * Each load builds a fresh AdRequest; this runs at creation, after an interstitial closes, and
     * on resume whenever no ad is loaded.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * recreate builds a new instance, so the list, currentPage and adapter start fresh and page 0
     * is fetched again with whatever filter is now stored in preferences.
     */
    public void reloadActivity() {
        this.recreate();
    }

    void fetchCartoons(int page) {

        // Both values come from shared preferences and default to empty when no filter was ever
        // saved.
        String genre = App.getInstance().prefs.getString("genre_cartoon", "");
        String year = App.getInstance().prefs.getString("year_cartoon", "");

        // "All" is sent as an empty value, so the server receives the parameter without a filter;
        // e.g. genre "All", year "2010", page 3 gives "...genre=&year=2010&page=3".
        if (genre.equals("All")) {
            genre = "";
        }

        if (year.equals("All")) {
            year = "";
        }

        // Shown here and hidden again on every path through both listeners below, including the
        // early return.
        loader.setVisibility(View.VISIBLE);
        String url = App.freeflixServer
                        + "/projects/scripts/movies/get_cartoon.php?&genre=" + genre + "&year=" + year + "&page=" + page;

        JsonArrayRequest strReq = new JsonArrayRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.d("", response.toString());
                // The test is on the JSON text length, not the item count: "[]" has 2 characters
                // and returns here, so any reply under 100 characters ends loading silently, with
                // no dialog and no adapter notify.
                if (response.toString().length() < 100) {
                    loader.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < response.length(); i++) {
                    // Each item is parsed in its own try, so a missing key throws JSONException
                    // and skips only that item while the rest of the page is kept.
                    try {

                        JSONObject jsonArray = response.getJSONObject(i);

                        LegacyItem cartoon = new LegacyItem();
                        // The JSON keys are paired with LegacyItem fields exactly as in
                        // fetchCartoonsAltFilter, so items from page 0 and later pages are filled
                        // the same way.
                        cartoon.title = jsonArray.getString("title");
                        cartoon.provider = jsonArray.getString("url");
                        cartoon.trailer = jsonArray.getString("genres");
                        cartoon.source = jsonArray.getString("server");
                        cartoon.image = jsonArray.getString("img_url");
                        cartoon.year = jsonArray.getString("plot");

                        cartoons.add(cartoon);

                    } catch (Exception e) {
                    }
                }

                //RESET RETRY COUNTER
                if (cartoons.size() > 0) {
                    // The check is on the whole list, so once any page has produced items, every
                    // later successful reply resets App.retryCounter, a static counter that
                    // survives recreate.
                    App.retryCounter = 0;
                }

                //CHECK IF MOVIES WAS FOUND
                if (cartoons.size() < 1) {
                    // Because the list keeps earlier pages, this dialog can only appear while
                    // nothing has loaded at all; once items exist, a later page can no longer
                    // trigger it.
                    loader.setVisibility(View.GONE);

                    // The dialog is built with create() and then given its title, message and
                    // buttons through setters; the same dialog is repeated in every response and
                    // error branch of both fetch methods.
                    android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(CartoonListActivity.this).create();
                    alert.setTitle(getString(R.string.no_movie_found_mess));
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    alert.setMessage(getString(R.string.no_more_anime_found_mess));
                    // The positive button replaces this dialog with FilterDialog3, shown through
                    // the framework FragmentManager from getFragmentManager, not the support one.
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.app.FragmentManager fm = getFragmentManager();
                            FilterDialog3 filterDialog = FilterDialog3.newInstance(false,CartoonListActivity.this);
                            try {
                                // Any exception from showing the filter dialog is printed instead
                                // of crashing the activity.
                                filterDialog.show(fm, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The counter is incremented before recreate, so the new instance sees
                            // the raised value until a successful load resets it to 0.
                            App.retryCounter=App.retryCounter+1;
                            dialog.dismiss();
                            recreate();
                        }
                    });

                    try {
                        // The response can arrive after the activity has finished, when showing a
                        // dialog on its window throws; the catch keeps that from crashing the app.
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This runs after the empty-list dialog too; notifying the whole data set rebinds
                // every visible item even when only a page was appended.
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();
                loader.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends timeouts, HTTP errors and JSON parse failures to this listener, and
                // all of them get the same no-results dialog with the same two buttons.
                VolleyLog.d("", "Error: " + error.getMessage());
                loader.setVisibility(View.GONE);

                android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(CartoonListActivity.this).create();
                alert.setTitle(getString(R.string.no_movie_found_mess));
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                alert.setMessage(getString(R.string.no_more_anime_found_mess));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.app.FragmentManager fm = getFragmentManager();
                        FilterDialog3 filterDialog = FilterDialog3.newInstance(false,CartoonListActivity.this);
                        try {
                            filterDialog.show(fm, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.retryCounter=App.retryCounter+1;
                        dialog.dismiss();
                        recreate();
                    }
                });

                try {
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Both fetch methods queue their requests under this same tag.
        App.getInstance().addRequest(strReq, "MOVIES_SEARCH");
    }

    public void openDetail(LegacyItem res, View transitionImageView){
        Intent intent = new Intent(CartoonListActivity.this, CartoonDetailActivity.class);
        // The item is passed whole under the "cartoon" key, which compiles only because LegacyItem
        // is Serializable or Parcelable.
        intent.putExtra("cartoon", res);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The shared-element animation matches on the name "poster_image", so the poster view in
        // the detail layout needs that same transition name for the image to move between screens.
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                        CartoonListActivity.this,
                        transitionImageView,
                        "poster_image");

        startActivity(intent, options.toBundle());
    }

    /**
     * Same request as fetchCartoons, used for the first page in onCreate.
     */
    void fetchCartoonsAltFilter(int page) {
        String genre = App.getInstance().prefs.getString("genre_cartoon", "");
        String year = App.getInstance().prefs.getString("year_cartoon", "");


        if (genre.equals("All")) {
            genre = "";
        }

        if (year.equals("All")) {
            year = "";
        }

        loader.setVisibility(View.VISIBLE);

        String url = App.freeflixServer
                + "/projects/scripts/movies/get_cartoon.php?&genre=" + genre + "&year=" + year + "&page=" + page;
        JsonArrayRequest strReq = new JsonArrayRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                // Unlike the text-length test in fetchCartoons, the check below returns only when
                // the reply has no items and earlier items exist, so an empty page 0 falls through
                // to the no-results dialog.
                Log.d("", response.toString());

                //empty page after earlier results
                if (response.length() < 1 && cartoons.size() > 0) {
                    loader.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonArray = response.getJSONObject(i);

                        LegacyItem cartoon = new LegacyItem();
                        cartoon.title = jsonArray.getString("title");
                        cartoon.provider = jsonArray.getString("url");
                        cartoon.source = jsonArray.getString("server");
                        cartoon.image = jsonArray.getString("img_url");
                        cartoon.trailer=jsonArray.getString("genres");
                        cartoon.year=jsonArray.getString("plot");

                        cartoons.add(cartoon);
                    } catch (Exception e) {
                    }
                }

                //RESET RETRY COUNTER
                if (cartoons.size() > 0) {
                    // This is the first page, so the counter resets only when this reply itself
                    // produced items.
                    App.retryCounter = 0;
                }

                //CHECK IF MOVIES WAS FOUND
                if (cartoons.size() < 1) {
                    // An empty or fully unparseable page 0 leaves the list empty and reaches this
                    // dialog; its retry button recreates the activity, which requests page 0
                    // again.
                    loader.setVisibility(View.GONE);
                    android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(CartoonListActivity.this).create();
                    alert.setTitle(getString(R.string.no_movie_found_mess));
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alert.setMessage(getString(R.string.no_more_anime_found_mess));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.app.FragmentManager fm = getFragmentManager();
                            FilterDialog3 filterDialog = FilterDialog3.newInstance(false,CartoonListActivity.this);
                            try {
                                filterDialog.show(fm, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.retryCounter=App.retryCounter+1;
                            dialog.dismiss();
                            recreate();
                        }
                    });

                    try {
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();
                loader.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // This error handler has the same effect as the one in fetchCartoons: the loader
                // is hidden and the filter-or-retry dialog is shown.
                VolleyLog.d("", "Error: " + error.getMessage());
                loader.setVisibility(View.GONE);


                android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(CartoonListActivity.this).create();
                alert.setTitle(getString(R.string.no_movie_found_mess));
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                alert.setMessage(getString(R.string.no_more_anime_found_mess));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.app.FragmentManager fm = getFragmentManager();
                        FilterDialog3 filterDialog = FilterDialog3.newInstance(false,CartoonListActivity.this);
                        try {
                            filterDialog.show(fm, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.retryCounter=App.retryCounter+1;
                        dialog.dismiss();
                        recreate();
                    }
                });

                try {
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        App.getInstance().addRequest(strReq, "MOVIES_SEARCH");
    }

    @Override
    public void onBackPressed() {
        // An open search view takes the back press first, so leaving the screen needs at least two
        // more presses after the search is closed.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {

            // Only a second press inside the 2000 ms window reaches super.onBackPressed, which
            // finishes this activity.
            if (backPressedOnce) {
                super.onBackPressed();

                // nextInt needs App.adFrequency above 0, and the ad can only show when the draw
                // is 1. With adFrequency at 4 the chance is 1 in 4; at 1 it never shows.
                int i = new Random().nextInt(App.adFrequency);
                // The draw is taken before this test, but an ad can only show if one has already
                // finished loading.
                if (interstitialAd.isLoaded()) {
                    if (i == 1 && !App.isProUser) {
                        interstitialAd.show();
                    }
                }

            } else {
                // The first press only arms the flag and shows a toast; nothing is closed.
                backPressedOnce = true;
                Toast.makeText(this, R.string.press_back_to_exit_mess, Toast.LENGTH_SHORT).show();

                //FIX BOTTOM bar after press back focus and
                recyclerView.clearFocus();
                toolbar.requestFocus();


                // The Handler is created on the main thread, so the reset runs there; presses more
                // than two seconds apart each show the toast again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Assigned in onCreate and used by the lifecycle methods below, which check it for null before
     * forwarding pause, resume and destroy.
     */
    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animes_list);


        // The ads SDK is initialized with the app id before the banner and interstitial are
        // requested further down.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // One character never triggers a request: "t" does nothing, while "to" asks for
                // suggestions.
                if (newText.length() > 1) {
                    loadSuggestions(getBaseContext(), newText);
                }
                // Returning false leaves the search view's own handling of the event in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query opens the results screen, and this activity stays on the back
                // stack under it.
                if (query != null && query.length() >= 1) {
                    Intent intent = new Intent(CartoonListActivity.this, SearchResultActivtyCartoon.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
                return false;
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Suggestions are read back by position and cast to String, then follow the same
                // path as a typed submit.
                String query = (String) searchView.getSuggestionAtPosition(position);

                if (query != null && query.length() >= 1) {
                    Intent intent = new Intent(CartoonListActivity.this, SearchResultActivtyCartoon.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }

            }
        });


        AdRequest adRequest = new AdRequest.Builder().build();
        // Pro users never request a banner, so the AdView stays empty for them.
        if (!App.isProUser)
            adView.loadAd(adRequest);

        loader = (MKLoader) findViewById(R.id.loader);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setTitle(getString(R.string.cartoon_label));

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.adjustTintAlpha(.0f);

        // The list must exist before the adapter is built from it and before any fetch can append
        // to it.
        cartoons = new ArrayList<LegacyItem>();
        //intilize adapters
        adapter = new CartoonAdapter(getBaseContext(), cartoons, CartoonListActivity.this, itemWidth);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        loader = (MKLoader) findViewById(R.id.loader);

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Width in dp divided by 120 and rounded gives the column count; e.g. 1080 px at density 3
        // is 360 dp, which gives 3 columns, and a 600 dp screen gives 5.
        int columns = Math.round(dpWidth / 120.0f);

        //calculates columns according to device resolution
        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // The listener calls onLoadMore when scrolling nears the end of the loaded items, and each
        // call requests the next page through fetchCartoons.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                currentPage++;
                fetchCartoons(currentPage);
            }
        });

        recyclerView.requestFocus();
        // The first page uses fetchCartoonsAltFilter, whose empty-reply check lets an empty page 0
        // reach the no-results dialog.
        fetchCartoonsAltFilter(currentPage);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Reloading on close means a fresh ad is ready for the next back-press or resume draw.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        // onResume also starts a load when no ad is loaded yet, so right after creation two loads
        // can be requested.
        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu supplies the search and filter items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.anime_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Opening the search view here is what onBackPressed later closes first.
            searchView.openSearch();
        } else if (id == R.id.action_filter) {
            android.app.FragmentManager fm = getFragmentManager();
            // The same filter dialog as the no-results dialog's positive button, opened straight
            // from the toolbar.
            FilterDialog3 filterDialog = FilterDialog3.newInstance(false,this);
            try {
                filterDialog.show(fm, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both handled items still fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The banner is paused before the activity pauses and resumed in onResume, following
            // the AdView lifecycle.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Destroying the banner before super releases its resources while the activity is
            // still valid.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        if (searchView != null) {
            searchView.activityResumed();
            // Search is closed on every resume, so returning from the results screen shows the
            // grid rather than the open search view.
            searchView.closeSearch();
        }

        try {
            // Same 1-in-App.adFrequency draw as in onBackPressed. The try keeps a bad bound or
            // an ad failure from skipping super.onResume below.
            int i = new Random().nextInt(App.adFrequency);
            // When no ad is loaded, a load is started so that a later back press or resume can
            // show one.
            if (interstitialAd.isLoaded()) {
                if (i == 1 && !App.isProUser) {
                    interstitialAd.show();
                }

            } else {
                loadInterstitialAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // super.onResume runs last, after the ad calls, which the try keeps from skipping it.
        super.onResume();
    }
}
