/*
 * Stand-in for the fixed public https hosts the apps name (the Overcast origin, Open-Meteo, the
 * speed-test download, the update bases, ESPN, TVmaze, TMDB, the top 10 page, TheIntroDB), which
 * can't be reached here. One HTTPS server on 127.0.0.1:443 answers for all of them, choosing by
 * the Host header; the JVM maps their names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the
 * self-signed certificate that build/test.sh makes with keytool (-Dstubs.keystore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PublicHosts {
    /** One host's answers. */
    public interface Host { void handle(HttpExchange ex) throws Exception; }

    private static PublicHosts running;
    private final HttpsServer server;
    private final Map<String, Host> hosts = new HashMap<>();

    /** The server, started once for this JVM. */
    public static synchronized PublicHosts get() throws Exception {
        if (running == null) running = new PublicHosts();
        return running;
    }

    private PublicHosts() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(6));
        server.createContext("/", ex -> {
            try {
                String name = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                Host h = hosts.get(name);
                if (h == null) Stub.send(ex, 404, "text/plain", "unknown host " + name);
                else h.handle(ex);
            } catch (Exception e) {
                Stub.send(ex, 500, "text/plain", String.valueOf(e));
            } finally { ex.close(); }
        });
        hosts.put("overcasttv.com", new OvercastOrigin());
        hosts.put("api.open-meteo.com", PublicHosts::weather);
        hosts.put("speed.cloudflare.com", PublicHosts::speed);
        hosts.put("updates.example", PublicHosts::updates);
        hosts.put("site.api.espn.com", new Espn());
        hosts.put("api.themoviedb.org", MediaArt::tmdb);
        hosts.put("image.tmdb.org", MediaArt::image);
        hosts.put("api.tvmaze.com", ex -> { if (ex.getRequestURI().getPath().startsWith("/images/")) MediaArt.image(ex); else MediaArt.tvmaze(ex); });
        hosts.put("www.netflix.com", MediaArt::top10);
        hosts.put("api.theintrodb.org", MediaArt::introdb);
        server.start();
    }

    public void put(String host, Host h) { hosts.put(host, h); }

    public Host host(String name) { return hosts.get(name); }

    /** Open-Meteo: the current temperature and weather code of the nearest city, for this hour. */
    static void weather(HttpExchange ex) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/v1/forecast")) { Stub.send(ex, 404, "text/plain", ""); return; }
        Map<String, String> q = Stub.query(ex);
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        org.json.JSONArray cities = new org.json.JSONArray(Stub.text("weather.json"));
        org.json.JSONObject best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            org.json.JSONObject c = cities.getJSONObject(i);
            double d = Math.hypot(c.getDouble("lat") - lat, c.getDouble("lon") - lon);
            if (d < bestD) { bestD = d; best = c; }
        }
        int hour = java.time.ZonedDateTime.now(java.time.ZoneId.of(q.getOrDefault("timezone", "UTC"))).getHour();
        double t = best.getDouble("mean") + best.getDouble("swing") * Math.sin((hour - 9) * Math.PI / 12);
        org.json.JSONArray codes = best.getJSONArray("codes");
        org.json.JSONObject cur = new org.json.JSONObject().put("time", java.time.LocalDateTime.now().withMinute(0).withSecond(0).withNano(0).toString())
                .put("temperature_2m", Math.round(t * 10) / 10.0).put("weather_code", codes.getInt(hour % codes.length()));
        Stub.send(ex, 200, "application/json", new org.json.JSONObject().put("latitude", lat).put("longitude", lon).put("current", cur).toString());
    }

    /** Speed test: as many bytes as asked for. */
    static void speed(HttpExchange ex) throws Exception {
        int n = Integer.parseInt(Stub.query(ex).getOrDefault("bytes", "0"));
        Stub.send(ex, 200, "application/octet-stream", new byte[Math.min(n, 50 << 20)]);
    }

    /** Update bases: <flavour>/version.json from updates.json, and the package it names. */
    static void updates(HttpExchange ex) throws Exception {
        String[] p = ex.getRequestURI().getPath().split("/");
        org.json.JSONObject all = new org.json.JSONObject(Stub.text("updates.json"));
        if (p.length != 3 || !all.has(p[1])) { Stub.send(ex, 404, "text/plain", ""); return; }
        org.json.JSONObject v = all.getJSONObject(p[1]);
        if (p[2].equals("version.json")) Stub.send(ex, 200, "application/json", v.toString());
        else if (p[2].equals("HermesTV.apk")) {
            byte[] apk = new byte[v.getInt("apkBytes")];
            new java.util.Random(v.getInt("versionCode")).nextBytes(apk);
            Stub.send(ex, 200, "application/vnd.android.package-archive", apk);
        } else Stub.send(ex, 404, "text/plain", "");
    }
}
