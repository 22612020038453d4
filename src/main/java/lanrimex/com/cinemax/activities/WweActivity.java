/*
 * Shows WWE show entries fetched once as a JSON array from the freeflix server, with a search box
 * and a details screen. onCreate binds the list to an adapter over the shows field, then queues
 * the request through App under the tag MOVIES_WWE. The response adds one RankedEntry per element,
 * and the loader is hidden whether the request succeeds or fails. A submitted search opens
 * WWESearchActivity with the query, and openDetails opens WWEDetailsActivity with a shared poster
 * transition. The toolbar's search item only opens the search view.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import br.com.mauker.materialsearchview.MaterialSearchView;
import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.WweAdapter;
import lanrimex.com.cinemax.model.RankedEntry;

/**
 * The WWE shows from the backend; a tap opens a show's details, the search opens the results.
 */
public class WweActivity extends AppCompatActivity {
    /**
     * Filled only by the response listener; the adapter holds this same list.
     */
    final ArrayList<RankedEntry> shows = new ArrayList<>();
    MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwe_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("WWE");
        final View loader = findViewById(R.id.loader);
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        final WweAdapter adapter = new WweAdapter(this, shows);
        list.setAdapter(adapter);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.closeSearch();
                startActivity(new Intent(WweActivity.this, WWESearchActivity.class).putExtra("query", query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the view's default handling; no search screen
                // opens until the query is submitted.
                return false;
            }
        });
        App.getInstance().addRequest(new JsonArrayRequest(Request.Method.GET, App.freeflixServer + "/projects/scripts/movies/v2/wwe_list.php", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A missing title, url or info_url becomes an empty string through
                        // optString.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.optJSONObject(i);
                            RankedEntry entry = new RankedEntry();
                            entry.title = obj.optString("title");
                            entry.url = obj.optString("url");
                            // The entry's image comes from the info_url field, and openDetails
                            // later passes it on as the poster.
                            entry.image = obj.optString("info_url");
                            shows.add(entry);
                        }
                        // Entries are appended to the list, not put in place of earlier ones; the
                        // loader is hidden and the adapter refreshed only after the whole array is
                        // read.
                        loader.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list stays empty and no message is shown.
                loader.setVisibility(View.GONE);
            }
        }), "MOVIES_WWE");
    }

    public void openDetails(ImageView poster, RankedEntry entry) {
        Intent intent = new Intent(this, WWEDetailsActivity.class);
        intent.putExtra("url", entry.url);
        intent.putExtra("poster", entry.image);
        intent.putExtra("title", entry.title);
        // The poster view is shared with the details screen under the transition name
        // poster_image, which the target screen's view needs to carry for the animation to match.
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, poster, "poster_image").toBundle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wwe_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Still calls super, so other menu items keep the default handling.
        if (item.getItemId() == R.id.action_search) searchView.openSearch();
        return super.onOptionsItemSelected(item);
    }
}
