/*
 * Runs on the host box as a started service. A ServerSocket on port 8770 accepts connections on a
 * daemon thread and handles each one on its own thread, while the service is announced over DNS-SD
 * so guests can find it. Guests first call /pair with the box's four-digit code and get a random
 * token stored in shared preferences; every other path requires that token as the t query
 * parameter. /status reports RelayHub state and /live.ts streams RelayHub data, while /live.m3u8
 * and /segN.ts serve HlsLive output; each stream chunk or segment sent updates RelayTuner's
 * activity time.
 */
package com.brivetor.tv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Service relais de la box hôte (salon) : annonce _hermestv._tcp. sur le réseau local et sert,
 * sur le port 8770, l'association (/pair), l'état (/status), le flux direct (/live.ts, lu dans
 * RelayHub) et sa vue HLS (/live.m3u8 et ses segments, HlsLive) aux invités associés.
 */
public final class RelayService extends Service {
    static final int PORT = 8770;
    static final String NSD_TYPE = "_hermestv._tcp.";

    private ServerSocket server;
    private NsdManager.RegistrationListener nsdListener;

    /** Démarre le service s'il ne tourne pas déjà. */
    static void ensure(Context c) {
        // The code is created here first, so it exists before any guest can reach /pair.
        code(c);
        c.startService(new Intent(c, RelayService.class));
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("relay_host", Context.MODE_PRIVATE);
    }

    /** Code d'association de la box (4 chiffres, tiré une fois). */
    static String code(Context c) {
        String code = prefs(c).getString("code", "");
        if (code.isEmpty()) {
            // nextInt(10000) gives 0 to 9999 and %04d pads it, so 42 becomes "0042". commit writes
            // synchronously, so the code is stored before it is returned.
            code = String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10000));
            prefs(c).edit().putString("code", code).commit();
        }
        return code;
    }

    /** Nom de la box annoncé aux invités. */
    static String hostName(Context c) { return prefs(c).getString("name", "Salon"); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated or sticky start commands bind only once. If binding failed, server stays null
        // and the next start command tries again.
        if (server == null) start();
        return START_STICKY;
    }

    private void start() {
        RelayHub.setEnabled(true);
        try {
            server = new ServerSocket(PORT);
        } catch (IOException e) {
            ZapTrace.mark("relais : port " + PORT + " indisponible");
            return;
        }
        final ServerSocket ss = server;
        Thread t = new Thread(() -> {
            // The loop ends when onDestroy closes the socket: accept then throws and the thread
            // returns.
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    new Thread(() -> handle(s), "relay-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay-server");
        t.setDaemon(true);
        t.start();
        NsdServiceInfo si = new NsdServiceInfo();
        si.setServiceName(hostName(this));
        si.setServiceType(NSD_TYPE);
        si.setPort(PORT);
        nsdListener = new NsdManager.RegistrationListener() {
            public void onRegistrationFailed(NsdServiceInfo s, int e) {}
            public void onUnregistrationFailed(NsdServiceInfo s, int e) {}
            public void onServiceRegistered(NsdServiceInfo s) {}
            public void onServiceUnregistered(NsdServiceInfo s) {}
        };
        try {
            ((NsdManager) getSystemService(Context.NSD_SERVICE))
                    .registerService(si, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (Exception e) {
            // Failures reported through the listener are ignored; a thrown exception clears the
            // listener, so onDestroy skips unregistering.
            nsdListener = null;
        }
    }

    @Override public void onDestroy() {
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
        if (nsdListener != null) {
            try { ((NsdManager) getSystemService(Context.NSD_SERVICE)).unregisterService(nsdListener); }
            catch (Exception ignored) {}
        }
        RelayHub.setEnabled(false);
        super.onDestroy();
    }

    private boolean knownToken(String t) {
        return t != null && !t.isEmpty() && prefs(this).getStringSet("tokens", new HashSet<String>()).contains(t);
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            // The ten-second limit bounds each read, so a client that never sends its request line
            // releases the thread.
            sock.setSoTimeout(10000);
            InputStream in = sock.getInputStream();
            StringBuilder line = new StringBuilder();
            // Only the request line is read, byte by byte up to the newline; headers and body are
            // ignored. For example, "GET /status?t=ab HTTP/1.1" gives the target "/status?t=ab".
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
            String[] req = line.toString().trim().split(" ");
            if (req.length < 2) return;
            String target = req[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> q = new HashMap<>();
            if (target.contains("?")) {
                for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                    int i = kv.indexOf('=');
                    // Pairs without '=' or with an empty name are skipped. Values are URL-decoded
                    // as UTF-8 but names are not, and a repeated name keeps its last value.
                    if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            OutputStream out = sock.getOutputStream();
            // /pair is the only path answered without a token; all others get 403 unless t is a
            // stored token.
            if (path.equals("/pair")) { pair(out, q); return; }
            if (!knownToken(q.get("t"))) { reply(out, 403, "application/json", "{\"error\":\"Association inconnue\"}".getBytes("UTF-8")); return; }
            if (path.equals("/status")) {
                RelayHub.Status st = RelayHub.status();
                JSONObject o = new JSONObject().put("live", st.live).put("gen", st.gen)
                        .put("channel", st.channel).put("host", hostName(this));
                reply(out, 200, "application/json", o.toString().getBytes("UTF-8"));
            } else if (path.equals("/live.ts")) {
                liveTs(sock, out);
            } else if (path.equals("/live.m3u8")) {
                // g defaults to -1 when it is absent or not a number; a null playlist becomes a
                // 404.
                String pl = HlsLive.playlist(q.get("t"), parseInt(q.get("g"), -1));
                if (pl == null) reply(out, 404, "text/plain", new byte[0]);
                else reply(out, 200, "application/vnd.apple.mpegurl", pl.getBytes("UTF-8"));
            } else if (path.startsWith("/seg") && path.endsWith(".ts")) {
                // The segment number lies between "/seg" and ".ts", so "/seg12.ts" gives 12 and a
                // non-numeric value gives -1.
                byte[] seg = HlsLive.segment(parseInt(path.substring(4, path.length() - 3), -1));
                if (seg != null) RelayTuner.guestRead();
                if (seg == null) reply(out, 404, "text/plain", new byte[0]);
                else reply(out, 200, "video/mp2t", seg);
            } else {
                reply(out, 404, "text/plain", new byte[0]);
            }
        } catch (Exception ignored) {
        }
    }

    private void pair(OutputStream out, Map<String, String> q) throws Exception {
        if (!code(this).equals(q.get("code"))) {
            reply(out, 403, "application/json", "{\"error\":\"Code incorrect\"}".getBytes("UTF-8"));
            return;
        }
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder token = new StringBuilder();
        // 16 random bytes, each written as two hex digits, give a 32-character token.
        for (byte x : b) token.append(String.format("%02x", x));
        // The stored set is copied before adding, since a set returned by SharedPreferences must
        // not be modified. Earlier tokens stay valid.
        Set<String> tokens = new HashSet<>(prefs(this).getStringSet("tokens", new HashSet<String>()));
        tokens.add(token.toString());
        prefs(this).edit().putStringSet("tokens", tokens).commit();
        String lan = ConfigServer.localIp();
        JSONObject o = new JSONObject().put("token", token.toString()).put("host", hostName(this))
                .put("lan", lan == null ? "" : lan).put("ts", "");
        reply(out, 200, "application/json", o.toString().getBytes("UTF-8"));
    }

    /** Le flux direct, tant que l'invité lit et que la session de l'hôte dure. */
    private void liveTs(Socket sock, OutputStream out) throws Exception {
        RelayHub.Reader r = RelayHub.open();
        // When RelayHub.open gives no reader, a 404 is sent instead of the stream header.
        if (r == null) { reply(out, 404, "text/plain", new byte[0]); return; }
        // The stream header has no Content-Length; the end of data is marked by closing the
        // connection.
        out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = RelayHub.read(r, buf)) >= 0; ) {
            // A zero-byte read sends nothing and loops again, while a negative one ends the
            // stream. Each chunk is flushed at once and marks guest activity.
            if (n == 0) continue;
            out.write(buf, 0, n);
            out.flush();
            RelayTuner.guestRead();
        }
    }

    private static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    private static void reply(OutputStream o, int code, String type, byte[] body) throws IOException {
        // Every code other than 200 gets the reason phrase "Error". Content-Length lets the client
        // know where the reply body ends.
        o.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        o.write(body);
        o.flush();
    }
}
