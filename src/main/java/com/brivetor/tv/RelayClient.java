/*
 * Pairs a phone or tablet with a box and then tracks that box's live state. discover() lists boxes
 * found on the network, pair() trades a code for a token, status() polls the box, and streamUrl()
 * builds the stream address. pair() writes the token, host name, two LAN addresses, the remote
 * (ts) address and the port into the private "relay_guest" preferences. status() and streamUrl()
 * read those values back. The usual order of calls is discover, then pair, then status, then
 * streamUrl.
 */
package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/** Client invité (téléphone/tablette) : découverte NSD, association par code,
 * puis état de la box via le LAN ou, hors de chez soi, via son IP Tailscale. */
final class RelayClient {
    private RelayClient() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("relay_guest", Context.MODE_PRIVATE);
    }

    static boolean paired(Context c) {
        // True only after pair() has stored a non-empty token; forget() turns it back to false.
        return !prefs(c).getString("token", "").isEmpty();
    }

    static String hostName(Context c) {
        // Falls back to "Salon", the same default pair() stores when the reply has no host field.
        return prefs(c).getString("host", "Salon");
    }

    static void forget(Context c) {
        // Removes every key, the token included, so paired() returns false afterwards.
        prefs(c).edit().clear().apply();
    }

    static String myName(Context c) {
        try {
            // Uses the device name from global settings, trimmed; a null or blank name, or any
            // exception, falls back to Build.MODEL.
            String n = Settings.Global.getString(c.getContentResolver(),
                    Settings.Global.DEVICE_NAME);
            if (n != null && !n.trim().isEmpty()) return n.trim();
        } catch (Exception ignored) {}
        return Build.MODEL;
    }

    static final class Host {
        String name, address;
        int port;
    }

    interface Found {
        void onHosts(List<Host> hosts);
    }

    /** Découverte toutes interfaces via NSD : 4 s de balayage puis rappel. */
    static void discover(Context c, final Found cb) {
        final NsdManager nsd = (NsdManager) c.getApplicationContext()
                .getSystemService(Context.NSD_SERVICE);
        final List<Host> hosts = new ArrayList<>();
        final List<NsdServiceInfo> toResolve = new ArrayList<>();
        // These are one-element arrays so the anonymous classes can change and reference them.
        // busy allows only one resolveService call at a time, and the other found services wait in
        // toResolve in arrival order.
        final boolean[] busy = {false};
        final Runnable[] resolveNext = new Runnable[1];
        resolveNext[0] = new Runnable() {
            public void run() {
                if (busy[0] || toResolve.isEmpty()) return;
                busy[0] = true;
                final NsdServiceInfo s = toResolve.remove(0);
                nsd.resolveService(s, new NsdManager.ResolveListener() {
                    public void onResolveFailed(NsdServiceInfo si, int err) {
                        busy[0] = false;
                        // A failed service is dropped; busy is cleared and the next queued service
                        // is started through Async.MAIN.
                        Async.MAIN.post(resolveNext[0]);
                    }
                    public void onServiceResolved(final NsdServiceInfo si) {
                        // hosts and toResolve are only changed inside runnables posted to
                        // Async.MAIN, so these lists are never touched from the NSD callback
                        // threads.
                        Async.MAIN.post(new Runnable() {
                            public void run() {
                                Host h = new Host();
                                h.name = si.getServiceName();
                                h.address = si.getHost().getHostAddress();
                                h.port = si.getPort();
                                boolean dup = false;
                                // Hosts are deduplicated by address: if two services resolve to
                                // the same IP, the first name and port are kept.
                                for (Host o : hosts) dup |= o.address.equals(h.address);
                                if (!dup) hosts.add(h);
                                busy[0] = false;
                                resolveNext[0].run();
                            }
                        });
                    }
                });
            }
        };
        final NsdManager.DiscoveryListener[] dl = new NsdManager.DiscoveryListener[1];
        dl[0] = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String t) {}
            public void onDiscoveryStopped(String t) {}
            public void onStartDiscoveryFailed(String t, int e) {}
            public void onStopDiscoveryFailed(String t, int e) {}
            public void onServiceLost(NsdServiceInfo si) {}
            public void onServiceFound(final NsdServiceInfo si) {
                Async.MAIN.post(new Runnable() {
                    public void run() {
                        toResolve.add(si);
                        resolveNext[0].run();
                    }
                });
            }
        };
        try {
            // If starting discovery throws, the callback gets the empty list at once and no stop
            // timer is scheduled.
            nsd.discoverServices(RelayService.NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, dl[0]);
        } catch (Exception e) {
            cb.onHosts(hosts);
            return;
        }
        // After 4000 ms, discovery is stopped and whatever has been resolved by then is delivered;
        // services still queued or being resolved are not waited for.
        Async.MAIN.postDelayed(new Runnable() {
            public void run() {
                try {
                    nsd.stopServiceDiscovery(dl[0]);
                } catch (Exception e) { /* déjà arrêté */ }
                cb.onHosts(hosts);
            }
        }, 4000);
    }

    /** Association code → token ; null si OK, message d'erreur sinon. */
    static String pair(Context c, String address, int port, String code) {
        HttpURLConnection conn = null;
        try {
            // The code and the device name are URL-encoded in UTF-8 and sent as query parameters
            // of a GET to /pair.
            URL u = new URL("http://" + address + ":" + port
                    + "/pair?code=" + URLEncoder.encode(code, "UTF-8")
                    + "&name=" + URLEncoder.encode(myName(c), "UTF-8"));
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            int status = conn.getResponseCode();
            // A non-200 reply reads the error stream, which may be null; "{}" is then parsed, so
            // the fallback message applies, e.g. a 403 with no body gives "Association refusée
            // (403)".
            InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
            JSONObject o = new JSONObject(in != null ? HttpUtil.readAll(in, 16384) : "{}");
            if (status != 200) return o.optString("error", "Association refusée (" + status + ")");
            // "lan" is the address that actually answered, "lan2" the one the box reports. A 200
            // reply without "token" throws and is reported as the "box not responding" message.
            prefs(c).edit()
                    .putString("token", o.getString("token"))
                    .putString("host", o.optString("host", "Salon"))
                    .putString("lan", address)          // adresse LAN qui a répondu
                    .putString("lan2", o.optString("lan", "")) // autre IP LAN annoncée
                    .putString("ts", o.optString("ts", ""))
                    .putInt("port", port)
                    .apply();
            return null;
        } catch (Exception e) {
            // Any failure (bad URL, timeout, unreadable JSON) gives this same message.
            return "La box ne répond pas. Vérifiez qu'elle est allumée et que le partage est activé.";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * On success every field except error is filled; on failure only error is set and base stays
     * null.
     */
    static final class Status {
        boolean live;
        int gen;
        String channel = "";
        String host = "";
        String base;            // URL de base qui a répondu (pour le flux)
        boolean remote;         // true si on l'a joint par le tunnel Tailscale
        String error;
    }

    // Dernière base qui a répondu, essayée en premier.
    private static volatile String lastBase;

    /** Interroge la box en essayant LAN puis Tailscale ; la première qui
     * répond gagne. */
    static Status status(Context c) {
        SharedPreferences p = prefs(c);
        String token = p.getString("token", "");
        int port = p.getInt("port", RelayService.PORT);
        // Insertion order sets the try order: lastBase, lan, lan2, then ts. Duplicates are
        // dropped, so a lastBase equal to the lan URL is tried only once, at the front.
        LinkedHashSet<String> bases = new LinkedHashSet<>();
        if (lastBase != null) bases.add(lastBase);
        String[] addrs = {p.getString("lan", ""), p.getString("lan2", "")};
        for (String a : addrs) {
            if (!a.isEmpty()) bases.add("http://" + a + ":" + port);
        }
        String ts = p.getString("ts", "");
        if (!ts.isEmpty()) bases.add("http://" + ts + ":" + port);

        boolean sawForbidden = false;
        for (String base : bases) {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(base + "/status?t=" + token);
                conn = (HttpURLConnection) u.openConnection();
                // A base counts as remote when its host is the stored ts address; the isEmpty
                // check keeps an empty ts from matching. Remote bases get 6000 ms to connect, LAN
                // bases 3000 ms.
                boolean remote = base.contains("//" + ts + ":") && !ts.isEmpty();
                conn.setConnectTimeout(remote ? 6000 : 3000);
                conn.setReadTimeout(6000);
                int status = conn.getResponseCode();
                // A 403 is recorded but the loop goes on, so a later base answering 200 still
                // wins.
                if (status == 403) { sawForbidden = true; continue; }
                if (status != 200) continue;
                JSONObject o = new JSONObject(HttpUtil.readAll(conn.getInputStream(), 16384));
                Status st = new Status();
                st.live = o.optBoolean("live");
                st.gen = o.optInt("gen");
                st.channel = o.optString("channel");
                st.host = o.optString("host");
                st.base = base;
                st.remote = remote;
                // The base that answered is tried first on the next call.
                lastBase = base;
                return st;
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Aucune base n'a répondu : on oublie le cache.
        lastBase = null;
        Status err = new Status();
        // Chosen when at least one base refused the token and none answered 200.
        if (sawForbidden) {
            // Une box a répondu mais refuse ce token : association oubliée de
            // son côté. Surtout pas le message de box éteinte.
            err.error = "Cette télé n'est plus associée à la box " + hostName(c)
                    + ". Associez-la à nouveau dans les Paramètres.";
        } else {
            // The remote-access hint is appended only when a ts address was stored at pairing.
            err.error = "La box " + hostName(c) + " ne répond pas. Vérifiez qu'elle"
                    + " est allumée et sur HermesTV"
                    + (ts.isEmpty() ? "." : " ; hors de chez vous, ouvrez Tailscale sur cette télé.");
        }
        return err;
    }

    /** URL du flux de la box à partir de la base qui a répondu à status(). */
    static String streamUrl(Context c, String base) {
        // base should be the Status.base returned by status(); the token is read fresh from the
        // preferences.
        return base + "/live.ts?t=" + prefs(c).getString("token", "");
    }
}
