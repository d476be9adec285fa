package com.brivetor.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Index des sources : une même chaîne listée en plusieurs qualités (« FR| TF1 FHD », « FR| TF1 HD »)
 * regroupée par identité de contenu (préfixe + titre, comme les favoris).
 */
final class SourceIndex {
    private SourceIndex() {}

    /** Qualités, de la meilleure à la moindre. */
    private static final List<String> QUALITIES = Arrays.asList("4K", "FHD", "HD", "SD");

    private static volatile List<Channel> indexed;
    private static volatile Map<String, Map<String, Channel>> byKey = new HashMap<>();

    /** Construit l'index de la liste courante (bloquant). */
    static synchronized void prepare() {
        List<Channel> all = ChannelRepository.all();
        if (all == indexed) return;
        byKey = byContent(all);
        indexed = all;
    }

    /** Identité de contenu → qualité → première chaîne de la liste dans cette qualité. */
    static Map<String, Map<String, Channel>> byContent(List<Channel> list) {
        Map<String, Map<String, Channel>> m = new HashMap<>();
        for (Channel ch : list) {
            String k = FavoritesStore.dupKey(ch);
            Map<String, Channel> v = m.get(k);
            if (v == null) { v = new LinkedHashMap<>(); m.put(k, v); }
            String q = String.valueOf(qualityOf(ch));
            if (!v.containsKey(q)) v.put(q, ch);
        }
        return m;
    }

    static void prepareAsync() {
        Async.IO.execute(new Runnable() { @Override public void run() { prepare(); } });
    }

    static boolean ready() { return indexed == ChannelRepository.all(); }

    /** « 4K », « FHD », « HD », « SD » d'après le nom, ou null. */
    static String qualityOf(Channel ch) {
        String q = ChannelName.parse(ch.name).quality;
        if (q == null) return null;
        return "UHD".equals(q) || "8K".equals(q) ? "4K" : q;
    }

    /** Les qualités connues de la chaîne (qualité → chaîne) ; vide si l'index n'est pas prêt. */
    static Map<String, Channel> variants(Channel ch) {
        Map<String, Channel> v = byKey.get(FavoritesStore.dupKey(ch));
        return v != null ? v : Collections.<String, Channel>emptyMap();
    }

    static boolean sameChannel(Channel a, Channel b) {
        if (a == null || b == null) return false;
        return a == b || FavoritesStore.dupKey(a).equals(FavoritesStore.dupKey(b));
    }

    /** Les autres qualités à essayer quand q échoue : les moindres d'abord, puis les meilleures. */
    static Iterable<String> fallbackOrder(String q) {
        int i = QUALITIES.indexOf(q);
        List<String> out = new ArrayList<>();
        if (i < 0) { out.addAll(QUALITIES); return out; }
        out.addAll(QUALITIES.subList(i + 1, QUALITIES.size()));
        List<String> better = new ArrayList<>(QUALITIES.subList(0, i));
        Collections.reverse(better);
        out.addAll(better);
        return out;
    }
}
