/*
 * Links a Trakt account with the device-code flow. onCreate asks for a device code, and the reply
 * sets the code, poll interval and expiry, shows the user code and starts a timer that finishes
 * once per interval. Each timer finish calls pollForToken and takes one interval off the remaining
 * time, stopping with a timeout once that drops below zero. A token reply is handled on a
 * background task that stores both tokens and loads the profile. On success it sets authorized,
 * which makes later polls do nothing, then closes the screen and cancels the timer.
 */
package lanrimex.com.cinemax.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tuyenmonkey.mkloader.MKLoader;
import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.User;
import com.uwetrottmann.trakt5.entities.UserSlug;
import com.uwetrottmann.trakt5.enums.Extended;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class TraktActivationActivity extends AppCompatActivity {
    /**
     * deviceCode is sent with every poll, while userCode is only shown on screen.
     */
    String userCode, deviceCode;
    TextView codeText;
    MKLoader loader;
    LinearLayout codeLayout;
    /**
     * Time left before the device code expires, in milliseconds, reduced by one poll interval per
     * timer round.
     */
    int remainingMillis;
    int pollIntervalSeconds;
    CountDownTimer countDownTimer;
    /**
     * Set once the profile lookup succeeds; pollForToken checks it first and sends nothing
     * afterwards.
     */
    boolean authorized = false;

    /**
     * POSTs the client id to the device code endpoint. If the JSON body can't be built, nothing is
     * sent.
     */
    void requestDeviceCode(){
        JSONObject params = null;
        try {
            params = new JSONObject("{\n" +
                    "    \"client_id\": \"YOUR_TRAKT_CLIENT_ID\"\n" +
                    "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(params != null) {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    "https://api.trakt.tv/oauth/device/code", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String remoteDeviceCode = response.getString("device_code");
                                String remoteUserCode = response.getString("user_code");
                                // expires_in and interval are in seconds. expires_in is converted
                                // to milliseconds for the countdown, so 600 gives 600000.
                                int remoteExpiresIn = response.getInt("expires_in");
                                int remotePollInterval = response.getInt("interval");

                                deviceCode = remoteDeviceCode;
                                userCode = remoteUserCode;
                                pollIntervalSeconds = remotePollInterval;
                                remainingMillis = remoteExpiresIn*1000;

                                codeText.setText(""+userCode);
                                loader.setVisibility(View.GONE);
                                codeLayout.setVisibility(View.VISIBLE);
                                // The timer starts only after all the fields above are set, since
                                // each round reads the interval, the remaining time and the device
                                // code.
                                startCountdown();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }catch (Exception ex){}
                        }
                    }, new Response.ErrorListener() {
                // A failed request leaves the loader showing and no timer running.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // add headers <key,value>
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            App.getInstance().getRequestQueue().add(jsonObjReq);
            }
    }

    /**
     * Sends one token request for the current device code, and does nothing once authorized is
     * set.
     */
    void pollForToken(){
        if(!authorized) {
            // The body is built as text with deviceCode placed between quotes, then parsed. A
            // parse failure skips this round.
            String reqBody = "{\n" +
                    "    \"code\": \"" + deviceCode + "\",\n" +
                    "    \"client_id\": \"YOUR_TRAKT_CLIENT_ID\",\n" +
                    "    \"client_secret\": \"YOUR_TRAKT_CLIENT_SECRET\"\n" +
                    "}";
            JSONObject params = null;
            try {
                params = new JSONObject(reqBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (params != null) {
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                        "https://api.trakt.tv/oauth/device/token", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Storing the tokens and the blocking profile call run on an
                                    // AsyncTask that uses the response captured from this
                                    // listener.
                                    new AsyncTask<String, Void, Boolean>(){
                                        @Override
                                        protected Boolean doInBackground(String... strings) {
                                            try {
                                                // A reply lacking either token throws into the catch
                                                // below and leaves authorized false, so the timer
                                                // keeps polling.
                                                String accessToken = response.getString("access_token");
                                                String refreshToken = response.getString("refresh_token");
                                                App.getInstance().prefs.edit().putString("trakt_access_token", accessToken).apply();
                                                App.getInstance().prefs.edit().putString("trakt_refresh_token", refreshToken).apply();
                                                // Tokens reach preferences and the shared client
                                                // before the profile lookup, so they stay stored
                                                // even if that lookup fails.
                                                App.getInstance().traktClient.accessToken(accessToken).refreshToken(refreshToken);

                                                TraktV2 traktV2 = new TraktV2(getString(R.string.trakt_client_id));
                                                traktV2.accessToken(accessToken);
                                                traktV2.refreshToken(refreshToken);
                                                traktV2.apiKey(getString(R.string.trakt_client_id));//API KEY
                                                retrofit2.Response<User> userResponse = traktV2.users().profile(UserSlug.ME,Extended.FULL).execute();
                                                if(userResponse.isSuccessful()){
                                                    String userName = userResponse.body().username;
                                                    String userAvatar = userResponse.body().images.avatar.full;
                                                    App.getInstance().prefs.edit().putString("trakt_user_name", userName).apply();
                                                    App.getInstance().prefs.edit().putString("trakt_avatar", userAvatar).apply();
                                                    App.getInstance().prefs.edit().putBoolean("trakt_user_logged_in", true).apply();
                                                    //lets fire the event to update if user has just changed
                                                    EventBus.getDefault().post(App.LoginState.USER_LOGGED_IN);
                                                    // authorized is set before finish and the cancel, so
                                                    // any later timer round sends nothing.
                                                    authorized = true;
                                                    finish();
                                                    countDownTimer.cancel();
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            return true;
                                        }
                                    }.execute();
                                } catch (Exception e) {
                                }
                            }
                        }, new Response.ErrorListener() {
                    // A non-2xx reply, such as while the code has not been approved yet, arrives
                    // here. Nothing is done, and the next timer round polls again.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        // add headers <key,value>
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };
                App.getInstance().getRequestQueue().add(jsonObjReq);
            }
        }
    }

    /**
     * One round lasts a full poll interval, and only onFinish acts. With interval 5 and expires_in
     * 600, the remaining 600000 ms drop by 5000 per round and reach 0 after 120 rounds, which
     * still restarts the timer. They go below zero on round 121, so 121 polls are sent before the
     * timeout.
     */
    void startCountdown(){
        countDownTimer = new CountDownTimer(pollIntervalSeconds*1000,1000){
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                pollForToken();
                remainingMillis = remainingMillis - pollIntervalSeconds*1000;
                // Cancel and finish end the loop; otherwise the same timer restarts for the next
                // round.
                if(remainingMillis<0){
                    countDownTimer.cancel();
                    Toast.makeText(getBaseContext(), "Time out", Toast.LENGTH_LONG).show();
                    finish();
                }else
                countDownTimer.start();
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onBackPressed() {
        // super closes the screen. The cancel follows in a try because the timer is still null
        // when no device code reply has arrived.
        super.onBackPressed();
        try {
            countDownTimer.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trakt_activation);
        codeLayout = (LinearLayout) findViewById(R.id.main_content);
        loader = (MKLoader) findViewById(R.id.loader);
        codeText = (TextView) findViewById(R.id.activation_code_text);
        requestDeviceCode();
    }
}
