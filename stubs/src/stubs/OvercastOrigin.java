/*
 * Stand-in for the Overcast origin (overcasttv.com), reached through PublicHosts: the web page
 * (index.html, tv/index_tv.html) that uses the host's bridge, watch links that redirect to a
 * session (GET /live/<name>.m3u8 -> 302 /delivery/<sid>.m3u8, ended by DELETE), the session's
 * live playlist and segments, the redeem endpoint (which always refuses), and a web-UI update
 * channel (/ota) whose packages are signed with a key made here, not the app's OTA key.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class OvercastOrigin implements PublicHosts.Host {
    /** Live sessions: id -> watch name. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Set<String> ended = ConcurrentHashMap.newKeySet();
    /** Extra tag line for session playlists (the P2P tag), or null. */
    public volatile String playlistTag;
    private final KeyPair otaKey;

    OvercastOrigin() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        otaKey = g.generateKeyPair();
    }

    @Override public void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (path.equals("/index.html") || path.equals("/tv/index_tv.html") || path.equals("/")) {
            Stub.send(ex, 200, "text/html; charset=utf-8", Stub.data("overcast/index.html"));
        } else if (path.startsWith("/live/") && path.endsWith(".m3u8")) {
            String sid = Long.toHexString(Double.doubleToLongBits(Math.random()));
            sessions.put(sid, path.substring(6, path.length() - 5));
            ex.getResponseHeaders().set("Location", "/delivery/" + sid + ".m3u8");
            Stub.send(ex, 302, "text/plain", "");
        } else if (path.matches("/delivery/\\w+\\.m3u8")) {
            String sid = path.substring(10, path.length() - 5);
            if (method.equals("DELETE")) {
                boolean known = sessions.remove(sid) != null;
                if (known) ended.add(sid);
                Stub.send(ex, known ? 204 : 404, "text/plain", "");
            } else if (!sessions.containsKey(sid)) {
                Stub.send(ex, 404, "text/plain", "");
            } else {
                long seq = System.currentTimeMillis() / 2000;
                StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
                if (playlistTag != null) sb.append(playlistTag).append('\n');
                sb.append("#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
                for (long n = seq; n < seq + 3; n++) sb.append("#EXTINF:2.0,\n").append(sid).append('/').append(n).append(".ts\n");
                Stub.send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
            }
        } else if (path.matches("/delivery/\\w+/\\d+\\.ts")) {
            String sid = path.substring(10, path.indexOf('/', 10));
            if (!sessions.containsKey(sid)) Stub.send(ex, 404, "text/plain", "");
            else Stub.send(ex, 200, "video/mp2t", Stub.data("clip.ts"));
        } else if (path.equals("/media/clip.ts")) {
            Stub.send(ex, 200, "video/mp2t", Stub.data("clip.ts"));
        } else if (path.equals("/redeem") && method.equals("POST")) {
            String body = new String(Stub.body(ex), "UTF-8");
            Stub.send(ex, 403, "application/json", "{\"error\":\"invalid_code\",\"message\":\"Code refusé ("
                    + body.replaceAll("[^0-9]", "").length() + " chiffres)\"}");
        } else if (path.equals("/ota/manifest.json")) {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(otaKey.getPrivate());
            s.update(otaZip());
            Stub.send(ex, 200, "application/json", "{\"version\":" + (System.currentTimeMillis() / 1000 + 3_000_000_000L)
                    + ",\"zip\":\"ui.zip\",\"sig\":\"" + Base64.getEncoder().encodeToString(s.sign()) + "\"}");
        } else if (path.equals("/ota/ui.zip")) {
            Stub.send(ex, 200, "application/zip", otaZip());
        } else {
            Stub.send(ex, 404, "text/plain", "");
        }
    }

    /** The web UI as an update package. */
    private static byte[] otaZip() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String name : new String[]{"index.html", "tv/index_tv.html"}) {
                ZipEntry e = new ZipEntry(name);
                e.setTime(0);
                z.putNextEntry(e);
                z.write(Stub.data("overcast/index.html"));
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }
}
