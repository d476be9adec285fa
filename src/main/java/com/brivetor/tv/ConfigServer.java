/*
 * Runs a small HTTP server on the local network so a phone can submit a stream source for this
 * device. The constructor draws a random path token. start looks up a site-local IPv4 address,
 * binds a port and serves connections one at a time on a daemon thread, returning the URL to
 * display. Requests for any path other than the token get a 404. Other requests get the form, and
 * a POST with a body is parsed into a Config. On success the server replies and then calls the
 * listener. stop clears the running flag and closes the socket, which unblocks the waiting accept.
 */
package com.brivetor.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serveur HTTP minimal qui sert un formulaire pour saisir la source (Xtream ou
 * M3U) depuis un téléphone.
 *
 * Sécurité : le chemin contient un token aléatoire (URL impossible à deviner).
 */
final class ConfigServer {

    /**
     * Invoked on the config-server thread, not the UI thread, and only after the 200 reply has
     * been written.
     */
    interface Listener { void onConfig(Config config); }

    private final String token;
    private final Listener listener;
    private ServerSocket server;
    /**
     * volatile because start and stop write it on the caller's thread while the accept loop reads
     * it on its own thread.
     */
    private volatile boolean running;

    ConfigServer(Listener listener) {
        this.listener = listener;
        // Six random bytes become 12 lowercase hex characters, and "/" plus this token is the only
        // path handle accepts.
        byte[] b = new byte[6];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        this.token = sb.toString();
    }

    /** Démarre et renvoie l'URL à encoder en QR, ou null si impossible (pas de réseau). */
    String start() {
        String ip = localIp();
        // Without a site-local address no socket is opened and null is returned.
        if (ip == null) return null;
        try {
            // If 8765 cannot be bound, port 0 lets the system choose a free one. The returned URL
            // uses getLocalPort, so it shows whichever port was actually bound.
            server = new ServerSocket(8765); // port fixe, sinon port libre quelconque
        } catch (IOException e1) {
            try { server = new ServerSocket(0); } catch (IOException e2) { return null; }
        }
        running = true;
        final ServerSocket ss = server;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    try {
                        Socket s = ss.accept();
                        // Connections are handled one at a time, so the 5-second read timeout
                        // stops a stalled client from holding up the loop. The timeout surfaces as
                        // an IOException inside handle, which then closes the socket.
                        s.setSoTimeout(5000);
                        handle(s);
                    } catch (IOException e) {
                        // After stop closes the socket, accept throws and the thread exits. While
                        // running, an accept error is ignored and the loop waits again.
                        if (!running) return;
                    }
                }
            }
        }, "config-server");
        // Daemon, so this thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        return "http://" + ip + ":" + ss.getLocalPort() + "/" + token;
    }

    void stop() {
        running = false;
        // server is null if start never bound a socket.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
    }

    // ── HTTP minimal
    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0, c;
            // state counts the CR LF CR LF sequence that ends the headers: \r moves 0→1 and 2→3,
            // \n moves 1→2 and 3→4, and any other byte resets to 0. Reading also stops at 8192
            // bytes or end of stream.
            while (state < 4 && head.size() < 8192 && (c = in.read()) >= 0) {
                head.write(c);
                state = (c == '\r' && (state == 0 || state == 2)) ? state + 1
                        : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            }
            String h = head.toString("UTF-8");
            String[] lines = h.split("\r\n");
            // The request line splits on spaces into method and path. Fewer than two parts gets no
            // reply.
            String[] req = lines.length > 0 ? lines[0].split(" ") : new String[0];
            if (req.length < 2) return;
            int len = 0;
            for (String l : lines) {
                // The header name is matched case-insensitively, and substring(15) skips the 15
                // characters of "content-length:". An unparsable value leaves len at 0, and a
                // repeated header keeps its last value.
                if (l.toLowerCase().startsWith("content-length:")) {
                    try { len = Integer.parseInt(l.substring(15).trim()); } catch (NumberFormatException ignored) {}
                }
            }

            String path = req[1];
            int q = path.indexOf('?');
            // Query strings are dropped, so "/<token>?x=1" still matches.
            if (q >= 0) path = path.substring(0, q);
            boolean ok = path.equals("/" + token);

            if (!ok) { reply(s, 404, "<p>Lien invalide. Scannez à nouveau le QR code.</p>"); return; }

            // A body is read only for a POST declaring 1 to 8192 bytes. Any other request,
            // including a POST without a usable length, just gets the form again.
            if (req[0].equals("POST") && len > 0 && len <= 8192) {
                byte[] body = new byte[len];
                int off = 0;
                // read may return fewer bytes than asked, hence the loop. If the stream ends
                // early, only the off bytes actually received are decoded.
                while (off < len) {
                    int n = in.read(body, off, len - off);
                    if (n < 0) break;
                    off += n;
                }
                Config cfg = parse(new String(body, 0, off, "UTF-8"));
                if (cfg == null) {
                    reply(s, 400, "<p>Champs manquants. Revenez en arrière et complétez le formulaire.</p>");
                    return;
                }
                // The confirmation goes out before the listener runs, so the phone sees it
                // whatever onConfig does.
                reply(s, 200, "<h2>Envoyé ✓</h2><p>Regardez votre TV : la connexion est en cours.</p>");
                listener.onConfig(cfg);
            } else {
                reply(s, 200, FORM);
            }
        } catch (IOException ignored) {
        } finally {
            // Runs on every path, including 404, 400 and I/O errors, matching the Connection:
            // close header sent by reply.
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * The page's script switches between the two field sets and writes "xtream" or "m3u" into the
     * hidden mode field that parse checks.
     */
    private static final String FORM =
            "<h1>HermesTV</h1>"
            + "<div class=tabs><button id=bx class=on onclick=\"m('x')\">Xtream Codes</button>"
            + "<button id=bm onclick=\"m('m')\">Lien M3U</button></div>"
            + "<form method=post><input type=hidden name=mode id=mode value=xtream>"
            + "<div id=fx><input name=server placeholder=\"Serveur (http://exemple.com:8080)\" autocapitalize=off autocorrect=off>"
            + "<input name=user placeholder=\"Nom d'utilisateur\" autocapitalize=off autocorrect=off>"
            + "<input name=pass type=password placeholder=\"Mot de passe\"></div>"
            + "<div id=fm style=display:none><input name=m3u placeholder=\"Lien M3U\" autocapitalize=off autocorrect=off>"
            + "<input name=epg placeholder=\"Lien XMLTV (facultatif)\" autocapitalize=off autocorrect=off></div>"
            + "<button type=submit>Envoyer à la TV</button></form>"
            + "<script>function m(k){var x=k=='x';document.getElementById('fx').style.display=x?'':'none';"
            + "document.getElementById('fm').style.display=x?'none':'';"
            + "document.getElementById('mode').value=x?'xtream':'m3u';"
            + "document.getElementById('bx').className=x?'on':'';document.getElementById('bm').className=x?'':'on'}</script>";

    /** @return config valide, ou null si des champs requis manquent. */
    private static Config parse(String body) throws IOException {
        // Pairs without "=" are dropped, and a repeated name keeps its last value.
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i >= 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"),
                      URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        Config c = new Config();
        // Any mode other than "m3u", including a missing one, is treated as Xtream.
        if ("m3u".equals(m.get("mode"))) {
            c.type = Config.M3U;
            c.m3uUrl = val(m, "m3u");
            c.epgUrl = val(m, "epg");
            // Only the M3U link is required; an empty XMLTV link is accepted.
            return c.m3uUrl.isEmpty() ? null : c;
        }
        c.server = val(m, "server");
        c.user = val(m, "user");
        // The password is not trimmed, unlike the other fields, so " a " is kept as typed. It must
        // still be non-empty.
        c.pass = m.containsKey("pass") ? m.get("pass") : "";
        return (c.server.isEmpty() || c.user.isEmpty() || c.pass.isEmpty()) ? null : c;
    }

    private static String val(Map<String, String> m, String k) {
        String v = m.get(k);
        // A missing field becomes "" rather than null, so the isEmpty checks in parse work.
        return v == null ? "" : v.trim();
    }

    private static void reply(Socket s, int code, String html) throws IOException {
        String body = "<!doctype html><html><head><meta charset=utf-8>"
                + "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
                + "<title>HermesTV</title>"
                + "<style>body{font-family:-apple-system,Roboto,sans-serif;background:#0f1218;color:#eee;"
                + "margin:0;padding:24px}h1,h2{margin:0 0 16px}input,button{width:100%;box-sizing:border-box;"
                + "font-size:17px;padding:14px;margin:6px 0;border-radius:10px;border:1px solid #333;"
                + "background:#1b212c;color:#fff}button{background:#3b82f6;border:0;font-weight:600;margin-top:16px}"
                + ".tabs{display:flex;gap:8px}.tabs button{margin:0 0 12px;background:#1b212c;border:1px solid #333}"
                + ".tabs button.on{background:#3b82f6}</style></head><body>" + html + "</body></html>";
        byte[] page = body.getBytes("UTF-8");
        // Any code other than 200 or 404 gets the "Bad Request" reason. handle only passes 200,
        // 404 and 400.
        String status = code == 200 ? "OK" : (code == 404 ? "Not Found" : "Bad Request");
        // Content-Length is the UTF-8 byte count of the page, not its character count, because the
        // page contains non-ASCII text such as "✓".
        String hd = "HTTP/1.1 " + code + " " + status + "\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n"
                + "Content-Length: " + page.length + "\r\n\r\n";
        OutputStream o = s.getOutputStream();
        o.write(hd.getBytes("UTF-8"));
        o.write(page);
        o.flush();
    }

    /** IPv4 locale (site-local) d'une interface active non-loopback. */
    static String localIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (IOException ignored) {}
        return null;
    }
}
