/*
 * Stand-ins, reached through PublicHosts, for the film and series services the IPTV app names:
 * TMDB's API (search, images, recommendations; it answers only an API key listed in
 * stubs/data/art.json, as TMDB does) and its image host, TVmaze (show search with images and
 * episodes), the Netflix top 10 pages, and TheIntroDB (intro and credits times per episode).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaArt {
    private MediaArt() {}

    static JSONObject data() throws Exception { return new JSONObject(Stub.text("art.json")); }

    static String norm(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** api.themoviedb.org/3/... */
    static void tmdb(HttpExchange ex) throws Exception {
        JSONObject d = data();
        Map<String, String> q = Stub.query(ex);
        if (!d.getJSONArray("tmdb_keys").toString().contains("\"" + q.get("api_key") + "\"")) {
            Stub.send(ex, 401, "application/json", "{\"status_code\":7,\"status_message\":\"Invalid API key\"}");
            return;
        }
        String[] p = ex.getRequestURI().getPath().split("/");   // "", "3", ...
        JSONArray all = d.getJSONArray("tmdb");
        if (p.length == 4 && p[2].equals("search")) {
            String kind = p[3], query = norm(q.getOrDefault("query", ""));
            String year = q.getOrDefault(kind.equals("tv") ? "first_air_date_year" : "year", "");
            JSONArray results = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject t = all.getJSONObject(i);
                if (t.getString("kind").equals(kind) && (norm(t.getString("title")).equals(query) || norm(t.getString("original")).equals(query))
                        && (year.isEmpty() || t.getString("year").equals(year))) results.put(result(t));
            }
            // Only titles whose normalized title or original title equals the query exactly are
            // found, all on one page with no total_pages or total_results, whereas TMDB also
            // matches partial titles and pages its results.
            Stub.send(ex, 200, "application/json", new JSONObject().put("page", 1).put("results", results).toString());
            return;
        }
        JSONObject t = p.length == 5 ? byId(all, p[2], p[3]) : null;
        if (t == null) { Stub.send(ex, 404, "application/json", "{\"status_code\":34}"); return; }
        if (p[4].equals("images")) {
            JSONArray logos = new JSONArray(), l = t.getJSONArray("logos");
            for (int i = 0; i < l.length(); i++)
                logos.put(new JSONObject().put("iso_639_1", l.getJSONArray(i).getString(0)).put("file_path", l.getJSONArray(i).getString(1)));
            // Only logos come back, each with just a language and a path, whereas TMDB's images
            // answer also lists backdrops and posters and gives sizes and votes for each picture.
            Stub.send(ex, 200, "application/json", new JSONObject().put("id", t.getInt("id")).put("logos", logos).toString());
        } else if (p[4].equals("recommendations")) {
            JSONArray results = new JSONArray(), r = t.getJSONArray("recommendations");
            for (int i = 0; i < r.length(); i++) { JSONObject o = byId(all, p[2], String.valueOf(r.getInt(i))); if (o != null) results.put(result(o)); }
            Stub.send(ex, 200, "application/json", new JSONObject().put("page", 1).put("results", results).toString());
        } else Stub.send(ex, 404, "application/json", "{\"status_code\":34}");
    }

    private static JSONObject byId(JSONArray all, String kind, String id) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.getString("kind").equals(kind) && String.valueOf(t.getInt("id")).equals(id)) return t;
        }
        return null;
    }

    private static JSONObject result(JSONObject t) throws Exception {
        boolean tv = t.getString("kind").equals("tv");
        return new JSONObject().put("id", t.getInt("id")).put(tv ? "name" : "title", t.getString("title"))
                .put(tv ? "original_name" : "original_title", t.getString("original"))
                .put(tv ? "first_air_date" : "release_date", t.getString("year") + "-01-01");
    }

    /** image.tmdb.org and the TVmaze images: a small solid picture for any path. */
    static void image(HttpExchange ex) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (ex.getRequestURI().getPath().hashCode() & 0x7f7f7f);
        for (int y = 0; y < 36; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", o);
        Stub.send(ex, 200, "image/png", o.toByteArray());
    }

    /** api.tvmaze.com/singlesearch/shows?q=... with embedded images and episodes. */
    static void tvmaze(HttpExchange ex) throws Exception {
        String q = norm(Stub.query(ex).getOrDefault("q", ""));
        JSONArray shows = data().getJSONArray("tvmaze");
        for (int i = 0; i < shows.length(); i++) {
            JSONObject s = shows.getJSONObject(i);
            if (!norm(s.getString("name")).equals(q)) continue;
            String base = "https://api.tvmaze.com/images";
            JSONArray bg = s.getJSONArray("background"), eps = new JSONArray(), in = s.getJSONArray("episodes");
            for (int j = 0; j < in.length(); j++) {
                JSONArray e = in.getJSONArray(j);
                eps.put(new JSONObject().put("season", e.getInt(0)).put("number", e.getInt(1))
                        .put("image", new JSONObject().put("medium", base + e.getString(2))));
            }
            JSONObject images = new JSONObject().put("type", "background").put("resolutions", new JSONObject()
                    .put("original", new JSONObject().put("url", base + bg.getString(0)).put("width", bg.getInt(1)).put("height", bg.getInt(2))));
            // Images and episodes are embedded whatever the request's embed parameters say,
            // whereas TVmaze embeds only what the request asks for.
            Stub.send(ex, 200, "application/json", new JSONObject().put("name", s.getString("name")).put("premiered", s.getString("premiered"))
                    .put("_embedded", new JSONObject().put("images", new JSONArray().put(images)).put("episodes", eps)).toString());
            return;
        }
        Stub.send(ex, 404, "application/json", "{}");
    }

    /** www.netflix.com/tudum/top10/<country>[/tv]: the ranking table's title cells. */
    static void top10(HttpExchange ex) throws Exception {
        String key = ex.getRequestURI().getPath().replaceFirst("^/tudum/top10/", "");
        JSONObject lists = data().getJSONObject("netflix_top10");
        if (!lists.has(key)) { Stub.send(ex, 404, "text/html", "<html></html>"); return; }
        StringBuilder sb = new StringBuilder("<html><body><table>");
        JSONArray l = lists.getJSONArray(key);
        for (int i = 0; i < l.length(); i++)
            sb.append("<tr><td class=\"rank\">").append(i + 1).append("</td><td class=\"top10-table-row-title\"><button>")
                    .append(l.getString(i).replace("&", "&amp;")).append("</button></td></tr>\n");
        Stub.send(ex, 200, "text/html; charset=utf-8", sb.append("</table></body></html>").toString());
    }

    /** api.theintrodb.org/v4/media?tmdb_id=&season=&episode= */
    static void introdb(HttpExchange ex) throws Exception {
        Map<String, String> q = Stub.query(ex);
        JSONArray all = data().getJSONArray("introdb");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.getString("tmdb_id").equals(q.get("tmdb_id")) && String.valueOf(e.getInt("season")).equals(q.getOrDefault("season", "0"))
                    && String.valueOf(e.getInt("episode")).equals(q.getOrDefault("episode", "0"))) {
                JSONArray in = e.getJSONArray("intro");
                Stub.send(ex, 200, "application/json", new JSONObject()
                        .put("intro", new JSONArray().put(new JSONObject().put("start_ms", in.getLong(0)).put("end_ms", in.getLong(1))))
                        .put("credits", new JSONArray().put(new JSONObject().put("start_ms", e.getLong("credits")).put("end_ms", JSONObject.NULL)))
                        .toString());
                return;
            }
        }
        Stub.send(ex, 404, "application/json", "{}");
    }
}
