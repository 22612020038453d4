/*
 * Binds followed series (Subscription) to tiles with a poster, a title and a remove button.
 * Tapping the poster opens SerieSeasonsActivity with the title, a randomly drawn server code and
 * the image URL. The remove button asks for confirmation, stores the item's index in
 * selectedPosition and calls unsubscribe, which sends a Volley GET to the backend. Only a
 * "success" reply deletes the entry from the local database, the "subs" preference set and the
 * list. Any other reply, or a network error, leaves all three unchanged and shows an error toast.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Random;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.SerieSeasonsActivity;
import lanrimex.com.cinemax.model.Subscription;

/**
 * {@link RecyclerView.Adapter} showing followed series; each item can be opened or unsubscribed.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter {


    int mainMode = 200;
    int searchMode = 100;
    int seriesMode = 300;
    int noneMode = 0;

    /**
     * The list is kept as given, not copied, and is edited in place when an unsubscribe succeeds.
     */
    public SubscriptionAdapter(Context context, ArrayList items, Activity activity) {
        this.context = context;
        this.subscriptions = items;
        this.activity = activity;

    }
    ArrayList<Subscription> subscriptions;
    Activity activity;
    private Context context;


    public SubscriptionViewHolder createHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_item_view, parent, false);
        return new SubscriptionViewHolder(view);
    }
    /**
     * Written by the confirm button just before unsubscribe is called, and read there. It stays -1
     * until an item is chosen, and indexOf also gives -1 for an item no longer in the list.
     */
    int selectedPosition = -1;


    public void bindHolder(final SubscriptionViewHolder holder, final int position) {
        holder.item = subscriptions.get(position);
        holder.title.setText(holder.item.getTitle());


        try {
            com.squareup.picasso.Picasso.with(context)
                    .load(subscriptions.get(position).getImageUrl())
                    .fit()
                    .placeholder(R.drawable.no_icon)
                    .centerCrop()
                    .into((holder.poster));
        }catch (OutOfMemoryError o){o.printStackTrace();}

        // This listener is empty. The poster listener set further down replaces it, because a view
        // keeps only one click listener.
        holder.poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog d;

                // The dialog is built on each click, with the activity as its context.
                d = new android.support.v7.app.AlertDialog.Builder(activity).create();

                d.setTitle("Unsubscribe");

                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

                // The title is upper-cased in the question, e.g. "Do You really want to stop
                // following MY SHOW ?".
                d.setMessage("Do You really want to stop following "+holder.item.getTitle().toUpperCase()+" ?");
                d.setButton(AlertDialog.BUTTON_POSITIVE, "YES UNSUBSCRIBE", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // The index is looked up again at confirmation rather than taken from
                            // the bind position, because earlier removals can shift positions. If
                            // the item is already gone, indexOf gives -1 and nothing is sent.
                            selectedPosition = subscriptions.indexOf(holder.item);

                            if (selectedPosition != -1) {
                                unsubscribe();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});
                d.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                d.show();
            }
        });

        holder.poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Server codes passed on to SerieSeasonsActivity; one is chosen per click.
                    String[] servers = new String[]{"7", "8", "5", "10", "12", "15"};
                    Random r = new Random();

                    // Each nextInt(6) returns 0 to 5, and only the third draw is used as the
                    // index.
                    r.nextInt(6);
                    r.nextInt(6);
                    int randomIndex = r.nextInt(6);
                    if(randomIndex < 0 || randomIndex >= servers.length){
                        randomIndex = 1;
                    }

                    // SerieSeasonsActivity receives the title under "query" and the poster URL
                    // under "img_url".
                    Intent i = new Intent(activity, SerieSeasonsActivity.class);
                    i.putExtra("query", holder.item.getTitle());
                    // The drawn server is sent, e.g. a draw of 3 sends "10".
                    i.putExtra("server", servers[randomIndex]);
                    i.putExtra("img_url", holder.item.getImageUrl());

                    activity.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Must be called only after selectedPosition holds a valid index. The item is captured as
     * final, so the response handler works on that object even if positions shift while the
     * request is pending.
     */
    private void unsubscribe(){
        final Subscription item = subscriptions.get(selectedPosition);
        String guid = App.getInstance().prefs.getString("guid", "");
        // The guid comes from preferences, and the series' simple name is URL-encoded so that
        // spaces or & in it cannot break the query string. action=remove asks the backend to drop
        // the subscription.
        String url = App.backendServer+"/projects/scripts/api/subscribe_by_id.php?guid="+guid+"&movie_id="+ URLEncoder.encode(item.getSimpleName())+"&action=remove";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is trimmed first, so "success\n" still counts. Any other text is
                // treated as a failure.
                if(response.trim().equals("success")){
                    Toast.makeText(activity.getBaseContext(), "Subscription removed", Toast.LENGTH_SHORT).show();

                    final int removedPosition = subscriptions.indexOf(item);
                    if(removedPosition != -1) {
                        // The entry is deleted from the local database, then from the list, and
                        // notifyItemRemoved comes last so the count already matches;
                        // the entry's index is looked up when the response arrives.
                        try {
                            Subscription s = subscriptions.get(removedPosition);
                            App.getInstance().downloadDatabase.deleteSubscription(s);
                            // the detail page reads "subs" to offer subscribe or unsubscribe
                            Set<String> subs = new HashSet<>(App.getInstance().prefs.getStringSet("subs", new HashSet<String>()));
                            subs.remove(s.getSimpleName());
                            App.getInstance().prefs.edit().putStringSet("subs", subs).apply();
                            subscriptions.remove(removedPosition);
                            notifyItemRemoved(removedPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast.makeText(activity.getBaseContext(), "An Error occured.Please retry later", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors only show a toast. The list, the database and the
                // preferences are left as they were.
                Toast.makeText(activity.getBaseContext(), "An Error occured.Please retry later", Toast.LENGTH_SHORT).show();
            }
        });
        // The request is queued through the app-wide helper under a fixed tag.
        App.getInstance().addRequest(request, "MOVIES_FCM_SUBSCRIBE_ADAPTER");
    }


    @Override
    public int getItemCount() {
        return this.subscriptions.size();
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SubscriptionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)createHolder(parent, viewType);
    }

    /**
     * Holds the tile's views, looked up once, and the subscription bound last, which the dialog
     * and click handlers read.
     */
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        ImageView poster;
        public final TextView title;
        ImageButton removeButton;
        Subscription item;
        public SubscriptionViewHolder(View view) {
            super(view);
            itemView = view;
            poster = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            removeButton = (ImageButton) view.findViewById(R.id.remove_but);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
