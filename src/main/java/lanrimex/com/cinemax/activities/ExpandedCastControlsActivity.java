/*
 * Expanded cast controller screen that adds a media route button to its menu. It also runs the
 * same repeating interstitial ad cycle as the player, timed by App.interstitialTimeout.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

/**
 * Full-screen expanded cast player controls, shown on top of the application.
 * Besides the inherited controller it shows interstitial ads on a timer.
 */

public class ExpandedCastControlsActivity extends ExpandedControllerActivity {

    InterstitialAd interstitialAd;
    CountDownTimer adTimer;

    private void requestAd(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loops by restarting itself in onFinish until onDestroy cancels it. onFinish reads
        // interstitialAd, which is assigned only below, so the first onFinish must not run before
        // then.
        adTimer = new CountDownTimer(App.interstitialTimeout, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if(interstitialAd.isLoaded()){
                    if(!App.getInstance().isProUser) {
                        interstitialAd.show();
                    }else{
                        requestAd();
                    }
                } else {
                    requestAd();
                }
                adTimer.start();
            }
        }.start();
        // A closed ad immediately triggers a request for the next one, and one is also requested
        // at startup.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestAd();
            }
        });
        requestAd();
    }

    @Override
    public void onDestroy() {
        if (adTimer != null) {
            // Cancelling stops the self-restarting loop so no ad is shown after the screen is
            // gone.
            adTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Adds this screen's menu and binds its media_route_menu_item entry as the cast route
        // button.
        getMenuInflater().inflate(R.menu.cast_menu_expanded, menu);
        CastButtonFactory
                .setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);

        return true;
    }
}
