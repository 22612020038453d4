/*
 * Shows the home grid of titles and sends the user on from it. onCreate wires the grid, the search
 * view and the menu, then asks the backend for update info and fills the list through reload. If
 * the launching intent carries a "movie", its detail screen opens at once. reload reads
 * "actual_menu_index": index 0 fetches a catalogue page over the network, and the other indexes
 * copy favorites or history from the download database. Both paths end in showList, which hides
 * the spinner and toggles the empty message. The movies list is shared with the adapter, so it is
 * cleared and refilled in place rather than replaced.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tuyenmonkey.mkloader.MKLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import br.com.mauker.materialsearchview.MaterialSearchView;
import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.MovieAdapter;
import lanrimex.com.cinemax.dialogs.FilterDialog;
import lanrimex.com.cinemax.model.MediaItem;

/**
 * Home screen: the catalogue of the chosen server (prefs "server", "year", "genre",
 * "pref_filter_sort"), or the favorites or history, as "actual_menu_index" (0, 1, 2) says. It
 * opens the "movie" it is handed, and the search and filter.
 */
public class MainActivity extends AppCompatActivity {
    static final int MAIN_MODE = 200;
    /**
     * Backing list the adapter was built with; being final it is only changed in place, so every
     * notifyDataSetChanged call refers to this same instance.
     */
    final ArrayList<MediaItem> movies = new ArrayList<>();
    MovieAdapter adapter;
    MKLoader loader;
    View emptyMessage;
    MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loader = (MKLoader) findViewById(R.id.loader);
        emptyMessage = findViewById(R.id.empty_list_message);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new MovieAdapter(getBaseContext(), movies, this, MAIN_MODE);
        recyclerView.setAdapter(adapter);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setShouldKeepHistory(true);
        // Submitting closes the overlay and hands the text to SearchResultsActivity as "query".
        // Returning true marks the submit as handled, while returning false from onQueryTextChange
        // leaves typing to the view's own handling.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.closeSearch();
                Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                intent.putExtra("query", query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Both calls only queue asynchronous work, so the list load does not wait for the update
        // check.
        fetchUpdateInfo();
        reload();
        // A null poster makes the open skip the shared-element transition, since there is no view
        // on screen to animate from.
        MediaItem movie = (MediaItem) getIntent().getSerializableExtra("movie");
        if (movie != null) openMovieDetailWithTransition(null, movie);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each pending flag is cleared before its action runs, so the action happens once for each
        // time the flag is set.
        if (App.getInstance().prefs.getBoolean("clear_history_pending", false)) {
            App.getInstance().prefs.edit().putBoolean("clear_history_pending", false).apply();
            searchView.clearHistory();
        }
        if (App.getInstance().prefs.getBoolean("language_changed_pending", false)) {
            App.getInstance().prefs.edit().putBoolean("language_changed_pending", false).apply();
            // The flag is already cleared by this point; otherwise the recreated instance would
            // recreate again in its own onResume.
            recreate();
        }
    }

    /** Lists again what the menu entry in force shows, with the filter prefs in force. */
    public void reload() {
        // The grid is emptied and redrawn at once, so stale items never show while a network load
        // is in flight.
        movies.clear();
        adapter.notifyDataSetChanged();
        int menuIndex = App.getInstance().prefs.getInt("actual_menu_index", 0);
        if (menuIndex == 0) {
            loadCatalogue();
        } else {
            // Index 1 reads favorites, and any other non-zero index reads history.
            ArrayList<MediaItem> stored = menuIndex == 1 ? App.getInstance().downloadDatabase.getFavorites()
                    : App.getInstance().downloadDatabase.getHistory();
            // A null result counts as an empty list; parseTitle runs on each stored item before it
            // joins the list.
            if (stored != null) {
                for (MediaItem item : stored) item.parseTitle();
                movies.addAll(stored);
            }
            // Stored lists are read synchronously, so showList runs right away; the catalogue path
            // calls it from its callbacks instead.
            showList();
        }
    }

    void loadCatalogue() {
        loader.setVisibility(View.VISIBLE);
        // The "server" pref wins; without it "default_server" is used, and without that the
        // literal "4".
        String server = App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"));
        // Year and genre pass through encode, so a genre of "Sci Fi" is sent as "Sci+Fi". Sort is
        // appended as stored, and only page 1 is requested.
        String url = App.freeflixServer + "/projects/scripts/movies/v2/movies_list_v2a.php?server=" + server
                + "&year=" + encode(App.getInstance().prefs.getString("year", ""))
                + "&genre=" + encode(App.getInstance().prefs.getString("genre", ""))
                + "&sort=" + App.getInstance().prefs.getString("pref_filter_sort", "popular") + "&page=1";
        App.getInstance().addRequest(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Entries are parsed one by one, so a malformed entry is logged and skipped
                // without losing the rest of the page.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        MediaItem movie = SearchResultsActivity.readItem(obj);
                        // While "parental_control" is on, items flagged adult are left out.
                        if (movie.isAdult() && App.getInstance().prefs.getBoolean("parental_control", false)) continue;
                        movies.add(movie);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list stays empty, so showList shows the empty message instead of
                // leaving the spinner running.
                showList();
            }
        }), "MOVIES_HOME");
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the raw-value fallback exists only
     * to satisfy the checked exception.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Last step of every load path: it hides the spinner, shows the empty message only when
     * nothing was added, and redraws the grid.
     */
    void showList() {
        loader.setVisibility(View.GONE);
        emptyMessage.setVisibility(movies.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** The update the backend offers, read by the search, the notifications and the settings. */
    void fetchUpdateInfo() {
        // The response is only copied into prefs; an error is ignored and leaves the earlier
        // values in place.
        App.getInstance().addRequest(new JsonObjectRequest(Request.Method.GET, App.backendServer + "/projects/scripts/api/app_update.php", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optBoolean and optString give false and "" for missing keys, so an
                        // incomplete response overwrites those prefs. The two APK links fall back
                        // to App.secureFreeflixHost instead.
                        App.getInstance().prefs.edit()
                                .putBoolean("update", response.optBoolean("update"))
                                .putString("update_url", response.optString("update_url"))
                                .putString("update_message", response.optString("update_message"))
                                .putBoolean("mandatory_update", response.optBoolean("mandatory_update"))
                                .putString("apk_url", response.optString("apk_url", App.secureFreeflixHost))
                                .putString("apk_x86", response.optString("apk_x86", App.secureFreeflixHost))
                                .apply();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }), "MOVIES_UPDATE");
    }

    /** Opens the detail screen of the item's source, as the search results do. */
    public void openMovieDetailWithTransition(ImageView poster, MediaItem movie) {
        // Nothing opens when SerieSeasonsActivity.showUpdateGate returns true.
        if (SerieSeasonsActivity.showUpdateGate(this)) return;
        // The source picks the detail activity, and any source not listed falls back to
        // MovieDetailActivity. equals is called on the source, so it must not be null.
        String source = movie.getSource();
        Class<?> target = MovieDetailActivity.class;
        if (source.equals("is_movies")) target = MovieDetailActivityIsStream.class;
        else if (source.equals("fmovies_io") || source.equals("mv_movies")) target = MovieDetailFMovies.class;
        else if (source.equals("cafemovie") || source.equals("cafe_series")) target = MovieDetailActivityCafe.class;
        else if (source.equals("yes_movies")) target = MovieDetailActivityBundle.class;
        else if (source.equals("solar_st_movies")) target = MovieDetailPageSolarST.class;
        else if (source.equals("xmovies_new")) target = MovieDetailPageXMovies.class;
        Intent intent = new Intent(this, target);
        intent.putExtra("movie", movie);
        // With a poster, the view shares the transition name "poster_image" with the next screen,
        // so it animates across.
        if (poster == null) startActivity(intent);
        else startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, poster, "poster_image").toBundle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            searchView.openSearch();
        } else if (id == R.id.action_filter) {
            FilterDialog.newInstance(true, this).show(getFragmentManager(), "filter");
        } else if (id == R.id.action_trakt) {
            // A logged-in user goes to TraktAccountActivity, and anyone else to TracktActvity.
            startActivity(new Intent(this, App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)
                    ? TraktAccountActivity.class : TracktActvity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.action_subscriptions) {
            startActivity(new Intent(this, MySubscriptionActivity.class));
        } else if (id == R.id.action_live_tv) {
            startActivity(new Intent(this, LiveTVHomeActivity.class));
        } else if (id == R.id.action_wwe) {
            startActivity(new Intent(this, WweActivity.class));
        } else if (id == R.id.action_downloads) {
            startActivity(new Intent(this, DownloadsActivity.class));
        } else if (id == R.id.action_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else if (id == R.id.action_news) {
            startActivity(new Intent(this, NewsActivity.class));
        } else if (id == R.id.action_anime) {
            startActivity(new Intent(this, AnimesListActivity.class));
        } else if (id == R.id.action_cartoons) {
            startActivity(new Intent(this, CartoonListActivity.class));
        } else if (id == R.id.action_movies || id == R.id.action_fav || id == R.id.action_history) {
            // The three list entries share one path. The index is stored (movies 0, favorites 1,
            // history 2) so it persists in prefs, and reload then lists it.
            App.getInstance().prefs.edit().putInt("actual_menu_index", id == R.id.action_movies ? 0 : id == R.id.action_fav ? 1 : 2).apply();
            reload();
        }
        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search overlay before it can leave the screen.
        if (searchView.isOpen()) searchView.closeSearch();
        else super.onBackPressed();
    }
}
