/*
 * Builds the live channel list for one source, either by querying a player_api endpoint or by
 * downloading and parsing an M3U playlist, and load picks the path from the config type. The API
 * path makes three calls in order: an account check, then categories, then streams. Both paths
 * fetch through get, which turns network failures into typed SourceException values. Both return a
 * Result holding the channels, group names in first-seen order without duplicates, an XMLTV URL
 * and, for the API path only, the server timezone. trace is a shared static flag that only adds a
 * timing log.
 */
package com.brivetor.tv;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Charge les chaînes live d'une source : API Xtream Codes ou playlist M3U. */
final class SourceLoader {
    /**
     * Static-only holder; no instances.
     */
    private SourceLoader() {}

    /** Traces détaillées du chargement (builds debug). */
    static boolean trace;

    /** Chaînes, ordre des groupes, XMLTV et fuseau du serveur d'une source chargée. */
    static final class Result {
        final List<Channel> channels;
        final List<String> groupOrder;
        /**
         * For M3U this is null when neither the config nor the playlist header gives one.
         */
        final String xmltvUrl;
        /**
         * Always null for M3U sources, and null for the API path when server_info has no non-empty
         * timezone.
         */
        final String serverTz;

        Result(List<Channel> channels, List<String> groupOrder, String xmltvUrl, String serverTz) {
            this.channels = channels;
            this.groupOrder = groupOrder;
            this.xmltvUrl = xmltvUrl;
            this.serverTz = serverTz;
        }

        /**
         * Fields are final, so a new Result is built; the XMLTV URL and timezone carry over and
         * only the lists change.
         */
        Result withChannels(List<Channel> channels, List<String> groupOrder) {
            return new Result(channels, groupOrder, xmltvUrl, serverTz);
        }
    }

    /**
     * Null becomes the empty string before form encoding, so "a b&c" gives "a+b%26c". UTF-8 is
     * always supported on the Java platform, so the catch only wraps the checked exception.
     */
    static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    /** URL player_api avec identifiants ; les appelants ajoutent « &action=... ». */
    static String xtreamApi(Config cfg) {
        // Encoding the credentials keeps an & or = in a password from splitting the query string.
        return cfg.xtreamBase() + "/player_api.php?username=" + enc(cfg.user) + "&password=" + enc(cfg.pass);
    }

    static Result load(Config cfg) throws SourceException {
        long t0 = System.currentTimeMillis();
        // Any type other than M3U takes the API path.
        Result r = cfg.type == Config.M3U ? loadM3u(cfg) : loadXtream(cfg);
        if (trace) Log.i("Load", r.channels.size() + " chaînes en " + (System.currentTimeMillis() - t0) + " ms");
        return r;
    }

    /**
     * Connect timeout is fixed at 10 s; the read timeout and byte cap come from the caller.
     * MalformedURLException, the timeout and the unreachable-host exceptions are all IOException
     * subclasses, so they must be caught before the IOException catch, or every failure would
     * become LOAD_ERROR.
     */
    private static String get(String url, int readMs, int maxBytes) throws SourceException {
        HttpURLConnection c = null;
        try {
            c = HttpUtil.open(url, 10000, readMs);
            return HttpUtil.readAll(c.getInputStream(), maxBytes);
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            throw new SourceException(SourceException.Type.INVALID_URL);
        } catch (SocketTimeoutException e) {
            throw new SourceException(SourceException.Type.TIMEOUT);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            throw new SourceException(SourceException.Type.SERVER_UNREACHABLE);
        } catch (IOException e) {
            throw new SourceException(SourceException.Type.LOAD_ERROR);
        } finally {
            // Runs on success and on failure, so no connection stays open.
            if (c != null) c.disconnect();
        }
    }

    // ── Xtream Codes

    private static Result loadXtream(Config cfg) throws SourceException {
        String api = xtreamApi(cfg);
        String tz = null;
        try {
            // Account reply is capped at 1 << 20 = 1,048,576 bytes, with a 20 s read timeout.
            JSONObject root = new JSONObject(get(api, 20000, 1 << 20));
            JSONObject user = root.optJSONObject("user_info");
            // A missing user_info block counts as bad credentials, the same as an auth value other
            // than 1.
            if (user == null || user.optInt("auth", 0) != 1)
                throw new SourceException(SourceException.Type.BAD_CREDENTIALS);
            // Compared without case; a missing status becomes "" and so counts as inactive.
            if (!"Active".equalsIgnoreCase(user.optString("status", "")))
                throw new SourceException(SourceException.Type.ACCOUNT_INACTIVE);
            JSONObject server = root.optJSONObject("server_info");
            // The timezone is taken only when non-empty, so tz stays null otherwise.
            if (server != null && !server.optString("timezone", "").isEmpty()) tz = server.optString("timezone");
        } catch (JSONException e) {
            // Une réponse qui n'est pas du JSON : mauvais identifiants sur la plupart des panneaux.
            throw new SourceException(SourceException.Type.BAD_CREDENTIALS);
        }
        // SourceExceptions thrown above are not JSONExceptions, so they pass through the catch and
        // reach the caller unchanged.
        try {
            // Categories get a 30 s read timeout and a cap of 4 << 20 = 4 MiB.
            JSONArray cats = new JSONArray(get(api + "&action=get_live_categories", 30000, 4 << 20));
            Map<String, String> catNames = new HashMap<>();
            List<String> order = new ArrayList<>();
            for (int i = 0; i < cats.length(); i++) {
                JSONObject o = cats.getJSONObject(i);
                String name = o.optString("category_name", "").trim();
                // optString turns a numeric id into text, so a category_id sent as 5 or "5" maps
                // to the same key when streams are matched below.
                catNames.put(o.optString("category_id"), name);
                // Two categories with the same trimmed name share one group entry; order follows
                // the server's listing.
                if (!order.contains(name)) order.add(name);
            }
            // Stream lists can be large, so the cap is 64 << 20 = 64 MiB with a 60 s read timeout.
            JSONArray streams = new JSONArray(get(api + "&action=get_live_streams", 60000, 64 << 20));
            String prefix = cfg.xtreamBase() + "/live/" + enc(cfg.user) + "/" + enc(cfg.pass) + "/";
            List<Channel> list = new ArrayList<>(streams.length());
            for (int i = 0; i < streams.length(); i++) {
                JSONObject o = streams.getJSONObject(i);
                int sid = o.optInt("stream_id", -1);
                // Streams without a numeric stream_id get -1 and are skipped, as are any negative
                // ids.
                if (sid < 0) continue;
                // Null when the stream's category is not in the category list.
                String group = catNames.get(o.optString("category_id"));
                // Archive days count only when tv_archive is exactly 1: tv_archive=1 with duration
                // 7 gives 7, while tv_archive=0 gives 0 whatever the duration.
                int days = o.optInt("tv_archive", 0) == 1 ? o.optInt("tv_archive_duration", 0) : 0;
                // The stream id is used as both the channel id and the numeric id, with .ts and
                // .m3u8 URLs built from the same prefix; the last two fields, which the M3U path
                // fills from catchup attributes, are null here.
                list.add(new Channel(String.valueOf(sid), o.optString("name", "").trim(),
                        emptyToNull(o.optString("stream_icon", "")), group,
                        emptyToNull(o.optString("epg_channel_id", "")),
                        prefix + sid + ".ts", prefix + sid + ".m3u8", sid, days, null, null));
            }
            // Categories alone are not enough; zero usable streams is reported as NO_CHANNELS.
            if (list.isEmpty()) throw new SourceException(SourceException.Type.NO_CHANNELS);
            String xmltv = cfg.xtreamBase() + "/xmltv.php?username=" + enc(cfg.user) + "&password=" + enc(cfg.pass);
            return new Result(list, order, xmltv, tz);
        } catch (JSONException e) {
            // JSON errors at this stage are load errors, not credential errors, because the
            // account check has already passed.
            throw new SourceException(SourceException.Type.LOAD_ERROR);
        }
    }

    private static String emptyToNull(String s) {
        // The literal text "null" is treated like a missing value.
        return s == null || s.isEmpty() || "null".equals(s) ? null : s;
    }

    // ── M3U

    private static final Pattern ATTR = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private static Result loadM3u(Config cfg) throws SourceException {
        String url = cfg.m3uUrl.trim();
        // Only http and https are accepted, checked before any network call.
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            throw new SourceException(SourceException.Type.INVALID_URL);
        // Playlists get the same 60 s read timeout and 64 MiB cap as API stream lists.
        String body = get(url, 60000, 64 << 20);
        // Dropping a leading byte order mark lets the #EXTM3U check below match.
        if (body.startsWith("\uFEFF")) body = body.substring(1);
        // Handles both LF and CRLF endings. split drops trailing empty strings, so a body made
        // only of line breaks gives an empty array, which the length check below rejects.
        String[] lines = body.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U"))
            throw new SourceException(SourceException.Type.INVALID_M3U);
        // Header attributes such as url-tvg come from the #EXTM3U line itself.
        Map<String, String> header = attrs(lines[0]);
        // An EPG URL set in the config wins, then the url-tvg header, then x-tvg-url; the result
        // may be null.
        String xmltv = !cfg.epgUrl.trim().isEmpty() ? cfg.epgUrl.trim()
                : header.containsKey("url-tvg") ? header.get("url-tvg") : header.get("x-tvg-url");
        // A LinkedHashSet keeps groups in first-seen order and drops repeats.
        Set<String> order = new LinkedHashSet<>();
        List<Channel> list = new ArrayList<>();
        // info holds the attributes of the pending #EXTINF; while it is null, URL lines are
        // ignored.
        Map<String, String> info = null;
        String name = null, extGroup = null;
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i].trim();
            if (l.isEmpty()) continue;
            if (l.startsWith("#EXTINF")) {
                info = attrs(l);
                // The name is the text after the last comma, so '#EXTINF:-1
                // group-title="News",Channel One' gives "Channel One".
                int comma = l.lastIndexOf(',');
                name = comma >= 0 ? l.substring(comma + 1).trim() : "";
                // Reset for each entry so an #EXTGRP line never carries over to the next channel.
                extGroup = null;
            } else if (l.startsWith("#EXTGRP:")) {
                // 8 is the length of "#EXTGRP:".
                extGroup = l.substring(8).trim();
            } else if (!l.startsWith("#") && info != null) {
                String group = info.get("group-title");
                // group-title wins; #EXTGRP is used only when it is missing or empty.
                if (group == null || group.isEmpty()) group = extGroup;
                if (group != null) order.add(group);
                String mode = info.get("catchup");
                // Example: catchup="default" with no catchup-days and timeshift="3" gives 3 days;
                // without a catchup mode, timeshift is not read.
                int days = parseInt(info.get("catchup-days"));
                if (days == 0 && mode != null) days = parseInt(info.get("timeshift"));
                // When the name is empty, fall back to tvg-name, then to the URL line itself.
                if (name.isEmpty()) name = info.containsKey("tvg-name") ? info.get("tvg-name") : l;
                // The URL serves as both channel id and stream URL; there is no second URL, the
                // numeric id is -1, and days become 0 when no catchup mode is set.
                list.add(new Channel(l, name, emptyToNull(info.get("tvg-logo")), group,
                        emptyToNull(info.get("tvg-id")), l, null, -1, mode != null ? days : 0,
                        mode, emptyToNull(info.get("catchup-source"))));
                // Clearing info means each URL needs its own #EXTINF, so a second URL after the
                // same #EXTINF is skipped.
                info = null;
            }
        }
        if (list.isEmpty()) throw new SourceException(SourceException.Type.NO_CHANNELS);
        // M3U sources carry no server timezone.
        return new Result(list, new ArrayList<>(order), emptyToNull(xmltv), null);
    }

    /**
     * Only double-quoted values match. Keys are lowercased and values kept as written, and a later
     * duplicate key overwrites an earlier one.
     */
    private static Map<String, String> attrs(String line) {
        Map<String, String> m = new HashMap<>();
        Matcher x = ATTR.matcher(line);
        while (x.find()) m.put(x.group(1).toLowerCase(), x.group(2));
        return m;
    }

    private static int parseInt(String s) {
        // Null, blank or non-numeric text gives 0; surrounding spaces are trimmed, so " 7 " gives
        // 7.
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
