/*
 * Shows RankedEntry items as cards with a title and an image, styled for focus-based navigation,
 * and forwards clicks to the hosting activity. onCreateViewHolder and onBindViewHolder delegate to
 * createHolder and bindItem. bindItem attaches fresh focus and click listeners on every bind, and
 * gives focus to the card at position 0.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.WWESearchActivity;
import lanrimex.com.cinemax.activities.WweActivity;
import lanrimex.com.cinemax.model.RankedEntry;

public class WweAdapter extends RecyclerView.Adapter {
    ArrayList<RankedEntry> items;
    Activity activity;

    public class ItemHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView title;
        ImageView poster;
        RankedEntry item;
        public ItemHolder(View view) {
            super(view);
            root = view;
            poster = (ImageView) view.findViewById(R.id.news_image);
            title = (TextView) view.findViewById(R.id.news_title);

        }

    }
    /**
     * The list is held by reference, and getItemCount reads its size. Callers that change it must
     * notify the adapter.
     */
    public WweAdapter(Activity activity, ArrayList<RankedEntry> items){
        this.items = items;
        this.activity = activity;

    }


    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wwe_item_view, parent, false);
        ItemHolder holder = new ItemHolder(view);
        return holder;
    }

    /**
     * Binds the title and image, then installs the listeners. Image loading errors are caught,
     * leaving the poster unset rather than failing the bind.
     */
    public void bindItem(final ItemHolder holder, final int position) {
        holder.item = items.get(position);
        holder.title.setText(holder.item.title);
        try {
            Picasso.with(activity).load(items.get(position).image).fit().centerCrop().into(holder.poster);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){

        }
        final ItemHolder finalHolder = holder;
        holder.root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focused, the card is raised to elevation 20 and scaled to 1.1 on Lollipop
                // and later. On every version it also gets the accent background and 0.8 poster
                // alpha. Losing focus restores elevation 0, scale 1.0, the primary colour and full
                // alpha.
                if(hasFocus){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                    finalHolder.root.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.poster.setAlpha(0.8f);
                }else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1.0f).start();
                        v.animate().scaleY(1.0f).start();
                    }
                    finalHolder.root.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.poster.setAlpha(1.0f);
                }
            }
        });
        // Dispatches by activity type. WweActivity also gets the poster view, WWESearchActivity
        // gets only the item, and any other host ignores the click. The position is the one
        // captured at bind time.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity instanceof WweActivity){
                    ((WweActivity)activity).openDetails(holder.poster,items.get(position));
                }else if(activity instanceof WWESearchActivity){
                    ((WWESearchActivity)activity).openDetails(items.get(position));
                }
            }
        });
        // Gives the first card focus when it is bound, so focus navigation has a starting point.
        if(position == 0){
            holder.root.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }
}
