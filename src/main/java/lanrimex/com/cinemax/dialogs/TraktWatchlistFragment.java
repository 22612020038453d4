/*
 * Loads the signed-in user's Trakt watchlist of movies and shows and lists them in a RecyclerView.
 * onCreateView inflates the shared Trakt list layout and chooses a grid in landscape or a single
 * column in portrait. It then starts an AsyncTask whose background step fetches watchlist movies,
 * then shows, and turns each into a SimpleRecord with a title, overview, relative update time and
 * OMDb poster URL. The post step hands the list to a TraktAdapter. Errors are only printed, so a
 * failed load shows an empty or partial list without a message.
 */
package lanrimex.com.cinemax.dialogs;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.tuyenmonkey.mkloader.MKLoader;
import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.BaseMovie;
import com.uwetrottmann.trakt5.entities.BaseShow;
import com.uwetrottmann.trakt5.entities.UserSlug;
import com.uwetrottmann.trakt5.enums.Extended;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.TraktAdapter;
import lanrimex.com.cinemax.model.SimpleRecord;

public class TraktWatchlistFragment extends Fragment {

    RecyclerView recyclerView;
    MKLoader loader;

    public TraktWatchlistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the ThreeTenBP time zone data before the background task converts updated_at
        // values.
        AndroidThreeTen.init(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_trakt_history, container, false);
        loader = (MKLoader) rootView.findViewById(R.id.loader);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        // The number of Columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dpWidth = metrics.widthPixels / getResources().getDisplayMetrics().density;
        // A 2560-pixel-wide screen at density 2.0 is 1280 dp, which gives 4.27 and rounds to 4
        // grid columns in landscape.
        int columns = (int) Math.round(dpWidth / 300);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), columns);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }

        class AsyncLoader extends AsyncTask<String, String, ArrayList<SimpleRecord>> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so the loader shows for the whole
                // load.
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<SimpleRecord> doInBackground(String... arg) {
                ArrayList<SimpleRecord> list = new ArrayList<>();

                try {
                    // Builds a client from the stored tokens, or from empty strings if none are
                    // saved. execute() blocks, so this code belongs in doInBackground.
                    final TraktV2 trakt = new TraktV2(getString(R.string.trakt_client_id));
                    trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                    trakt.apiKey(getString(R.string.trakt_client_id));
                    trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
                    Response<List<BaseMovie>> response = null;

                    // An unsuccessful response skips the movies silently and goes on to the shows.
                    response = trakt.users().watchlistMovies(UserSlug.ME,Extended.FULL).execute();
                    if (response.isSuccessful()) {
                        for (BaseMovie s : response.body()) {
                            // Entries without a movie object are skipped rather than added empty.
                            if(s.movie!=null) {
                                SimpleRecord rec = new SimpleRecord();
                                // The name is set before the try, so the record keeps its title
                                // even when a later step throws.
                                rec.setName(s.movie.title);
                                try {
                                    rec.setInfo(s.movie.overview);
                                    // Stores a relative text such as "5 days ago", computed with a
                                    // one-second minimum resolution, in the url field.
                                    String today = DateUtils.getRelativeTimeSpanString(s.movie.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                    rec.setUrl(today);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    // The fallback applies only when updated_at exists. Otherwise
                                    // the url field is left unset.
                                    if (s.movie.updated_at != null) {
                                        rec.setUrl(s.movie.updated_at.toLocalDateTime().toString());
                                    }
                                }

                                // A missing ids object throws here, outside the per-item try. That
                                // ends the loop and skips the shows request, and the outer catch
                                // returns what was built.
                                rec.setImage("http://img.omdbapi.com/?i=" + s.movie.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200");
                                list.add(rec);
                            }
                        }
                    }
                    Response<List<BaseShow>> response_shows = null;

                    // Uses the same local client as the movies request.
                    response_shows = trakt.users().watchlistShows(UserSlug.ME,Extended.FULL).execute();
                    if (response_shows.isSuccessful()) {
                        for (BaseShow s : response_shows.body()) {
                            // Shows without a show object are skipped.
                            if(s.show!=null) {
                                SimpleRecord rec = new SimpleRecord();
                                rec.setName(s.show.title);
                                try {
                                    rec.setInfo(s.show.overview);
                                    String today = DateUtils.getRelativeTimeSpanString(s.show.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                    rec.setUrl(today);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    if (s.show.updated_at != null) {
                                        rec.setUrl(s.show.updated_at.toLocalDateTime().toString());
                                    }
                                }
                                rec.setImage("http://img.omdbapi.com/?i=" + s.show.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200");
                                list.add(rec);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Movies come before shows. The list may be empty or partial after an error.
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<SimpleRecord> list) {
                super.onPostExecute(list);
                loader.setVisibility(View.GONE);
                try {
                    // An error such as a null activity after detaching is caught and printed, so
                    // the screen is left with the loader hidden.
                    TraktAdapter adapter = new TraktAdapter(getActivity().getBaseContext(), list);
                    recyclerView.setAdapter(adapter);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.requestFocus();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
        new AsyncLoader().execute();
        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() guards against calls made before onCreateView, when recyclerView is still
        // null, and against calls while the fragment is hidden.
        if (isVisible()) {
            if (isVisibleToUser) {
                recyclerView.requestFocus();
            } else {
                recyclerView.clearFocus();
            }
        }
    }

}
