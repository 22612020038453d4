/*
 * Binds CatalogEntry news items to rows that show a title, a plain-text summary and an image.
 * RecyclerView's create and bind callbacks hand off to createHolder and bindHolder, which set the
 * text, start the Picasso load and attach focus and click listeners. A click reaches the activity
 * only when it is a NewsActivity, through onNewsItemClick.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.NewsActivity;
import lanrimex.com.cinemax.model.CatalogEntry;

/**
 * {@link RecyclerView.Adapter} showing news entries; clicks are forwarded to {@link NewsActivity}.
 */
public class NewsAdapter extends RecyclerView.Adapter {


    public NewsAdapter(Activity activity, ArrayList<CatalogEntry> items) {
        this.news = items;
        this.activity = activity;
    }


    ArrayList<CatalogEntry> news;
    Activity activity;


    public NewsViewHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_view, parent, false);
        return new NewsViewHolder(view);
    }

    public void bindHolder(final NewsViewHolder holder, final int position) {
        holder.item = news.get(position);
        holder.title.setText(holder.item.title);
        // The description may hold HTML. Jsoup parses it and text() keeps only the visible text,
        // so "<p>New <b>trailer</b></p>" is shown as "New trailer".
        holder.text.setText(Jsoup.parse(holder.item.description).text());


        // An OutOfMemoryError is printed, while any other exception from the load is dropped
        // without output.
        try {
            Picasso.with(this.activity)
                    .load(news.get(position).image)
                    .fit()
                    .centerCrop()
                    .into((holder.image));
        }catch (OutOfMemoryError o){o.printStackTrace();}catch (Exception e){}
        // A bind requests focus only while nothing in the window holds it.
        if (activity.getCurrentFocus() == null)
            holder.itemView.requestFocus();
        // Focus is shown by the accent background and a faded image. On losing focus the row goes
        // back to trak_item_focus_color and full opacity.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(0.8f);
                }else{
                    holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.trak_item_focus_color));
                    holder.image.setAlpha(1.0f);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any other activity type the click does nothing. The entry passed on is
                // looked up by the position captured at bind time.
                if(activity instanceof NewsActivity)
                    ((NewsActivity)activity).onNewsItemClick(holder.image, news.get(position));
            }
        });

    }



    @Override
    public int getItemCount() {
        return this.news.size();
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((NewsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)createHolder(parent, viewType);
    }

    /**
     * Holds the row's views, looked up once, and the entry bound last.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        ImageView image;
        public final TextView title,  text;
        CatalogEntry item;
        public NewsViewHolder(View view) {
            super(view);
            itemView = view;
            image = (ImageView) view.findViewById(R.id.news_image);
            title = (TextView) view.findViewById(R.id.news_title);
            text = (TextView) view.findViewById(R.id.news_text);

        }

    }
}
