/*
 * Part of the stand-in server: the anime and cartoon catalogues (stubs/data/anime.json, cartoons.json)
 * as the backend lists and searches them, the sites' pages that list each title's episodes (a cartoon
 * film's page is the media file), the view
 * pings, and the search suggestions, made from the catalogues' titles.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class AnimeSites {
    final JsonArray anime;
    final JsonArray cartoons;
    /** The media file that a cartoon film's page is. */
    final byte[] film;

    AnimeSites(JsonArray anime, JsonArray cartoons, byte[] film) {
        this.anime = anime;
        this.cartoons = cartoons;
        this.film = film;
    }

    /** The answer to a request of these sites, or null when the path is not theirs (or names nothing). */
    synchronized Object answer(String path, Map<String, String> params) {
        String q = params.getOrDefault("q", "");
        switch (path) {
            case "/projects/scripts/movies/get_anime_v2.php":
            case "/projects/scripts/movies/anime_search_v2.php":
            case "/projects/scripts/movies/get_cartoon.php":
            case "/projects/scripts/movies/cartoon_search.php": {
                // server 1 is the "anime9" site, 2 the "anime123" one; a search that finds nothing is not found
                List<JsonObject> found = path.contains("cartoon") ? where(cartoons, params, q)
                        : animeWhere("1".equals(params.get("server")) ? "anime9" : "anime123", params, q);
                return found.isEmpty() && path.contains("search") ? null : list(found, params.get("page"));
            }
            case "/projects/scripts/anime/add_view.php": {
                JsonObject title = byId(anime, params.get("id"));
                if (title == null || !title.get("server").getAsString().equals(params.get("source"))) return null;
                title.addProperty("views", title.get("views").getAsInt() + 1);
                return title.get("views").getAsString();
            }
            case "/complete/search": {
                // JSONP: the titles that hold the query, each as [title, 0]
                JsonArray found = new JsonArray();
                for (JsonArray catalogue : new JsonArray[]{anime, cartoons}) {
                    for (JsonObject title : where(catalogue, params, q)) {
                        JsonArray suggestion = new JsonArray();
                        suggestion.add(title.get("title").getAsString());
                        suggestion.add(0);
                        found.add(suggestion);
                    }
                }
                JsonArray out = new JsonArray();
                out.add(q);
                out.add(found);
                return "window.google.ac.h(" + out + ")";
            }
        }
        java.util.regex.Matcher page = java.util.regex.Pattern.compile("/(anime9|anime123|cartoon)/(\\d+)").matcher(path);
        if (!page.matches()) return null;
        JsonObject title = byId(page.group(1).equals("cartoon") ? cartoons : anime, page.group(2));
        if (title == null) return null;
        String id = page.group(2);
        int episodes = title.get("episodes").getAsInt();
        // a cartoon without episodes is a film: its page has no links, it is the film itself and plays
        if (page.group(1).equals("cartoon") && episodes == 0) return film;
        StringBuilder html = new StringBuilder("<html><head><title>" + title.get("title").getAsString() + "</title></head><body><h1>"
                + title.get("title").getAsString() + "</h1><p class=\"plot\">" + title.get("plot").getAsString() + "</p>");
        if (page.group(1).equals("anime9")) {
            // two servers, each a row of the episodes' links; the second server's first link is the active one
            for (int server = 1; server <= 2; server++) {
                html.append("<div class=\"server row\"><label>Server ").append(server).append("</label><ul class=\"episodes\">");
                for (int episode = 1; episode <= episodes; episode++) {
                    html.append("<li><a href=\"/media/sample.mp4?anime=").append(id).append("&amp;server=").append(server)
                            .append("&amp;ep=").append(episode).append(server == 2 && episode == 1 ? "\" class=\"active\">" : "\">")
                            .append(episode).append("</a></li>");
                }
                html.append("</ul></div>");
            }
        } else if (episodes > 0) {
            // the episodes' links in #details
            html.append("<div id=\"details\">");
            for (int episode = 1; episode <= episodes; episode++) {
                html.append("<a href=\"http://sources.cinemax.test/media/sample.mp4?").append(page.group(1)).append('=').append(id)
                        .append("&amp;ep=").append(episode).append("\">Episode ").append(episode).append("</a> ");
            }
            html.append("</div>");
        }
        return html.append("</body></html>").toString();
    }

    /** A site's anime that the filters keep (type and language on the first site only). */
    List<JsonObject> animeWhere(String server, Map<String, String> params, String query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject title : where(anime, params, query)) {
            if (!title.get("server").getAsString().equals(server)) continue;
            if (server.equals("anime9") && !params.getOrDefault("type", "").isEmpty() && !title.get("type").getAsString().equals(params.get("type"))) continue;
            if (server.equals("anime9") && !params.getOrDefault("lang", "").isEmpty() && !title.get("lang").getAsString().equals(params.get("lang"))) continue;
            found.add(title);
        }
        return found;
    }

    /** The titles with the genre and year asked (if any) and every word of the query, most viewed first. */
    static List<JsonObject> where(JsonArray catalogue, Map<String, String> params, String query) {
        String genre = params.getOrDefault("genre", "");
        String year = params.getOrDefault("year", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue) {
            JsonObject title = e.getAsJsonObject();
            if (!genre.isEmpty() && !title.get("genres").getAsString().contains(genre)) continue;
            if (!year.isEmpty() && !title.get("year").getAsString().equals(year)) continue;
            if (StandInServer.titleHoldsEveryWord(title, query)) found.add(title);
        }
        found.sort(Comparator.comparing((JsonObject t) -> t.get("views").getAsInt()).reversed());
        return found;
    }

    /** One page (from 0; all of them for a search) in the shape the app reads. */
    static JsonArray list(List<JsonObject> found, String page) {
        int first = page == null ? 0 : Integer.parseInt(page) * StandInServer.PAGE_SIZE;
        int end = page == null ? found.size() : Math.min(found.size(), first + StandInServer.PAGE_SIZE);
        JsonArray out = new JsonArray();
        for (int i = first; i < end; i++) {
            JsonObject title = found.get(i).deepCopy();
            String site = title.has("server") ? title.get("server").getAsString() : "cartoon";
            title.addProperty("url", (site.equals("anime9") ? "https://9anime.to/" : "http://sources.cinemax.test/") + site + "/" + title.get("id").getAsString());
            title.addProperty("img_url", "http://backend.cinemax.test/images/" + site + "/" + title.get("id").getAsString() + ".jpg");
            title.addProperty("title_with_year", title.get("title").getAsString() + " (" + title.get("year").getAsString() + ")");
            if (title.has("type")) title.addProperty("tags", "anime---" + title.get("type").getAsString() + "---" + title.get("lang").getAsString());
            if (!title.has("server")) title.addProperty("server", site);
            out.add(title);
        }
        return out;
    }

    static JsonObject byId(JsonArray catalogue, String id) {
        for (JsonElement e : catalogue) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }
}
