/*
 * Handles an FCM instance ID token refresh by storing the token and a per-install GUID in the app
 * preferences and reporting both to the backend with a GET request on the app's Volley queue.
 * onTokenRefresh sets "user_registered" to true before anything else. registerToken sets it back
 * to false only when the request fails, so the flag follows the outcome of the latest report.
 */
package lanrimex.com.cinemax.services;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.UUID;

import lanrimex.com.cinemax.App;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    // Marks the user as registered and sends the current token to the backend.
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        // Each step has its own try, so a failure while writing the flag still lets registration
        // run.
        try {
            App.getInstance().prefs.edit().putBoolean("user_registered", true).apply();
        }catch (Exception e){e.printStackTrace();}
        try {
            registerToken(refreshedToken);
        }catch (Exception e){e.printStackTrace();}

    }

    private void registerToken(String token) {
        // A new GUID is generated on every call but stored only when none is saved yet, so the
        // first GUID persists across token refreshes. The literal "null" default marks a missing
        // entry.
        String newGuid = UUID.randomUUID().toString();
        if(App.getInstance().prefs.getString("guid","null").equals("null")) {
            App.getInstance().prefs.edit().putString("guid", newGuid).apply();
        }
        App.getInstance().prefs.edit().putString("token_fcm", token).apply();
        // The guid is read back from preferences, so an earlier stored GUID takes precedence over
        // newGuid.
        String url = App.backendServer+"/projects/scripts/api/register_device_freeflix.php?token="+token+"&guid="+App.getInstance().prefs.getString("guid", newGuid);
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request undoes the flag set in onTokenRefresh; a successful response is
                // ignored.
                App.getInstance().prefs.edit().putBoolean("user_registered", false).apply();
            }
        });
        // The request is queued under the "MOVIES_FCM" tag through App.addRequest.
        App.getInstance().addRequest(sr, "MOVIES_FCM");

    }

}
