/*
 * Lists the user's subscriptions from downloadDatabase in a grid sized to the screen width. The
 * list is read once in onCreate. When it is empty the RecyclerView is hidden and gets no layout
 * manager or adapter.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.SubscriptionAdapter;
import lanrimex.com.cinemax.model.Subscription;

public class MySubscriptionActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    SubscriptionAdapter adapter;
    ArrayList<Subscription> subscriptions;
    GridLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_subscription);
        getSupportActionBar().setTitle(getString(R.string.my_tv_shows_label));

        // Read only here, so subscriptions added or removed elsewhere appear only when this
        // activity is created again.
        subscriptions = App.getInstance().downloadDatabase.getSubscriptions();
        adapter = new SubscriptionAdapter(getBaseContext(), subscriptions, this);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);


        if (subscriptions.size() < 1) {
            recyclerView.setVisibility(View.GONE);

        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = getResources().getDisplayMetrics().density;
            // Converts pixels to dp, for example 1080 px at density 3.0 gives 360 dp and 360 / 120
            // rounds to 3 columns. Below 60 dp the count would round to 0, which GridLayoutManager
            // rejects.
            float dpWidth = outMetrics.widthPixels / density;

            // one column per 120dp of screen width
            int columns = Math.round(dpWidth / 120);


            layoutManager = new GridLayoutManager(this, columns);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.invalidate();
        }

    }

}
