/*
 * Builds the ordered list of replay URLs for a past programme on a channel. build picks exactly
 * one branch: an Xtream source with a stream id, or else the channel's M3U catch-up mode. The "xc"
 * mode reuses the Xtream formats after parsing base, user, password and id out of the live URL.
 * The Xtream path yields three candidates, with the format remembered in
 * ChannelRepository.xtreamReplayFormat moved to the front; every other branch yields at most one.
 * Candidate.id carries the format so the caller can record which one played.
 */
package com.brivetor.tv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URLs de replay d'un programme passé. Xtream : les formats que servent les panneaux (timeshift
 * .ts, .m3u8, timeshift.php), à l'heure du serveur, le format qui a déjà marché en premier. M3U :
 * les modes catch-up de la playlist (xc, default, append, shift, flussonic).
 */
final class CatchupUrl {
    private CatchupUrl() {}

    /** Une URL à essayer ; id = le format (ChannelRepository.xtreamReplayFormat le retient). */
    static final class Candidate {
        final String url;
        final int id;
        Candidate(String url, int id) { this.url = url; this.id = id; }
    }

    /**
     * Ids 1 to 3 are the Xtream formats and are compared against
     * ChannelRepository.xtreamReplayFormat. Ids 10 to 13 tag the M3U modes.
     */
    static final int XC_TS = 1, XC_M3U8 = 2, XC_PHP = 3, M3U_DEFAULT = 10, M3U_APPEND = 11,
            M3U_SHIFT = 12, M3U_FLUSSONIC = 13;

    /** Chemin d'un flux Xtream : base, user, pass, id. */
    private static final Pattern XC_URL =
            Pattern.compile("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.[A-Za-z0-9]+)?$");

    static List<Candidate> build(Config cfg, Channel ch, long startMs, long endMs) {
        List<Candidate> out = new ArrayList<>();
        // Gives an empty list for a null channel, a channel with no archive days, or a window
        // whose end is not after its start.
        if (ch == null || !ch.hasReplay() || endMs <= startMs) return out;
        // Rounds the duration up to whole minutes: 61 s gives (61000 + 59999) / 60000 = 2.
        int minutes = (int) Math.max(1, (endMs - startMs + 59_999) / 60_000);
        // M3U channels have streamId < 0, so they fall through to their catch-up mode even under
        // an Xtream config.
        if (cfg.type == Config.XTREAM && ch.streamId >= 0) {
            xtream(out, cfg.xtreamBase(), SourceLoader.enc(cfg.user), SourceLoader.enc(cfg.pass),
                    String.valueOf(ch.streamId), startMs, minutes);
        } else if ("xc".equals(ch.catchupMode)) {
            // A path like /live/u/p/123.ts after the host gives user u, password p and id 123,
            // used as found without re-encoding. A URL that does not match adds no candidate.
            Matcher m = XC_URL.matcher(ch.url);
            if (m.matches()) xtream(out, m.group(1), m.group(2), m.group(3), m.group(4), startMs, minutes);
        } else if ("default".equals(ch.catchupMode) && ch.catchupSource != null) {
            String src = fill(ch.catchupSource, startMs, endMs);
            // A template that already starts with http is used as is; otherwise it is appended to
            // the channel URL.
            out.add(new Candidate(src.startsWith("http") ? src : ch.url + src, M3U_DEFAULT));
        } else if ("append".equals(ch.catchupMode) && ch.catchupSource != null) {
            out.add(new Candidate(ch.url + fill(ch.catchupSource, startMs, endMs), M3U_APPEND));
        } else if ("shift".equals(ch.catchupMode) || "timeshift".equals(ch.catchupMode)) {
            // utc is the programme start in seconds and lutc is the current time in seconds. The
            // separator depends on whether the URL already has a query.
            out.add(new Candidate(ch.url + (ch.url.contains("?") ? "&" : "?") + "utc=" + startMs / 1000
                    + "&lutc=" + System.currentTimeMillis() / 1000, M3U_SHIFT));
        } else if ("flussonic".equals(ch.catchupMode) || "fs".equals(ch.catchupMode)) {
            // Replaces the file name after the last slash. With no slash, slash + 1 is 0 and dir
            // is empty.
            int slash = ch.url.lastIndexOf('/');
            String dir = ch.url.substring(0, slash + 1);
            // TS streams get timeshift_abs-<start>.ts. Others get an HLS index with the start and
            // the duration in seconds: a start at 5000 s over 2 minutes gives index-5000-120.m3u8.
            String tail = ch.url.endsWith(".ts") || ch.url.contains("mpegts")
                    ? "timeshift_abs-" + startMs / 1000 + ".ts"
                    : "index-" + startMs / 1000 + "-" + minutes * 60 + ".m3u8";
            out.add(new Candidate(dir + tail, M3U_FLUSSONIC));
        }
        return out;
    }

    private static void xtream(List<Candidate> out, String base, String user, String pass, String id,
                               long startMs, int minutes) {
        // The start is rendered to the minute in the server zone from ChannelRepository.serverTz,
        // or in the device zone when none is known; seconds are dropped.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        String tz = ChannelRepository.serverTz();
        f.setTimeZone(tz != null ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        String start = f.format(new Date(startMs));
        String path = base + "/timeshift/" + user + "/" + pass + "/" + minutes + "/" + start + "/" + id;
        List<Candidate> all = new ArrayList<>();
        all.add(new Candidate(path + ".ts", XC_TS));
        all.add(new Candidate(path + ".m3u8", XC_M3U8));
        all.add(new Candidate(base + "/streaming/timeshift.php?username=" + user + "&password=" + pass
                + "&stream=" + id + "&start=" + start + "&duration=" + minutes, XC_PHP));
        // Le format qui a déjà marché sur ce serveur passe devant.
        for (Candidate c : all) if (c.id == ChannelRepository.xtreamReplayFormat) out.add(c);
        // The two passes keep the remaining formats in ts, m3u8, php order. If the stored format
        // matches none of the three, the order is unchanged.
        for (Candidate c : all) if (c.id != ChannelRepository.xtreamReplayFormat) out.add(c);
    }

    /** Remplace les marqueurs de temps d'un modèle catch-up-source. */
    private static String fill(String src, long startMs, long endMs) {
        // Start, end and now are in epoch seconds. The duration is end minus start, and the offset
        // is how far the start lies before now. {Y} to {S} are zero-padded fields of the start in
        // UTC. Both ${…} and {…} spellings are replaced, and unknown markers stay in the text.
        long s = startMs / 1000, e = endMs / 1000, now = System.currentTimeMillis() / 1000;
        SimpleDateFormat f = new SimpleDateFormat("yyyy|MM|dd|HH|mm|ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] d = f.format(new Date(startMs)).split("\\|");
        return src.replace("${start}", String.valueOf(s)).replace("{utc}", String.valueOf(s))
                .replace("${end}", String.valueOf(e)).replace("{utcend}", String.valueOf(e))
                .replace("${now}", String.valueOf(now)).replace("{lutc}", String.valueOf(now))
                .replace("${timestamp}", String.valueOf(now))
                .replace("${duration}", String.valueOf(e - s)).replace("{duration}", String.valueOf(e - s))
                .replace("{offset}", String.valueOf(now - s))
                .replace("{Y}", d[0]).replace("{m}", d[1]).replace("{d}", d[2])
                .replace("{H}", d[3]).replace("{M}", d[4]).replace("{S}", d[5]);
    }
}
