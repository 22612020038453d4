/*
 * Loads the user's Trakt watch history and lists movies, shows and episodes in a RecyclerView,
 * using the same layout, column rule and AsyncTask flow as the collection and watchlist screens.
 * The background step fetches up to 200 history entries and builds a SimpleRecord for each, with a
 * title, overview, relative update time and OMDb poster URL chosen by the entry type. It then
 * calls getWatchedTime, which totals the runtime of watched movies into a days, hours and minutes
 * string. Failures show no message here; the list simply ends up shorter or empty.
 */
package lanrimex.com.cinemax.dialogs;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import com.uwetrottmann.trakt5.entities.HistoryEntry;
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

public class TraktHistoryFragment extends Fragment {

    RecyclerView recyclerView;
    MKLoader loader;

    public TraktHistoryFragment() {
        AndroidThreeTen.init(getActivity());
    }


    // Total runtime of all watched movies, formatted as days, hours and minutes
    public String getWatchedTime() {
        // Stays empty if the formatting below throws.
        String time = "";

        // The check_me_in preference defaults to true, so the total is computed unless that
        // setting has been turned off.
        if (!App.getInstance().prefs.getBoolean("check_me_in", true))
            return "";
        int summTime=0;
        if(summTime == 0){
            // Makes blocking network calls, so it must run off the main thread, as it does when
            // called from doInBackground.
            final TraktV2 trakt = new TraktV2(getActivity().getString(R.string.trakt_client_id));
            trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
            trakt.apiKey(getString(R.string.trakt_client_id));
            trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
            Response<List<BaseMovie>> response = null;
            try {
                response = trakt.users().watchedMovies(UserSlug.ME,Extended.FULL).execute();

                if (response.isSuccessful()) {
                    // For each movie index, the watched list is requested again and that index's
                    // runtime in minutes is added. An IOException on one of these calls only skips
                    // that movie.
                    for(int i=0;i<response.body().size();i++)
                    try {
                        summTime+=trakt.users().watchedMovies(UserSlug.ME,Extended.FULL).execute().body().get(i).movie.runtime;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else{
                    // An unsuccessful first response, or an IOException on it, returns an empty
                    // string rather than a partial total.
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

        }
        try{
            int minutes = summTime;
            // Example: 1505 minutes gives 1505 / 1440 = 1 day. 1505 / 60 = 25 hours, and 25 % 24 =
            // 1 hour. 1505 % 60 = 5 minutes. The result is "1d 1h 5 m".
            int days = minutes / (24*60);
            int hours = minutes / 60 % 24;
            minutes = minutes % 60;
            time = days +"d "+hours+"h "+minutes+" m";
        }catch (Exception e){
            e.printStackTrace();
        }

        return time;
    }

    ViewPager viewPager;
    public void setViewPager(ViewPager viewPager){
        this.viewPager = viewPager;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trakt_history, container, false);
        loader = (MKLoader) rootView.findViewById(R.id.loader);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        // The number of Columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dpWidth = metrics.widthPixels / getResources().getDisplayMetrics().density;
        // Same rule as the other Trakt screens: width in dp divided by 300 and rounded, used only
        // in landscape. For example, 960 dp gives 3 columns.
        int columns = (int) Math.round(dpWidth / 300);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), columns);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }

        //---------------Loaders---------------------------------------------------
        class AsyncLoader extends AsyncTask<String, String, ArrayList<SimpleRecord>> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work starts, so the loader is
                // visible during the requests.
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<SimpleRecord> doInBackground(String... arg) {
                ArrayList<SimpleRecord> list = new ArrayList<>();
                try {
                    // Builds a client from the stored access and refresh tokens, falling back to
                    // empty strings. execute() below blocks, so this must stay in doInBackground.
                    final TraktV2 trakt = new TraktV2(getString(R.string.trakt_client_id));
                    trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                    trakt.apiKey(getString(R.string.trakt_client_id));
                    trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
                    Response<List<HistoryEntry>> response = null;

                    // Requests page 1 with a limit of 200, so at most 200 entries are listed. The
                    // two null arguments are passed for the remaining optional filters.
                    response = trakt.users().history(UserSlug.ME, 1, 200, Extended.FULL, null, null).execute();

                    if (response.isSuccessful()) {
                        for (HistoryEntry entry : response.body()) {
                            SimpleRecord rec = new SimpleRecord();
                            // Stays empty for an entry type other than movie, show or episode.
                            // Such an entry is still added, with no name or info and a poster URL
                            // without an id.
                            String imdb = "";
                            // entry.type decides which nested object is read. Only the object
                            // matching the type is used for that entry.
                            if (entry.type.equals("movie")) {
                                try {
                                    rec.setName(entry.movie.title);
                                    rec.setInfo(entry.movie.overview);
                                    // A relative text such as "2 hours ago" goes into the url
                                    // field. If any step throws, the local date-time string is
                                    // stored instead.
                                    String today = DateUtils.getRelativeTimeSpanString(entry.movie.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                    rec.setUrl(today);
                                }catch (Exception e){
                                        e.printStackTrace();
                                        rec.setUrl(entry.movie.updated_at.toLocalDateTime().toString());
                                    }
                                imdb = entry.movie.ids.imdb;
                            }
                            else if (entry.type.equals("show")) {
                                try {
                                    rec.setInfo(entry.show.overview);
                                    rec.setName(entry.show.title);
                                    String today = DateUtils.getRelativeTimeSpanString(entry.show.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                    rec.setUrl(today);
                                }catch (Exception e){
                                        e.printStackTrace();
                                        rec.setUrl(entry.show.updated_at.toLocalDateTime().toString());
                                    }
                                    imdb = entry.show.ids.imdb;
                                }
                            else if (entry.type.equals("episode")) {
                                try {
                                    rec.setName(entry.episode.title);
                                    rec.setInfo(entry.episode.overview);
                                    String today = DateUtils.getRelativeTimeSpanString(entry.episode.updated_at.toInstant().toEpochMilli(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                                    rec.setUrl(today);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    rec.setUrl(entry.episode.updated_at.toLocalDateTime().toString());
                                }
                                // Episodes use the episode's own IMDb id, not the id of the show.
                                imdb = entry.episode.ids.imdb;
                            }
                            rec.setImage("http://img.omdbapi.com/?i="+imdb+"&apikey=YOUR_OMDB_API_KEY&h=200");
                            list.add(rec);
                        }
                    }
                    // Runs on this worker thread, where the blocking requests made by
                    // getWatchedTime are allowed.
                    getWatchedTime();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An exception ends the loop, and the entries built so far are returned. This
                // class has no failure flag.
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<SimpleRecord> list) {
                super.onPostExecute(list);
                loader.setVisibility(View.GONE);
                try {
                    // An error such as a null activity after detaching is caught and printed, and
                    // the loader has already been hidden.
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
        //----------------------------------------------------------------------

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false before onCreateView has set recyclerView, and while the fragment is
        // not shown. The guard avoids touching the list in those states.
        if (isVisible()) {
            if (isVisibleToUser) {
                recyclerView.requestFocus();
            } else {
                recyclerView.clearFocus();
            }
        }
    }


}
