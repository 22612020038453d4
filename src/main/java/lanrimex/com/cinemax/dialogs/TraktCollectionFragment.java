/*
 * Loads the signed-in user's Trakt collection of movies and shows and lists them in a
 * RecyclerView. onCreateView builds the view, choosing a grid in landscape or a single-column list
 * in portrait, then starts an AsyncTask. Its background step runs both Trakt requests and turns
 * each item into a SimpleRecord with a title, overview, relative last-update time and OMDb poster
 * URL. Its post step hands the list to a TraktAdapter. A failed request or any error sets a flag
 * that shows a toast, while whatever was gathered is still displayed.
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
import android.widget.Toast;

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

public class TraktCollectionFragment extends Fragment {

    RecyclerView recyclerView;
    MKLoader loader;

    public TraktCollectionFragment() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the ThreeTenBP time zone data before the background task converts updated_at
        // values to instants.
        AndroidThreeTen.init(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_trakt_history, container, false);


        loader = (MKLoader) rootView.findViewById(R.id.loader);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        // The number of Columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The width in dp is divided by 300 and rounded. A 1920-pixel-wide screen at density 2.0
        // is 960 dp, which gives 3.2 and rounds to 3 columns.
        float dpWidth = metrics.widthPixels / getResources().getDisplayMetrics().density;
        int columns = (int) Math.round(dpWidth / 300);

        // Only landscape uses the grid and the computed column count. Portrait always gets one
        // column.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), columns);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }

        class AsyncLoader extends AsyncTask<String, String, ArrayList<SimpleRecord>> {

            /**
             * Written on the worker thread in doInBackground and read in onPostExecute, which
             * AsyncTask runs after the background step has completed.
             */
            boolean failed;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so the loader stays visible for
                // the whole load.
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<SimpleRecord> doInBackground(String... arg) {
                ArrayList<SimpleRecord> list = new ArrayList<>();

                try {
                    // Builds a client from the stored access and refresh tokens, using empty
                    // strings when none are saved. execute() blocks, which is why this code runs
                    // in doInBackground.
                    final TraktV2 trakt = new TraktV2(getString(R.string.trakt_client_id));
                    trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                    trakt.apiKey(getString(R.string.trakt_client_id));
                    trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
                    Response<List<BaseMovie>> response = null;

                    response = trakt.users().collectionMovies(UserSlug.ME, Extended.FULL).execute();

                    // An unsuccessful response marks the load as failed but still goes on to the
                    // shows request.
                    if (response.isSuccessful()) {
                        for (BaseMovie s : response.body()) {
                            SimpleRecord rec = new SimpleRecord();
                            try {
                                rec.setInfo(s.movie.overview);
                                rec.setName(s.movie.title);
                                // Formats the last update relative to now with a one-second
                                // minimum resolution, such as "3 days ago", and stores it in the
                                // record's url field. If anything in this block throws, the catch
                                // stores the local date-time text instead.
                                String today = DateUtils.getRelativeTimeSpanString(s.movie.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                rec.setUrl(today);
                            }catch (Exception e){
                                e.printStackTrace();
                                rec.setUrl(s.movie.updated_at.toLocalDateTime().toString());
                            }

                            // An exception here, outside the per-item try, leaves the loop and
                            // skips the shows request. The outer catch then returns the movies
                            // built so far.
                            rec.setImage("http://img.omdbapi.com/?i=" + s.movie.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200");
                            list.add(rec);
                        }
                    } else {
                        failed = true;
                    }
                    Response<List<BaseShow>> response_shows = null;

                    // The shows request goes through the app-wide client held by App, not the
                    // local client built above.
                    response_shows = App.getInstance().traktClient.users().collectionShows(UserSlug.ME, Extended.FULL).execute();
                    if (response_shows.isSuccessful()) {
                        for (BaseShow s : response_shows.body()) {
                            SimpleRecord rec = new SimpleRecord();
                            try {
                                rec.setInfo(s.show.overview);
                                rec.setName(s.show.title);
                                String today = DateUtils.getRelativeTimeSpanString(s.show.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                rec.setUrl(today);
                            }catch (Exception e){
                                e.printStackTrace();
                                rec.setUrl(s.show.updated_at.toLocalDateTime().toString());
                            }

                            rec.setImage("http://img.omdbapi.com/?i=" + s.show.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200");
                            list.add(rec);
                        }
                    } else {
                        failed = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                // Movies come first, followed by shows. After a failure the list may be partial or
                // empty.
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<SimpleRecord> list) {
                super.onPostExecute(list);
                loader.setVisibility(View.GONE);
                try {
                    if (failed) {
                        // The toast is shown, but the adapter is still set below, so partial
                        // results stay visible.
                        Toast.makeText(getActivity().getBaseContext(), "Could not load the Trakt collection.", Toast.LENGTH_LONG).show();
                    }
                    // An error here, such as getActivity() returning null after the fragment has
                    // detached, is caught and printed.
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
        // isVisible() is false before onCreateView has run, when recyclerView is still null, and
        // while the fragment is not shown. The guard prevents touching the list in those cases.
        if (isVisible()) {
            if (isVisibleToUser) {
                recyclerView.requestFocus();
            } else {
                recyclerView.clearFocus();
            }
        }
    }







}
