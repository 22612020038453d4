/*
 * Activity that only shows the activity_fcmmessage layout; it sets up no other views or behavior.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import lanrimex.com.cinemax.R;

public class FCMMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcmmessage);
    }
}
