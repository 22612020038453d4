package lanrimex.com.cinemax.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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
    String moviePath = "";

    String subtitlePath = "";
    b.a.a.a_2.i session;
    private SessionManager sessionManager;
    private CastSession castSession;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.a().a(this);
        server =  new FileServer();
        try {
            server.a();
        } catch (Exception e) {
            e.printStackTrace();
        }
        session = new b.a.a.a_2.i() {
            @Override
            public b.a.a.a_2.j f() {
                return null;
            }

            @Override
            public void a(Map<String, String> files) {

            }

            @Override
            public Map<String, String> b() {
                return null;
            }

            @Override
            public Map<String, String> d() {
                return null;
            }

            @Override
            public String c() {
                return null;
            }

            @Override
            public String e() {
                return null;
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CastRequest event) {
        if(event.action == CastRequest.Action.PLAY_MOVIE){
            currentMovie = event.movie;
            moviePath = event.url;
            if(!server.b())
                try {
                    server.a();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }else if(event.action == CastRequest.Action.CLEAR_SUB_URL){
            subtitlePath = null;
        }else if(event.action == CastRequest.Action.SERVE_SUB) {
            currentMovie = event.movie;
            try {
                sessionManager = CastContext.a(this).b();
                castSession = sessionManager.b();
            }catch (Exception e){e.printStackTrace();}
            if(castSession==null) {
                subtitlePath = event.url;
                SubtitleResult s = new SubtitleResult();
                s.status = SubtitleResult.SubtitleStatus.SUB_READY;
                EventBus.a().b(s);
            }
            if(!server.b())
                try {
                    server.a();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }


    public class FileServer extends b.a.a.a_2 {

        FileInputStream currentStream = null;

        public FileServer() {
            super(Integer.parseInt(App.subWebServerPort));
        }

        private b.a.a.a_2.k serveFile(String mime, String videoPath) {

            currentStream = null;
            try {
                currentStream = new FileInputStream(videoPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            File file = new File(videoPath);
            String etag = Integer
                    .toHexString((file.getAbsolutePath() + file.lastModified() + "" + file
                            .length()).hashCode());
            b.a.a.a_2.k response = new b.a.a.a_2.k(b.a.a.a_2.k.b_2.OK,
                    mime, currentStream);
            response.a("Accept-Ranges", "bytes");
            response.a("Content-Type", mime);
            response.a("Content-Length", file.length() + "");
            response.a("Connection","keep-alive");
            response.a("Accept","*");
            response.a("Accept-Encoding","gzip,deflate");
            response.a("Accept-Language","en-US,en;q=0.8");
            response.a("Range","*");
            response.a("Server","nginx");
            response.a("ETag", etag);
            response.a("Access-Control-Allow-Methods", "GET, POST, HEAD");
            response.a("Access-Control-Allow-Origin", "*");
            response.a("Access-Control-Allow-Headers","*");
            return response;
        }

        private b.a.a.a_2.k serveRange(String mime, String range,
                                          String videoPath) throws IOException {
            long startFrom = 0;
            long endAt = -1;
            File file = new File(videoPath);
            String rangeValue = range.trim().substring("bytes=".length());
            long fileLength = file.length();
            if (rangeValue.startsWith("-")) {
                endAt = fileLength - 1;

                startFrom = fileLength - 1
                        - Long.parseLong(rangeValue.substring("-".length()));
            } else {
                String[] sep = rangeValue.split("-");
                startFrom = Long.parseLong(sep[0]);
                if (sep.length > 1) {
                    endAt = Long.parseLong(sep[1]);
                } else {
                    endAt = fileLength - 1;
                }
            }
            if (endAt > fileLength - 1) {
                endAt = fileLength - 1;
            }
            if (startFrom <= endAt) {
                long dataLen = 1 + endAt - startFrom;
                try {
                    currentStream.close();
                }catch (Exception e){e.printStackTrace();}
                currentStream = new FileInputStream(file);
                currentStream.skip(startFrom);
                b.a.a.a_2.k response = new b.a.a.a_2.k(
                        b.a.a.a_2.k.b_2.PARTIAL_CONTENT, mime,
                        currentStream);
                response.a("Content-Length", "" + dataLen);
                response.a("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLength + "");
                response.a("Content-Type", mime);
                response.a("Accept-Encoding", "*");
                response.a("Range", "*");
                response.a("Access-Control-Allow-Methods", "GET, POST, HEAD");
                response.a("Access-Control-Allow-Origin", "*");
                response.a("Access-Control-Allow-Headers", "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Content-Range,Range");
                return response;
            } else {
                return new b.a.a.a_2.k(
                        b.a.a.a_2.k.b_2.RANGE_NOT_SATISFIABLE,
                        "text/html", range);
            }
        }

        @Override
        public b.a.a.a_2.k a(String uri, b.a.a.a_2.j method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) {

            b.a.a.a_2.k res = null;
            if(uri.contains("movie")){
                if (moviePath != null) {

                    // This method can handle HTTP_RANGE Requests
                    String mime = "video/mp4";

                    Log.d(PlayerActivity.TAG, "Request headers:");
                    String r = null;
                    for (String k : header.keySet()){
                        Log.d(PlayerActivity.TAG, "  " + k + ":" + header.get(k));

                        if ("range".equals(k))
                            r = header.get(k);

                    }
                    try {

                        if (r != null && !r.equals("bytes=0-")) {
                            res = serveRange(mime, r, moviePath);
                        } else {
                            res = serveFile(mime, moviePath);
                        }
                    } catch (IOException e) {
                        Log.e(PlayerActivity.TAG, "Exception serving file: " + moviePath, e);
                        res = new b.a.a.a_2.k(
                                b.a.a.a_2.k.b_2.NOT_FOUND, mime,
                                "File not found");
                    }
                } else {
                    Log.d(PlayerActivity.TAG, "Not serving request for: " + uri);
                    res = new b.a.a.a_2.k(b.a.a.a_2.k.b_2.NOT_FOUND,
                            "video/mp4", "File not found");
                }

            }else if (uri.contains("sub")){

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
                        res = new b.a.a.a_2.k(
                                b.a.a.a_2.k.b_2.NOT_FOUND, mime,
                                "File not found");
                    }
                } else {
                    Log.d(PlayerActivity.TAG, "Not serving request for: " + uri);
                    res = new b.a.a.a_2.k(b.a.a.a_2.k.b_2.NOT_FOUND,
                            "text/vtt", "File not found");
                }
            }




            return res;
        }

    }
}
