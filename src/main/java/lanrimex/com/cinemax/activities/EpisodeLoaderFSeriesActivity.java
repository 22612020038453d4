/*
 * Finds the video address for a series episode by loading the page given in the "url" extra in a
 * JavaScript-enabled XWalkView and reading the rendered HTML after each frame load and page
 * finish. The first iframe's src is stored in resultUrl, and a LoadResult is posted over EventBus.
 * onMessageEvent reacts to SUCCESS by syncing watched state and opening WebPlayerActivity with
 * that URL. On both SUCCESS and ERROR it clears the cache, points the view at a backend page and
 * finishes. playerLaunched stops later callbacks from acting again.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.ValueCallback;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.model.MediaItem;

public class EpisodeLoaderFSeriesActivity extends  AppCompatActivity {

	XWalkView webView;
	View decorView;
	public enum LoadResult {SUCCESS, ERROR}
	/**
	 * Written by the resource client just before it posts SUCCESS, and read by onMessageEvent.
	 */
	String resultUrl = "";
	boolean playerLaunched = false;
	/**
	 * The resource client is set before loadUrl so the first load's callbacks reach it.
	 */
	void loadPage(final String url)
	{
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setResourceClient(new FrameWatchClient(webView));
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		if(webView!=null)
			webView.loadUrl(url);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_episode_loader_fseries);
		decorView = getWindow().getDecorView();
		resultUrl = "";
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		webView = (XWalkView)findViewById(R.id.webview);


		// Registered before the page loads, so results the client posts always find this
		// subscriber.
		EventBus.getDefault().register(this);
		loadPage(getIntent().getStringExtra("url"));
	}
	/**
	 * Frame loads and the page finish both run the same HTML check. retried is shared between
	 * them, giving one extra chance when the first iframe's src is too short.
	 */
	class FrameWatchClient extends XWalkResourceClient {
		boolean retried = false;
		public FrameWatchClient(XWalkView view) {
			super(view);
		}
		@Override
		public void onDocumentLoadedInFrame(XWalkView view, final long frameId) {
			if(webView==null)
				return;
			webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback() {
						public void processPageHtml(String html) {
							// Takes the src of the first iframe of the rendered page
							if(playerLaunched || html == null || html.length() < 10000){
								return;
							}
							try {
								html = StringEscapeUtils.unescapeJava(html);
							}catch (Exception e){
								e.printStackTrace();
								return;
							}
							org.jsoup.select.Elements links = org.jsoup.Jsoup.parse(html).getElementsByTag("iframe");
							if(links.size() < 1){
								try {
									EventBus.getDefault().post(LoadResult.ERROR);
								}catch (Exception e){e.printStackTrace();}
							}else{
								String videoSrc = links.get(0).attr("src");
								// jsoup returns an empty string for a missing attribute. A src of
								// 10 characters or fewer sets retried the first time and posts
								// ERROR the second time.
								if(videoSrc == null || videoSrc.length() <= 10){
									if(retried) {
										try {
											EventBus.getDefault().post(LoadResult.ERROR);
										}catch (Exception e){e.printStackTrace();}
										return;
									}else{
										retried = true;
										return;
									}
								}
								if(videoSrc.startsWith("//"))
									videoSrc = videoSrc.replace("//","http://");

								resultUrl = videoSrc;
								try {
									EventBus.getDefault().post(LoadResult.SUCCESS);
								} catch (Exception e){ e.printStackTrace(); }

					}
				}

				@Override
				public void onReceiveValue(Object value) {
					processPageHtml((String) value);
				}
			});
			super.onDocumentLoadedInFrame(view, frameId);
		}

		@Override
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view, url);
			if(webView==null)
				return;
			// Runs the same check as onDocumentLoadedInFrame once the whole page has finished
			// loading.
			webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback() {
						public void processPageHtml(String html) {
							// Takes the src of the first iframe of the rendered page
							if(playerLaunched || html == null || html.length() < 10000){
								return;
							}
							try {
								html = StringEscapeUtils.unescapeJava(html);
							}catch (Exception e) {
								e.printStackTrace();
								return;
							}
							org.jsoup.select.Elements links = org.jsoup.Jsoup.parse(html).getElementsByTag("iframe");
							if(links.size() < 1){
								try {
									EventBus.getDefault().post(LoadResult.ERROR);
								}catch (Exception e){e.printStackTrace();}
							}else{
								String videoSrc = links.get(0).attr("src");
								if(videoSrc == null || videoSrc.length() <= 10){
									if(retried) {
										try {
											EventBus.getDefault().post(LoadResult.ERROR);
										}catch (Exception e){e.printStackTrace();}
										return;
									}else{
										retried = true;
										return;
									}
								}
								if(videoSrc.startsWith("//"))
									videoSrc = videoSrc.replace("//","http://");
								resultUrl = videoSrc;
								try {
									EventBus.getDefault().post(LoadResult.SUCCESS);
								} catch (Exception e){ e.printStackTrace(); }
							}

					}

					@Override
					public void onReceiveValue(Object value) {
						processPageHtml((String) value);
					}
				});
		}

		@Override
		public void onLoadStarted(XWalkView view, String url) {
			super.onLoadStarted(view, url);
		}

	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(LoadResult o) {
		if(o == LoadResult.SUCCESS){
			if(playerLaunched)
				return;
			try{
				// A failed sync is only logged, so playback still starts; episode_number defaults
				// to 1.
				App.getInstance().syncWatchedState( ((MediaItem)getIntent().getSerializableExtra("movie")), getIntent().getIntExtra("episode_number",1));
			}catch (Exception e){ e.printStackTrace(); }

			Intent playerIntent = new Intent(EpisodeLoaderFSeriesActivity.this, WebPlayerActivity.class);
			playerIntent.putExtra("url", resultUrl);
			playerIntent.putExtra("type","serie");
			playerIntent.putExtra("img_url",getIntent().getStringExtra("img_url"));
			playerIntent.putExtra("title",getIntent().getStringExtra("title"));
			startActivity(playerIntent);
			// Set right after the player starts, so HTML callbacks and SUCCESS events still
			// pending are ignored.
			playerLaunched = true;
			// Clearing the cache and loading the backend page happens before finish on both the
			// SUCCESS and the ERROR path.
			webView.clearCache(true);
			if(webView!=null)
				webView.loadUrl(App.backendServer + "/licence/foo.php");
			finish();
		}
		if(o == LoadResult.ERROR){
			webView.clearCache(true);
			if(webView!=null)
				webView.loadUrl(App.backendServer + "/licence/foo.php");
			finish();
		}

	}

}
