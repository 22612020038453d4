/*
 * Links a Trakt account through the browser OAuth flow inside a WebView. onCreate loads the
 * authorize page. The WebViewClient watches each page load, and once a page on the redirect
 * target's host and scheme has finished, it injects a script that hands the whole page to the
 * JsHtmlBridge. The bridge reads the page text as JSON and stores both tokens in preferences and
 * on the app's shared client. It then fetches the user's profile on a background task before
 * closing the screen. The relayLoaded flag is cleared on every page start and set when a relay
 * page finishes, and it decides whether the bridge accepts a call.
 */
package lanrimex.com.cinemax.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.User;
import com.uwetrottmann.trakt5.entities.UserSlug;
import com.uwetrottmann.trakt5.enums.Extended;

import org.jsoup.Jsoup;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class TracktActvity extends AppCompatActivity {
    WebView webView;
    LinearLayout loaderView;
    /**
     * The redirect_uri parameter of this URL is what isRelayPage compares pages against, so the
     * two stay linked.
     */
    String authUrl = "https://api.trakt.tv/oauth/authorize?response_type=code&client_id=YOUR_TRAKT_CLIENT_ID%20&redirect_uri=https://oauth-relay.example/projects/scripts/api/trakt/oauth";
    JsHtmlBridge htmlBridge;

    /**
     * Matches a page to the redirect target by host and scheme only, ignoring case. Path and query
     * are ignored, so any page on that host counts. A URL without a host never matches, and a
     * parsing failure yields false.
     */
    private boolean isRelayPage(String url) {
        try {
            Uri relay = Uri.parse(Uri.parse(authUrl).getQueryParameter("redirect_uri"));
            Uri page = Uri.parse(url);
            return relay.getHost() != null && relay.getScheme() != null
                    && relay.getHost().equalsIgnoreCase(page.getHost())
                    && relay.getScheme().equalsIgnoreCase(page.getScheme());
        } catch (Exception e) {
            return false;
        }
    }

    void loadAuthPage(String url){
        // File URL access is switched off while JavaScript stays on, because the call injected in
        // onPageFinished needs script.
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        htmlBridge = new JsHtmlBridge(this);
        // The bridge appears to pages as window.HtmlViewer, the name the injected script calls. It
        // is registered before loadUrl because WebView exposes added interfaces only from the next
        // page load on.
        webView.addJavascriptInterface(htmlBridge, "HtmlViewer");
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.webView.setWebViewClient(new TraktWebViewClient());
        this.webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackt_actvity);
        webView = (WebView) findViewById(R.id.webview);
        loaderView = (LinearLayout) findViewById(R.id.loader);
        loadAuthPage(authUrl);
    }

    /**
     * Turns the relay page's HTML into a stored login. parsed limits the work to at most one run
     * per bridge. It is set before parsing, so even a failed parse blocks later calls.
     */
    class JsHtmlBridge {
        private Context context;
        boolean parsed = false;
        boolean handled = false;
        /**
         * Declared volatile because the WebViewClient writes it on the UI thread while parseHTML
         * reads it on the bridge thread.
         */
        volatile boolean relayLoaded = false;

        JsHtmlBridge(Context c) {
            this.context = c;
        }

        @JavascriptInterface
        public void parseHTML(String html) {
            if(!parsed && relayLoaded) {
                parsed = true;
                // Jsoup's text drops the markup and keeps only the visible page text, which has to
                // be a JSON object holding both tokens.
                String json_text = Jsoup.parse(html).text().trim();
                try {
                    JSONObject json_data = new JSONObject(json_text);
                    String accessToken = json_data.getString("access_token");
                    String refreshToken = json_data.getString("refresh_token");
                    // An access token shorter than 5 characters counts as a failed login: an error
                    // toast shows and the screen closes.
                    if(accessToken != null && accessToken.length()>=5){
                        //ok user logged in
                        App.getInstance().prefs.edit().putBoolean("trakt_user_logged_in", true).apply();
                        App.getInstance().prefs.edit().putString("trakt_access_token", accessToken).apply();
                        App.getInstance().prefs.edit().putString("trakt_refresh_token", refreshToken).apply();
                        // The shared client gets the tokens at once, before the profile lookup
                        // below finishes.
                        App.getInstance().traktClient.accessToken(accessToken).refreshToken(refreshToken);

                        // The profile call blocks, so it runs on an AsyncTask. It yields null on
                        // any failure, and onPostExecute closes the screen either way.
                        new AsyncTask<String, Void, String>(){
                            @Override
                            protected String doInBackground(String... obj) {
                                TraktV2 traktV2 = new TraktV2(getString(R.string.trakt_client_id));
                                // insert access tokens from above
                                traktV2.accessToken(App.getInstance().prefs.getString("trakt_access_token",""));
                                traktV2.apiKey(getString(R.string.trakt_client_id));
                                traktV2.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token",""));
                                try {
                                    retrofit2.Response<User> response = traktV2.users().profile(UserSlug.ME, Extended.FULL).execute();
                                    if(response.isSuccessful()){
                                        String name = response.body().username;
                                        // A profile without images or avatar throws here and is
                                        // caught below, before the name or avatar is stored, so
                                        // the result is null.
                                        String avatar = response.body().images.avatar.full;
                                        App.getInstance().prefs.edit().putString("trakt_user_name", name).apply();
                                        App.getInstance().prefs.edit().putString("trakt_avatar", avatar).apply();
                                        EventBus.getDefault().post(App.LoginState.USER_LOGGED_IN);
                                        return name;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String name){
                                super.onPostExecute(name);
                                // Only a successful lookup greets the user, with the name
                                // upper-cased between two string resources.
                                if(name != null ){
                                    Toast.makeText(getBaseContext(), getString(R.string.hello_label)+ name.toUpperCase()+ getString(R.string.successfully_linked_trakt_tv_account_mess), Toast.LENGTH_LONG).show();
                                }
                                finish();
                            }
                        }.execute();
                    }else {
                        //no success
                        Toast.makeText(getBaseContext(), R.string.error_retry_later_mess, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    // Text that isn't a JSON object, or lacks either token, lands here. The page
                    // is shown again and the loader hidden, but parsed stays true, so this bridge
                    // won't parse a later page.
                    e.printStackTrace();
                    // The bridge runs off the UI thread, so the views are changed on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.VISIBLE);
                            loaderView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }


    /**
     * Drives the loader and the relay detection from the WebView's page lifecycle events.
     */
    public class TraktWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The loader hides on every finish, and it is shown again for the relay page while the
            // bridge parses.
            loaderView.setVisibility(View.GONE);
            if (isRelayPage(url)) {
                // Set before the script is injected, so parseHTML already sees it when the call
                // arrives.
                htmlBridge.relayLoaded = true;
                loaderView.setVisibility(View.VISIBLE);
                try {
                    // A javascript: URL runs the call in the current page, passing the page's HTML
                    // wrapped in html tags as one string.
                    webView.loadUrl("javascript:window.HtmlViewer.parseHTML ('<html>'+document.documentElement.innerHTML+'</html>');");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default lets the WebView load every navigation itself, including the
            // redirect to the relay page.
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (htmlBridge != null) {
                // Cleared on every new load, so parseHTML refuses calls until the next relay page
                // finishes.
                htmlBridge.relayLoaded = false;
            }
            loaderView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            try { //lets hide keyboard here
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden on each navigation; a failure here is only logged.
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
