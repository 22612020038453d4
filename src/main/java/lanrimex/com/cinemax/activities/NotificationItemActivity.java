/*
 * Acts as a pass-through screen. It reads the MediaItem serialized under the "movie" extra of its
 * launching Intent, starts a detail activity picked from the item's source, and finishes in the
 * same onCreate call, so the user normally lands straight on the detail screen.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.MediaItem;

public class NotificationItemActivity extends AppCompatActivity {

    /**
     * Picks the target activity by comparing item.getSource() with fixed strings, in order. One
     * tag opens MovieDetailFMovies, the two cafe tags open MovieDetailActivityCafe, and every
     * other value reaches MovieDetailActivity. A null item or a null source throws
     * NullPointerException at the first equals call.
     */
    public void startMovieDetail(MediaItem item){
        if (item.getSource().equals("fmovies_io")) {
            Intent detailIntent = new Intent(NotificationItemActivity.this, MovieDetailFMovies.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailIntent.putExtra("movie", item);
            startActivity(detailIntent);

        }else if(item.getSource().equals("xmovies") || item.getSource().equals("fmovies_series_io")
                || item.getSource().equals("xmovies_hot") || item.getSource().equals("fmovies_series_io_hot") || item.getSource().equals("gomovies")
                || item.getSource().equals("se_fmovies") || item.getSource().equals("se_fseries") || item.getSource().equals("solar_movies_2")) {
            Intent detailIntent = new Intent(NotificationItemActivity.this, MovieDetailActivity.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailIntent.putExtra("movie", item);
            startActivity(detailIntent);
        }else if(item.getSource().equals("cafemovie")) {
            Intent detailIntent = new Intent(NotificationItemActivity.this, MovieDetailActivityCafe.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailIntent.putExtra("movie", item);
            startActivity(detailIntent);
        }else if(item.getSource().equals("cafe_series")){
            Intent detailIntent = new Intent(NotificationItemActivity.this, MovieDetailActivityCafe.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(detailIntent);
        } else if(item.getSource().equals("xmovies_series") || item.getSource().equals("goseries") || item.getSource().equals("solar_series")
                || item.getSource().equals("solar_movies") || item.getSource().equals("yes_movies") || item.getSource().equals("yes_series")) {
            Intent detailIntent = new Intent(NotificationItemActivity.this, MovieDetailActivity.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(detailIntent);
        } else{
            Intent detailIntent = new Intent(NotificationItemActivity.this, MovieDetailActivity.class);
            detailIntent.putExtra("movie", item);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(detailIntent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_item);

        // getSerializableExtra returns null when the launching Intent carries no "movie" extra,
        // and startMovieDetail then dereferences that null.
        MediaItem item = (MediaItem) getIntent().getSerializableExtra("movie");
        startMovieDetail(item);
        // Finishing right after startActivity keeps this screen off the back stack, so pressing
        // back on the detail screen does not return to an empty layout.
        finish();
    }


}
