/*
 * Binds a list of MediaItem entries to poster tiles in a grid that is driven by focus.
 * RecyclerView's onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder.
 * bindHolder fills the tile, loads the poster through Picasso and attaches focus and click
 * listeners. The mode passed to the constructor decides which activity a click goes to, and the
 * activity passed in must be of the matching type. The movies list is kept by reference, not
 * copied, so changes its owner makes show up after a notify call.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.MainActivity;
import lanrimex.com.cinemax.activities.SearchResultsActivity;
import lanrimex.com.cinemax.activities.SerieSeasonsActivity;
import lanrimex.com.cinemax.model.MediaItem;

/**
 * {@link RecyclerView.Adapter} showing movie posters; the screen opened on click
 * depends on the mode the adapter was created with.
 */
public class MovieAdapter extends RecyclerView.Adapter {



    /**
     * These codes are compared with mode in the click listener. A mode that matches none of 200,
     * 100 or 400 opens no screen on click, but the view is still recorded.
     */
    int seriesMode = 400;
    int mainMode = 200;
    int searchMode = 100;
    int extraMode = 300;
    int mode = 0;



    /**
     * The list is kept as given, so getItemCount and bindHolder read whatever it holds when they
     * run. Clicks only navigate when mode is one of the codes above.
     */
    public MovieAdapter(Context context, ArrayList movies, Activity activity, int mode) {
        this.context = context;
        this.movies = movies;
        this.activity = activity;
        this.mode = mode;
    }
    /**
     * Set to the position of the tile that last gained focus.
     */
    int focusedPosition = 0;
    ArrayList<MediaItem> movies;
    Activity activity;
    private Context context;


    public MovieViewHolder createHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.movie_item_view, parent, false);
        return new MovieViewHolder(view);
    }

    /**
     * Holders are recycled, so every field and listener is set again on each bind. The listeners
     * read holder.movie and holder.position when the event fires, so they always follow the item
     * the holder currently shows.
     */
    public void bindHolder(final MovieViewHolder holder, final int position) {
        Typeface font =Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Bold.ttf");
        holder.title.setTypeface(font);
        holder.movie = movies.get(position);
        holder.position = position;
        holder.title.setText(holder.movie.displayTitle);
        holder.year.setText(holder.movie.subtitle);
        // Load errors, including OutOfMemoryError, are only printed, and the bind carries on
        // without a poster.
        try {
            Picasso.with(context)
                    .load(movies.get(position).getImage())
                    .fit()
                    .placeholder(R.drawable.no_icon)
                    .centerCrop()
                    .into((holder.poster));
        }catch (OutOfMemoryError o){o.printStackTrace();}catch (Exception e){e.printStackTrace();}


        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Elevation, z and the scale animation are used only from API 21. Older
                    // devices show focus only through the background color and alpha below.
                    if (Build.VERSION.SDK_INT >= 21){
                        v.setElevation(20f);
                        v.animate().z(20.0f).start();
                        v.animate().translationZ(20.0f).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                    // A focused tile gets the accent color behind a slightly faded poster. Losing
                    // focus restores the primary color and full opacity.
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.poster.setAlpha(0.8f);
                    focusedPosition = holder.position;
                }else{
                    if (android.os.Build.VERSION.SDK_INT >= 21){
                        v.setElevation(0f);
                        v.animate().z(0.0f).start();
                        v.animate().translationZ(0.0f).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.poster.setAlpha(1.0f);

                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch casts the activity, so an activity whose type does not match the
                // mode throws ClassCastException on click.
                if(mode == mainMode)
                    ((MainActivity)activity).openMovieDetailWithTransition(holder.poster, holder.movie);
                else if(mode == searchMode)
                    ((SearchResultsActivity)activity).openMovieDetail(holder.poster, holder.movie);
                else if(mode == seriesMode)
                    ((SerieSeasonsActivity)activity).openDetail(holder.poster, holder.movie);

                // Series skip the add request, while every clicked item, series or not, is passed
                // to addMovieView.
                if(!holder.movie.isSeries()){
                    App.reportAddRequest(holder.movie);
                }
                App.getInstance().addMovieView(holder.movie);
            }
        });
        if(position == 0) holder.itemView.requestFocus(); // the focus has to be on the first element
    }


    @Override
    public int getItemCount() {
        return this.movies.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MovieViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) createHolder(parent, viewType);
    }

    /**
     * The views are looked up once per inflated tile, while movie and position are reassigned on
     * every bind.
     */
    public class MovieViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        ImageView poster;
        public final TextView title, year;
        FrameLayout imageBack;
        MediaItem movie;
        public int position = 0;
        public MovieViewHolder(View view) {
            super(view);
            itemView = view;
            poster = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            year = (TextView) view.findViewById(R.id.year_textview);
            imageBack = (FrameLayout) view.findViewById(R.id.image_back);
                }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
