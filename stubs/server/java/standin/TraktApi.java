/*
 * Part of the stand-in server: the Trakt API the app calls (through trakt-java and directly), for one
 * user. The device sign-in hands out codes that a test approves (each grants its tokens once); the
 * user's history, collection, watchlist and check-in live in its state, so that what the app adds can be read back. Movies are the
 * stand-in's catalogue (imdb id "tt" and their id); shows are its series, with their episodes a season.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TraktApi {
    static final String NOW = "2017-06-01T20:00:00.000Z";
    /** How long a device code lasts, in seconds. */
    public int deviceCodeExpiresIn = 600;
    final Map<String, String> userCodes = new LinkedHashMap<>();
    final List<String> approved = new ArrayList<>();
    final List<String> usedCodes = new ArrayList<>();
    final List<String> tokens = new ArrayList<>();
    public final JsonArray history = new JsonArray();
    public final JsonArray collectedMovies = new JsonArray();
    public final JsonArray collectedShows = new JsonArray();
    public final JsonArray watchlistMovies = new JsonArray();
    public final JsonArray watchlistShows = new JsonArray();
    public JsonObject checkin;
    final JsonArray movies = new JsonArray();
    final JsonArray shows = new JsonArray();

    TraktApi(JsonArray catalogue) {
        for (JsonElement e : catalogue) {
            JsonObject item = e.getAsJsonObject();
            String title = item.get("title").getAsString().replaceAll("\\s*[:(].*", "");
            int id = item.get("id").getAsInt();
            JsonObject entry = new JsonObject();
            entry.addProperty("title", title);
            entry.addProperty("year", item.get("year").getAsInt());
            JsonObject ids = new JsonObject();
            ids.addProperty("trakt", id);
            ids.addProperty("slug", title.toLowerCase().replace(' ', '-'));
            ids.addProperty("imdb", "tt" + id);
            entry.add("ids", ids);
            entry.addProperty("overview", item.get("plot").getAsString());
            entry.addProperty("runtime", 100);
            entry.addProperty("updated_at", NOW);
            if (item.has("episodes")) entry.addProperty("aired_episodes", item.get("episodes").getAsInt());
            (item.get("title").getAsString().contains(": Season") ? shows : movies).add(entry);
        }
    }

    /** One of its lists as text, read while no request changes it. */
    public synchronized String text(JsonArray list) {
        return list.toString();
    }

    /** A test approves the sign-in code the app shows. */
    public synchronized void approve(String userCode) {
        approved.add(userCode);
    }

    public synchronized Object answer(String method, String path, Map<String, String> params, String body, String authorization) {
        if (path.equals("/oauth/device/code")) {
            String userCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            String deviceCode = UUID.randomUUID().toString();
            userCodes.put(deviceCode, userCode);
            JsonObject code = new JsonObject();
            code.addProperty("device_code", deviceCode);
            code.addProperty("user_code", userCode);
            code.addProperty("verification_url", "https://trakt.tv/activate");
            code.addProperty("expires_in", deviceCodeExpiresIn);
            code.addProperty("interval", 1);
            return code;
        }
        if (path.equals("/oauth/authorize")) {
            // the user allows the app at once: on to the app's relay with a code
            return "<html><body><a id=\"allow\" href=\"" + params.get("redirect_uri") + "?code=" + UUID.randomUUID() + "\">Allow</a></body></html>";
        }
        if (path.equals("/projects/scripts/api/trakt/oauth") && params.containsKey("code")) {
            // the app's relay: it trades the code for the user's tokens and shows them as JSON
            return grant();
        }
        if (path.equals("/oauth/device/token")) {
            String deviceCode = new JsonParser().parse(body).getAsJsonObject().get("code").getAsString();
            if (usedCodes.contains(deviceCode)) return 409; // a code grants its tokens once
            // An unknown device code also gets 400 here, and a code past its expires_in is still
            // honoured. The real API answers 404 and 410 for those cases.
            if (!approved.contains(userCodes.get(deviceCode))) return 400;
            usedCodes.add(deviceCode);
            return grant();
        }
        // Only the Bearer token is checked here; the real API also requires the trakt-api-key
        // header on every call.
        if (authorization == null || !tokens.contains(authorization.replace("Bearer ", "").trim())) return 401;
        switch (method + " " + path) {
            case "GET /users/me": {
                JsonObject user = new JsonObject();
                user.addProperty("username", "cinemax_viewer");
                user.addProperty("name", "Cinemax Viewer");
                JsonObject avatar = new JsonObject();
                avatar.addProperty("full", "http://backend.cinemax.test/images/avatar.jpg");
                JsonObject images = new JsonObject();
                images.add("avatar", avatar);
                user.add("images", images);
                return user;
            }
            case "GET /users/me/history":
                return history;
            case "GET /users/me/watched/movies": {
                // Each history entry of a movie is returned as it stands, so a movie watched twice
                // appears twice. The real endpoint gives one entry per movie, with its play count
                // and last watch time.
                JsonArray watched = new JsonArray();
                for (JsonElement e : history) {
                    if (e.getAsJsonObject().has("movie")) watched.add(e);
                }
                return watched;
            }
            case "GET /users/me/collection/movies":
                return collectedMovies;
            case "GET /users/me/collection/shows":
                return collectedShows;
            case "GET /users/me/watchlist/movies":
                return watchlistMovies;
            case "GET /users/me/watchlist/shows":
                return watchlistShows;
            case "GET /search/show": {
                JsonArray found = new JsonArray();
                for (JsonElement s : shows) {
                    if (namesShow(params.get("query"), s)) found.add(result("show", s));
                }
                return found;
            }
            case "GET /search/movie": {
                JsonArray found = new JsonArray();
                for (JsonElement m : movies) {
                    // Only an exact title match, ignoring case, is found, and always with score
                    // 100. The real search matches loosely and ranks its results with varying
                    // scores.
                    if (m.getAsJsonObject().get("title").getAsString().equalsIgnoreCase(params.getOrDefault("query", "").trim())) {
                        found.add(result("movie", m));
                    }
                }
                return found;
            }
            case "GET /search/episode": {
                JsonArray found = new JsonArray();
                for (JsonElement s : shows) {
                    if (!namesShow(params.get("query"), s)) continue;
                    for (JsonElement episode : episodes(s.getAsJsonObject(), 1)) {
                        JsonObject r = result("episode", episode);
                        r.add("show", s);
                        found.add(r);
                    }
                }
                return found;
            }
            case "POST /sync/history": {
                JsonObject items = new JsonParser().parse(body).getAsJsonObject();
                int added = 0;
                for (String type : new String[]{"movies", "episodes"}) {
                    if (!items.has(type)) continue;
                    for (JsonElement e : items.getAsJsonArray(type)) {
                        JsonObject found = find(type.equals("movies") ? "movie" : "episode", e.getAsJsonObject().getAsJsonObject("ids"));
                        if (found == null) continue;
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", history.size() + 1);
                        // The watch time is always the fixed NOW. The real service takes the
                        // watched_at sent in the body, or else the time of the request.
                        entry.addProperty("watched_at", NOW);
                        entry.addProperty("action", "watch");
                        entry.addProperty("type", type.equals("movies") ? "movie" : "episode");
                        entry.add(type.equals("movies") ? "movie" : "episode", found);
                        history.add(entry);
                        added++;
                    }
                }
                return added(added);
            }
            case "POST /sync/collection": {
                JsonObject items = new JsonParser().parse(body).getAsJsonObject();
                int added = 0;
                for (String type : new String[]{"movies", "shows"}) {
                    if (!items.has(type)) continue;
                    for (JsonElement e : items.getAsJsonArray(type)) {
                        JsonObject found = find(type.equals("movies") ? "movie" : "show", e.getAsJsonObject().getAsJsonObject("ids"));
                        if (found == null) continue;
                        JsonObject entry = new JsonObject();
                        entry.addProperty(type.equals("movies") ? "collected_at" : "last_collected_at", NOW);
                        entry.add(type.equals("movies") ? "movie" : "show", found);
                        (type.equals("movies") ? collectedMovies : collectedShows).add(entry);
                        added++;
                    }
                }
                return added(added);
            }
            case "POST /checkin": {
                // A second check-in gets a bare 409. The real one also says in its body when the
                // current check-in expires.
                if (checkin != null) return 409;
                JsonObject asked = new JsonParser().parse(body).getAsJsonObject();
                String type = asked.has("movie") ? "movie" : "episode";
                JsonObject found = find(type, asked.getAsJsonObject(type).getAsJsonObject("ids"));
                if (found == null) return 404;
                checkin = new JsonObject();
                checkin.addProperty("id", 1);
                checkin.addProperty("watched_at", NOW);
                checkin.add("sharing", asked.get("sharing"));
                checkin.add(type, found);
                return checkin;
            }
            case "DELETE /checkin":
                checkin = null;
                return 204;
            default:
                break;
        }
        if (method.equals("GET") && path.startsWith("/search/imdb/")) {
            JsonArray found = new JsonArray();
            String type = params.getOrDefault("type", "movie");
            JsonObject item = find(type, imdb(path.substring("/search/imdb/".length())));
            if (item != null) found.add(result(type, item));
            return found;
        }
        java.util.regex.Matcher season = java.util.regex.Pattern.compile("/shows/([^/]+)/seasons/(\\d+)").matcher(path);
        if (method.equals("GET") && season.matches()) {
            // The show is looked up by imdb id only; the real API also accepts a trakt id or slug
            // in this path.
            JsonObject show = find("show", imdb(season.group(1)));
            return show == null ? 404 : episodes(show, Integer.parseInt(season.group(2)));
        }
        return 404;
    }

    public JsonObject grant() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", token);
        grant.addProperty("refresh_token", "r" + token);
        grant.addProperty("expires_in", 7776000);
        grant.addProperty("token_type", "bearer");
        grant.addProperty("scope", "public");
        return grant;
    }

    static JsonObject imdb(String id) {
        JsonObject ids = new JsonObject();
        ids.addProperty("imdb", id);
        return ids;
    }

    /**
     * Every count goes under movies, even for episodes or shows. The real sync answers count each
     * type on its own and also list the items they did not find.
     */
    static JsonObject added(int count) {
        JsonObject numbers = new JsonObject();
        numbers.addProperty("movies", count);
        JsonObject answer = new JsonObject();
        answer.add("added", numbers);
        return answer;
    }

    static JsonObject result(String type, JsonElement item) {
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        r.addProperty("score", 100);
        r.add(type, item);
        return r;
    }

    /** The user puts the movie or show with this imdb id on the watchlist (on the service's site). */
    public synchronized void addToWatchlist(String type, String imdbId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("listed_at", NOW);
        entry.add(type, find(type, imdb(imdbId)));
        (type.equals("movie") ? watchlistMovies : watchlistShows).add(entry);
    }

    /** A search query names a show when it holds the show's title, as the app sends it ("KITCHEN KINGS:"). */
    static boolean namesShow(String query, JsonElement show) {
        return query != null && query.toLowerCase().contains(show.getAsJsonObject().get("title").getAsString().toLowerCase());
    }

    /** A show's season: its episodes, their trakt ids made from the show's and the numbers. */
    static JsonArray episodes(JsonObject show, int season) {
        JsonArray episodes = new JsonArray();
        int showId = show.getAsJsonObject("ids").get("trakt").getAsInt();
        for (int number = 1; number <= show.get("aired_episodes").getAsInt(); number++) {
            JsonObject episode = new JsonObject();
            episode.addProperty("season", season);
            episode.addProperty("number", number);
            episode.addProperty("title", "Episode " + number);
            JsonObject ids = new JsonObject();
            ids.addProperty("trakt", showId * 1000 + season * 100 + number);
            episode.add("ids", ids);
            episode.addProperty("updated_at", NOW);
            episodes.add(episode);
        }
        return episodes;
    }

    /** The movie, show or episode these ids name (by trakt id, else by imdb id). */
    JsonObject find(String type, JsonObject ids) {
        if (type.equals("episode")) {
            for (JsonElement s : shows) {
                for (int season = 1; season <= 9; season++) {
                    for (JsonElement e : episodes(s.getAsJsonObject(), season)) {
                        if (same(e.getAsJsonObject().getAsJsonObject("ids"), ids, "trakt")) return e.getAsJsonObject();
                    }
                }
            }
            return null;
        }
        for (JsonElement e : type.equals("movie") ? movies : shows) {
            JsonObject item = e.getAsJsonObject();
            if (same(item.getAsJsonObject("ids"), ids, "trakt") || same(item.getAsJsonObject("ids"), ids, "imdb")) return item;
        }
        return null;
    }

    static boolean same(JsonObject a, JsonObject b, String key) {
        return a.has(key) && b != null && b.has(key) && !b.get(key).isJsonNull() && a.get(key).getAsString().equals(b.get(key).getAsString());
    }
}
