/*
 * Shows news in three tabs, each a NewsFragment given category 1, 2 or 3, with a banner ad for
 * non-pro users. onNewsItemClick routes a tapped entry. An entry with sortOrder 3 goes to
 * loadTrailer, which asks the backend for a video id and opens TrailerActivity. Any other entry
 * goes to NewsItemActiviity with its url, image, title and description as extras.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.TabPagerAdapter;
import lanrimex.com.cinemax.dialogs.NewsFragment;
import lanrimex.com.cinemax.model.CatalogEntry;

public class NewsActivity extends AppCompatActivity {


    ViewPager viewPager;
    private AdView adView;

    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        NewsFragment fragment = new NewsFragment();
        fragment.setCategory(1);
        adapter.addFragment(fragment, getString(R.string.movies_label));

        NewsFragment fragment2 = new NewsFragment();
        fragment2.setCategory(2);
        adapter.addFragment(fragment2, getString(R.string.tv_series_label));

        NewsFragment fragment3 = new NewsFragment();
        fragment3.setCategory(3);
        adapter.addFragment(fragment3, getString(R.string.trailers_label));

        // With three pages, a limit of 2 keeps every fragment alive on either side of the current
        // tab, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
    }

    /**
     * Public so it can be called with the tapped view and its CatalogEntry; the View argument is
     * not used.
     */
    public void onNewsItemClick(View v, CatalogEntry feed) {

        // The extras read by NewsItemActiviity come straight from the entry's fields, and
        // description is shown there as HTML.
        if (feed.sortOrder != 3) {
            Intent i = new Intent(this, NewsItemActiviity.class);
            i.putExtra("url", feed.url);
            i.putExtra("img_url", feed.image);
            i.putExtra("title", feed.title);
            i.putExtra("full_text", feed.description);


            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {

            loadTrailer(feed);
        }


    }

    void loadTrailer(CatalogEntry entry) {

        // "#" is dropped and the rest of the title is URL-encoded, so characters such as "&", "?"
        // and "%" stay inside the query. For example, "Star Wars #1" becomes "Star%20Wars%201".
        String url = App.backendServer + "/scripts/windows8/youtube_app/get_trailer.php?q=" + Uri.encode(entry.title.replace("#",""));
        // Volley delivers both callbacks on the main thread, so starting an activity and showing a
        // toast here need no thread switch.
        StringRequest mstartRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The trimmed body is taken as the video id. Anything under 5 characters, such as
                // an empty body, counts as a failure and shows the same toast as a network error.
                String id = response.trim();
                if (id != null && id.length() >= 5) {
                    // If starting TrailerActivity throws, the stack trace is logged and a snackbar
                    // tells the user the trailer can't be played.
                    try {
                        Intent i = new Intent(NewsActivity.this, TrailerActivity.class);
                        i.putExtra("id", id);
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Failed to load trailer", Toast.LENGTH_LONG).show();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), "Failed to load trailer", Toast.LENGTH_LONG).show();
            }
        });

        // Queued through the app-wide App.addRequest with the tag "MOVIES_SEARCH"; the response
        // arrives later through the listeners above.
        App.getInstance().addRequest(mstartRequest,"MOVIES_SEARCH");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("News");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.htab_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.htab_tabs);
        // Tabs are linked only after the adapter is set, so TabLayout can build one tab per page.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // Ad setup is in a try block, so a failure is only logged and does not stop the activity.
        try {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (!App.getInstance().isProUser) {
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow just finishes the activity, returning to whatever screen
            // started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
