package lanrimex.com.cinemax.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The built-in player of a direct link.
 */
public class PlayerActivity extends AppCompatActivity {
    public static final String TAG = PlayerActivity.class.getSimpleName();

    public enum ControlsVisibility { HIDE }
}
