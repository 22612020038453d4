/*
 * Shows ParcelItem channels as rows inflated from channel_item_view, each with its name and a
 * generated 44 by 44 letter tile as its logo. bindItem builds the tile with LetterTileProvider and
 * passes it through AvatarTransform. It then wires a click that asks ChannelsListActivity to play
 * the channel and a focus listener that lifts and tints the row container. The provider and the
 * transformer are created once in the constructor and reused for every bind.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.ChannelsListActivity;
import lanrimex.com.cinemax.helpers.AvatarTransform;
import lanrimex.com.cinemax.helpers.LetterTileProvider;
import lanrimex.com.cinemax.model.ParcelItem;

public class ChannelAdapter extends RecyclerView.Adapter {

    private Context context;

    ArrayList<ParcelItem> channels;
    Activity activity;
    AvatarTransform bitmapTransformer;
    LetterTileProvider imageLoader  ;



    /**
     * activity must be a ChannelsListActivity, because row clicks cast it to that class.
     */
    public ChannelAdapter(Context ctx, ArrayList<ParcelItem> channels, Activity activity){
        this.context = ctx;
        this.channels = channels;
        this.activity = activity;
        bitmapTransformer = new AvatarTransform();
        imageLoader =  new LetterTileProvider(context);
    }
    public class ChannelViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        public final TextView channelName;
        public final RelativeLayout container;
        public final ImageView logo;
        ParcelItem item;
        public ChannelViewHolder(View view){
            super(view);
            rootView = view;
            channelName = (TextView) view.findViewById(R.id.channel_text_view);
            logo = (ImageView) view.findViewById(R.id.image_v);
            container = (RelativeLayout) view.findViewById(R.id.rel_view);
        }
    }
    /**
     * Builds an 18-character string from the 36 uppercase letters and digits, using a new Random
     * on each call. nextFloat is in [0,1), so multiplying by 36 and truncating gives an index from
     * 0 to 35. For example, 0.5 gives 18, the letter S.
     */
    protected String randomToken() {
        String possible = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        while (builder.length() < 18) {
            Float index = random.nextFloat() * possible.length();
            builder.append(possible.charAt(index.intValue()));
        }
        return builder.toString();
    }


    public ChannelViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_item_view, parent, false);
        return new ChannelViewHolder(itemView);
    }

    public void bindItem(final ChannelViewHolder holder, final int position) {
        holder.item = channels.get(position);
        holder.channelName.setText(holder.item.name);
        // A fresh token is made on every bind, so the same channel gets a different token each
        // time its row is rebound.
        Bitmap bm = imageLoader.getLetterTile(channels.get(position).name,randomToken()  ,44, 44);
        holder.logo.setImageBitmap(bitmapTransformer.transformBitmap(bm));
        // The click plays channels.get(position) using the position captured when this row was
        // bound, not holder.item.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChannelsListActivity) activity).playChannel(channels.get(position));
            }
        });
        holder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Elevation and z changes need API 21; older devices get only the container's
                    // color and alpha change.
                    if (Build.VERSION.SDK_INT >= 21) {
                        view.setElevation(20);
                        view.animate().z(20).start();
                        view.animate().translationZ(20).start();
                        view.animate().scaleX(1.1f).start();
                        view.animate().scaleY(1.1f).start();
                    }
                    // Focus tints and fades the container rather than the logo; losing focus
                    // restores colorPrimary and full opacity.
                    holder.container.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.container.setAlpha(0.8f);
                }else{
                    if (Build.VERSION.SDK_INT >= 21) {
                        view.setElevation(0);
                        view.animate().z(0).start();
                        view.animate().translationZ(0).start();
                        view.animate().scaleX(1.0f).start();
                        view.animate().scaleY(1.0f).start();
                    }
                    holder.container.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.container.setAlpha(1f);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // The cast holds because onCreateViewHolder only returns a ChannelViewHolder.
        bindItem((ChannelViewHolder)vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
