/*
 * Runs a local NanoHTTPD file server so a player or Cast receiver can fetch a local movie file and
 * a subtitle file over HTTP. Paths arrive through EventBus CastRequest events. PLAY_MOVIE sets the
 * movie path; SERVE_SUB sets the subtitle path and posts SUB_READY when no Cast session is active;
 * CLEAR_SUB_URL clears it. FileServer.serve sends URIs containing "movie" or "sub" to those paths
 * and answers byte ranges with partial content. The service registers with EventBus in onCreate,
 * unregisters in onDestroy, and restarts the server when an event finds it stopped.
 */
package lanrimex.com.cinemax.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.activities.PlayerActivity;
import lanrimex.com.cinemax.helpers.CastRequest;
import lanrimex.com.cinemax.helpers.SubtitleResult;
import lanrimex.com.cinemax.model.KeyedEntry;

public class SubWebServerService extends Service {

    FileServer server;
    KeyedEntry currentMovie;
    /**
     * Starts as an empty string. serve only checks for null, so a request before PLAY_MOVIE fails
     * to open "" and is answered 404 through serveFile.
     */
    String moviePath = "";

    /**
     * Null after CLEAR_SUB_URL, which makes subtitle requests return 404.
     */
    String subtitlePath = "";
    NanoHTTPD.IHTTPSession session;
    private SessionManager sessionManager;
    private CastSession castSession;

    /**
     * Throws, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Relies on onCreate having assigned server.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        server.stop();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        server =  new FileServer();
        // A start failure is only logged; the event handlers below retry start whenever isAlive()
        // is false.
        try {
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        session = new NanoHTTPD.IHTTPSession() {
            @Override
            public NanoHTTPD.Method getMethod() {
                return null;
            }

            @Override
            public void parseBody(Map<String, String> files) {

            }

            @Override
            public Map<String, String> getHeaders() {
                return null;
            }

            @Override
            public Map<String, String> getParms() {
                return null;
            }

            @Override
            public String getUri() {
                return null;
            }

            @Override
            public String getQueryParameterString() {
                return null;
            }

            @Override
            public void execute() {
            }

            @Override
            public InputStream getInputStream() {
                return null;
            }

            @Override
            public NanoHTTPD.CookieHandler getCookies() {
                return null;
            }
        };
    }

    /**
     * Delivered on the main thread, the same thread as onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CastRequest event) {
        if(event.action == CastRequest.Action.PLAY_MOVIE){
            currentMovie = event.movie;
            moviePath = event.url;
            if(!server.isAlive())
                try {
                    server.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }else if(event.action == CastRequest.Action.CLEAR_SUB_URL){
            subtitlePath = null;
        }else if(event.action == CastRequest.Action.SERVE_SUB) {
            currentMovie = event.movie;
            try {
                // If this throws, castSession keeps whatever value an earlier SERVE_SUB event left
                // in it.
                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                castSession = sessionManager.getCurrentCastSession();
            }catch (Exception e){e.printStackTrace();}
            // With an active Cast session, the subtitle path is left unchanged and no SUB_READY is
            // posted, but the server is still started if needed.
            if(castSession==null) {
                subtitlePath = event.url;
                SubtitleResult s = new SubtitleResult();
                s.status = SubtitleResult.SubtitleStatus.SUB_READY;
                EventBus.getDefault().post(s);
            }
            if(!server.isAlive())
                try {
                    server.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * Reads the service's moviePath and subtitlePath at request time, so a path change applies to
     * the next request.
     */
    public class FileServer extends NanoHTTPD {

        /**
         * The stream opened by the latest serveFile call, replaced on each call.
         */
        FileInputStream currentStream = null;

        public FileServer() {
            // The port comes from a string setting; a non-numeric value makes parseInt throw while
            // the service is being created.
            super(Integer.parseInt(App.subWebServerPort));
        }

        /**
         * Serves the whole file with status 200. The ETag is the hex hashCode of path +
         * lastModified + length, so it changes when the file is modified or resized.
         */
        private NanoHTTPD.Response serveFile(String mime, String videoPath) {

            currentStream = null;
            try {
                currentStream = new FileInputStream(videoPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The 404 carries the mime type of the requested kind of file.
                return new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
                        mime, "File not found");
            }
            File file = new File(videoPath);
            String etag = Integer
                    .toHexString((file.getAbsolutePath() + file.lastModified() + "" + file
                            .length()).hashCode());
            NanoHTTPD.Response response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                    mime, currentStream);
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Content-Type", mime);
            response.addHeader("Content-Length", file.length() + "");
            response.addHeader("Connection","keep-alive");
            response.addHeader("Accept","*");
            response.addHeader("Accept-Encoding","gzip,deflate");
            response.addHeader("Accept-Language","en-US,en;q=0.8");
            response.addHeader("Range","*");
            response.addHeader("Server","nginx");
            response.addHeader("ETag", etag);
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, HEAD");
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Headers","*");
            return response;
        }

        /**
         * Parses a Range header value that begins with "bytes=" and returns the chosen bytes with
         * status 206.
         */
        private NanoHTTPD.Response serveRange(String mime, String range,
                                          String videoPath) throws IOException {
            long startFrom = 0;
            long endAt = -1;
            File file = new File(videoPath);
            // The first six characters are dropped without checking that they are "bytes=".
            String rangeValue = range.trim().substring("bytes=".length());
            long fileLength = file.length();
            // Suffix form: "bytes=-500" on a 1000-byte file gives startFrom 500 and endAt 999.
            if (rangeValue.startsWith("-")) {
                endAt = fileLength - 1;

                startFrom = fileLength
                        - Long.parseLong(rangeValue.substring("-".length()));
            } else {
                // "bytes=100-199" gives 100..199 with dataLen 100. "bytes=100-" splits to ["100"]
                // because trailing empty parts are dropped, so endAt becomes fileLength - 1.
                String[] sep = rangeValue.split("-");
                startFrom = Long.parseLong(sep[0]);
                if (sep.length > 1) {
                    endAt = Long.parseLong(sep[1]);
                } else {
                    endAt = fileLength - 1;
                }
            }
            // An end past the file is clamped to the last byte.
            if (endAt > fileLength - 1) {
                endAt = fileLength - 1;
            }
            // A start beyond the end is answered 416, with the raw range as the body.
            if (startFrom <= endAt) {
                final long dataLen = 1 + endAt - startFrom;
                // available() reports the range length, capped at Integer.MAX_VALUE, instead of
                // the bytes left in the file.
                FileInputStream rangeStream = new FileInputStream(file) {
                    @Override
                    public int available() throws IOException {
                        return (int) Math.min(dataLen, Integer.MAX_VALUE);
                    }
                };
                // Positions the stream at the first requested byte.
                rangeStream.skip(startFrom);
                NanoHTTPD.Response response = new NanoHTTPD.Response(
                        NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime,
                        rangeStream);
                response.addHeader("Content-Length", "" + dataLen);
                response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLength + "");
                response.addHeader("Content-Type", mime);
                response.addHeader("Accept-Encoding", "*");
                response.addHeader("Range", "*");
                response.addHeader("Access-Control-Allow-Methods", "GET, POST, HEAD");
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.addHeader("Access-Control-Allow-Headers", "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Content-Range,Range");
                return response;
            } else {
                return new NanoHTTPD.Response(
                        NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
                        "text/html", range);
            }
        }

        /**
         * A URI containing both "movie" and "sub" is handled as a movie, because "movie" is
         * checked first.
         */
        @Override
        public NanoHTTPD.Response serve(String uri, NanoHTTPD.Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) {

            NanoHTTPD.Response res = null;
            if(uri.contains("movie")){
                if (moviePath != null) {

                    // This method can handle HTTP_RANGE Requests
                    String mime = "video/mp4";

                    Log.d(PlayerActivity.TAG, "Request headers:");
                    String r = null;
                    // Only a key spelled exactly "range" in lower case is picked up as the range
                    // header.
                    for (String k : header.keySet()){
                        Log.d(PlayerActivity.TAG, "  " + k + ":" + header.get(k));

                        if ("range".equals(k))
                            r = header.get(k);

                    }
                    try {

                        // "bytes=0-" is treated like no range and gets the whole file with status
                        // 200 instead of 206.
                        if (r != null && !r.equals("bytes=0-")) {
                            res = serveRange(mime, r, moviePath);
                        } else {
                            res = serveFile(mime, moviePath);
                        }
                    } catch (IOException e) {
                        Log.e(PlayerActivity.TAG, "Exception serving file: " + moviePath, e);
                        res = new NanoHTTPD.Response(
                                NanoHTTPD.Response.Status.NOT_FOUND, mime,
                                "File not found");
                    }
                } else {
                    Log.d(PlayerActivity.TAG, "Not serving request for: " + uri);
                    res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
                            "video/mp4", "File not found");
                }

            }else if (uri.contains("sub")){

                // Same handling as the movie branch, using subtitlePath and the text/vtt type.
                if (subtitlePath != null) {

                    // This method can handle HTTP_RANGE Requests
                    String mime = "text/vtt";

                    Log.d(PlayerActivity.TAG, "Request headers:");
                    String r = null;
                    for (String k : header.keySet()){
                        Log.d(PlayerActivity.TAG, "  " + k + ":" + header.get(k));

                        if ("range".equals(k))
                            r = header.get(k);

                    }
                    try {

                        if (r != null && !r.equals("bytes=0-")) {
                            res = serveRange(mime, r, subtitlePath);
                        } else {
                            res = serveFile(mime, subtitlePath);
                        }
                    } catch (IOException e) {
                        Log.e(PlayerActivity.TAG, "Exception serving file: " + subtitlePath, e);
                        res = new NanoHTTPD.Response(
                                NanoHTTPD.Response.Status.NOT_FOUND, mime,
                                "File not found");
                    }
                } else {
                    Log.d(PlayerActivity.TAG, "Not serving request for: " + uri);
                    res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
                            "text/vtt", "File not found");
                }
            }




            return res;
        }

    }
}
