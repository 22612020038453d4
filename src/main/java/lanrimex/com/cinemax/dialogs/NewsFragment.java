/*
 * Fetches one news category as a JSON array from the backend each time its view is created and
 * lists it. The category is set through setCategory before onCreateView, since the url and the
 * request tag are built there; it defaults to 1. Each response replaces the list contents, and the
 * loader is hidden whether the request succeeds or fails.
 */
package lanrimex.com.cinemax.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.NewsAdapter;
import lanrimex.com.cinemax.model.CatalogEntry;

/**
 * One tab of the news: the entries of its category (1 movies, 2 TV series, 3 trailers).
 */
public class NewsFragment extends Fragment {
    int category = 1;
    final ArrayList<CatalogEntry> news = new ArrayList<>();

    public void setCategory(int category) {
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        final View loader = view.findViewById(R.id.loader);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        final NewsAdapter adapter = new NewsAdapter(getActivity(), news);
        list.setAdapter(adapter);
        // e.g. category 3 requests get_news.php?category=3 on App.backendServer.
        String url = App.backendServer + "/projects/scripts/api/get_news.php?category=" + category;
        App.getInstance().addRequest(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The list is a field that outlives the view, so clearing it means a later fetch
                // replaces the entries instead of adding duplicates.
                news.clear();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.optJSONObject(i);
                    CatalogEntry entry = new CatalogEntry();
                    entry.title = obj.optString("title");
                    entry.year = obj.optString("year");
                    // Unlike the other fields, which default to an empty string, a missing image
                    // stays null.
                    entry.image = obj.optString("image", null); // an item without one has no image
                    entry.description = obj.optString("description");
                    entry.url = obj.optString("url");
                    // Each entry records its category in sortOrder.
                    entry.sortOrder = category;
                    news.add(entry);
                }
                loader.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.setVisibility(View.GONE);
            }
        }), "NEWS_" + category);
        return view;
    }
}
