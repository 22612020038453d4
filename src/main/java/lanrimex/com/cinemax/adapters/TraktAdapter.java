/*
 * Binds SimpleRecord entries to rows that show an image, a name, an info text and a date field.
 * RecyclerView's create and bind callbacks hand off to createHolder and bindHolder. The date field
 * is filled from getUrl(): it is cleared when that value parses as an ISO date-time and shows the
 * raw value otherwise. Rows react to focus but have no click handler.
 */
package lanrimex.com.cinemax.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.SimpleRecord;

/**
 * {@link RecyclerView.Adapter} showing Trakt entries with image, title, date and plot.
 */
public class TraktAdapter extends RecyclerView.Adapter {


    public TraktAdapter(Context context, ArrayList<SimpleRecord> items) {
        this.items = items;
        this.context = context;
    }

    ArrayList<SimpleRecord> items;
    Context context;


    public TraktViewHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trakt_item_view, parent, false);
        return new TraktViewHolder(view);
    }

    public void bindHolder(final TraktViewHolder holder, final int position) {
        holder.item = items.get(position);
        holder.title.setText(holder.item.getName());
        holder.plot.setText(holder.item.getInfo());


        // the raw value is only shown when it is not an ISO date-time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // parse only needs a matching prefix, so text after the seconds still counts as a date and
        // clears holder.date; any non-matching value, such as plain text, is shown as
        // is.
        try {
            sdf.parse(holder.item.getUrl());
            holder.date.setText("");
        } catch (ParseException e) {
            // The failure is printed for every row whose value is not a date, and then the value
            // itself is shown.
            e.printStackTrace();
            holder.date.setText(holder.item.getUrl());
        }

        // An OutOfMemoryError is printed, while any other exception from the load is dropped,
        // leaving the row without a loaded image.
        try {
            Picasso.with(context)
                    .load(items.get(position).getImage())
                    .fit()
                    .placeholder(R.drawable.tra)
                    .centerCrop()
                    .into((holder.image));
        }catch (OutOfMemoryError o){o.printStackTrace();}catch (Exception e){}
        // Only the first item requests focus, so it is selected when the list appears.
        if(position == 0) holder.itemView.requestFocus();
        // Focus gives the accent background and a faded image. Losing it restores
        // trak_item_focus_color and full opacity.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(0.8f);
                }else{
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.trak_item_focus_color));
                    holder.image.setAlpha(1.0f);
                }
            }
        });

    }



    @Override
    public int getItemCount() {
        return this.items.size();
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TraktViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)createHolder(parent, viewType);
    }

    /**
     * Holds the row's views, looked up once, and the record bound last.
     */
    public class TraktViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        ImageView image;
        public final TextView title,  plot,  date;
        SimpleRecord item;
        public TraktViewHolder(View view) {
            super(view);
            itemView = view;
            image = (ImageView) view.findViewById(R.id.trakt_image);
            title = (TextView) view.findViewById(R.id.trakt_title);
            date = (TextView) view.findViewById(R.id.trakt_date);
            plot = (TextView) view.findViewById(R.id.trakt_plot);

        }

    }
}
