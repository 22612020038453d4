/*
 * Stand-in server for everything the app calls over the network (its backend, and later the sites it
 * reads): the real ones cannot be had here. It answers on 127.0.0.1:80 (and :443 for https) from the
 * data files in stubs/data, computing each answer from the request and the data; the pings update its
 * counters. The app's host names reach it through stubs/hosts (-Djdk.net.hosts.file).
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final int PAGE_SIZE = 20;

    final File dataDir;
    final JsonObject config;
    final JsonArray serverStats;
    final JsonArray movies;
    final JsonArray news;
    final JsonObject trailers;
    final JsonObject subtitles;
    final JsonArray wwe;
    public final TraktApi trakt;
    final AnimeSites animeSites;
    /** OpenSubtitles session tokens handed out by LogIn; any other token is refused. */
    public final List<String> subtitleTokens = new CopyOnWriteArrayList<>();
    /** Every request, "path?query", in the order it came: the pings are checked through it. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> registeredDevices = new CopyOnWriteArrayList<>();
    /** The emails and device ids of the donors: none, unless a test adds one. */
    public final List<String> donors = new CopyOnWriteArrayList<>();
    /** The devices registered to each donor, as "email device". */
    public final List<String> proDevices = new CopyOnWriteArrayList<>();
    /** Each device's followed shows, as "guid slug". */
    public final List<String> subscriptions = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        config = read("config.json").getAsJsonObject();
        serverStats = read("server_stats.json").getAsJsonArray();
        movies = read("movies.json").getAsJsonArray();
        news = read("news.json").getAsJsonArray();
        trailers = read("trailers.json").getAsJsonObject();
        subtitles = read("subtitles.json").getAsJsonObject();
        wwe = read("wwe.json").getAsJsonArray();
        trakt = new TraktApi(movies);
        animeSites = new AnimeSites(read("anime.json").getAsJsonArray(), read("cartoons.json").getAsJsonArray(),
                Files.readAllBytes(new File(dataDir, "media/sample.mp4").toPath()));
    }

    JsonElement read(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    public void start(int httpPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /**
     * Under Robolectric, call it from a test (not before the class): the TLS provider must be the one
     * the sandbox installs for each test.
     */
    public synchronized void startHttps(int httpsPort) throws Exception {
        if (https != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dataDir.getParentFile(), "server/keystore.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // readies the TLS classes with the providers of this moment
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> params = parseQuery(query);
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        Object answer;
        try {
            // All hosts share this one listener, so apart from the trakt, playlist-site and OMDb
            // hosts and the /xml-rpc path, each request is answered by its path alone, whatever
            // host it names; a path of one site is thus answered on any other site's host too.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            if (host.equals("api.trakt.tv") || host.equals("oauth-relay.example")) {
                answer = trakt.answer(exchange.getRequestMethod(), path, params,
                        new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } else if (path.equals("/xml-rpc")) {
                // The XML-RPC call is answered on any host that gets a POST to /xml-rpc, not only
                // on the subtitles host.
                answer = xmlRpc(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } else if (host.equals("iptv4sat.com")) {
                answer = iptvSite(path);
                if (answer instanceof byte[]) {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"; size=" + ((byte[]) answer).length);
                }
            } else if (path.startsWith("/download/")) {
                String name = URLDecoder.decode(path.substring("/download/".length()), "UTF-8");
                answer = gzip(new File(dataDir, "subtitles/" + name.replaceAll("\\.gz$", "")));
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            } else {
                answer = host.endsWith("omdbapi.com") ? omdb(host, params) : answer(path, params);
            }
        } catch (RuntimeException | IOException e) {
            // A failing lookup (a missing data field, a bad number, an unreadable file) gives the
            // same plain 404 "Not found" as an unknown path, not an error in the form the imitated
            // service would use.
            answer = null;
        }
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        if (answer instanceof Integer) {
            status = (Integer) answer;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (answer == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "application/octet-stream";
        } else if (answer instanceof String && ((String) answer).startsWith("<html>")) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (answer instanceof String && ((String) answer).startsWith("<?xml")) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/xml";
        } else if (answer instanceof String) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            body = new GsonBuilder().disableHtmlEscaping().create().toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one request: bytes (a file), a String (text), a JsonElement, or null (404). */
    Object answer(String path, Map<String, String> params) throws IOException {
        Object anime = animeSites.answer(path, params);
        if (anime != null) return anime;
        if (path.startsWith("/images/")) {
            return Files.readAllBytes(new File(dataDir, "images/poster.png").toPath());
        }
        if (path.startsWith("/wwe/show/")) return wwePage(path.substring("/wwe/show/".length()));
        if (path.startsWith("/iptv/")) {
            File file = new File(dataDir, path.substring(1));
            return file.isFile() && file.getParentFile().getName().equals("iptv") ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        }
        if (path.startsWith("/media/")) {
            File file = new File(dataDir, path.substring(1));
            return file.isFile() && file.getParentFile().getName().equals("media") ? Files.readAllBytes(file.toPath()) : null;
        }
        if (path.startsWith("/film/") || path.startsWith("/ajax/movie_")) return bundleSite(path, params);
        if (path.matches("/fmovies_io/watch/\\d+") && moviesWhere("2", path.substring(path.lastIndexOf('/') + 1)).size() > 0) {
            // the fmovies page's video, one source for each quality
            String id = path.substring(path.lastIndexOf('/') + 1);
            return "<html><head><title>Watch</title></head><body><video controls=\"controls\" preload=\"none\">"
                    + "<source src=\"http://sources.cinemax.test/media/sample.mp4?fmovies=" + id + "&q=720\" label=\"720\" type=\"video/mp4\">"
                    + "<source src=\"http://sources.cinemax.test/media/sample.mp4?fmovies=" + id + "&q=360\" label=\"360\" type=\"video/mp4\">"
                    + "</video></body></html>";
        }
        if (path.matches("/cafemovie/[a-z]+/\\d+") && moviesWhere("3", path.substring(path.lastIndexOf('/') + 1)).size() > 0) {
            // the cafe page: each server names its player (reversed) in data-target-i/-e; the page's
            // script shows the player that the address' fragment names
            String reversedId = new StringBuilder("-" + path.substring(path.lastIndexOf('/') + 1)).reverse().toString();
            return "<html><head><title>Watch</title></head><body><ul class=\"servers\">"
                    + "<li data-target-i=\"1vrs\" data-target-e=\"" + reversedId + "\">Server 1</li>"
                    + "<li data-target-i=\"2vrs\" data-target-e=\"" + reversedId + "\">Server 2</li></ul><div id=\"player\"></div>"
                    + "<script>var h = location.hash.substring(1); if (h) { document.getElementById('player').innerHTML = "
                    + "'<video controls=\"controls\" preload=\"none\"><source src=\"http://sources.cinemax.test/media/sample.mp4?cafe=' + h"
                    + " + '\" label=\"720p\" type=\"video/mp4\" data-server=\"cafemovie\"></video>'; }</script></body></html>";
        }
        if (path.matches("/cafemovie/series/\\d+") && moviesWhere("8", path.substring(path.lastIndexOf('/') + 1)).size() > 0) {
            // the cafe show page: two sources, each listing the show's episodes (named in reversed attributes)
            String id = path.substring(path.lastIndexOf('/') + 1);
            JsonObject show = movieById(id);
            StringBuilder page = new StringBuilder("<html><head><title>Watch</title></head><body><div class=\"all-episode-list\">");
            for (int source = 1; source <= 2; source++) {
                page.append("<ul id=\"episode-list-").append(source).append("\" class=\"episode-list row").append(source == 1 ? " active" : "").append("\">");
                for (int episode = 1; episode <= show.get("episodes").getAsInt(); episode++) {
                    page.append("<li><a data-target-i=\"").append(new StringBuilder("srv" + source).reverse())
                            .append("\" data-target-e=\"").append(new StringBuilder("-" + id + "-" + episode).reverse())
                            .append("\">Episode ").append(episode).append("</a></li>");
                }
                page.append("</ul>");
            }
            // the player the address' fragment names (a source per quality); a show's dead source (its data) has none
            String dead = show.has("dead_source") ? "srv" + show.get("dead_source").getAsInt() + "-" + id + "-" : "none";
            page.append("</div><div id=\"player\"></div><script>var h = location.hash.substring(1); if (h && h.indexOf('" + dead + "') != 0) { var v = '<video controls=\"controls\" preload=\"none\">';"
                    + " ['1080', '720', '360'].forEach(function(q) { v += '<source src=\"http://sources.cinemax.test/media/sample.mp4?cafe=' + h + '&amp;quality=' + q"
                    + " + '\" label=\"' + q + 'p\" type=\"video/mp4\" data-server=\"cafe_series\" data-episode=\"' + h + '\">'; });"
                    + " document.getElementById('player').innerHTML = v + '</video>'; }</script>");
            return page.append("</body></html>").toString();
        }
        if (path.matches("/fmovies_series_io/[a-z]+/\\d+") && moviesWhere("7", path.substring(path.lastIndexOf('/') + 1)).size() > 0) {
            // the fmovies show page: the first "eps" block names the servers, the second lists the season's
            // episodes on the first one, newest first, with their attributes, as the site's markup carries them
            String id = path.substring(path.lastIndexOf('/') + 1);
            StringBuilder page = new StringBuilder("<html><head><title>Watch</title></head><body><div class=\"eps\" data-block=\"servers\"><ul>");
            String[] servers = {"Server F1", "Server F2", "Server F3", "Openload"};
            for (int server = 0; server < servers.length; server++) {
                page.append("<li class=\"server\" data-id=\"").append(server + 1).append("\" data-type=\"iframe\"><a href=\"javascript:void(0)\" title=\"")
                        .append(servers[server]).append("\"><i class=\"icon-play\"></i> ").append(servers[server]).append(" <span class=\"quality\">HD</span></a></li>");
            }
            page.append("</ul></div><div class=\"eps\" data-block=\"episodes\"><div class=\"server-name\">").append(servers[0]).append("</div><ul class=\"episodes\">");
            for (int episode = movieById(id).get("episodes").getAsInt(); episode >= 1; episode--) {
                page.append("<li class=\"episode-item\" data-id=\"").append(id).append('-').append(episode).append("\" data-server=\"1\"><a href=\"/episode/")
                        .append(id).append('-').append(episode).append("\" title=\"Watch episode ").append(episode)
                        .append(" of this season online in HD\">Episode ").append(episode).append("</a></li>");
            }
            return page.append("</ul></div></body></html>").toString();
        }
        if (path.equals("/download") && params.getOrDefault("id", "").matches("\\d+-\\d+")) {
            // the series file host's download page of an episode: a link per quality
            StringBuilder page = new StringBuilder("<html><head><title>Download</title></head><body>");
            for (String quality : new String[]{"720", "360"}) {
                page.append("<div class=\"dowload\"><a href=\"http://sources.cinemax.test/media/sample.mp4?fseries=").append(params.get("id"))
                        .append("&q=").append(quality).append("\">Download (").append(quality).append("p)</a></div>");
            }
            return page.append("</body></html>").toString();
        }
        if (path.matches("/episode/\\d+-\\d+")) {
            // an fmovies episode page: its script names the servers' links (an embed and the AUTO one);
            // its player is the embed's frame
            String episode = path.substring("/episode/".length());
            return "<html><head><title>Watch</title><script>var link_server_f1 = \"//sources.cinemax.test/embed/" + episode
                    + "\"; var link_server_f2 = \"//sources.cinemax.test/streaming.php?id=" + episode + "\";</script><script>/* "
                    + String.join("", java.util.Collections.nCopies(300, "player settings and scripts of the page ")) + "*/</script></head><body>"
                    + "<iframe src=\"//sources.cinemax.test/embed?id=" + episode + "\" allowfullscreen></iframe></body></html>";
        }
        java.util.regex.Matcher showPath = java.util.regex.Pattern.compile("/(yes_series|solar_series|goseries|xseries|solar_st_series)/(?:watch/)?(?:[a-z0-9-]*-)?(\\d+)(?:/watching.html)?").matcher(path);
        if (showPath.matches()) {
            // a show the site does not have: its page without episodes
            JsonObject show = movieById(showPath.group(2));
            return showPage(showPath.group(1), showPath.group(2), show != null && show.has("episodes") ? show.get("episodes").getAsInt() : 0);
        }
        if (path.matches("/is_movies/watch/\\d+") && moviesWhere("5", path.substring(path.lastIndexOf('/') + 1)).size() > 0) {
            // the "is" page: its script holds the token that the embeds API asks for
            String id = path.substring(path.lastIndexOf('/') + 1);
            return "<html><head><title>Watch</title><script type=\"text/javascript\">var token = '" + id + "-" + token(id, "t")
                    + "'; var idEl = 'movie';</script></head><body><div id=\"player\">Loading the player</div></body></html>";
        }
        if (path.matches("/is_series/watch/\\d+/season/\\d+") && moviesWhere("10", path.split("/")[3]).size() > 0) {
            // an "is" season page: the token in its first script, an episode block ("title") per episode of
            // the show's season (none for another season)
            String id = path.split("/")[3];
            JsonObject show = movieById(id);
            int episodes = show.get("title").getAsString().contains("Season " + path.split("/")[5] + " ") ? show.get("episodes").getAsInt() : 0;
            StringBuilder page = new StringBuilder("<html><head><title>Watch</title><script type=\"text/javascript\">var token = '")
                    .append(id).append('-').append(token(id, "t")).append("'; var season = ").append(path.split("/")[5]).append(";</script></head><body>");
            for (int episode = 1; episode <= episodes; episode++) {
                page.append("<div class=\"title\"><span class=\"episode-values hide\" data-id=\"").append(id).append("-e").append(episode).append("\">Episode ").append(episode).append("</span></div>");
            }
            return page.append("<p>").append(String.join("", java.util.Collections.nCopies(350, "about this season and its episodes "))).append("</p></body></html>").toString();
        }
        if (path.equals("/flixanity/ajax/ine.php") && params.getOrDefault("action", "").matches("get(Movie|Episode)Emb") && !params.getOrDefault("idEl", "").isEmpty()) {
            // the embeds of the movie (or the show's episode) the token names: its stream (a "google" one) and an embed
            String id = params.getOrDefault("token", "").split("-")[0];
            if (!params.get("token").equals(id + "-" + token(id, "t"))) return "";
            if (params.get("action").equals("getEpisodeEmb")) id += "-e" + params.get("idEl").substring(params.get("idEl").lastIndexOf('/') + 1);
            JsonObject embeds = new JsonObject();
            JsonObject direct = new JsonObject();
            direct.addProperty("embed", "<iframe src=\"http://sources.cinemax.test/media/sample.mp4?is=" + id + "&host=google\"></iframe>");
            direct.addProperty("type", "google-720p");
            embeds.add("0", direct);
            JsonObject embed = new JsonObject();
            embed.addProperty("embed", "<iframe src=\"http://sources.cinemax.test/embed/" + id + "\"></iframe>");
            embed.addProperty("type", "embed");
            embeds.add("1", embed);
            return embeds;
        }
        if (path.matches("/xmovies/watch/\\d+") || path.equals("/ajax/movie/load_player_v3") || path.equals("/ajax/xmovies_playlist")) {
            return xmoviesSite(path, params);
        }
        java.util.regex.Matcher solar = java.util.regex.Pattern.compile("/(?:solar_st_movies/watch/(\\d+)|watch/(\\d+)/server-(\\d+)/episode-(\\d+))").matcher(path);
        if (solar.matches()) {
            // the solar page's player (a movie's, or a show's episode on one server): the stream in a
            // video tag, its address URL-encoded
            String id = solar.group(1) != null ? solar.group(1) : solar.group(2) + "-" + solar.group(3) + "-" + solar.group(4);
            if (solar.group(1) != null ? moviesWhere("1", id).size() == 0 : moviesWhere("6", solar.group(2)).size() == 0) return null;
            return "<html><head><title>Watch</title></head><body><div id=\"player\">"
                    + "<video controls=\"controls\" preload=\"none\" src=\"http://sources.cinemax.test/media/sample.mp4?solar=" + id
                    + "%26itag%3Dm22\"></video></div></body></html>";
        }
        if (path.equals("/xseries/play") && params.getOrDefault("ep", "").matches("\\d+-\\d+")) {
            // an x series episode page: its player holds the episode's stream
            String[] episode = params.get("ep").split("-");
            JsonObject show = movieById(episode[0]);
            if (show == null || !show.has("episodes") || Integer.parseInt(episode[1]) > show.get("episodes").getAsInt()) return null;
            return "<html><head><title>Watch</title></head><body><div id=\"player\">"
                    + "<video controls=\"controls\" preload=\"none\" src=\"http://sources.cinemax.test/media/sample.mp4?xseries=" + params.get("ep")
                    + "%26itag%3Dm22\"></video></div></body></html>";
        }
        if (path.startsWith("/apk/")) {
            File file = new File(dataDir, path.substring(1));
            return file.isFile() && file.getParentFile().getName().equals("apk") ? Files.readAllBytes(file.toPath()) : null;
        }
        switch (path) {
            case "/projects/scripts/api/ffhq_default_data_server.php":
                return config.get("default_data_server").getAsString();
            case "/projects/scripts/api/freeflix_default_backend_server.php":
                return config.get("default_backend_server").getAsString();
            case "/projects/scripts/api/remote_config.php":
                return config.get("remote_config");
            case "/projects/scripts/api/flixanity_url.php": {
                JsonObject bases = new JsonObject();
                bases.add("bases", config.get("flixanity_bases"));
                return bases;
            }
            case "/projects/scripts/api/app_update.php":
                return config.get("app_update");
            case "/projects/scripts/api/register_device_freeflix.php":
                // each registration as "token guid"; the app's first registration has no token yet
                if (params.getOrDefault("guid", "").isEmpty()) return null;
                registeredDevices.add(params.getOrDefault("token", "") + " " + params.get("guid"));
                return "" + registeredDevices.size();
            case "/projects/scripts/movies/v2/get_servers_stats.php":
                return serverStats();
            case "/projects/scripts/movies/v2/add_request.php":
                return count(params.get("server"), "total_request");
            case "/projects/scripts/movies/v2/add_success.php":
                return count(params.get("server"), "success");
            case "/projects/scripts/movies/v2/add_view.php":
                return addView(params.get("server"), params.get("id"));
            case "/projects/scripts/movies/v2/add_nsfk.php":
                return flag(params.get("server"), params.get("id"));
            case "/projects/scripts/movies/movie_info_fetcher_fmov_io.php":
                // the stream of the fmovies page the app names
                for (JsonElement e : movies) {
                    if (e.getAsJsonObject().get("url").getAsString().equals(params.get("url"))) {
                        return "http://sources.cinemax.test/media/sample.mp4?movie=" + e.getAsJsonObject().get("id").getAsString();
                    }
                }
                return null;
            case "/projects/scripts/movies/get_single_movie_by_id.php":
                return moviesWhere(params.get("server"), params.get("id"));
            case "/projects/scripts/movies/v2/movies_list_v2a.php":
                return catalogue(params);
            case "/projects/scripts/movies/v2/movie_search_v2a.php":
                return search(params.get("server"), params.getOrDefault("q", ""));
            case "/projects/scripts/movies/v2/wwe_list.php":
                return wweShows("");
            case "/projects/scripts/movies/v2/wwe_search.php":
                return wweShows(params.getOrDefault("q", "").toLowerCase());
            case "/projects/scripts/movies/v2/wwe_player.php":
                for (JsonElement e : wwe) {
                    JsonObject show = e.getAsJsonObject();
                    if (show.get("id").getAsString().equals(params.get("id"))
                            && Integer.parseInt(params.getOrDefault("part", "0")) <= show.get("parts").getAsInt()) {
                        return "http://sources.cinemax.test/media/sample.mp4?show=" + params.get("id") + "&part=" + params.get("part");
                    }
                }
                return null;
            case "/projects/scripts/api/check_remove_ads_status.php": {
                JsonObject status = new JsonObject();
                status.addProperty("email", params.getOrDefault("email", ""));
                status.addProperty("status", donors.contains(params.getOrDefault("email", "")) ? "1" : "0");
                JsonArray out = new JsonArray();
                out.add(status);
                return out;
            }
            case "/projects/scripts/api/add_new_device_for_pro_user.php":
                if (!donors.contains(params.getOrDefault("email", ""))) return "not found";
                proDevices.add(params.get("email"));
                return "success";
            case "/projects/scripts/api/unregister_device_for_ads.php":
                proDevices.remove(params.getOrDefault("email", ""));
                return "success";
            case "/projects/scripts/movies/get_windows_version.php":
                return config.get("windows_version").getAsString();
            case "/projects/scripts/api/subscribe_by_id.php": {
                String entry = params.getOrDefault("guid", "") + " " + params.getOrDefault("movie_id", "");
                if ("remove".equals(params.get("action"))) return subscriptions.remove(entry) ? "success" : "not found";
                if (!subscriptions.contains(entry)) subscriptions.add(entry);
                return "success";
            }
            case "/projects/scripts/api/get_news.php": {
                JsonArray out = new JsonArray();
                for (JsonElement e : news) {
                    if (e.getAsJsonObject().get("category").getAsString().equals(params.get("category"))) out.add(e);
                }
                return out;
            }
            case "/scripts/windows8/youtube_app/get_trailer.php": {
                // the trailer id of the title the query names, or nothing
                String query = params.getOrDefault("q", "").toLowerCase();
                for (Map.Entry<String, JsonElement> e : trailers.entrySet()) {
                    if (query.contains(e.getKey().toLowerCase())) return e.getValue().getAsString();
                }
                return "";
            }
            default:
                return null;
        }
    }

    public synchronized JsonArray serverStats() {
        JsonArray out = new JsonArray();
        for (JsonElement e : serverStats) {
            JsonObject stat = new JsonObject();
            stat.add("total_request", e.getAsJsonObject().get("total_request"));
            stat.add("success", e.getAsJsonObject().get("success"));
            out.add(stat);
        }
        return out;
    }

    synchronized String count(String server, String field) {
        for (JsonElement e : serverStats) {
            JsonObject stat = e.getAsJsonObject();
            if (stat.get("server").getAsString().equals(server)) {
                stat.addProperty(field, stat.get(field).getAsInt() + 1);
                return stat.get(field).getAsString();
            }
        }
        return null;
    }

    synchronized String addView(String server, String id) {
        for (JsonElement e : movies) {
            JsonObject movie = e.getAsJsonObject();
            if (movie.get("id").getAsString().equals(id) && sourceId(movie).equals(server)) {
                movie.addProperty("views", movie.get("views").getAsInt() + 1);
                return movie.get("views").getAsString();
            }
        }
        return null;
    }

    /**
     * The "bundle" source site: a movie's page lists its servers (data-id, data-server); a server's
     * token (x and y) opens its sources, a playlist with the movie's stream.
     */
    synchronized Object bundleSite(String path, Map<String, String> params) {
        java.util.regex.Matcher page = java.util.regex.Pattern.compile("/film/[a-z0-9-]*-(\\d+)/watching.html").matcher(path);
        if (page.matches()) {
            JsonObject movie = movieById(page.group(1));
            if (movie == null) return null;
            String id = page.group(1);
            return "<html><head><title>" + movie.get("title").getAsString() + "</title></head><body>"
                    + "<div class=\"pas-list\"><ul><li data-id=\"" + id + "1\" data-server=\"6\">Server 6</li>"
                    + "<li data-id=\"" + id + "2\" data-server=\"8\">Server 8</li></ul></div></body></html>";
        }
        if (path.equals("/ajax/movie_token")) {
            String eid = params.getOrDefault("eid", "");
            if (params.get("mid") == null || !eid.startsWith(params.get("mid"))) return null;
            return "_x='" + token(eid, "x") + "', _y='" + token(eid, "y") + "';";
        }
        String eid = path.substring(path.lastIndexOf('/') + 1);
        if (!path.startsWith("/ajax/movie_sources/") || !token(eid, "x").equals(params.get("x")) || !token(eid, "y").equals(params.get("y"))) return null;
        JsonObject source = new JsonObject();
        source.addProperty("file", "http://sources.cinemax.test/media/sample.mp4?google=" + eid + "&itag=m22");
        source.addProperty("label", "720p");
        source.addProperty("type", "mp4");
        JsonArray sources = new JsonArray();
        sources.add(source);
        JsonObject entry = new JsonObject();
        entry.add("sources", sources);
        JsonArray playlist = new JsonArray();
        playlist.add(entry);
        JsonObject answer = new JsonObject();
        answer.add("playlist", playlist);
        return answer;
    }

    /**
     * The xmovies site: a movie's page names its episode id in the player's script; the player
     * answer points at the playlist (read by the page itself), which holds the movie's stream.
     */
    synchronized Object xmoviesSite(String path, Map<String, String> params) {
        String id = path.startsWith("/xmovies/") ? path.substring(path.lastIndexOf('/') + 1) : params.getOrDefault("id", "");
        JsonObject movie = movieById(id);
        if (movie == null) return null;
        if (path.startsWith("/xmovies/")) {
            return "<html><head><title>" + movie.get("title").getAsString() + "</title><script type=\"text/javascript\">"
                    + "var movie_title = '" + movie.get("title").getAsString() + "'; function load_player(id) { return id; }"
                    + " var episode_id = " + id + "; load_player(episode_id);</script></head><body><div id=\"player\"></div></body></html>";
        }
        JsonObject answer = new JsonObject();
        if (path.equals("/ajax/movie/load_player_v3")) {
            answer.addProperty("value", "//sources.cinemax.test/ajax/xmovies_playlist?id=" + id);
            return answer;
        }
        JsonObject file = new JsonObject();
        file.addProperty("file", "http://sources.cinemax.test/media/sample.mp4?xmovies=" + id);
        JsonArray playlist = new JsonArray();
        playlist.add(file);
        answer.add("playlist", playlist);
        return answer;
    }

    /**
     * A show page of the bundle, solar, solar ST, go and x series sites: two sources (one active) of
     * that many episodes each (the show's), in the markup and order each site uses.
     */
    static String showPage(String site, String id, int episodes) {
        StringBuilder page = new StringBuilder("<html><head><title>Watch</title></head><body>");
        if (site.equals("xseries")) {
            page.append("<div class=\"ep_link full\">");
            for (int episode = 1; episode <= episodes; episode++) {
                page.append("<a href=\"http://sources.cinemax.test/xseries/play?ep=").append(id).append('-').append(episode).append("\">Episode ").append(episode).append("</a>");
            }
            return page.append("</div></body></html>").toString();
        }
        if (site.equals("solar_st_series")) {
            for (int source = 1; source <= 2; source++) {
                page.append("<div class=\"server row\" data-type=\"direct\"><ul>");
                for (int episode = 1; episode <= episodes; episode++) {
                    page.append("<li><a href=\"/watch/").append(id).append("/server-").append(source).append("/episode-").append(episode).append('"')
                            .append(source == 2 && episode == 1 ? " class=\"active\"" : "").append('>').append(episode).append("</a></li>");
                }
                page.append("</ul></div>");
            }
            return page.append("</body></html>").toString();
        }
        for (int source = 1; source <= 2; source++) {
            String server = source == 1 ? "6" : "8";
            page.append(site.equals("goseries") ? "<div class=\"le-server server-item vip\">" : "<div class=\"server-list-item\"><ul" + (source == 1 ? " id=\"servers-list\"" : "") + ">");
            // the bundle and solar sites list a source's episodes newest first
            for (int n = 1; n <= episodes; n++) {
                int episode = site.equals("goseries") ? n : episodes + 1 - n;
                String active = source == 1 && episode == 1 ? " class=\"active\"" : "";
                if (site.equals("goseries")) {
                    page.append("<a title=\"Episode ").append(episode).append("\" data-id=\"").append(id).append(server).append(episode).append('"').append(active).append(">Episode ").append(episode).append("</a>");
                } else {
                    page.append("<li data-id=\"").append(id).append(server).append(episode).append("\" data-server=\"").append(server).append('"').append(active)
                            .append("><a title=\"Episode ").append(episode).append("\">Episode ").append(episode).append("</a></li>");
                }
            }
            page.append(site.equals("goseries") ? "</div>" : "</ul></div>");
        }
        return page.append("</body></html>").toString();
    }

    static String token(String eid, String part) {
        return Integer.toHexString((part + eid).hashCode());
    }

    /** A title reported as not safe for kids is served as such (nsfk "1") from then on. */
    synchronized String flag(String server, String id) {
        for (JsonElement e : movies) {
            JsonObject movie = e.getAsJsonObject();
            if (movie.get("id").getAsString().equals(id) && sourceId(movie).equals(server)) {
                movie.addProperty("nsfk", "1");
                return "1";
            }
        }
        return null;
    }

    /** The movie (or show) of the data with that id, or null. */
    synchronized JsonObject movieById(String id) {
        for (JsonElement e : movies) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The movies of one server (its number, or its source name) with that id. */
    synchronized JsonArray moviesWhere(String server, String id) {
        JsonArray out = new JsonArray();
        for (JsonElement e : movies) {
            JsonObject movie = e.getAsJsonObject();
            if (movie.get("id").getAsString().equals(id)
                    && (movie.get("server_number").getAsString().equals(server) || movie.get("server").getAsString().equals(server))) {
                out.add(movie);
            }
        }
        return out;
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static byte[] gzip(File file) throws IOException {
        if (!file.isFile() || !file.getParentFile().getName().equals("subtitles")) return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(out)) {
            zip.write(Files.readAllBytes(file.toPath()));
        }
        return out.toByteArray();
    }

    static String member(String name, String value) {
        return "<member><name>" + name + "</name><value><string>" + value + "</string></value></member>";
    }

    static String response(String members) {
        // The "seconds" member is always 0.01 here, whereas OpenSubtitles reports the time the
        // call actually took.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><methodResponse><params><param><value><struct>"
                + members + "<member><name>seconds</name><value><double>0.01</double></value></member>"
                + "</struct></value></param></params></methodResponse>";
    }

    /** The string value of each named member of an XML-RPC call's struct. */
    static Map<String, String> members(String call) {
        Map<String, String> members = new LinkedHashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "<name>(\\w+)</name>\\s*<value>\\s*<string>([^<]*)</string>").matcher(call);
        while (m.find()) members.put(m.group(1), m.group(2).replace("&amp;", "&").replace("&#39;", "'"));
        return members;
    }

    /**
     * OpenSubtitles XML-RPC: LogIn hands out a token; GetSubLanguages lists the languages;
     * SearchSubtitles finds the files of the data by imdb id, query words, movie hash (of the media
     * files of the data), season and episode, in the asked language, for a token LogIn gave.
     */
    synchronized String xmlRpc(String call) throws IOException {
        java.util.regex.Matcher method = java.util.regex.Pattern.compile("<methodName>(\\w+)</methodName>").matcher(call);
        if (!method.find()) return null;
        java.util.regex.Matcher firstString = java.util.regex.Pattern.compile("<param>\\s*<value>\\s*<string>([^<]*)</string>").matcher(call);
        String token = firstString.find() ? firstString.group(1) : "";
        switch (method.group(1)) {
            // LogIn hands out a fresh token for any user name, password, language and user agent,
            // and ignores them all; OpenSubtitles checks the user agent and the credentials before
            // it gives a token.
            case "LogIn": {
                String fresh = java.util.UUID.randomUUID().toString().replace("-", "");
                subtitleTokens.add(fresh);
                return response(member("token", fresh) + member("status", "200 OK"));
            }
            case "GetSubLanguages": {
                StringBuilder data = new StringBuilder();
                for (JsonElement e : subtitles.getAsJsonArray("languages")) {
                    data.append("<value><struct>").append(member("SubLanguageID", e.getAsJsonArray().get(0).getAsString()))
                            .append(member("LanguageName", e.getAsJsonArray().get(1).getAsString()))
                            .append(member("ISO639", e.getAsJsonArray().get(0).getAsString().substring(0, 2))).append("</struct></value>");
                }
                return response("<member><name>data</name><value><array><data>" + data + "</data></array></value></member>" + member("status", "200 OK"));
            }
            case "SearchSubtitles": {
                if (!subtitleTokens.contains(token)) {
                    return response(member("token", "") + member("status", "401 Unauthorized"));
                }
                // All string members of the whole call are merged into one map, a later one
                // overriding an earlier one of the same name; OpenSubtitles takes an array of
                // separate criteria structs and answers each of them.
                Map<String, String> asked = members(call);
                StringBuilder data = new StringBuilder();
                for (JsonElement e : subtitles.getAsJsonArray("files")) {
                    JsonObject file = e.getAsJsonObject();
                    // With no sublanguageid asked, only the files whose language appears in "eng"
                    // are returned; OpenSubtitles returns every language then. A comma list such
                    // as "eng,fre" works here by substring match.
                    if (!asked.getOrDefault("sublanguageid", "eng").contains(file.get("language").getAsString())) continue;
                    if (asked.containsKey("imdbid") && !asked.get("imdbid").equals(string(file, "imdbid"))) continue;
                    if (asked.containsKey("query") && !file.get("title").getAsString().toLowerCase().contains(asked.get("query").toLowerCase().replaceAll("\\s*\\(.*", "").replaceAll("[^a-z0-9 ]", "").trim())) continue;
                    if (asked.containsKey("moviehash") && (!file.has("media")
                            || !asked.get("moviehash").equals(movieHash(new File(dataDir, "media/" + file.get("media").getAsString()))))) continue;
                    if (!asked.getOrDefault("season", "").isEmpty() && !asked.get("season").equals(string(file, "season"))) continue;
                    if (!asked.getOrDefault("episode", "").isEmpty() && !asked.get("episode").equals(string(file, "episode"))) continue;
                    String name = file.get("file").getAsString();
                    data.append("<value><struct>").append(member("IDSubtitleFile", "" + name.hashCode()))
                            .append(member("SubFileName", name)).append(member("LanguageName", language(file.get("language").getAsString())))
                            .append(member("SubEncoding", "UTF-8"))
                            .append(member("SubDownloadLink", "http://dl.opensubtitles.org/download/" + name.replace(" ", "%20") + ".gz"))
                            .append(member("ZipDownloadLink", "http://dl.opensubtitles.org/download/" + name.replace(" ", "%20") + ".gz"))
                            .append(member("SubFormat", "srt")).append("</struct></value>");
                }
                return response("<member><name>data</name><value><array><data>" + data + "</data></array></value></member>" + member("status", "200 OK"));
            }
            default:
                return null;
        }
    }

    static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    String language(String code) {
        for (JsonElement e : subtitles.getAsJsonArray("languages")) {
            if (e.getAsJsonArray().get(0).getAsString().equals(code)) return e.getAsJsonArray().get(1).getAsString();
        }
        return code;
    }

    /** OpenSubtitles' movie hash: the size plus the 64-bit little-endian words of the first and last 64 KiB. */
    static String movieHash(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        long hash = bytes.length;
        int chunk = Math.min(65536, bytes.length);
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 8 <= chunk; i += 8) hash += buffer.getLong(i);
        for (int i = bytes.length - chunk; i + 8 <= bytes.length; i += 8) hash += buffer.getLong(i);
        return String.format("%016x", hash);
    }

    /**
     * OMDb: the record of a title (by "t" and "y", or by imdb id "i"), or the poster image of an imdb
     * id on the image host. The imdb id of a movie of the data is "tt" and its id.
     */
    synchronized Object omdb(String host, Map<String, String> params) throws IOException {
        // No API key is asked for or checked here, unlike OMDb, which refuses any request without
        // a valid key.
        for (JsonElement e : movies) {
            JsonObject movie = e.getAsJsonObject();
            String title = movie.get("title").getAsString().replaceAll("\\s*\\(.*", "");
            boolean byId = ("tt" + movie.get("id").getAsString()).equals(params.get("i"));
            // a show by its name part, as the app sends it ("COPPER TIDE:" for "Copper Tide: Season 1")
            boolean byTitle = title.replaceAll(":.*", "").equalsIgnoreCase(params.getOrDefault("t", "").replaceAll(":.*", "").trim())
                    && (params.getOrDefault("y", "").isEmpty() || movie.get("year").getAsString().equals(params.get("y")));
            if (!byId && !byTitle) continue;
            if (host.startsWith("img.")) return Files.readAllBytes(new File(dataDir, "images/poster.png").toPath());
            JsonObject record = new JsonObject();
            record.addProperty("Title", title);
            record.addProperty("Year", movie.get("year").getAsString());
            record.addProperty("Released", "01 Jan " + movie.get("year").getAsString());
            record.addProperty("Runtime", movie.get("runtime").getAsString());
            record.addProperty("Rated", movie.get("nsfk").getAsString().equals("1") ? "R" : "PG");
            record.addProperty("Genre", movie.get("genres").getAsString());
            record.addProperty("Director", movie.get("director").getAsString());
            record.addProperty("Writer", movie.get("writer").getAsString());
            record.addProperty("Actors", movie.get("cast").getAsString());
            record.addProperty("Plot", movie.get("plot").getAsString());
            record.addProperty("Poster", "http://img.omdbapi.com/?i=tt" + movie.get("id").getAsString() + "&h=600");
            record.addProperty("imdbRating", movie.get("rating").getAsString());
            record.addProperty("imdbID", "tt" + movie.get("id").getAsString());
            record.addProperty("BoxOffice", "N/A");
            record.addProperty("Production", "N/A");
            record.addProperty("Response", "True");
            return record;
        }
        if (host.startsWith("img.")) return null;
        JsonObject notFound = new JsonObject();
        notFound.addProperty("Response", "False");
        notFound.addProperty("Error", "Movie not found!");
        return notFound;
    }

    /** The playlist site: a page listing its packs, and each pack, a gzipped playlist named ".zip". */
    Object iptvSite(String path) throws IOException {
        File[] lists = new File(dataDir, "iptv").listFiles();
        if (path.equals("/") || path.isEmpty()) {
            StringBuilder links = new StringBuilder();
            for (File list : lists) {
                String pack = list.getName().replace(".m3u", ".zip");
                links.append("<li><a href=\"/packs/").append(pack).append("\">").append(pack).append("</a></li>");
            }
            return "<html><head><title>IPTV packs</title></head><body><ul>" + links + "</ul></body></html>";
        }
        if (!path.startsWith("/packs/") || !path.endsWith(".zip")) return null;
        File list = new File(dataDir, "iptv/" + path.substring("/packs/".length()).replace(".zip", ".m3u"));
        if (!list.isFile() || !list.getParentFile().getName().equals("iptv")) return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(out)) {
            zip.write(Files.readAllBytes(list.toPath()));
        }
        return out.toByteArray();
    }

    /** The WWE shows whose title holds the query, as the list and the search answer them. */
    synchronized JsonArray wweShows(String query) {
        JsonArray out = new JsonArray();
        for (JsonElement e : wwe) {
            JsonObject show = e.getAsJsonObject();
            if (!show.get("title").getAsString().toLowerCase().contains(query)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("title", show.get("title").getAsString());
            entry.addProperty("url", "http://sources.cinemax.test/wwe/show/" + show.get("id").getAsString());
            entry.addProperty("info_url", show.get("image").getAsString());
            out.add(entry);
        }
        return out;
    }

    /**
     * A show's page on the WWE site: its parts in #list-eps (a show of one part has no list), its
     * player started by load_player(id).
     */
    synchronized String wwePage(String id) {
        for (JsonElement e : wwe) {
            JsonObject show = e.getAsJsonObject();
            if (!show.get("id").getAsString().equals(id)) continue;
            StringBuilder parts = new StringBuilder();
            for (int i = 1; i <= show.get("parts").getAsInt(); i++) parts.append("<li><a href=\"#part").append(i).append("\">Part ").append(i).append("</a></li>");
            return "<html><head><title>" + show.get("title").getAsString() + "</title>"
                    + "<script>function load_player(id, part) { document.getElementById('player').setAttribute('data-id', id); }</script></head>"
                    + "<body><h1>" + show.get("title").getAsString() + "</h1><div id=\"player\"></div>"
                    + (show.get("parts").getAsInt() > 1 ? "<ul id=\"list-eps\" class=\"episodes\">" + parts + "</ul>" : "")
                    + "<script>load_player('" + id + "', 1);</script></body></html>";
        }
        return null;
    }

    /** The movies of one server whose title holds every word of the query, in any case. */
    synchronized JsonArray search(String server, String query) {
        JsonArray out = new JsonArray();
        for (JsonElement e : movies) {
            JsonObject movie = e.getAsJsonObject();
            if (!movie.get("server_number").getAsString().equals(server)) continue;
            if (titleHoldsEveryWord(movie, query)) out.add(movie);
        }
        return out;
    }

    /** Whether the item's title holds every word of the query, in any case. */
    static boolean titleHoldsEveryWord(JsonObject item, String query) {
        for (String word : query.toLowerCase().trim().split("\\s+")) {
            if (!item.get("title").getAsString().toLowerCase().contains(word)) return false;
        }
        return true;
    }

    /** One page of a server's catalogue, filtered by year and genre, sorted by views or by date added. */
    synchronized JsonArray catalogue(Map<String, String> params) {
        String server = params.getOrDefault("server", "");
        String year = params.getOrDefault("year", "");
        String genre = params.getOrDefault("genre", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : movies) {
            JsonObject movie = e.getAsJsonObject();
            if (!movie.get("server_number").getAsString().equals(server)) continue;
            if (!year.isEmpty() && !year.equals("All") && !movie.get("year").getAsString().equals(year)) continue;
            if (!genre.isEmpty() && !genre.equals("All") && !movie.get("genres").getAsString().toLowerCase().contains(genre.toLowerCase())) continue;
            found.add(movie);
        }
        if ("last_added".equals(params.get("sort"))) found.sort(Comparator.comparing((JsonObject m) -> m.get("added").getAsString()).reversed());
        else found.sort(Comparator.comparing((JsonObject m) -> m.get("views").getAsInt()).reversed());
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) out.add(found.get(i));
        return out;
    }

    /** The backend number of a movie's source, as the app's MediaItem.sourceId() sends it. */
    static String sourceId(JsonObject movie) {
        return movie.get("server_number").getAsString();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq < 0) params.put(URLDecoder.decode(pair, "UTF-8"), "");
                else params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(pair, "");
            }
        }
        return params;
    }

    /** Starts the server alone: stubs/data, ports 80 and 443 (root), until the process ends. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        server.start(80);
        server.startHttps(443);
        System.out.println("Stand-in server on 127.0.0.1:80 and :443");
    }
}
