/*
 * Lists the notifications stored in downloadDatabase in a RecyclerView, with swipe gestures
 * handled through SwipeDragCallback around NotificationAdapter. When the list is empty, a bell
 * view is shown in its place. The activity passes itself to the adapter, and openNotification,
 * refreshEmptyState and addNotification are public entry points for code holding that reference.
 * The menu's clear action wipes the database and the in-memory list together after a confirmation
 * dialog. Both inserting and clearing post NEW_NOTIFICATION on the default EventBus.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.NotificationAdapter;
import lanrimex.com.cinemax.helpers.SwipeDragCallback;
import lanrimex.com.cinemax.model.HistoryEntry2;
import lanrimex.com.cinemax.model.MediaItem;

public class NotificationsActivity extends AppCompatActivity{

    private ItemTouchHelper itemTouchHelper;
    NotificationAdapter adapter;
    /**
     * This is the same list instance the adapter holds, so any change to it here must be followed
     * by an adapter notify call to keep the rows in sync.
     */
    ArrayList<HistoryEntry2> notifications;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * The empty-state view, made visible whenever the list has no entries.
     */
    LinearLayout bellLayout;

    /**
     * Recomputes the title count and toggles the empty state from the current list size. For
     * example, after the last entry is removed the size is 0, so the title reads
     * "Notifications(0)" and the bell appears. A non-empty list hides the bell but leaves the
     * RecyclerView's visibility as it was.
     */
    public void refreshEmptyState(){
        getSupportActionBar().setTitle("Notifications("+ notifications.size()+")");
        if(notifications.size() > 0){
            bellLayout.setVisibility(View.GONE);
        }else{
            bellLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The update prompt takes priority over the tapped entry: while the "update" flag is set and
     * "update_url" is long enough, no detail screen opens. Otherwise the item's source selects the
     * detail activity, and a source matching none of the branches does nothing.
     */
    public void openNotification(View v, HistoryEntry2 notification){
        MediaItem item = notification.getItem();

        boolean isNewUpdateAvailable = App.getInstance().prefs.getBoolean("update", false);
        // This branch needs both the "update" flag and an "update_url" pref longer than 5
        // characters. The link actually opened comes from App.secureFreeflixServer or App.secureFreeflixHost, not
        // from this pref.
        if(isNewUpdateAvailable && App.getInstance().prefs.getString("update_url", "").length() > 5){//App Update
            AlertDialog alertDialog = new AlertDialog.Builder(NotificationsActivity.this).create();
            alertDialog.setTitle(getString(R.string.update_available_label));
            // The body places the stored "update_message" pref between two string resources; when
            // that pref is unset, empty text is inserted.
            alertDialog.setMessage(getString(R.string.new_update_message) + App.getInstance().prefs.getString("update_message","") + getString(R.string.make_sure_you_get_it_mess));

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.later_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.download_update_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String url;
                            // The download is chosen by CPU architecture. An "os.arch" value
                            // containing "86", such as "x86" or "x86_64", gets App.secureFreeflixHost;
                            // anything else, such as "aarch64", gets App.secureFreeflixServer.
                            if (System.getProperty("os.arch").contains("86")) {
                                url = App.secureFreeflixHost; // x86
                            } else {
                                url = App.secureFreeflixServer;
                            }
                            // A browser is launched only for a value containing "http", so an
                            // unset or empty host field leads to no launch at all.
                            if(url.contains("http")){
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            }
                        }
                    });

            alertDialog.show();



        }else if(item.getSource().equals("fmovies_io")) {
            Intent detailIntent = new Intent(NotificationsActivity.this, MovieDetailFMovies.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The tapped view v becomes the shared element under the name "poster_image". The
            // transition animates only if the target screen has a view with that transition name.
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(NotificationsActivity.this, v, "poster_image").toBundle();
            startActivity(detailIntent, options);

        }else if(item.getSource().equals("xmovies") || item.getSource().equals("fmovies_series_io")) {
            Intent detailIntent = new Intent(NotificationsActivity.this, MovieDetailActivity.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(NotificationsActivity.this, v, "poster_image").toBundle();
            startActivity(detailIntent, options);

        }else if(item.getSource().equals("cafemovie")) {
            Intent detailIntent = new Intent(NotificationsActivity.this, MovieDetailActivityCafe.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(NotificationsActivity.this, v, "poster_image").toBundle();
            startActivity(detailIntent, options);

        }else if(item.getSource().equals("cafe_series")){
            Intent detailIntent = new Intent(NotificationsActivity.this, MovieDetailActivityCafe.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(NotificationsActivity.this, v, "poster_image").toBundle();
            startActivity(detailIntent, options);

        }else if(item.getSource().equals("xmovies_series") || item.getSource().equals("gomovies") || item.getSource().equals("goseries")){
            Intent detailIntent = new Intent(NotificationsActivity.this, MovieDetailActivity.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(NotificationsActivity.this, v, "poster_image").toBundle();
            startActivity(detailIntent, options);

        }


    }

    /**
     * Writes to the database and posts NEW_NOTIFICATION, but does not touch the in-memory list, so
     * this screen's rows change only when they are rebuilt. An exception from either step is
     * printed and swallowed.
     */
    public void addNotification(HistoryEntry2 entry){
        try{
            App.getInstance().downloadDatabase.insertNotification(entry);
            EventBus.getDefault().post(App.DownloadEvent.NEW_NOTIFICATION);
        }catch (Exception e){e.printStackTrace();}
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        bellLayout = (LinearLayout) findViewById(R.id.bell);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        notifications = new ArrayList<>();
        // The list returned by getNotifications replaces the empty one and is the instance that
        // the adapter and the clear action share from here on.
        notifications = App.getInstance().downloadDatabase.getNotifications();

        if(notifications.size() > 0){
            bellLayout.setVisibility(View.GONE);
        }else{
            bellLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        getSupportActionBar().setTitle("Notifications("+ notifications.size()+")");
        // Returning true from supportsPredictiveItemAnimations lets DefaultItemAnimator animate
        // removals, such as the range removal done by the clear action.
        layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new NotificationAdapter(getBaseContext(), notifications, NotificationsActivity.this);

        // Swipe handling is built around the adapter, so swiping a row goes through the adapter
        // rather than through this activity.
        SwipeDragCallback callback = new SwipeDragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.invalidate();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notifications_menu, menu);
        try{
            // The icon is built inside a try block, so a failure while creating the drawable
            // leaves the menu item as it was inflated instead of crashing.
            menu.findItem(R.id.action_clear_not).setIcon(new IconicsDrawable(this).icon(CommunityMaterial.Icon.cmd_notification_clear_all).sizeDp(24).color(Color.WHITE));

        }catch (Exception e){e.printStackTrace();}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_clear_not:
                // Clearing does nothing on an empty list. The very first press only shows a swipe
                // tip and sets "fist_time_clear_not1" to false, so the confirmation dialog appears
                // from the second press on.
                if(notifications.size() >= 1){
                    if(App.getInstance().prefs.getBoolean("fist_time_clear_not1", true)){
                        App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1",false).apply();
                        AlertDialog alertDialog = new AlertDialog.Builder(NotificationsActivity.this).create();
                        alertDialog.setTitle("Tip");
                        alertDialog.setIcon(R.drawable.ic_action_live_help);
                        alertDialog.setMessage(getString(R.string.you_can_also_swipe_a_single_label));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                    }else{

                        AlertDialog alertDialog = new AlertDialog.Builder(NotificationsActivity.this).create();
                        alertDialog.setTitle(getString(R.string.clear_notifications_label));
                        alertDialog.setMessage(getString(R.string.really_clear_notifications_label));

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_clear_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            // The database is cleared first. If that throws, the
                                            // catch block skips the list and view updates, and the
                                            // screen keeps its rows.
                                            App.getInstance().downloadDatabase.clearNotifications();
                                            EventBus.getDefault().post(App.DownloadEvent.NEW_NOTIFICATION);

                                            // The size is captured before clear() so
                                            // notifyItemRangeRemoved receives the original count.
                                            // For example, 5 entries become a removal of positions
                                            // 0 to 4, whereas reading the size after clear would
                                            // report a removal of nothing.
                                            int sizeInit = notifications.size();
                                            notifications.clear();
                                            recyclerView.getAdapter().notifyItemRangeRemoved(0,sizeInit);
                                            // The list was just cleared, so its size is 0 here.
                                            // The title becomes "Notifications(0)" and the else
                                            // branch shows the bell.
                                            getSupportActionBar().setTitle("Notifications("+ notifications.size()+")");
                                            if(notifications.size() > 0){
                                                bellLayout.setVisibility(View.GONE);
                                            }else{
                                                bellLayout.setVisibility(View.VISIBLE);
                                                recyclerView.setVisibility(View.GONE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();




                    }

                }
                break;

            // The up button simply finishes this screen.
            case android.R.id.home:
                finish();
                break;
        }

        // Returns false even for handled items; by this point the clear or home action has already
        // run.
        return false;
    }
}
