/*
 * Turns FCM data messages into movie notifications. onMessageReceived reads the payload and passes
 * it to loadMovieAndNotify. That method fetches the movie record, maps it into a MediaItem, saves
 * a HistoryEntry2 and posts a sticky NEW_NOTIFICATION event. If notifications are enabled,
 * PosterTask downloads a poster in the background and shows the notification from onPostExecute.
 * The fields movie, title and message carry values from the Volley callback to PosterTask, which
 * reads them when it finishes.
 */
package lanrimex.com.cinemax.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.NotificationItemActivity;
import lanrimex.com.cinemax.model.HistoryEntry2;
import lanrimex.com.cinemax.model.MediaItem;

public class GMSService extends FirebaseMessagingService {
    /**
     * The MediaItem built by the latest response; it is attached to the notification's intent in
     * onPostExecute.
     */
    MediaItem movie;
    /**
     * Title and message of the latest processed notification, assigned just before PosterTask
     * starts. Both start as empty strings.
     */
    String message = "";
    String title = "";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data payload drives notifications.
        if (remoteMessage.getData().size() > 0) {

            String not_type = remoteMessage.getData().get("not_type");
            String movie_title = remoteMessage.getData().get("title");
            String movie_id = remoteMessage.getData().get("movie_id");
            String server = remoteMessage.getData().get("server");
            String message = remoteMessage.getData().get("message");
            String movie_year = remoteMessage.getData().get("year");

            // A data message without a "message" key produces nothing. The other fields may be
            // null and go into the request as they are; year later decides whether OMDb is tried.
            if (message != null) {
                loadMovieAndNotify(message, movie_id, server, movie_title, movie_year);
            }

        }

        if (remoteMessage.getNotification() != null) {

        }
    }



    /**
     * Requests get_single_movie_by_id.php on freeflixServer with the provider and id as query
     * parameters. All further work happens in the Volley listener, so this method returns at once.
     */
    void loadMovieAndNotify(final String message, String movie_id, String provider, final String title, final String year) {
        final String id = movie_id;
        String url = App.freeflixServer + "/projects/scripts/movies/get_single_movie_by_id.php?server=" + provider + "&id=" + id;
        final JsonArrayRequest sr = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // An empty array makes getJSONObject(0) throw. The outer catch swallows it,
                    // and no notification is stored or shown.
                    JSONObject movie = response.getJSONObject(0);
                    MediaItem mi = new MediaItem();
                    mi.setSource(movie.getString("server"));

                    // For "cafemovie", url_android is kept only when it contains ">>"; otherwise
                    // url is used. Every other source uses url.
                    if(mi.getSource().equals("cafemovie"))
                    {
                        mi.setProvider(movie.getString("url_android"));
                        if(!mi.getProvider().contains(">>"))
                            mi.setProvider(movie.getString("url"));

                    }else{
                        mi.setProvider(movie.getString("url"));
                    }


                    // Backslashes are stripped from title_with_year. The JSON keys are stored into
                    // setters as written: cast into key, info_url into country, id into trailer,
                    // quality into cast and plot into year. Any missing key throws and aborts the
                    // whole notification.
                    mi.setTitle(movie.getString("title_with_year").replace("\\", ""));
                    mi.setKey(movie.getString("cast"));
                    mi.setCountry(movie.getString("info_url"));
                    mi.setImage(movie.getString("img_url"));
                    mi.setTrailer(movie.getString("id"));
                    mi.setCast(movie.getString("quality"));
                    mi.setRating(movie.getString("rating"));
                    mi.setYear(movie.getString("plot"));

                    // Worked example: source "xmovies" with id "42" becomes backendServer +
                    // "/images/movies_xmovies/42.jpg". None of the else-if branches that follow
                    // match "xmovies", so the image is not replaced afterwards.
                    if(mi.getSource().equals("xmovies"))
                        mi.setImage(App.backendServer+"/images/movies_xmovies/"+mi.getTrailer()+".jpg");
                    // Sources in this chain build the image from the backend images folder. The
                    // id-based sources use the trailer field (holding id) plus ".jpg". The others
                    // append the original img_url to a folder of the same name, except
                    // "solar_movies_2", which uses the "solar_movies_3" folder. Sources not listed
                    // keep img_url unchanged.
                    if(mi.getSource().equals("fmovies_io"))
                        mi.setImage(App.backendServer+"/images/movies_fmovies_io/"+mi.getTrailer()+".jpg");
                    else if(mi.getSource().equals("fmovies_series_io"))
                        mi.setImage(App.backendServer+"/images/series_fmovies_io/"+mi.getTrailer()+".jpg");
                    else if(mi.getSource().equals("xmovies_series"))
                        mi.setImage(App.backendServer+"/images/series_xmovies/"+mi.getTrailer()+".jpg");
                    else if(mi.getSource().equals("gomovies"))
                        mi.setImage(App.backendServer+"/images/"+ "gomovies" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("goseries"))
                        mi.setImage(App.backendServer+"/images/"+ "goseries" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("solar_movies"))
                        mi.setImage(App.backendServer+"/images/"+ "solar_movies" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("solar_series"))
                        mi.setImage(App.backendServer+"/images/"+ "solar_series" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("yes_movies"))
                        mi.setImage(App.backendServer+"/images/"+ "yes_movies" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("yes_series"))
                        mi.setImage(App.backendServer+"/images/"+ "yes_series" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("mv_movies"))
                        mi.setImage(App.backendServer+"/images/"+ "mv_movies" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("solar_st_movies"))
                        mi.setImage(App.backendServer+"/images/"+ "solar_st_movies" +"/"+ mi.getImage());
                    else if(mi.getSource().equals("solar_st_series"))
                        mi.setImage(App.backendServer+"/images/"+ "solar_st_series" +"/"+ mi.getImage());

                    else if (mi.getSource().equals("mv_series"))
                        mi.setImage(App.backendServer + "/images/" + "mv_series" + "/" + mi.getImage());
                    else if (mi.getSource().equals("se_fmovies") || mi.getSource().equals("se_fseries")){

                        try{

                            // The poster becomes the text after the last "url=" in img_url, so
                            // "a?url=b" gives "b". Without "url=", split returns the whole string
                            // unchanged.
                            String tmp[] =   movie.getString("img_url").split("url=");
                            mi.setImage(tmp[tmp.length-1]);

                        }catch (Exception e){e.printStackTrace();}

                    }
                    else if(mi.getSource().equals("solar_movies_2"))
                        mi.setImage(App.backendServer+"/images/"+ "solar_movies_3" +"/"+ mi.getImage());

                    // Shared with PosterTask.onPostExecute, which reads it when building the
                    // notification intent.
                    GMSService.this.movie = mi;
                    try {
                        HistoryEntry2 he = new HistoryEntry2();
                        // The push message is stored in the entry's poster field, and the
                        // timestamp is the current time in milliseconds as a string. The entry is
                        // saved even when notifications are turned off.
                        he.setPoster(message);
                        he.setItem(mi);
                        he.setTitle(title);
                        he.setTimestamp("" + System.currentTimeMillis());
                        App.getInstance().downloadDatabase.insertNotification(he);
                        // Posted sticky, so a subscriber that registers later still receives the
                        // latest NEW_NOTIFICATION.
                        EventBus.getDefault().postSticky(App.DownloadEvent.NEW_NOTIFICATION);

                        GMSService.this.title = title;
                        GMSService.this.message = message;

                        // With no year, PosterTask gets a null second parameter and only downloads
                        // the MediaItem image. With a year, it gets an OMDb query built from the
                        // URL-encoded title and the year. The "notifications" preference defaults
                        // to true and gates both branches.
                        if (year == null) {
                            if (App.getInstance().prefs.getBoolean("notifications", true))
                                new PosterTask().execute(mi.getImage(), null);
                        } else {
                            String title2 = Uri.encode(title);
                            String url = "http://www.omdbapi.com/?t=" + title2 + "&y=" + year + "&plot=full&r=json&tomatoes=true";
                            if (App.getInstance().prefs.getBoolean("notifications", true))
                                new PosterTask().execute(mi.getImage(), url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Queued under the "MOVIES_SEARCH_NOTIFICATIONS" tag; errors are ignored, so a failed
        // lookup shows nothing.
        App.getInstance().addRequest(sr, "MOVIES_SEARCH_NOTIFICATIONS");
    }


    // Loads the notification poster, preferring the OMDb poster when a lookup URL is given.
    private class PosterTask extends AsyncTask<String, String, Bitmap> {


        /**
         * params[0] is the fallback image URL and params[1] is the OMDb lookup URL or null.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bit = null;
            if (params[1] == null)
                bit = downloadBitmap(params[0]);
            else {

                HttpURLConnection conn = null;
                BufferedInputStream is;
                String urlString = params[1];

                System.out.println("doInBackground");

                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();

                    // Any status other than 200 falls back to the params[0] image.
                    int rcode = conn.getResponseCode();

                    if (rcode == 200) {
                        is = new BufferedInputStream(conn.getInputStream());
                        if (is != null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));

                            String response = "";
                            String res = "";
                            // Lines are joined without separators, which still leaves valid JSON
                            // text.
                            while ((res = br.readLine()) != null) {
                                response += res;
                            }


                            try {
                                JSONObject obj = new JSONObject(response);

                                // A body without "imdbID" throws JSONException, which falls back
                                // to params[0].
                                String imdb = obj.getString("imdbID");

                                // Requests the poster by IMDb id from the OMDb image endpoint at
                                // height 600.
                                String img_url = "http://img.omdbapi.com/?i=" + imdb + "&apikey=YOUR_OMDB_API_KEY&h=600";
                                bit = downloadBitmap(img_url);
                            }catch (JSONException je){je.printStackTrace();
                                bit = downloadBitmap(params[0]);
                            }

                        }
                        is.close();
                    } else
                        bit = downloadBitmap(params[0]);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    bit = downloadBitmap(params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                    bit = downloadBitmap(params[0]);
                } finally {
                    conn.disconnect();
                }

                // downloadBitmap returns null on failure, so a failed OMDb image download still
                // gets one more try with params[0].
                if(bit == null)
                    bit = downloadBitmap(params[0]);

            }
            // Can still be null, in which case the notification is built without a picture.
            return bit;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // Runs on the main thread and reads the shared fields as they are at that moment.
            showNotification(title, message, bm, movie);
        }

    }


    /**
     * Blocking download decoded with BitmapFactory; it is called from doInBackground off the main
     * thread. Any exception, or a stream that does not decode, yields null. The stream and
     * connection are released in finally either way.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL myFileUrl = new URL(url);
            conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }
    /**
     * Tapping the notification opens NotificationItemActivity with the MediaItem in the "movie"
     * extra.
     */
    private void showNotification(String title, String body, Bitmap bitmap, MediaItem movie) {
        Intent intent = new Intent(this, NotificationItemActivity.class);
        intent.putExtra("movie", movie);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest movie; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The same bitmap serves as the large icon and the expanded big picture; the notification
        // cancels itself when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.mini)
                .setContentText(body)
                .setContentTitle(title)
                .setSubText("FreeFlix HQ")
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id is always 0, so each new notification replaces the one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
