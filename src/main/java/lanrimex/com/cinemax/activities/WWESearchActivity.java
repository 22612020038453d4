/*
 * Sends the query from the intent to a server search endpoint through Volley and fills a list of
 * RankedEntry items shown by WweAdapter in a RecyclerView. openDetails then starts
 * WWEDetailsActivity for a chosen entry. onCreate creates the results list and the adapter before
 * calling runSearch, so the response handler can append to the list the adapter already holds. An
 * empty result or a network error shows a dialog that closes the activity when it is left. An
 * interstitial ad is kept loaded and may be shown on back press.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.WweAdapter;
import lanrimex.com.cinemax.model.RankedEntry;

public class WWESearchActivity extends AppCompatActivity {

    Toolbar toolbar;
    MKLoader loader;
    /**
     * Owned by this activity and shared with the adapter; runSearch appends to it in place and
     * then notifies the adapter.
     */
    ArrayList<RankedEntry> results;
    RecyclerView recyclerView;
    WweAdapter adapter;

    InterstitialAd interstitialAd;
    private AdView adView;
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }


    int page = 1;
    /**
     * Kept so onDestroy can cancel a search still in flight; onCreate always assigns it by calling
     * runSearch.
     */
    JsonArrayRequest request;

    void runSearch(){
        loader.setVisibility(View.VISIBLE);

        // Requires a "query" extra; it is trimmed and percent-encoded, so "main event " becomes
        // main%20event.
        String url = App.freeflixServer +"/projects/scripts/movies/v2/wwe_search.php?q=" + Uri.encode(getIntent().getStringExtra("query").trim());

        // Method 0 is Volley's GET, and the null argument means no request body.
        request = new JsonArrayRequest(0, url, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                // Each object must carry title, url and info_url; one missing a field is logged
                // and skipped while the rest are still added.
                for(int i=0; i<response.length();i++){
                    try {
                        JSONObject obj = response.getJSONObject(i);

                        RankedEntry entry = new RankedEntry();
                        entry.title = obj.getString("title");
                        entry.url = obj.getString("url");
                        // info_url serves as the poster image that openDetails later passes on as
                        // "poster".
                        entry.image = obj.getString("info_url");
                        results.add(entry);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter.notifyDataSetChanged();
                loader.setVisibility(View.GONE);
                // The check runs after parsing, so a response whose objects all failed to parse is
                // treated like no results.
                if(results.size() == 0){
                    AlertDialog alertDialog = new AlertDialog.Builder(WWESearchActivity.this).create();
                    alertDialog.setTitle(getString(R.string.no_result_mess));
                    alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            finish();
                        }
                    });
                    alertDialog.show();
                    // Back and outside touches cannot dismiss the dialog; leaving it by the button
                    // still ends the activity, and the dismiss listener calls finish as well.
                    alertDialog.setCancelable(false);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                }
                else{
                    getSupportActionBar().setTitle("Result for: " + getIntent().getStringExtra("query").trim());
                }
            }
        }, new Response.ErrorListener() {
                // Any Volley failure, whether network or parse, gets the same no-result dialog as
                // an empty response.
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loader.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(WWESearchActivity.this).create();
                    alertDialog.setTitle(getString(R.string.no_result_mess));
                    alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            finish();
                        }
                    });
                    alertDialog.show();
                    alertDialog.setCancelable(false);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            });
            // Volley delivers both callbacks on the main thread after this returns, which is why
            // they can update views and show dialogs directly.
            App.getInstance().addRequest(request, "MOVIES_WWE");

    }
    /**
     * Puts the entry's url, image and title under the "url", "poster" and "title" keys that
     * WWEDetailsActivity reads.
     */
    public void openDetails(RankedEntry entry) {
        Intent intent = new Intent(this, WWEDetailsActivity.class);
        intent.putExtra("url", entry.url);
        intent.putExtra("poster", entry.image);
        intent.putExtra("title", entry.title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed has already begun finishing the activity when the ad check runs.
        super.onBackPressed();
        Random rand = new Random();
        // nextInt returns 0 to adFrequency minus 1, so with adFrequency 5 a loaded ad shows on
        // about one back press in five; adFrequency must be positive.
        int n = rand.nextInt(App.adFrequency);
        if (interstitialAd.isLoaded() && n == 1) {
            if (!App.getInstance().isProUser){
                interstitialAd.show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops Volley from delivering a late response to this destroyed activity.
        request.cancel();
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwe);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView)findViewById(R.id.ad_view);
        toolbar = (Toolbar)findViewById(R.id.toolbar);setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("WWE");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //show ad if not pro user
        try {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            if(!App.getInstance().isProUser)
                adView.loadAd(adRequest);
        }
        catch (Exception e){e.printStackTrace();}


        loader = (MKLoader)findViewById(R.id.loader);

        results = new ArrayList<>();

        adapter = new WweAdapter(this, results);
        recyclerView  = (RecyclerView)findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        recyclerView.setAdapter(adapter);


        final Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Converts the screen width to dp; for example, 1920 px at density 2.0 is 960 dp, and 960
        // / 300 = 3.2 rounds to 3 columns.
        float dpWidth  = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth/300);

        int rotation = getResources().getConfiguration().orientation;
        // The column count applies only in landscape; portrait always uses a single-column list.
        if(rotation == Configuration.ORIENTATION_LANDSCAPE)
        {
            GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
            recyclerView.setLayoutManager(layoutManager);
        }
        else{
            LinearLayoutManager llm = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(llm);
        }
        runSearch();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        // Reloading after each close keeps an ad ready for the next eligible back press.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });
        loadInterstitial();
    }
}
