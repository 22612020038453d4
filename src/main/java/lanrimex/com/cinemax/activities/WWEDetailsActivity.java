/*
 * Shows a title's poster and name, loads the page URL from the intent into a Crosswalk web view,
 * and scrapes that page with injected JavaScript for two things. The first is the number of links
 * in the episode list, shown as a grid of "PART n" entries. The second is a player id taken from
 * the page's scripts. The inner ResourceClient counts the script results still outstanding and
 * runs finishLoad only once both results are back and the page has finished loading, with the
 * outer loadDone flag keeping it to one run. Tapping a part, or finding an id with no parts, opens
 * PlayerActivityWWE with the id, a 1-based part number and the part count; if no id is found, a
 * not-available toast is shown instead.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.apache.commons.lang3.StringEscapeUtils;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class WWEDetailsActivity extends AppCompatActivity {

    ImageView posterView;
    TextView titleText;
    ProgressBar loader;
    XWalkView webView;
    GridView gridView;
    ArrayAdapter<String> adapter;
    /**
     * Backs the grid adapter directly, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    ArrayList<String>parts = new ArrayList<>();
    /**
     * An empty string means no id has been found yet; every check on it tests its length.
     */
    String playerId = "";
    /**
     * Attaches a fresh ResourceClient before loading, so its counters and page-loaded flag start
     * from zero for this URL; parts is cleared so the scraper's only-when-empty checks let it fill
     * the list.
     */
    void loadPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new ResourceClient( webView));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        parts.clear();
        webView.loadUrl(url);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwedetails);
        webView = (XWalkView) findViewById(R.id.webview);
        titleText = (TextView) findViewById(R.id.series_title_text);

        loader = (ProgressBar) findViewById(R.id.loader);

        posterView  = (ImageView)findViewById(R.id.poster_back);
        final String img = getIntent().getStringExtra("poster");

        try {
                // Picasso loads asynchronously and fit() sizes the image to the view; a failure
                // while starting the load is logged and the screen carries on without a poster.
                Picasso.with(getBaseContext()).load(img).fit().centerCrop().into(posterView);


        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        gridView = (GridView) findViewById(R.id.listview);
        adapter = new ArrayAdapter<String>(this, R.layout.simple_row_wwe, R.id.rowTextView, parts);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(WWEDetailsActivity.this, PlayerActivityWWE.class);
                // playerId is read at click time, so it holds whatever the scraper stored by then.
                intent.putExtra("id", "" + playerId);
                // Grid positions start at 0 while the player's part numbers start at 1, so with
                // three parts tapping the first cell sends part 1 and size 3.
                intent.putExtra("part", position + 1);
                intent.putExtra("size", parts.size());
                startActivity(intent);
            }
        });

        titleText.setText(getIntent().getStringExtra("title"));
        loadPage(getIntent().getStringExtra("url"));
    }


    class ResourceClient extends XWalkResourceClient {
        public ResourceClient(XWalkView view) {
            super(view);
        }

        boolean handled = false;
        /**
         * Each scrape adds 2, one for each evaluateJavascript call, and each result callback
         * subtracts 1, so finishLoad waits until the count is back to zero.
         */
        int pendingCallbacks = 0;
        /**
         * Set by onLoadFinished; finishLoad needs it together with no pending callbacks.
         */
        boolean pageLoaded = false;

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);


            // Scrapes only while the parts or the id are still missing, so a later frame load
            // after both are known does nothing.
            if(parts.size() <=0 || playerId.length() <= 0) {
                // Both callbacks are counted before either script is queued, so the first result
                // to come back cannot drop the count to zero while the other is still pending.
                pendingCallbacks += 2;
                // one "PART n" entry per link in the episode list
                webView.evaluateJavascript("document.getElementById('list-eps').outerHTML", new ValueCallback() {
                    private void addParts(String html){
                        // The 100-character minimum skips null or near-empty results, such as when
                        // the list element is absent, and the size check keeps a second frame's
                        // result from adding duplicate parts.
                        if(html != null && html.length() >= 100 && parts.size() <= 0) {
                            try {
                                // The value comes back as an escaped string literal; unescapeJava
                                // restores the quotes and newlines so jsoup sees real markup, and
                                // a malformed escape abandons this result.
                                html = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }


                            // Only the count of anchors matters; their targets and text are never
                            // read.
                            Elements elems = org.jsoup.Jsoup.parse(html).getElementsByTag("A");
                            for(Element el : elems){

                                // Numbering follows the list size, so three anchors give PART 1,
                                // PART 2 and PART 3.
                                int pos  = parts.size() + 1;
                                String name = "PART " + (pos);
                                parts.add(name);
                            }
                            // The grid replaces the loader only when at least one part was found;
                            // otherwise the loader stays until finishLoad decides.
                            if(parts.size() > 0 ){
                                loader.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                                gridView.requestFocus();
                            }
                        }
                    }
                    @Override public void onReceiveValue(Object html) {
                        addParts((String)html);
                        // Decremented after parsing, so finishLoad sees the updated parts list.
                        pendingCallbacks--;
                        finishLoad();
                    }
                });
                // the player id is the first argument of load_player(...) in the page scripts
                webView.evaluateJavascript("(function()\n" +
                        "{\n" +
                        "    var val = '';\n" +
                        "  var x = document.getElementsByTagName('SCRIPT');\n" +
                        "  for(var i=0; i<x.length; i++)\n" +
                        "    {\n" +
                        "      val = val + x[i].outerHTML;\n" +
                        "    }\n" +
                        "    return val;\n" +
                        "\n" +
                        "})()", new ValueCallback() {
                    private void parsePlayerId(String html){
                            if(html != null && html.length() >= 100 && playerId.length() <= 0) {
                                try {
                                    html = StringEscapeUtils.unescapeJava(html);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }


                                Elements elems = org.jsoup.Jsoup.parse(html).getElementsByTag("script");
                                if(elems.size() >= 1 ){
                                    for(Element el : elems) {

                                        // For script text containing load_player('abc123', 2), the
                                        // text after the first "load_player(" is cut at its first
                                        // comma, giving 'abc123', and removing parentheses and
                                        // quotes leaves abc123.
                                        if(el.data().contains("load_player(")){
                                            try {
                                                String firstArgument = el.data().split("load_player\\(")[1].trim().split(",")[0];
                                                // Candidates of 2 characters or fewer, or 20 or more
                                                // with quotes still included, are skipped and the
                                                // next script is tried.
                                                if(firstArgument.length() <= 2 || firstArgument.length() >=20) continue;
                                                firstArgument = firstArgument.replace("(","").replace("'", "").trim();
                                                playerId = firstArgument;
                                                break;
                                            }
                                            catch (Exception e){
                                                // A split that leaves nothing after the marker
                                                // throws an index error; it is logged and the loop
                                                // moves on to the next script.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                            }
                    }
                    @Override public void onReceiveValue(Object html) {
                        parsePlayerId((String)html);
                        pendingCallbacks--;
                        finishLoad();
                    }
                });

            }
        }


        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // Page completion alone does not end loading; finishLoad also waits for both script
            // results.
            pageLoaded = true;
            finishLoad();
        }

        /**
         * Called from each script callback and from onLoadFinished, so whichever of those events
         * comes last passes the check. loadDone belongs to the activity, so it stays set even when
         * loadPage installs a new client.
         */
        private void finishLoad() {
            if(!loadDone && pageLoaded && pendingCallbacks <= 0){

                if(webView != null){
                    // Navigation happens before the result checks, so the web view leaves the
                    // scraped page whichever branch follows.
                    webView.loadUrl(App.getInstance().fooLink);
                }
                // A page with a player id but no episode list is treated as a single part, handed
                // straight to the player, and this screen is closed.
                if(parts.size() == 0 && playerId.length() > 0 ){
                    Intent intent = new Intent(WWEDetailsActivity.this, PlayerActivityWWE.class);
                    intent.putExtra("id", "" + playerId);
                    intent.putExtra("part", 1);
                    intent.putExtra("size", 1);
                    startActivity(intent);
                    finish();
                }
                adapter.notifyDataSetChanged();
                // Without an id nothing can play, so the loader is hidden and the user is told,
                // even if parts were listed.
                if(playerId.length() < 1){
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), getString(R.string.show_not_avail_label), Toast.LENGTH_LONG).show();
                }
                // Set last, so later load events, including those from the navigation above, skip
                // this block.
                loadDone = true;
            }
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
    }
    boolean loadDone = false;
}
