/*
 * Plays one link in BetterVideoPlayer or, when a Cast session exists, hands it to the cast device.
 * onCreate reads the intent's link list, episode list, caption and start link, then calls play.
 * play is the single entry point: it records the current url and chooses local playback or
 * casting. Player callbacks drive the rest: onPrepared hides the spinner and reports the title to
 * Trakt, and onError steps to the next link in streams. onCompletion either looks up the next
 * episode through loadEpisode or closes. EventBus events hide the controls and apply subtitles
 * once they are ready, and onDestroy undoes the EventBus and cast registrations.
 */
package lanrimex.com.cinemax.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.subtitle.CaptionsView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.helpers.DpadMapper;
import lanrimex.com.cinemax.helpers.SubtitleResult;
import lanrimex.com.cinemax.model.KeyValue;
import lanrimex.com.cinemax.model.KeyedEntry;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.ParcelLink;

/**
 * The built-in player of a direct link ("url"), with the other links of the same title ("uris",
 * the chosen one at "index") to switch to, its captions ("cap") and the subtitles that
 * SubWebServerService serves. Trakt hears of the title ("movie", "episode_number") as it plays. A series page may
 * hand the season's "episodes" (the one playing at "episode_index") and the site's "token": the next one plays at the end.
 * With a Cast session (or one that starts during play) the link plays on the device, with the title
 * ("title_simple") and posters ("img_url", "BIG_POSTER_URL"), as the other players cast it.
 */
public class PlayerActivity extends AppCompatActivity implements BetterVideoCallback {
    public static final String TAG = PlayerActivity.class.getSimpleName();

    /**
     * Posted on EventBus to make the player hide its controls.
     */
    public enum ControlsVisibility { HIDE }

    BetterVideoPlayer player;
    ProgressBar loader;
    /**
     * The title's alternative links and the index of the one playing; onError and playEpisode move
     * the index.
     */
    ArrayList<KeyValue> streams;
    int streamIndex;
    /** The season's episodes that a series page hands, and the one playing. */
    ArrayList<ParcelLink> episodes;
    int episodeIndex;
    /**
     * Turns key events into the direction codes that onKeyDown switches on.
     */
    DpadMapper keyMapper = new DpadMapper();
    /**
     * The last link passed to play, kept so a cast session that starts later can take over the
     * same link.
     */
    String url;
    private CastSession castSession;
    private SessionManager sessionManager;
    private CastSessionListener castSessionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = (BetterVideoPlayer) findViewById(R.id.player);
        loader = (ProgressBar) findViewById(R.id.loader);
        // onDestroy unregisters this, so the bus keeps no reference to a closed activity.
        EventBus.getDefault().register(this);
        player.setCallback(this);
        // CastContext setup can throw where Cast is unavailable. The catch then leaves castSession
        // null, so play uses the local player, and onDestroy checks sessionManager for null.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
            castSessionListener = new CastSessionListener();
            sessionManager.addSessionManagerListener(castSessionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.setHideControlsOnPlay(true);
        player.setHideControlsDuration(App.maxServerIndex);
        player.getToolbar().setTitle(getIntent().getStringExtra("title"));
        player.getToolbar().inflateMenu(R.menu.menu_player_simple);
        player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_captions) showSubtitleDialog();
                else if (item.getItemId() == R.id.action_close) finish();
                return false;
            }
        });
        // Either list may be absent from the intent.
        streams = getIntent().getParcelableArrayListExtra("uris");
        streamIndex = getIntent().getIntExtra("index", 0);
        episodes = getIntent().getParcelableArrayListExtra("episodes");
        episodeIndex = getIntent().getIntExtra("episode_index", 0);
        String caption = getIntent().getStringExtra("cap");
        // Only captions starting with "http" are loaded here, parsed as SubRip.
        if (caption != null && caption.startsWith("http")) {
            player.setCaptions(Uri.parse(caption), CaptionsView.CMime.SUBRIP);
        }
        String url = getIntent().getStringExtra("url");
        // Without a "url" extra nothing plays until something else calls play.
        if (url != null) play(url);
    }

    void play(String url) {
        // The url is stored before the branch so the cast listener can cast it later. With a
        // session, the local player never gets the source and the spinner stays hidden.
        this.url = url;
        if (castSession != null) {
            castVideo(url);
            return;
        }
        loader.setVisibility(View.VISIBLE);
        player.setSource(Uri.parse(url));
    }

    /** Casts the link with the intent's title and posters, as the web player does, then opens the cast controls. */
    void castVideo(String videoLink) {
        // Pausing first stops the local player from running alongside the cast device.
        player.pause();
        WebPlayerActivity.castVideo(this, castSession, videoLink);
    }

    /** A device picked during play takes the link that plays. */
    private class CastSessionListener implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            // The session is read again from the manager rather than taken from the callback
            // argument. Casting starts only if a link has been played and the activity is not
            // finishing.
            castSession = sessionManager.getCurrentCastSession();
            if (url != null && !isFinishing()) castVideo(url);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            // Later play calls return to the local player.
            castSession = null;
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }
    }

    /** Plays the link at that position of the title's links (the season is not used here). */
    public void playEpisode(int episode, int season) {
        // A missing list or an index past its end leaves playback as it is.
        if (streams == null || episode >= streams.size()) return;
        streamIndex = episode;
        play(streams.get(episode).value);
    }

    void showSubtitleDialog() {
        // App keeps this shared list. Each row shows the entry's image field and key joined by " |
        // ".
        final ArrayList<KeyedEntry> subtitles = App.getInstance().subtitles;
        if (subtitles.isEmpty()) {
            Toast.makeText(this, R.string.no_sub_avail_label, Toast.LENGTH_LONG).show();
            return;
        }
        CharSequence[] names = new CharSequence[subtitles.size()];
        for (int i = 0; i < names.length; i++) names[i] = subtitles.get(i).image + " | " + subtitles.get(i).key;
        new AlertDialog.Builder(this).setTitle(R.string.select_sub_label).setItems(names, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                KeyedEntry sub = subtitles.get(which);
                // The download runs in the background; the SubtitleResult event applies the
                // subtitle once it is ready.
                App.getInstance().downloadSubtitleInBackground(sub.id, sub.url, sub);
            }
        }).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ControlsVisibility event) {
        if (event == ControlsVisibility.HIDE) player.hideControls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubtitleResult result) {
        if (result.status == SubtitleResult.SubtitleStatus.SUB_READY) {
            // Ready subtitles are read back from App's local server on App.subWebServerPort at
            // path /sub, as SubRip.
            player.setCaptions(Uri.parse("http://localhost:" + App.subWebServerPort + "/sub"), CaptionsView.CMime.SUBRIP);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Case 1 seeks back 20 s and case 2 forward 20 s (20 * 1000 ms). Case 4 shows the controls
        // and case 5 toggles play and pause; other codes get the default handling.
        switch (keyMapper.getDirection(event)) {
            case 1:
                player.seekTo(player.getCurrentPosition() - 20 * 1000);
                return true;
            case 2:
                player.seekTo(player.getCurrentPosition() + 20 * 1000);
                return true;
            case 4:
                player.showControls();
                return true;
            case 5:
                if (player.isPlaying()) player.pause();
                else player.start();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Any exception from endCheckin is logged, so super.onStop still runs.
            App.getInstance().endCheckin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The cast listener exists only if Cast setup succeeded, hence the null checks.
        if (sessionManager != null && castSessionListener != null) sessionManager.removeSessionManagerListener(castSessionListener);
        player.reset();
        super.onDestroy();
    }

    @Override
    public void onStarted(BetterVideoPlayer player) {
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {
    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {
        loader.setVisibility(View.GONE);
        MediaItem movie = (MediaItem) getIntent().getSerializableExtra("movie");
        // With an episode list, the number sent is episodeIndex + 1 (index 0 reports episode 1);
        // otherwise it is the "episode_number" extra, default 1.
        if (movie != null) App.getInstance().syncWatchedState(movie, episodes != null ? episodeIndex + 1 : getIntent().getIntExtra("episode_number", 1));
    }

    @Override
    public void onBuffering(int percent) {
    }

    /** A link that fails gives way to the next link of the title, if there is one. */
    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        loader.setVisibility(View.GONE);
        Toast.makeText(this, R.string.player_failed_load_movie_switch_another_source_or_change_server_mess, Toast.LENGTH_LONG).show();
        // Each failure moves one step: with three links, a failure at index 0 plays index 1. If
        // index 2 fails, only the toast shows.
        if (streams != null && streamIndex + 1 < streams.size()) playEpisode(streamIndex + 1, 0);
    }

    /** At the end of an episode the next one of the season plays; anything else closes the player. */
    @Override
    public void onCompletion(BetterVideoPlayer player) {
        if (episodes != null && episodeIndex + 1 < episodes.size()) loadEpisode(episodeIndex + 1);
        else finish();
    }

    /** Asks the series site's embeds for an episode's direct stream, as the series page does, and plays it. */
    void loadEpisode(final int index) {
        // A provider containing "cartoonhd" uses the cartoonHd base and path, and any other uses
        // the flixanity one. The intent must carry "movie" here, since getProvider is called on it
        // directly.
        String url = App.flixanityBase + "/" + App.flixanityEmbedsPath;
        if (((MediaItem) getIntent().getSerializableExtra("movie")).getProvider().contains("cartoonhd"))
            url = App.cartoonHdBase + "/" + App.cartoonHdEmbedsPath;
        App.getInstance().addRequest(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject embeds = new JSONObject(response);
                    // Embeds are scanned in key order, and the first whose type contains "google"
                    // or "blogspot" is used. Its iframe src, with backslashes removed, is the link
                    // played.
                    for (Iterator<String> keys = embeds.keys(); keys.hasNext(); ) {
                        JSONObject embed = embeds.getJSONObject(keys.next());
                        if (!embed.getString("type").contains("google") && !embed.getString("type").contains("blogspot")) continue;
                        // episodeIndex changes only once a usable embed is found, so a failed
                        // lookup leaves the index as it was.
                        episodeIndex = index;
                        player.getToolbar().setTitle(episodes.get(index).name);
                        play(Jsoup.parse(embed.getString("embed")).getElementsByTag("iframe").attr("src").replace("\\", ""));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when no embed matched or the JSON failed to parse, so the player closes.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // POST form fields: the action name, the episode's url as "idEl", and the intent's
                // "token".
                Map<String, String> params = new HashMap<>();
                params.put("action", "getEpisodeEmb");
                params.put("idEl", episodes.get(index).url);
                params.put("token", getIntent().getStringExtra("token"));
                return params;
            }
        }, "IS_EPISODE");
    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
    }
}
