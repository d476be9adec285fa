package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Favorites stored as per-account identity keys. */
final class FavoritesStore {

    private static final String PREFS = "iptv_favs";
    private static final String KEY = "keys";

    private FavoritesStore() {}

    private static Set<String> keys;
    private static Context app;

    static void init(Context ctx) {
        // Only the first call takes effect; later contexts are ignored.
        if (keys != null) return;
        app = ctx.getApplicationContext();
        // Copied because the set returned by SharedPreferences must not be modified in place.
        keys = new HashSet<>(prefs().getStringSet(KEY, new HashSet<String>()));
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Content identity: channel prefix plus lowercase title. */
    static String dupKey(Channel ch) {
        ChannelName n = ChannelName.parse(ch.name);
        return n.prefix + "|" + n.title.toLowerCase(Locale.ROOT);
    }

    static boolean isFavorite(Channel ch) {
        return keys != null && keys.contains(keyOf(ch));
    }

    /** Toggle. Returns new state. */
    static boolean toggle(Channel ch) {
        String k = keyOf(ch);
        boolean now;
        if (keys.contains(k)) {
            String ck = dupKey(ch);
            // Unfavoriting removes every channel sharing the same prefix and title, so duplicates
            // listed under other stream ids go too; favoriting adds only this one key.
            for (Channel c : ChannelRepository.all())
                if (dupKey(c).equals(ck)) keys.remove(keyOf(c));
            keys.remove(k);
            now = false;
        } else {
            keys.add(k);
            now = true;
        }
        // A fresh copy is stored so the saved set never aliases the live one.
        prefs().edit().putStringSet(KEY, new HashSet<>(keys)).apply();
        BackupSource.favoritesChanged();
        return now;
    }

    /** Favorite subset of `source` (keeps order, one entry per content identity). */
    static List<Channel> filter(List<Channel> source) {
        List<Channel> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Deduplicates by content identity, not key, so two favorited duplicates show once,
        // keeping the first in source order.
        for (Channel c : source) if (keys.contains(keyOf(c)) && seen.add(dupKey(c))) out.add(c);
        return out;
    }

    private static Config tagConfig;
    private static String tag = "";

    /** Key = account tag + stream identity. Identity for Xtream streams is their numeric stream id;
     * other channels fall back to a hash of name, group and EPG id. */
    static String keyOf(Channel ch) {
        retag();
        // A negative streamId marks a non-Xtream channel, whose identity changes if its name,
        // group or EPG id changes.
        String ident = ch.streamId >= 0 ? "x" + ch.streamId
                : "m" + sha(ch.name + "|" + ch.group + "|" + ch.epgId);
        return tag + ":" + ident;
    }

    /** Per-account namespace (server+user for Xtream, URL for M3U). */
    static String accountTag() {
        retag();
        return tag;
    }

    /** Recompute the tag when the active account changes (no-op otherwise). */
    private static void retag() {
        Config cfg = ChannelRepository.config();
        // Compared by reference, so a new Config object with equal fields still recomputes the
        // tag.
        if (cfg == tagConfig) return;
        tagConfig = cfg;
        // Type 0 is keyed by server and user; any other type by the M3U URL. With no config the
        // tag is empty and keys start with ":".
        tag = cfg == null ? ""
                : sha(cfg.type == Config.XTREAM ? cfg.server + "|" + cfg.user : cfg.m3uUrl);
    }

    private static String sha(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 6 bytes are kept, giving 12 hex characters.
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
