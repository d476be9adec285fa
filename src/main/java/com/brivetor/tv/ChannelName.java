package com.brivetor.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nettoie le nom brut d'une chaîne et extrait un hint de qualité.
 * Ex: "FR| TF1 FHD" → title "TF1", quality "FHD", prefix "FR".
 */
final class ChannelName {

    /** Préfixes pays/langue typiques : FR|, EN|, [TR], |AR|, (US)... → "FR". */
    private static final Pattern PREFIX = Pattern.compile("^\\s*[|\\[(]?\\s*([A-Za-z]{2,3})\\s*[|\\])]\\s*");

    /**
     * The word boundaries keep letters inside a name from matching, so "HDTV" is not read as "HD".
     */
    private static final Pattern QUALITY = Pattern.compile("(?i)\\b(UHD|FHD|HD|SD|4K|8K)\\b");

    final String title;
    final String quality; // "HD", "FHD", "UHD", "SD", "4K", "8K" ou null
    final String prefix;  // code pays ("FR", "EN"…) ou "" si aucun

    private ChannelName(String title, String quality, String prefix) {
        this.title = title; this.quality = quality; this.prefix = prefix;
    }

    static ChannelName parse(String raw) {
        // Préfixe pays capté avant de le retirer
        Matcher pm = PREFIX.matcher(raw);
        // A second matcher is used for the removal so that find() above does not change where
        // replaceFirst starts.
        String prefix = pm.find() ? pm.group(1).toUpperCase() : "";
        String t = PREFIX.matcher(raw).replaceFirst("");

        String q = null;
        Matcher m = QUALITY.matcher(t);
        // If several quality tags are present, the last one wins; for example "HD ... FHD" gives
        // FHD.
        while (m.find()) {
            q = m.group(1).toUpperCase();
        }

        // reset() is needed because the find loop has moved the matcher to the end of the text.
        t = m.reset().replaceAll("");                 // retire "FHD", "HD"...
        t = t.replaceAll("\\s{2,}", " ").trim();      // espaces pendants
        t = t.replaceAll("[\\s|\\-–]+$", "").trim();  // ponctuation de fin

        // If cleaning leaves nothing, for example a name that is only "HD", the raw name is kept
        // and no quality is reported.
        if (t.isEmpty()) return new ChannelName(raw.trim(), null, prefix);
        return new ChannelName(t, q, prefix);
    }
}
