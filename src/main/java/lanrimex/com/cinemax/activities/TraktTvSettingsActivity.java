package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.greenrobot.eventbus.EventBus;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

/**
 * The Trakt options: check-in or mark watched, the networks a check-in is shared to, favorites
 * added to the collection; and signing out.
 */
public class TraktTvSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trakt_settings);
        bind(R.id.switch_check_me_in, "check_me_in", true);
        bind(R.id.switch_sync_watched, "sync_watched_list_on", true);
        bind(R.id.switch_facebook, "facebook_on", true);
        bind(R.id.switch_twitter, "twitter_on", true);
        bind(R.id.switch_tumblr, "tumblr_on", true);
        bind(R.id.switch_add_favorites, "add_favorites_on", true);
        bind(R.id.switch_add_favorites_shows, "add_favorites_on_shows", false);
        findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getInstance().prefs.edit().putBoolean("trakt_user_logged_in", false)
                        .remove("trakt_access_token").remove("trakt_refresh_token").remove("trakt_user_name").apply();
                App.getInstance().traktClient.accessToken("");
                App.getInstance().traktClient.refreshToken("");
                EventBus.getDefault().post(App.LoginState.USER_LOGGED_OUT);
                finish();
            }
        });
    }

    /** A switch shows its pref (with the default App reads it with) and stores each change. */
    private void bind(int id, final String pref, boolean byDefault) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(App.getInstance().prefs.getBoolean(pref, byDefault));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                App.getInstance().prefs.edit().putBoolean(pref, checked).apply();
                // the movies watched here so far go to the Trakt history, once
                if (checked && pref.equals("sync_watched_list_on")) App.getInstance().syncMoviesHistory();
            }
        });
    }
}
