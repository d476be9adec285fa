/*
 * Stand-in for an IPTV provider's Xtream Codes panel (the real one can't be had here), serving
 * stubs/data/provider.json on 127.0.0.1: player_api.php (account, live categories and streams,
 * short EPG and day table with base64 titles), get.php (M3U), xmltv.php, live streams
 * (/live/u/p/id.ts and .m3u8 with its segments) and catch-up (/timeshift/...). It checks user and
 * password and answers a wrong one as such panels do. The guide is computed from the clock: one
 * programme an hour, cycling through each channel's titles. Films and series (get_vod_*,
 * get_series*, /movie/ and /series/ streams) come from stubs/data/vod.json. Channel logos and
 * title posters are the placeholder pictures stubs/data/logo.png and poster.png, served here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class IptvProvider extends Stub {
    private final JSONObject data, vod;
    private final byte[] clip, movie;
    /** Paths of the stream requests received, in order. */
    public final java.util.List<String> hits = new java.util.concurrent.CopyOnWriteArrayList<>();

    private IptvProvider() throws Exception {
        data = new JSONObject(text("provider.json"));
        vod = new JSONObject(text("vod.json"));
        clip = data("clip.ts");
        movie = data("movie.ts");
    }

    public static IptvProvider start(int port) throws Exception {
        IptvProvider p = new IptvProvider();
        p.listen(port);
        return p;
    }

    public static void main(String[] a) throws Exception {
        System.out.println("provider on " + start(a.length > 0 ? Integer.parseInt(a[0]) : 8080).base());
    }

    private static final Pattern LIVE = Pattern.compile("/live/([^/]+)/([^/]+)/(\\d+)\\.(ts|m3u8)");
    private static final Pattern VOD = Pattern.compile("/(movie|series)/([^/]+)/([^/]+)/(\\d+)\\.\\w+");
    private static final Pattern SEGMENT = Pattern.compile("/hls/([^/]+)/([^/]+)/(\\d+)/(\\d+)\\.ts");
    private static final Pattern TIMESHIFT =
            Pattern.compile("/timeshift/([^/]+)/([^/]+)/(\\d+)/(\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2})/(\\d+)\\.(ts|m3u8)");

    @Override protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/logo.png") || path.equals("/poster.png")) { send(ex, 200, "image/png", data(path.substring(1))); return; }
        if (!path.endsWith(".php")) hits.add(path);
        Matcher m;
        if (path.equals("/player_api.php")) playerApi(ex, q);
        else if (path.equals("/get.php")) m3u(ex, q);
        else if (path.equals("/xmltv.php")) xmltv(ex, q);
        else if ((m = LIVE.matcher(path)).matches()) live(ex, m);
        else if ((m = SEGMENT.matcher(path)).matches()) {
            if (active(m.group(1), m.group(2)) == null || stream(Integer.parseInt(m.group(3))) == null) send(ex, 403, "text/plain", "");
            else send(ex, 200, "video/mp2t", clip);
        } else if ((m = TIMESHIFT.matcher(path)).matches()) timeshift(ex, m);
        else if ((m = VOD.matcher(path)).matches()) {
            boolean film = m.group(1).equals("movie");
            boolean known = film ? find(vod.getJSONArray("vod"), m.group(4)) != null : episode(m.group(4)) != null;
            if (active(m.group(2), m.group(3)) == null) send(ex, 403, "text/plain", "");
            else if (!known) send(ex, 404, "text/plain", "");
            else send(ex, 200, "video/mp2t", film ? movie : clip);
        }
        else if (path.equals("/")) send(ex, 200, "text/html", "<!doctype html><html><body>Panel</body></html>");
        else send(ex, 404, "text/plain", "not found");
    }

    /** The account for these credentials, or null. */
    private JSONObject account(String user, String pass) throws Exception {
        JSONArray a = data.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getString("user").equals(user) && o.getString("pass").equals(pass)) return o;
        }
        return null;
    }

    private JSONObject active(String user, String pass) throws Exception {
        JSONObject a = account(user, pass);
        return a != null && "Active".equals(a.getString("status")) ? a : null;
    }

    private JSONObject stream(int id) throws Exception {
        JSONArray l = data.getJSONArray("live");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getInt("id") == id) return l.getJSONObject(i);
        return null;
    }

    private static JSONObject find(JSONArray l, String id) throws Exception {
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("id").equals(id)) return l.getJSONObject(i);
        return null;
    }

    /** An episode of any series, by id. */
    private JSONObject episode(String id) throws Exception {
        JSONArray series = vod.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject seasons = series.getJSONObject(i).getJSONObject("seasons");
            for (java.util.Iterator<String> k = seasons.keys(); k.hasNext(); ) {
                JSONArray eps = seasons.getJSONArray(k.next());
                for (int j = 0; j < eps.length(); j++) if (eps.getJSONArray(j).getString(0).equals(id)) return new JSONObject().put("id", id);
            }
        }
        return null;
    }

    private String category(String id) throws Exception {
        JSONArray c = data.getJSONArray("live_categories");
        for (int i = 0; i < c.length(); i++) if (c.getJSONObject(i).getString("id").equals(id)) return c.getJSONObject(i).getString("name");
        return null;
    }

    private void playerApi(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONObject acc = account(q.get("username"), q.get("password"));
        if (acc == null) { send(ex, 200, "application/json", "{\"user_info\":{\"auth\":0}}"); return; }
        long now = System.currentTimeMillis() / 1000;
        String action = q.getOrDefault("action", "");
        boolean ok = "Active".equals(acc.getString("status"));
        Object out;
        switch (action) {
            case "":
                // max_connections and active_cons are fixed at 1 and 0 for every account, whereas
                // a real panel reports the account's own connection limit and its open
                // connections.
                out = new JSONObject()
                        .put("user_info", new JSONObject().put("username", acc.get("user")).put("password", acc.get("pass"))
                                .put("auth", 1).put("status", acc.get("status"))
                                .put("exp_date", String.valueOf(now + acc.getLong("days_left") * 86400))
                                .put("max_connections", "1").put("active_cons", "0"))
                        .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(port()))
                                .put("timezone", data.getString("timezone")).put("timestamp_now", now));
                break;
            case "get_live_categories": {
                JSONArray a = new JSONArray(), c = data.getJSONArray("live_categories");
                for (int i = 0; ok && i < c.length(); i++)
                    a.put(new JSONObject().put("category_id", c.getJSONObject(i).get("id"))
                            .put("category_name", c.getJSONObject(i).get("name")).put("parent_id", 0));
                out = a;
                break;
            }
            case "get_live_streams": {
                JSONArray a = new JSONArray(), l = data.getJSONArray("live");
                for (int i = 0; ok && i < l.length(); i++) {
                    JSONObject s = l.getJSONObject(i);
                    int days = s.optInt("archive_days", 0);
                    a.put(new JSONObject().put("num", i + 1).put("name", s.get("name")).put("stream_type", "live")
                            .put("stream_id", s.get("id")).put("stream_icon", base() + "/logo.png").put("epg_channel_id", s.optString("epg", ""))
                            .put("category_id", s.get("cat")).put("tv_archive", days > 0 ? 1 : 0)
                            .put("tv_archive_duration", days));
                }
                out = a;
                break;
            }
            case "get_short_epg":
            case "get_simple_data_table": {
                JSONObject s = ok ? stream(Integer.parseInt(q.getOrDefault("stream_id", "-1"))) : null;
                JSONArray l = new JSONArray();
                if (s != null && s.has("epg")) {
                    long hour = now / 3600;
                    boolean table = action.equals("get_simple_data_table");
                    int days = s.optInt("archive_days", 0);
                    long from = table ? hour - 24L * Math.max(days, 1) : hour;
                    long to = table ? hour + 24 : hour + Integer.parseInt(q.getOrDefault("limit", "4"));
                    for (long h = from; h < to; h++) l.put(listing(s, h, now, days));
                }
                out = new JSONObject().put("epg_listings", l);
                break;
            }
            case "get_vod_categories":
            case "get_series_categories": {
                JSONArray a = new JSONArray(), c = vod.getJSONArray(action.equals("get_vod_categories") ? "vod_categories" : "series_categories");
                for (int i = 0; ok && i < c.length(); i++)
                    a.put(new JSONObject().put("category_id", c.getJSONObject(i).get("id")).put("category_name", c.getJSONObject(i).get("name")).put("parent_id", 0));
                out = a;
                break;
            }
            case "get_vod_streams":
            case "get_series": {
                boolean series = action.equals("get_series");
                JSONArray a = new JSONArray(), l = vod.getJSONArray(series ? "series" : "vod");
                for (int i = 0; ok && i < l.length(); i++) {
                    JSONObject v = l.getJSONObject(i);
                    if (q.containsKey("category_id") && !v.getString("cat").equals(q.get("category_id"))) continue;
                    JSONObject o = new JSONObject().put(series ? "series_id" : "stream_id", v.get("id")).put("name", v.get("name"))
                            .put(series ? "cover" : "stream_icon", base() + "/poster.png").put("year", v.get("year")).put("genre", v.get("genre"))
                            .put("rating", v.get("rating")).put("category_id", v.get("cat"))
                            .put(series ? "last_modified" : "added", String.valueOf(now - v.getLong("added_days") * 86400));
                    if (series) o.put("plot", v.get("plot")); else o.put("container_extension", "mp4");
                    a.put(o);
                }
                out = a;
                break;
            }
            case "get_vod_info": {
                JSONObject v = ok ? find(vod.getJSONArray("vod"), q.get("vod_id")) : null;
                if (v == null) { out = new JSONArray(); break; }
                // Width and height depend only on whether the name contains 4K, and the codecs,
                // audio channels and 1 January release date are fixed, whereas a real panel
                // reports the metadata it holds for each file.
                out = new JSONObject().put("info", new JSONObject().put("plot", v.get("plot")).put("genre", v.get("genre"))
                        .put("releasedate", v.get("year") + "-01-01").put("rating", v.get("rating")).put("duration_secs", v.get("secs"))
                        .put("cast", v.get("cast")).put("director", v.get("director")).put("tmdb_id", v.get("tmdb"))
                        .put("video", new JSONObject().put("width", v.getString("name").contains("4K") ? 3840 : 1920)
                                .put("height", v.getString("name").contains("4K") ? 2160 : 1080).put("codec_name", "h264"))
                        .put("audio", new JSONObject().put("codec_name", "aac").put("channels", 2)))
                        .put("movie_data", new JSONObject().put("stream_id", v.get("id")).put("name", v.get("name")).put("container_extension", "mp4"));
                break;
            }
            case "get_series_info": {
                JSONObject v = ok ? find(vod.getJSONArray("series"), q.get("series_id")) : null;
                if (v == null) { out = new JSONArray(); break; }
                JSONObject eps = new JSONObject(), seasons = v.getJSONObject("seasons");
                for (java.util.Iterator<String> k = seasons.keys(); k.hasNext(); ) {
                    String season = k.next();
                    JSONArray in = seasons.getJSONArray(season), list = new JSONArray();
                    for (int i = 0; i < in.length(); i++) {
                        JSONArray e = in.getJSONArray(i);
                        list.put(new JSONObject().put("id", e.getString(0)).put("episode_num", i + 1).put("season", Integer.parseInt(season))
                                .put("title", e.getString(1)).put("container_extension", "mp4")
                                .put("info", new JSONObject().put("duration_secs", e.getInt(2)).put("plot", "")));
                    }
                    eps.put(season, list);
                }
                out = new JSONObject().put("episodes", eps).put("info", new JSONObject().put("plot", v.get("plot"))
                        .put("genre", v.get("genre")).put("releaseDate", v.get("year") + "-01-01").put("rating", v.get("rating"))
                        .put("cast", v.get("cast")).put("tmdb", v.get("tmdb")));
                break;
            }
            default:
                out = new JSONArray();
        }
        send(ex, 200, "application/json", out.toString());
    }

    private String title(JSONObject s, long hour) throws Exception {
        JSONArray t = data.getJSONObject("epg_hours").getJSONArray(s.getString("epg"));
        return t.getString((int) (hour % t.length()));
    }

    private JSONObject listing(JSONObject s, long hour, long now, int days) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(data.getString("timezone")));
        long start = hour * 3600, stop = start + 3600;
        Base64.Encoder b = Base64.getEncoder();
        String title = title(s, hour);
        // Titles cycle through each channel's list hour by hour, and the description is a fixed
        // French prefix before the title with lang fr, unlike a real guide, which carries each
        // programme's own text.
        return new JSONObject().put("id", String.valueOf(hour)).put("epg_id", s.getString("epg"))
                .put("title", b.encodeToString(title.getBytes(StandardCharsets.UTF_8)))
                .put("description", b.encodeToString(("À l'antenne : " + title).getBytes(StandardCharsets.UTF_8)))
                .put("lang", "fr").put("channel_id", s.getString("epg"))
                .put("start", f.format(new Date(start * 1000))).put("end", f.format(new Date(stop * 1000)))
                .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop))
                .put("now_playing", start <= now && now < stop ? 1 : 0)
                .put("has_archive", days > 0 && stop <= now && start >= now - days * 86400L ? 1 : 0);
    }

    private void m3u(HttpExchange ex, Map<String, String> q) throws Exception {
        String u = q.get("username"), p = q.get("password");
        if (active(u, p) == null) { send(ex, 401, "text/plain", ""); return; }
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + base() + "/xmltv.php?username=" + u + "&password=" + p + "\"\n");
        JSONArray l = data.getJSONArray("live");
        for (int i = 0; i < l.length(); i++) {
            JSONObject s = l.getJSONObject(i);
            String group = category(s.getString("cat"));
            int days = s.optInt("archive_days", 0);
            sb.append("#EXTINF:-1 tvg-id=\"").append(s.optString("epg", "")).append("\" tvg-name=\"")
                    .append(s.getString("name")).append("\" tvg-logo=\"").append(base()).append("/logo.png\"");
            if (group != null) sb.append(" group-title=\"").append(group).append('"');
            if (days > 0) sb.append(" catchup=\"xc\" catchup-days=\"").append(days).append('"');
            sb.append(',').append(s.getString("name")).append('\n')
                    .append(base()).append("/live/").append(u).append('/').append(p).append('/').append(s.getInt("id")).append(".ts\n");
        }
        send(ex, 200, "audio/x-mpegurl", sb.toString());
    }

    private void xmltv(HttpExchange ex, Map<String, String> q) throws Exception {
        if (active(q.get("username"), q.get("password")) == null) { send(ex, 401, "text/plain", ""); return; }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");
        f.setTimeZone(TimeZone.getTimeZone(data.getString("timezone")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        long hour = System.currentTimeMillis() / 3600000;
        JSONArray l = data.getJSONArray("live");
        java.util.Set<String> done = new java.util.HashSet<>();
        for (int i = 0; i < l.length(); i++) {
            JSONObject s = l.getJSONObject(i);
            if (!s.has("epg") || !done.add(s.getString("epg"))) continue;
            for (long h = hour - 24; h < hour + 24; h++) {
                sb.append("<programme start=\"").append(f.format(new Date(h * 3600000))).append("\" stop=\"")
                        .append(f.format(new Date((h + 1) * 3600000))).append("\" channel=\"").append(s.getString("epg"))
                        .append("\"><title>").append(title(s, h).replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</title></programme>\n");
            }
        }
        send(ex, 200, "application/xml", sb.append("</tv>\n").toString());
    }

    private void live(HttpExchange ex, Matcher m) throws Exception {
        String u = m.group(1), p = m.group(2);
        int id = Integer.parseInt(m.group(3));
        if (active(u, p) == null) { send(ex, 403, "text/plain", ""); return; }
        if (stream(id) == null) { send(ex, 404, "text/plain", ""); return; }
        // A channel whose MPEG-TS output is down still answers in HLS.
        if (m.group(4).equals("ts")) { send(ex, stream(id).optBoolean("ts_down") ? 502 : 200, "video/mp2t", clip); return; }
        // The playlist always lists three two-second entries numbered from the clock, and every
        // segment returns the same clip bytes, so, unlike a real live channel, the picture never
        // moves on.
        long seq = System.currentTimeMillis() / 2000;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                .append(seq).append('\n');
        for (long n = seq; n < seq + 3; n++)
            sb.append("#EXTINF:2.0,\n/hls/").append(u).append('/').append(p).append('/').append(id).append('/').append(n).append(".ts\n");
        send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
    }

    /** Catch-up: the start must fall in the channel's archive window, in the server's time zone. */
    private void timeshift(HttpExchange ex, Matcher m) throws Exception {
        if (active(m.group(1), m.group(2)) == null) { send(ex, 403, "text/plain", ""); return; }
        // The duration in the path is ignored, and the whole stored clip comes back for any start
        // inside the window, whereas a real panel serves the archived programme for the span
        // asked.
        JSONObject s = stream(Integer.parseInt(m.group(5)));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        f.setTimeZone(TimeZone.getTimeZone(data.getString("timezone")));
        long start = f.parse(m.group(4)).getTime(), now = System.currentTimeMillis();
        int days = s == null ? 0 : s.optInt("archive_days", 0);
        if (days == 0 || start > now || start < now - days * 86400000L) { send(ex, 404, "text/plain", ""); return; }
        send(ex, 200, "video/mp2t", clip);
    }
}
