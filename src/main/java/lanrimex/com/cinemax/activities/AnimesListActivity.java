/*
 * Shows a grid of anime titles fetched page by page from the App.freeflixServer script, filtered
 * by four saved preferences, with search suggestions, a filter dialog and a detail screen.
 * onCreate builds the grid and requests page 0 through loadAnimesForServer, which also stores the
 * server pref in serverMode. Each later page comes from the scroll listener through loadAnimes,
 * which reads serverMode to decide which filters to blank. Both loaders append parsed items to
 * animeList, the list the adapter was built with, then refresh the grid. When the list is still
 * empty after a response, or a request fails, a dialog offers the filter dialog or a retry that
 * recreates the activity; banner and interstitial ads are shown only to non-pro users.
 */
package lanrimex.com.cinemax.activities;

import android.app.FragmentManager;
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyLog;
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
import lanrimex.com.cinemax.adapters.AnimeAdapter;
import lanrimex.com.cinemax.dialogs.FilterDialog2;
import lanrimex.com.cinemax.helpers.EndlessScrollListener;
import lanrimex.com.cinemax.model.StoredItem;

public class AnimesListActivity extends AppCompatActivity {
    Toolbar toolbar;
    MaterialSearchView searchView;
    MKLoader loader;
    /**
     * Shared by both loaders and the adapter: responses only append to it, so it grows across
     * pages until the activity is recreated with a new empty list.
     */
    ArrayList<StoredItem> animeList;
    AnimeAdapter adapter;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    InterstitialAd interstitialAd;
    private AdView adView;

    /**
     * Page sent to the server: 0 for the first request in onCreate, then raised by one on each
     * load-more before loadAnimes is called.
     */
    int currentPage = 0;
    /**
     * Passed to AnimeAdapter; the column count in onCreate uses its own 120 dp figure, not this
     * value.
     */
    int posterWidth = 200;
    int itemLimit = 100;
    /**
     * Empty until loadAnimesForServer copies the server pref into it. loadAnimes compares it with
     * "2" to blank the lang and type filters, so later pages keep the blanking rule page 0 used,
     * while their server parameter is read from the pref again on each call.
     */
    String serverMode = "";

    /**
     * Fetches completions for the typed text and replaces the search view's suggestions with them.
     * The query is URL-encoded before it is appended; if encoding throws, no request is sent and
     * the old suggestions stay.
     */
    private void loadSuggestions(Context context, String query){
        final List<String> list = new ArrayList<>();
        String q = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q=";
        try {
            q += URLEncoder.encode(query, "UTF-8");
        }
        catch (Exception e) {
            return;
        }

        // Volley delivers this listener on the main thread, so it can update searchView directly.
        // The error listener does nothing, leaving the previous suggestions in place.
        StringRequest req = new StringRequest(Request.Method.GET, q,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // strip the JSONP wrapper around the suggestion array
                            response = response.substring(19);
                            response = response.substring(0, response.length() - 1);
                            // After stripping, the body is a JSON array whose second element holds
                            // the entries; each entry is itself an array whose first element is
                            // the suggestion text.
                            JSONArray mainObj = new JSONArray(response);
                            JSONArray suggestionsArray = (JSONArray) mainObj.get(1);

                            for (int i = 0; i < suggestionsArray.length(); i++) {
                                JSONArray arr = (JSONArray) suggestionsArray.get(i);
                                String finalSuggestion = arr.get(0).toString();
                                list.add(finalSuggestion);
                            }

                            // Clearing first makes the new list a replacement, not an addition.
                            // Any parse or cast failure above jumps to the empty catch before this
                            // point, so a bad response leaves the old suggestions unchanged.
                            searchView.clearSuggestions();
                            searchView.addSuggestions(list);
                        }
                        catch (Exception e)
                        {}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        App.getInstance().addRequest(req, "MOVIES_App_Update_version");
    }

    /**
     * Called in onCreate, after each close of the ad, and from onResume whenever no ad is loaded,
     * so a new interstitial is requested whenever the last one is gone.
     */
    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * The rebuilt instance starts with an empty animeList and currentPage 0 and runs onCreate
     * again, so page 0 is fetched with the current filter prefs.
     */
    public void reload(){
        this.recreate();
    }

    /**
     * Requests one page for the saved filters and appends what it parses. The prefs map to
     * parameters as the URL below shows: genre_anime to genre, year_anime to year, type_anime to
     * type and lang_anime to lang; a stored "All" is sent as an empty value.
     */
    void loadAnimes(int pageNumber) {
        String genre   = App.getInstance().prefs.getString("genre_anime", "");
        String type    = App.getInstance().prefs.getString("year_anime", "");;
        String quality = App.getInstance().prefs.getString("type_anime", "");;
        String country = App.getInstance().prefs.getString("lang_anime", "");;
        if(genre.equals("All")){genre="";}
        if(quality.equals("All")){quality="";}
        if(type.equals("All")){type="";}
        if(country.equals("All")){country="";}

        // Tests serverMode, set on page 0, rather than the server pref read below. With "2", lang
        // and type go out empty, so the request carries "&type=&genre=...&lang=&server=2".
        if(serverMode.equals("2")){
            country="";quality="";
        }

        // The loader stays visible until one of the response or error paths below hides it.
        loader.setVisibility(View.VISIBLE);
        String server = App.getInstance().prefs.getString("server_anime","1");

        String url = App.freeflixServer+"/projects/scripts/movies/get_anime_v2.php?type="+quality+"&genre="+genre+"&year="+type+"&page=" + pageNumber + "&lang="+country + "&server="+server;
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("", response.toString());
                // A body under 100 characters is taken as the end of the data: an empty array "[]"
                // has length 2, so nothing is appended, no dialog appears and the grid is left as
                // it is.
                if(response.toString().length() < 100){
                    loader.setVisibility(View.GONE);
                    return;
                }

                // Each object needs all twelve keys; getString throws on a missing one, the catch
                // skips that object, and because add comes last no half-filled item reaches the
                // list.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        // Server keys land in differently named fields: url in provider, plot in
                        // year, id in genre, quality in key, genres in country and title_with_year
                        // in trailer. loadAnimesForServer uses the same mapping, so both paths
                        // build items alike.
                        StoredItem item = new StoredItem();
                        item.title = obj.getString("title");
                        item.provider = obj.getString("url");
                        item.source = obj.getString("server");
                        item.type = obj.getString("tags");
                        item.country = obj.getString("genres");
                        item.image = obj.getString("img_url");
                        item.cast = obj.getString("cast");
                        item.year = obj.getString("plot");
                        item.key = obj.getString("quality");
                        item.rating = obj.getString("rating");
                        item.genre = obj.getString("id");
                        item.trailer = obj.getString("title_with_year");

                        animeList.add(item);

                    } catch (Exception ex) {
                    }
                }

                // Any item in the list, from this page or an earlier one, resets the shared retry
                // count.
                if (animeList.size() > 0) {
                    App.retryCounter = 0;
                }
                //-----------------if no result is retured creating an alert dialog
                if (animeList.size() < 1) {
                    // Reached here only when the body had 100 or more characters and the list is
                    // still empty, which means every object failed to parse, since a short body
                    // has already returned above.
                    loader.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(AnimesListActivity.this).create();
                    alertDialog.setTitle(getString(R.string.no_movie_found_mess));

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));

                    // Closes this dialog and opens the filter dialog on the framework
                    // FragmentManager; an exception from show is printed and not rethrown.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FragmentManager fm = getFragmentManager();
                            FilterDialog2 filterDialog = FilterDialog2.newInstance(false,AnimesListActivity.this);
                            try {
                                filterDialog.show(fm, "");
                            }
                            catch (Exception e)
                            {e.printStackTrace();}
                        }
                    });

                    // Counts the attempt in App.retryCounter, then recreates the activity, which
                    // reloads page 0 through loadAnimesForServer rather than repeating this page.
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            App.retryCounter++;
                            dialog.dismiss();
                            AnimesListActivity.this.recreate();
                        }
                    });

                    try {
                        alertDialog.show();
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                }
                // The whole data set is reported changed, so every visible cell rebinds even
                // though items were only appended at the end.
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();

                loader.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows the same dialog whether or not earlier pages are on
                // screen; animeList is left untouched and currentPage stays advanced.
                VolleyLog.d("", "Error: " + error.getMessage());
                loader.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(AnimesListActivity.this).create();
                alertDialog.setTitle(getString(R.string.no_movie_found_mess));

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                alertDialog.setMessage(getString(R.string.no_more_anime_found_mess) );

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FragmentManager fm = getFragmentManager();
                        FilterDialog2 filterDialog = FilterDialog2.newInstance(false,AnimesListActivity.this);
                        try {
                            filterDialog.show(fm, "");
                        }
                        catch (Exception e)
                        {e.printStackTrace();}
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.retryCounter++;
                        dialog.dismiss();
                        AnimesListActivity.this.recreate();
                    }
                });

                try {
                    alertDialog.show();
                }
                catch (Exception e)
                {e.printStackTrace();}
            }
        });

        // Volley calls both listeners on the main thread, so they can change animeList and the
        // views without locking.
        App.getInstance().addRequest(jsonRequest, "MOVIES_SEARCH");
    }

    public void openDetails(StoredItem item, View imageV)
    {
        // Passing StoredItem through putExtra compiles only because it is Serializable or
        // Parcelable; the detail screen receives it under the key "anime".
        Intent intent = new Intent(this, AnimeDetailActivity.class);

        intent.putExtra("anime", item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The tapped poster is the shared element, named "poster_image"; the detail screen's image
        // must carry the same transition name for the animation to connect.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        imageV, "poster_image");

        startActivity(intent, options.toBundle());
    }
    /**
     * Same request as loadAnimes, but it reads the server pref once and keeps it as serverMode,
     * which decides the filters that loadAnimes drops. onCreate uses it for the first page; later
     * pages go through loadAnimes.
     */
    void loadAnimesForServer(int pageNumber) {
        final String server = App.getInstance().prefs.getString("server_anime","1");
        serverMode = server;
        String genre   = App.getInstance().prefs.getString("genre_anime", "");
        String type    = App.getInstance().prefs.getString("year_anime", "");;
        String quality = App.getInstance().prefs.getString("type_anime", "");;
        String country = App.getInstance().prefs.getString("lang_anime", "");;
        if(genre.equals("All")){genre="";}
        if(quality.equals("All")){quality="";}
        if(type.equals("All")){type="";}
        if(country.equals("All")){country="";}

        // Same blanking rule as loadAnimes, tested here on the fresh pref value, which equals
        // serverMode at this point.
        if(server.equals("2")){
            country="";quality="";
        }

        loader.setVisibility(View.VISIBLE);
        String url = App.freeflixServer+"/projects/scripts/movies/get_anime_v2.php?type="+quality+"&genre="+genre+"&year="+type+"&page=" + pageNumber + "&lang="+country + "&server="+server;
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("", response.toString());
                // The short-body exit applies only when items are already shown. On a first
                // request with an empty list, a short body such as "[]" falls through: the loop
                // adds nothing, the list stays empty, and the no-results dialog below opens.
                if(response.toString().length() < 100 && animeList.size() > 0){
                    loader.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj    = response.getJSONObject(i);
                        StoredItem item = new StoredItem();
                        item.title        = obj.getString("title");
                        item.provider     = obj.getString("url");
                        item.type         = obj.getString("tags");
                        item.genre        = obj.getString("id");
                        item.source       = obj.getString("server");

                        item.image        = obj.getString("img_url");
                        item.country      = obj.getString("genres");
                        item.cast         = obj.getString("cast");
                        item.year         = obj.getString("plot");
                        item.key          = obj.getString("quality");
                        item.rating       = obj.getString("rating");
                        item.trailer      = obj.getString("title_with_year");

                        animeList.add(item);

                    } catch (Exception ex) {
                    }
                }

                if (animeList.size() > 0) {
                    App.retryCounter = 0;
                }
                //-----------------if no result is retured creating an alert dialog
                if (animeList.size() < 1) {
                    // On this path the dialog covers both a short or empty first page and a page
                    // whose objects all failed to parse.
                    loader.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(AnimesListActivity.this).create();
                    alertDialog.setTitle(getString(R.string.no_movie_found_mess));

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FragmentManager fm = getFragmentManager();
                            FilterDialog2 filterDialog = FilterDialog2.newInstance(false,AnimesListActivity.this);
                            try {
                                filterDialog.show(fm, "");
                            }
                            catch (Exception e)
                            {e.printStackTrace();}
                        }
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            App.retryCounter++;
                            dialog.dismiss();
                            // The activity's own recreate, the same call the other retry buttons
                            // make through AnimesListActivity.this.
                            recreate();
                        }
                    });

                    try {
                        alertDialog.show();
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                }
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();

                loader.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same failure dialog as in loadAnimes; on page 0 the grid behind it is empty.
                VolleyLog.d("", "Error: " + error.getMessage());
                loader.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(AnimesListActivity.this).create();
                alertDialog.setTitle(getString(R.string.no_movie_found_mess));

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                alertDialog.setMessage(getString(R.string.no_more_anime_found_mess));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_filter_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FragmentManager fm = getFragmentManager();
                        FilterDialog2 filterDialog = FilterDialog2.newInstance(false,AnimesListActivity.this);
                        try {
                            filterDialog.show(fm, "");
                        }
                        catch (Exception e)
                        {e.printStackTrace();}
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.retry_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.retryCounter++;
                        dialog.dismiss();
                        AnimesListActivity.this.recreate();
                    }
                });

                try {
                    alertDialog.show();
                }
                catch (Exception e)
                {e.printStackTrace();}
            }
        });


        App.getInstance().addRequest(jsonRequest, "MOVIES_SEARCH");
    }

    /**
     * Set by a first back press and cleared 2000 ms later by a posted Runnable; a second press
     * while it is true leaves the screen.
     */
    boolean exitArmed = false;
    @Override
    public void onBackPressed() {
        // An open search view takes the press; closing it does not arm the exit.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else if(exitArmed){
            // The ad draw runs after super.onBackPressed, so it happens while the activity is
            // already finishing.
            super.onBackPressed();
            // nextInt needs App.adFrequency to be at least 1, and rand can equal 1 only when it
            // is 2 or more. For example, a value of 4 gives a one-in-four chance.
            int rand = new Random().nextInt(App.adFrequency);
            if (interstitialAd.isLoaded()) {
                 if(rand == 1){
                    // Pro users never see it, even when it is loaded and the draw hits 1.
                    if(!App.getInstance().isProUser){ interstitialAd.show(); }
                }
            }
        }else{
            exitArmed = true;
            Toast.makeText(this,R.string.press_back_to_exit_mess,Toast.LENGTH_SHORT).show();
            recyclerView.clearFocus();
            toolbar.requestFocus();
            // The Handler is created on the main thread, so the reset also runs there and
            // exitArmed is only changed from that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitArmed = false;
                }
            },2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the adapter and layout manager are attached before the first
        // request, whose response refreshes the adapter, and the interstitial's listener is set
        // before its first load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animes_list);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView)findViewById(R.id.ad_view);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Suggestions are fetched from the second character on; a single character leaves
                // the current list.
                if(query.length() > 1)
                    loadSuggestions(AnimesListActivity.this.getBaseContext(), query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty submit opens SearchResultActivtyAnime with the text under "query";
                // this activity is not finished, so back returns to the grid.
                if(query!=null && query.length() >= 1)
                {
                    Intent intent = new Intent(AnimesListActivity.this, SearchResultActivtyAnime.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }

                return false;
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tapped suggestion goes to the same search screen as a typed query.
                String suggestion = searchView.getSuggestionAtPosition(i);
                if(suggestion!=null && suggestion.length() >= 1)
                {
                Intent intent = new Intent(AnimesListActivity.this, SearchResultActivtyAnime.class);
                intent.putExtra("query", suggestion);
                startActivity(intent);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
         // Pro users get no banner request, so the ad view stays empty for them.
         if (!App.getInstance().isProUser) {
            adView.loadAd(adRequest);
        }

        loader = (MKLoader) findViewById(R.id.loader);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.anime_label));

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.adjustTintAlpha(0);

        animeList = new ArrayList<>();
        adapter = new AnimeAdapter(this.getBaseContext(), animeList, this, posterWidth);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        loader = (MKLoader) findViewById(R.id.loader);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        int itemWidthDp = 120;
        float dpWidth = outMetrics.widthPixels / density;
        // Column count is the screen width in dp divided by 120 and rounded: 1080 px at density
        // 3.0 is 360 dp, giving 3; 1440 px at density 3.5 is about 411 dp, or 3.43, also giving 3.
        int columns = Math.round(dpWidth / itemWidthDp);

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // currentPage is advanced before the request, so page 0 is followed by 1, 2, 3 and
                // so on.
                currentPage++;
                loadAnimes(currentPage);
            }
        });
        recyclerView.requestFocus();

         // Page 0 goes through loadAnimesForServer so serverMode is set before any scroll can call
         // loadAnimes.
         loadAnimesForServer(currentPage);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
          interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading on close keeps a fresh ad pending for the next draw on back or resume.
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.anime_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_search) {
            searchView.openSearch();
        }
        else if(id == R.id.action_filter){
            // Same filter dialog as the no-results dialog's positive button, shown with the same
            // arguments.
            FragmentManager fm = getFragmentManager();
            FilterDialog2 filterDialog = FilterDialog2.newInstance(false,this);
            try {
              filterDialog.show(fm, "");
             }
            catch (Exception e)
            {e.printStackTrace();}
        }
        // Both handled items still fall through to super, so its result is returned rather than
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        if(searchView!=null)
        {searchView.activityResumed();searchView.closeSearch();}
        try {
            // The same one-in-App.adFrequency draw as on back. The try keeps a bad value or a
            // failed ad call from stopping onResume, so super.onResume still runs.
            int rand = new Random().nextInt(App.adFrequency);
            // When no ad is ready, a load is started instead, so a later resume or exit can draw
            // one.
            if (interstitialAd.isLoaded()) {
                if(rand == 1){
                    if(!App.getInstance().isProUser){ interstitialAd.show(); }
                }
            } else { this.loadInterstitialAd();}
        }catch(Exception e ){ e.printStackTrace(); }
           super.onResume();
    }
}
