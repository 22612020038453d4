/*
 * Binds HistoryEntry2 notifications to rows and supports swipe-to-dismiss and drag reordering
 * through ItemTouchAdapter. RecyclerView's create and bind callbacks hand off to createHolder and
 * bindHolder. onItemDismiss and onItemMove change the list in place and send the matching notify
 * call. The activity must be a NotificationsActivity, because dismissing and clicking both cast to
 * it. A dismissed notification is also deleted from the app's download database.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.NotificationsActivity;
import lanrimex.com.cinemax.helpers.ItemTouchAdapter;
import lanrimex.com.cinemax.model.HistoryEntry2;

/**
 * {@link RecyclerView.Adapter} showing notifications; items can be swiped away or moved.
 */
public class NotificationAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {



    public NotificationAdapter(Context context, ArrayList items, Activity activity) {
        this.context = context;
        this.notifications = items;
        this.activity = activity;

    }
    ArrayList<HistoryEntry2> notifications;
    Activity activity;
    private Context context;


    public NotificationViewHolder createHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_view, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onItemDismiss(int position) {

        // The item is read before it is removed, so it can still be deleted from the database
        // afterwards.
        HistoryEntry2 item = notifications.get(position);

        notifications.remove(position);
        // The list is updated and notified before refreshEmptyState runs, so the adapter already
        // reports the reduced count by then, for example 0 after the last row is dismissed.
        notifyItemRemoved(position);
        ((NotificationsActivity)activity).refreshEmptyState();

        // A failed database delete is only printed, and the row stays removed from the list.
        try {
            App.getInstance().downloadDatabase.deleteNotification(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void bindHolder(final NotificationViewHolder holder, final int position) {
        holder.item = notifications.get(position);
        holder.title.setText(holder.item.getTitle());

        holder.date.setText(holder.item.getTimeAgo());
        holder.message.setText(holder.item.getPoster());

        // Only OutOfMemoryError is caught here, so any other exception from building the Picasso
        // request leaves the bind.
        try {
            Picasso.with(context)
                    .load(notifications.get(position).getItem().getImage())
                    .fit()
                    .placeholder(R.drawable.no_cover)
                    .centerCrop()
                    .into((holder.image));

        }catch (OutOfMemoryError o){o.printStackTrace();}
        // The click hands the row's image view and its current item to the activity.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NotificationsActivity)activity).openNotification(holder.image, holder.item);
            }
        });


    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps just the two entries, which matches a move when the positions differ by one. A
        // move from 0 to 2 instead swaps entries 0 and 2 and leaves entry 1 in place. Always
        // returns true.
        Collections.swap(notifications, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return this.notifications.size();
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((NotificationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)createHolder(parent, viewType);
    }

    /**
     * Holds the row's views, looked up once, and the notification bound last. toString appends the
     * shown title.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        ImageView image;
        public final TextView title,  date,  message;
        HistoryEntry2 item;
        public NotificationViewHolder(View view) {
            super(view);
            itemView = view;
            message = (TextView) view.findViewById(R.id.message);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
