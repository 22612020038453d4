/*
 * Reads a TimedItem from the intent and shows its url as a bare title. If a Cast session is
 * active, it posts a PLAY_MOVIE CastRequest on EventBus carrying the item's name. It then asks the
 * session's remote media client to load the /movie path of the local web server at this device's
 * Wi-Fi address. Without a session the activity finishes at once and nothing is posted.
 */
package lanrimex.com.cinemax.activities;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.greenrobot.eventbus.EventBus;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.helpers.CastRequest;
import lanrimex.com.cinemax.model.TimedItem;

/**
 * Plays a download ("dl") on the Cast device: the local file server serves the file, and the
 * device is told to play it from there.
 */
public class VideoCastPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TimedItem item = (TimedItem) getIntent().getSerializableExtra("dl");
        TextView title = new TextView(this);
        title.setText(item.getUrl());
        setContentView(title);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        if (session == null) {
            finish();
            return;
        }
        CastRequest request = new CastRequest();
        request.action = CastRequest.Action.PLAY_MOVIE;
        // The request carries the item's name; the url is used only as the displayed and cast
        // title.
        request.url = item.getName();
        EventBus.getDefault().post(request);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String address = "http://" + Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress()) + ":" + App.subWebServerPort + "/movie";
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, item.getUrl());
        // Loads it as a buffered video/mp4 stream that starts playing at once (autoplay true) from
        // position 0.
        session.getRemoteMediaClient().load(new MediaInfo.Builder(address).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4").setMetadata(metadata).build(), true, 0);
    }
}
