/*
 * Binds a list of StoredItem entries to RecyclerView rows inflated from anime_item_view. Each row
 * shows a title, up to three tags cut from the item's type string, and a poster loaded with
 * Picasso. onCreateViewHolder and onBindViewHolder only forward to createHolder and bindItem,
 * which do the work. Each bind also installs a focus listener that enlarges and tints the focused
 * row. It also installs a click listener that passes the item to the hosting activity chosen by
 * listType and records the view through App.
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

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.AnimesListActivity;
import lanrimex.com.cinemax.activities.SearchResultActivtyAnime;
import lanrimex.com.cinemax.model.StoredItem;

public class AnimeAdapter  extends RecyclerView.Adapter {
    /**
     * On click, listType is compared with these two codes: 200 routes to AnimesListActivity, 100
     * to SearchResultActivtyAnime, and any other value opens nothing.
     */
    int animeListType = 200;
    int searchListType = 100;
    int listType = 0;

    private Context context;
    ArrayList<StoredItem> items;
    Activity activity;

    /**
     * The list is stored by reference, so getItemCount follows the caller's list. activity must be
     * the class that matches listType, or the cast in the click listener throws
     * ClassCastException.
     */
    public AnimeAdapter(Context ctx, ArrayList listItems, Activity activity, int listType){
        this.context = ctx;
        items = listItems;
        this.activity = activity;
        this.listType = listType;
    }
    public class AnimeViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        public final TextView title;
        public final TextView tag1;
        public final TextView tag2;
        public final TextView tag3;
        ImageView image;
        RelativeLayout imageBack;
        StoredItem item;
        public AnimeViewHolder(View view){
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

    public AnimeViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.anime_item_view, parent, false);
        return new AnimeViewHolder(itemView);
    }

    public void bindItem(final AnimeViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.title.setText(items.get(position).title);
        // Splits type on "---" and skips the first piece. For example, "TV---Action---Comedy"
        // gives three pieces, so tag1 shows "Action" and tag2 shows "Comedy". One piece, or five
        // or more, leaves every tag hidden.
        String[] tagNames = holder.item.type.split("---");
        // All three tags are hidden first because a recycled holder may still show tags from the
        // item it held before.
        holder.tag1.setVisibility(View.GONE);
        holder.tag2.setVisibility(View.GONE);
        holder.tag3.setVisibility(View.GONE);

        if(tagNames.length == 2){
            holder.tag1.setVisibility(View.VISIBLE);
            holder.tag1.setText(tagNames[1].trim());
        }else if(tagNames.length == 3){
            holder.tag1.setVisibility(View.VISIBLE);
            holder.tag1.setText(tagNames[1].trim());
            holder.tag2.setVisibility(View.VISIBLE);
            holder.tag2.setText(tagNames[2].trim());
        }else if(tagNames.length == 4){
            holder.tag1.setVisibility(View.VISIBLE);
            holder.tag2.setVisibility(View.VISIBLE);
            holder.tag3.setVisibility(View.VISIBLE);
            holder.tag1.setText(tagNames[1].trim());
            holder.tag2.setText(tagNames[2].trim());
            holder.tag3.setText(tagNames[3].trim());
        }

        // Picasso resizes to the ImageView, crops to fill it and shows no_icon until the image
        // arrives. An OutOfMemoryError from the request is only printed, so the row still binds.
        try {
            Picasso.with(context).load(items.get(position).image).fit().placeholder(R.drawable.no_icon).centerCrop().into(holder.image);
        }catch (java.lang.OutOfMemoryError ex){ex.printStackTrace();}
        holder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Elevation, z and translationZ exist only from API 21, so older devices get
                    // just the background color and alpha change below.
                    if (Build.VERSION.SDK_INT >= 21) {
                        view.setElevation(20);
                        view.animate().z(20).start();
                        view.animate().translationZ(20).start();
                        // A scale of 1.1 makes the focused row ten percent larger; the else branch
                        // puts every value back to its resting state.
                        view.animate().scaleX(1.1f).start();
                        view.animate().scaleY(1.1f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(0.8f);
                }else{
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
                // holder.item is read when the click happens, so a recycled holder always acts on
                // the item it was last bound to.
                if(listType == animeListType) {
                 ((AnimesListActivity) activity).openDetails(holder.item, holder.image);
                }else if(listType == searchListType){
                    ((SearchResultActivtyAnime) activity).openAnimeDetail(holder.item, holder.image);
                }

                // Runs after either branch, and also when listType matches neither code.
                App.getInstance().addAnimeView(holder.item);
            }
        });
        // The first row asks for focus as it binds, so it starts out highlighted by the focus
        // listener above.
        if(position == 0) holder.rootView.requestFocus();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // The cast holds because onCreateViewHolder only ever returns an AnimeViewHolder.
        bindItem((AnimeViewHolder)vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


}
