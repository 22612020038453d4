/*
 * Stand-in for Crosswalk's XWalkView (not served; a web view is a renderer, not rebuilt here). It hands
 * on to a headless browser (HtmlUnit): a page is loaded and its scripts run, each resource it loads is
 * reported to the XWalkResourceClient, evaluateJavascript runs in the page and answers in JSON as a web
 * view does, and a file that a load or a tapped link leads to is handed to the XWalkDownloadListener, the page staying
 * (without one, a media file shows as a browser shows it, in a page with a player). Pages load on a background
 * thread; every callback comes on the main thread. Nothing is drawn.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.google.gson.GsonBuilder;

import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.attachment.AttachmentHandler;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.WebConnectionWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class XWalkView extends FrameLayout {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false).readTimeout(20, TimeUnit.SECONDS).build();

    private final XWalkSettings settings = new XWalkSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private XWalkResourceClient resourceClient;
    private XWalkDownloadListener downloadListener;
    private WebClient browser;
    private volatile Page page;
    private volatile String url;
    private volatile String mainRequest;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        downloadListener = listener;
    }

    public String getUrl() {
        return url;
    }

    /**
     * As a web view reports a page: its load starts, its resources load, its document is loaded,
     * then (after what the client asked of the document) its load finishes.
     */
    public void loadUrl(final String address) {
        url = address;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (resourceClient != null) resourceClient.onLoadStarted(XWalkView.this, address);
            }
        });
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mainRequest = address;
                    Page before = browser().getCurrentWindow().getEnclosedPage();
                    Page loaded = browser.getPage(address);
                    if (loaded == before) return; // a file, handed to the download listener
                    if (!(loaded instanceof HtmlPage) && !loaded.getWebResponse().getContentType().startsWith("text/")) {
                        // a media file that nobody downloads: shown as a browser shows one, a page with its player
                        loaded = browser.loadWebResponseInto(new StringWebResponse("<html><head></head><body><video controls autoplay name=\"media\">"
                                + "<source src=\"" + loaded.getUrl() + "\" type=\"" + loaded.getWebResponse().getContentType() + "\"></video></body></html>",
                                loaded.getUrl()), browser.getCurrentWindow());
                    }
                    page = loaded;
                    url = loaded.getUrl().toString();
                    browser.waitForBackgroundJavaScript(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resourceClient != null) resourceClient.onDocumentLoadedInFrame(XWalkView.this, 0);
                        // queued after the scripts the client has just asked to run in the document
                        worker.execute(new Runnable() {
                            @Override
                            public void run() {
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resourceClient != null) resourceClient.onLoadFinished(XWalkView.this, address);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private boolean isDownload(WebResponse response) {
        return !response.getContentType().startsWith("text/") && !response.getContentType().contains("html") && downloadListener != null;
    }

    public void evaluateJavascript(final String script, final ValueCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                if (page instanceof HtmlPage) {
                    try {
                        result = ((HtmlPage) page).executeJavaScript(script).getJavaScriptResult();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                final String json = toJson(result);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onReceiveValue(json);
                    }
                });
            }
        });
    }

    /** As a web view answers: a string in JSON quotes, a number or boolean as it is, else null. */
    static String toJson(Object value) {
        if (value instanceof CharSequence) return new GsonBuilder().disableHtmlEscaping().create().toJson(value.toString());
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (value instanceof Boolean) return value.toString();
        return "null";
    }

    public void clearCache(boolean includeDiskFiles) {
        if (browser != null) browser.getCache().clear();
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    /** The page is dropped and its loading stops; the view loads nothing more. */
    public void onDestroy() {
        worker.shutdownNow();
        if (browser != null) browser.close();
    }

    private synchronized WebClient browser() {
        if (browser == null) {
            browser = new WebClient(BrowserVersion.CHROME);
            browser.getOptions().setJavaScriptEnabled(settings.javaScriptEnabled);
            browser.getOptions().setCssEnabled(false);
            browser.getOptions().setThrowExceptionOnScriptError(false);
            browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
            browser.getOptions().setPrintContentOnFailingStatusCode(false);
            // every navigation, typed or from the page itself (a tapped link): a file goes to the download listener
            // and, as in a browser, the window keeps the page it was on
            browser.setAttachmentHandler(new AttachmentHandler() {
                @Override
                public boolean isAttachment(WebResponse response) {
                    return isDownload(response);
                }

                @Override
                public boolean handleAttachment(final WebResponse response, String filename) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadListener.onDownloadStart(response.getWebRequest().getUrl().toString(), browser.getBrowserVersion().getUserAgent(),
                                    String.valueOf(response.getResponseHeaderValue("Content-Disposition")),
                                    response.getContentType(), response.getContentLength());
                        }
                    });
                    return true;
                }

                @Override
                public void handleAttachment(Page page, String filename) {
                }
            });
            browser.setWebConnection(new WebConnectionWrapper(new OkHttpConnection()) {
                @Override
                public WebResponse getResponse(WebRequest request) throws IOException {
                    final String resource = request.getUrl().toString();
                    // the page itself is reported by loadUrl; its resources are reported here
                    final boolean isPage = resource.equals(mainRequest);
                    mainRequest = null;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resourceClient == null) return;
                            if (!isPage) resourceClient.onLoadStarted(XWalkView.this, resource);
                            resourceClient.shouldInterceptLoadRequest(XWalkView.this, resource);
                        }
                    });
                    WebResponse response = super.getResponse(request);
                    if (!isPage) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resourceClient != null) resourceClient.onLoadFinished(XWalkView.this, resource);
                            }
                        });
                    }
                    return response;
                }
            });
        }
        return browser;
    }

    /** Fetches with OkHttp, so that HtmlUnit does not use Apache HttpClient (android-all hides it). */
    static class OkHttpConnection implements WebConnection {
        @Override
        public WebResponse getResponse(WebRequest request) throws IOException {
            long start = System.currentTimeMillis();
            URL address = request.getUrl();
            Request.Builder builder = new Request.Builder().url(address);
            for (java.util.Map.Entry<String, String> header : request.getAdditionalHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            String method = request.getHttpMethod().name();
            RequestBody body = null;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                String content = request.getRequestBody();
                if (content == null) {
                    StringBuilder form = new StringBuilder();
                    for (NameValuePair pair : request.getRequestParameters()) {
                        if (form.length() > 0) form.append('&');
                        form.append(java.net.URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                                .append(java.net.URLEncoder.encode(pair.getValue(), "UTF-8"));
                    }
                    content = form.toString();
                }
                body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), content);
            }
            builder.method(method, body);
            try (Response response = HTTP.newCall(builder.build()).execute()) {
                List<NameValuePair> headers = new ArrayList<>();
                for (String name : response.headers().names()) {
                    for (String value : response.headers(name)) headers.add(new NameValuePair(name, value));
                }
                byte[] bytes = response.body() == null ? new byte[0] : response.body().bytes();
                WebResponseData data = new WebResponseData(bytes, response.code(), response.message(), headers);
                return new WebResponse(data, request, System.currentTimeMillis() - start);
            }
        }

        @Override
        public void close() {
        }
    }
}
