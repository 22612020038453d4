/*
 * Shows one news item from intent extras: the title, a header image loaded by Picasso, and an HTML
 * body whose images load through HtmlHttpImageGetter. The screen hides the system bars and
 * reapplies them on each window focus gain. A banner ad loads for non-pro users.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tuyenmonkey.mkloader.MKLoader;

import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class NewsItemActiviity extends AppCompatActivity {

    HtmlTextView htmlText;
    ImageView imageView;
    TextView titleView;
    MKLoader loader;
    View decorView;
    private AdView adView;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_item_activiity);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        htmlText = (HtmlTextView) findViewById(R.id.html_text);
        titleView = (TextView) findViewById(R.id.title);
        imageView = (ImageView) findViewById(R.id.img);
        imageView.requestFocus();

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        decorView = getWindow().getDecorView();
        // Hides the status bar and lays content out behind it from the start; onWindowFocusChanged
        // sets the fuller flag value later.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        adView = (AdView) findViewById(R.id.ad_view);
        loader = (MKLoader) findViewById(R.id.loader);

        getIntent().getStringExtra("url");
        String img = getIntent().getStringExtra("img_url");
        String full_text = getIntent().getStringExtra("full_text");
        // A null or missing "full_text" extra goes straight to setHtml; images in the HTML are
        // fetched into the text view by the image getter.
        htmlText.setHtml(full_text, new HtmlHttpImageGetter(htmlText));


        String title = getIntent().getStringExtra("title");
        titleView.setText(title);
        try{
             // fit() waits until the ImageView has been measured, then centerCrop fills it. An
             // OutOfMemoryError while decoding is caught, so the header image is simply missing.
             Picasso.with(getBaseContext()).load(img).fit().centerCrop().into(imageView);

        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        // As in the other screens, the ad request is sent only for non-pro users, and any
        // exception is logged instead of thrown.
        try {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (!App.getInstance().isProUser) {
                adView.loadAd(adRequest);
            }
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
        // Scrolls back to the top after the content is filled in, so the title and image are what
        // the user sees first.
        scrollView.

                smoothScrollTo(0, 0);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, so the full-screen state returns after a
        // dialog or system panel has taken focus.
        if (hasFocus) {
            // immersive sticky full screen
            decorView.setSystemUiVisibility(5894);
        }
    }


}
