/*
 * Binds LegacyItem entries to rows inflated from the anime_item_view layout, filling only the
 * title and a Picasso poster. createHolder and bindItem carry the work, and the RecyclerView
 * overrides forward to them. Each bind installs a focus listener that lifts and tints the focused
 * row. It also installs a click listener that passes the item and its image view to the activity
 * picked by listType.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.CartoonListActivity;
import lanrimex.com.cinemax.activities.SearchResultActivtyCartoon;
import lanrimex.com.cinemax.model.LegacyItem;

public class CartoonAdapter  extends RecyclerView.Adapter {
    /**
     * On click, listType 200 calls CartoonListActivity.openDetail and 100 calls
     * SearchResultActivtyCartoon.openDetail; any other value does nothing.
     */
    int cartoonListType = 200;
    int searchListType = 100;
    int listType = 0;

    int flag = 0;
    private Context context;
    ArrayList<LegacyItem> items;
    Activity activity;

    /**
     * The list is kept by reference. activity must match listType, or the cast in the click
     * listener throws ClassCastException.
     */
    public CartoonAdapter(Context ctx, ArrayList listItems, Activity activity, int listType){
        this.context = ctx;
        items = listItems;
        this.activity = activity;
        this.listType = listType;
    }
    public class CartoonViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        public final TextView title;
        public final TextView tag1;
        public final TextView tag2;
        public final TextView tag3;
        ImageView image;
        RelativeLayout imageBack;
        LegacyItem item;
        public CartoonViewHolder(View view){
            super(view);
            this.rootView = view;
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            tag1 = (TextView) view.findViewById(R.id.tag1);
            tag2 = (TextView) view.findViewById(R.id.tag2);
            tag3 = (TextView) view.findViewById(R.id.tag3);
            imageBack = (RelativeLayout) view.findViewById(R.id.image_back);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }

    public CartoonViewHolder createHolder(ViewGroup parent, int viewType){
        // This shares the anime row layout, so the tag views are looked up too. bindItem sets none
        // of them, so they show whatever the layout declares.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.anime_item_view, parent, false);
        return new CartoonViewHolder(itemView);
    }

    public void bindItem(final CartoonViewHolder holder, final int position) {
        holder.item = items.get(position);
        holder.title.setText(holder.item.title);
        try {
            // no_icon shows until the poster loads. An OutOfMemoryError from the Picasso request
            // is printed and swallowed, so binding goes on to install the listeners.
            Picasso.with(context).load(items.get(position).image).fit().placeholder(R.drawable.no_icon).centerCrop().into(holder.image);
        }catch (java.lang.OutOfMemoryError ex){ex.printStackTrace();}
        holder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The elevation and z animations need API 21; below that only the background
                    // color and image alpha change.
                    if (Build.VERSION.SDK_INT >= 21) {
                        view.setElevation(20);
                        view.animate().z(20).start();
                        view.animate().translationZ(20).start();
                        view.animate().scaleX(1.1f).start();
                        view.animate().scaleY(1.1f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(0.8f);
                }else{
                    // Undoes the focused state: no elevation, no z offset and a scale of 1.0.
                    if (Build.VERSION.SDK_INT >= 21) {
                        view.setElevation(0);
                        view.animate().z(0).start();
                        view.animate().translationZ(0).start();
                        view.animate().scaleX(1.0f).start();
                        view.animate().scaleY(1.0f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.image.setAlpha(1f);
                }
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // holder.item is read at click time, so a recycled holder opens the item it
                // currently shows, and the image view is passed along with it.
                if(listType == cartoonListType) {
                    ((CartoonListActivity) activity).openDetail(holder.item, holder.image);
                }else if(listType == searchListType){
                    ((SearchResultActivtyCartoon) activity).openDetail(holder.item, holder.image);
                }
            }
        });
        // Row 0 requests focus as it binds, so it starts out highlighted.
        if(position == 0) holder.rootView.requestFocus();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // The cast holds because createHolder only builds a CartoonViewHolder.
        bindItem((CartoonViewHolder) vh, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


}
