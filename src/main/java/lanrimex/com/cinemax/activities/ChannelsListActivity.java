/*
 * Shows an IPTV playlist as a list of group names beside a grid of channels, and starts playback
 * of a tapped channel. onCreate sets up views, ads and search, then loads the "url" extra in one
 * of two ways: as a local file, parsed at once by loadPlaylistFile, or as a web address,
 * downloaded and parsed by PlaylistLoader on a background thread. Both paths fill allChannels and
 * groups, append the "UNGROUPED CHANNELS" entry, and call selectGroup(0). selectGroup copies one
 * group into groupChannels and visibleChannels; search narrows visibleChannels from groupChannels,
 * and playChannel hands groupChannels to the player. The lists are changed in place and the
 * adapters notified afterwards, so the views show the new contents.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.comcast.viper.hlsparserj.PlaylistFactory;
import com.comcast.viper.hlsparserj.PlaylistVersion;
import com.comcast.viper.hlsparserj.tags.UnparsedTag;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.ChannelAdapter;
import lanrimex.com.cinemax.model.Attribute;
import lanrimex.com.cinemax.model.ParcelItem;

public class ChannelsListActivity extends AppCompatActivity {
    ListView listView;
    RecyclerView recyclerView;
    ChannelAdapter adapter;
    MaterialSearchView searchView;
    Toolbar toolbar;
    ProgressBar loader;
    private AdView adView;
    private ArrayAdapter<String> listAdapter;
    /**
     * Every parsed channel whose URL starts with "http"; a channel that ParcelItem's equality
     * already finds here is skipped.
     */
    ArrayList<ParcelItem> allChannels = new ArrayList<ParcelItem>();

    /**
     * What the grid shows: the current group, narrowed by any search text.
     */
    ArrayList<ParcelItem> visibleChannels = new ArrayList<ParcelItem>();
    /**
     * The whole current group, kept so that clearing the search can restore it and so that the
     * player gets the full group.
     */
    ArrayList<ParcelItem> groupChannels = new ArrayList<ParcelItem>();
    /**
     * Group names in the order of the list rows; a row position is the index selectGroup reads.
     */
    ArrayList<String> groups = new ArrayList<>();
    /**
     * Reads the address line by line, trims each kept line and joins them with "\n". If an error
     * occurs, the exception is printed and whatever was read so far is returned, which is nothing
     * when the connection itself fails.
     */
    public static String downloadPlaylist(String strUrl){
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL(strUrl);
            URLConnection conn = url.openConnection();
            // open the stream and put it into BufferedReader

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            String inputLine;
            try {
            while ((inputLine = br.readLine()) != null) {
                // Any line containing EXTVLCOPT is dropped before parsing, so those option lines
                // never reach the playlist parser.
                if(!inputLine.contains("EXTVLCOPT")){
                    sb.append(inputLine.trim() + "\n");
                }
            }
            } finally {
                // Closes the reader even when readLine throws; the outer catch then swallows the
                // error.
                br.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * Rebuilds both lists from allChannels by exact match on description. For example, with groups
     * ["News", "UNGROUPED CHANNELS"], position 1 collects every channel whose description is
     * "UNGROUPED CHANNELS". The position must be below groups.size(), or get throws.
     */
    public void selectGroup(int position){
        String group = groups.get(position);
        visibleChannels.clear();
        groupChannels.clear();
        for (ParcelItem channel : allChannels) {
            if(channel.description.equals(group)){
                groupChannels.add(channel);
                visibleChannels.add(channel);
            }
        }
        getSupportActionBar().setTitle(group + ": " + visibleChannels.size() + " Channels");
        adapter.notifyDataSetChanged();
        // Returns to the top so a newly chosen group starts at its first channel.
        recyclerView.smoothScrollToPosition(0);

    }
    /**
     * Created in onCreate; onBackPressed and onResume use it without a null check.
     */
    InterstitialAd interstitialAd;

    /**
     * doInBackground fills allChannels and collects group names off the main thread; they are
     * copied into groups and the adapters notified only in onPostExecute.
     */
    private class PlaylistLoader extends AsyncTask<String,Void, String>{
        private final ArrayList<String> foundGroups = new ArrayList<>();
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Downloads the whole text first, then parses it as a playlist and turns each tag into
            // a channel.
            String playlist = downloadPlaylist(urls[0]);
            try {
                List<UnparsedTag> tags = PlaylistFactory.parsePlaylist(PlaylistVersion.TWELVE, playlist).getTags();
                for (UnparsedTag tag : tags) {
                    ParcelItem channel = new ParcelItem();
                    String line = tag.getRawTag();
                    // The label is the text after the last comma of the raw tag. For a raw line
                    // ending in ",News 24" the name is "News 24", and a name that itself holds a
                    // comma keeps only its last part.
                    String[] tokens = line.split(",");
                    String label = tokens[tokens.length-1].trim();
                    try{
                        // The group comes from any attribute whose key contains group-title; if
                        // several keys match, the last one read wins.
                        if(line.contains("group-title")){
                            Map<String,String> attrs = tag.getAttributes();
                            for (String key : attrs.keySet()) {
                                if(key.contains("group-title")){
                                    String group = attrs.get(key);
                                    channel.description = group;
                                    // foundGroups keeps first-seen order without duplicates, and its
                                    // index is the position passed to selectGroup.
                                    if(!foundGroups.contains(group)){
                                        foundGroups.add(group);
                                    }
                                }
                            }
                        }else{
                            channel.description = "UNGROUPED CHANNELS";
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    channel.name = label;
                    channel.url = tag.getURI();
                    // Still null when the attribute map had no matching key or an exception came
                    // before the assignment, so such channels join the ungrouped entry.
                    if(channel.description == null){
                        channel.description = "UNGROUPED CHANNELS";
                    }
                    // startsWith("http") keeps both http and https addresses and drops other
                    // schemes and tags without a URI.
                    if(!allChannels.contains(channel) && channel.url != null && channel.url.startsWith("http")){
                        allChannels.add(channel);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            // onPostExecute ignores this text and reads the shared lists instead.
            return playlist;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so groups, which the list adapter holds, is changed only
            // here.
            groups.addAll(foundGroups);
            listAdapter.notifyDataSetChanged();

            if(allChannels.size() > 0){
                // The ungrouped entry is appended whenever any channel loaded, even if every
                // channel has a group, so it can show zero channels.
                groups.add("UNGROUPED CHANNELS");
                listAdapter.notifyDataSetChanged();
                loader.setVisibility(View.GONE);
                // Shows the first group seen in the playlist, or the ungrouped entry when no
                // group-title was found.
                selectGroup(0);
            }else{
                loader.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "Failed to load Channels", Toast.LENGTH_LONG).show();
            }
            // With one entry or none there is nothing to choose, so the group list is hidden; a
            // playlist with no group-title ends with only the ungrouped entry and lands here.
            if(groups.size() == 1 || groups.size() == 0){
                listView.setVisibility(View.GONE);
            }

        }


    }


    /**
     * Holds the "url" extra: a file path when is_file is true, otherwise the playlist address.
     */
    String url = "";
    boolean loaded = false;

    /**
     * Does the same parse as PlaylistLoader, but on the calling thread and straight from the file
     * stream. EXTVLCOPT lines are therefore not filtered, and groups is written directly during
     * the loop.
     */
    void loadPlaylistFile(String path){
        File file = new File(path);
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            List<UnparsedTag> tags = PlaylistFactory.parsePlaylist(PlaylistVersion.TWELVE, is).getTags();
            for (UnparsedTag tag : tags) {
                ParcelItem channel = new ParcelItem();
                String line = tag.getRawTag();
                String[] tokens = line.split(",");
                String label = tokens[tokens.length-1].trim();
                try{
                    if(line.contains("group-title")){
                        Map<String,String> attrs = tag.getAttributes();
                        for (String key : attrs.keySet()) {
                            if(key.contains("group-title")){
                                String group = attrs.get(key);
                                channel.description = group;
                                if(!groups.contains(group)){
                                    groups.add(group);
                                }
                            }
                        }
                    }else{
                        channel.description = "UNGROUPED CHANNELS";
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                channel.name = label;
                channel.url = tag.getURI();
                if(channel.description == null){
                    channel.description = "UNGROUPED CHANNELS";
                }
                if(!allChannels.contains(channel) && channel.url != null && channel.url.startsWith("http")){
                    allChannels.add(channel);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(is != null){
                try{
                    is.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        if(allChannels.size() > 0){
            groups.add("UNGROUPED CHANNELS");
            listAdapter.notifyDataSetChanged();
            loader.setVisibility(View.GONE);
            selectGroup(0);
            // Only a load that found channels is stored in history, and only on this file path.
            // The value is the last path segment, so "/sdcard/tv/list.m3u" gives "list.m3u". If
            // the extra is null, split throws, and the catch stores "m3u playlist" instead.
            String playlistUrl = getIntent().getStringExtra("url");
            Attribute historyEntry = new Attribute();
            try{
                String segments[] = playlistUrl.split("/");
                historyEntry.value = segments[segments.length-1];
            }catch (Exception e){
                e.printStackTrace();
                historyEntry.value = "m3u playlist";
            }
            historyEntry.label = playlistUrl;
            historyEntry.hint = "1";
            App.getInstance().downloadDatabase.insertIptvHistory(historyEntry);
        }else{
            loader.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), "Failed to load Channels", Toast.LENGTH_LONG).show();
        }
        if(groups.size() == 1 || groups.size() == 0){
            listView.setVisibility(View.GONE);
        }

    }
    /**
     * When the change_player_tv preference is on, an external viewer is started with the stream
     * URL and the video/MP2T type. player_index_tv values 0 to 3 pin one package; any other value,
     * including the default 4, leaves the package unset so the system picks any app that handles
     * the intent. A failed start shows a toast.
     */
    public void playChannel(ParcelItem channel){
        if (App.getInstance().prefs.getBoolean("change_player_tv", false)) {
            try{
                Intent i = new Intent(Intent.ACTION_VIEW);
                int ppp = App.getInstance().prefs.getInt("player_index_tv", 4);
                if(ppp == 0) i.setPackage("com.mxtech.videoplayer.ad");
                else if(ppp == 1) i.setPackage("org.videolan.vlc");
                else if(ppp == 2) i.setPackage("com.mxtech.videoplayer.pro");
                else if(ppp == 3) i.setPackage("com.bsplayer.bspandroid.free");
                i.setDataAndType(Uri.parse(channel.url), "video/MP2T");
                startActivity(i);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
            }


        } else{
            // The built-in player gets the current group and the index of the tapped channel
            // within it.
            Intent i = new Intent(this, ExoMediaActivity.class);
            ArrayList<ParcelItem> channels = new ArrayList<>();
            // Only the first 1000 channels of a larger group are sent. If the tapped channel is
            // not among them, or is not found, index 0 is sent: in a group of 1500, tapping the
            // 1200th channel starts at the first one.
            if(groupChannels.size() > 1000){
                for (int j = 0; j < 1000; j++) {
                    ParcelItem groupChannel = groupChannels.get(j);
                    channels.add(groupChannel);
                }
                i.putParcelableArrayListExtra("channels", channels);
                int index = groupChannels.indexOf(channel);
                if(index < 0) index = 0;
                i.putExtra("index", index < channels.size() ? index : 0);
            }else{
                i.putExtra("index", groupChannels.indexOf(channel));
                i.putParcelableArrayListExtra("channels", groupChannels);
            }

            try {
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
    /**
     * Requests a fresh interstitial. It is called at start, after each close and on resume when
     * none is loaded.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Back first closes an open search. Otherwise the activity finishes, and a loaded interstitial
     * shows only when rand is 1. rand is drawn from 0 to adFrequency-1, so an adFrequency of 5
     * gives a 1 in 5 chance, while an adFrequency of 1 always draws 0 and never shows one.
     */
    @Override
    public void onBackPressed() {
        if(searchView.isOpen()){
            searchView.closeSearch();
        }else{
            super.onBackPressed();
            int rand = new Random().nextInt(App.adFrequency);
            if(interstitialAd.isLoaded()){
                if(rand == 1 && !App.isProUser){
                    interstitialAd.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);
        // The flag is cleared at once, so the notice is scheduled only on the first opening. It
        // appears 4000 ms later, cannot be cancelled, and closes only through its button.
        if (App.getInstance().prefs.getBoolean("fist_time_channel_list_iptv", true)) {
            App.getInstance().prefs.edit().putBoolean("fist_time_channel_list_iptv", false).apply();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            ChannelsListActivity.this).create();
                    alertDialog.setTitle("Please wait...");
                    alertDialog.setCancelable(false);
                    alertDialog.setIcon(R.drawable.ic_action_watch_later);
                    alertDialog.setMessage(getString(R.string.waiting_time_channels_list));
                    // Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Showing Alert Message
                    alertDialog.show();

                }
            }, 4000);
        }
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Loading a new ad on close keeps one ready for the next chance to show it.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.channels_label));
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.adjustTintAlpha(0.0f);
        searchView.setShouldKeepHistory(false);
        // Filters groupChannels into visibleChannels by a case-insensitive substring match on the
        // name, so "bbc" matches "BBC One". Empty text restores the whole group. The result is
        // true only for empty text while a group is loaded; it is false when no group is loaded or
        // when text filters the grid.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                boolean handled = true;
                if(groupChannels.size() == 0){
                    handled = false;
                }else{
                    if(newText.trim().isEmpty()){

                        ChannelsListActivity.this.visibleChannels.clear();
                        ChannelsListActivity.this.visibleChannels.addAll(ChannelsListActivity.this.groupChannels);
                    }else{
                        handled = false;
                        ChannelsListActivity.this.visibleChannels.clear();
                        for (ParcelItem channel : groupChannels) {
                            if(channel.name.toLowerCase().contains(newText.toLowerCase())){
                                ChannelsListActivity.this.visibleChannels.add(channel);
                            }
                        }
                    }
                    ChannelsListActivity.this.adapter.notifyDataSetChanged();
                }

                return handled;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        loader = (ProgressBar)findViewById(R.id.loader);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        listView = (ListView)findViewById(R.id.listview);
        // Fits one grid column per 100 dp of screen width, rounded. A 1080 px wide screen at
        // density 2.625 is about 411 dp, which gives 4 columns.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;

        int numColumns = Math.round( dpWidth / 100 );
        GridLayoutManager layoutManager = new GridLayoutManager( this, numColumns );
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelAdapter(getBaseContext(), visibleChannels, this);
        recyclerView.setAdapter(adapter);
        // ArrayAdapter works on the groups list itself, so names added later appear after
        // notifyDataSetChanged.
        listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, R.id.rowTextView, groups);
        listView.setAdapter(listAdapter);
        listView.requestFocus();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectGroup(position);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.

        if(!App.isProUser){
            adView.loadAd(adRequest);

        }
        // A file is parsed synchronously inside onCreate; an address is loaded by the AsyncTask,
        // and the grid fills when it finishes.
        Boolean isFile = getIntent().getBooleanExtra("is_file", false);
        url = getIntent().getStringExtra("url");
        if(isFile){
            loadPlaylistFile(url);
        }else{
            new PlaylistLoader().execute(url);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channel_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the search bar; the item still goes to the superclass, whose result is returned.
        if(id == R.id.action_search) {
            searchView.openSearch();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Resumes the banner and closes any open search each time. The interstitial gets the same 1 in
     * adFrequency chance as on back, or a load request if none is ready; any exception is printed
     * and ignored before the superclass runs.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        if(searchView != null){
            searchView.activityResumed();
            searchView.closeSearch();
        }
        try{
            int rand = new Random().nextInt(App.adFrequency);
            if(interstitialAd.isLoaded()){
                if(rand == 1 && !App.isProUser){
                    interstitialAd.show();
                }
            }else{
                loadInterstitialAd();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onResume();
    }

}
