package com.brivetor.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** État global des chaînes chargées. */
final class ChannelRepository {

    private static Config config;
    private static List<Channel> all = new ArrayList<>();
    private static List<String> groupNames = new ArrayList<>();
    /**
     * LinkedHashMap keeps groups in the source's order, which the UI shows.
     */
    private static Map<String, List<Channel>> byGroup = new LinkedHashMap<>();
    /** Sous-ensemble « Replay » : seulement les chaînes avec archive, groupées comme
     *  la liste live. */
    private static List<Channel> replayAll = new ArrayList<>();
    private static List<String> replayGroupNames = new ArrayList<>();
    private static Map<String, List<Channel>> replayByGroup = new LinkedHashMap<>();
    private static String serverTz;
    /** Format de l'URL replay Xtream résolu ; 0 = pas encore résolu. */
    static int xtreamReplayFormat;

    private ChannelRepository() {}

    static boolean isLoaded() { return config != null && !all.isEmpty(); }
    static Config config() { return config; }
    static List<Channel> all() { return all; }
    static List<String> groups() { return groupNames; }
    static List<Channel> inGroup(String name) {
        List<Channel> l = byGroup.get(name); return l != null ? l : new ArrayList<>();
    }
    static List<Channel> replayChannels() { return replayAll; }
    static List<String> replayGroups() { return replayGroupNames; }
    static List<Channel> inReplayGroup(String name) {
        List<Channel> l = replayByGroup.get(name); return l != null ? l : new ArrayList<>();
    }
    /** TZ du serveur, null si indéterminée. */
    static String serverTz() { return serverTz; }

    static void set(Config cfg, SourceLoader.Result result) {
        // Chaîne fixe « Garage 24/24 » : toujours en tête (groupe dédié).
        if (GarageChannel.enabled()) {
            // Any Garage channel already in the source is dropped, so it is never listed twice.
            List<Channel> withGarage = new ArrayList<>(result.channels.size() + 1);
            withGarage.add(GarageChannel.channel());
            for (Channel ch : result.channels) if (!GarageChannel.is(ch)) withGarage.add(ch);
            List<String> order = new ArrayList<>(result.groupOrder);
            // The group name is removed first so it is not duplicated, then put back at the front.
            order.remove(GarageChannel.GROUP);
            order.add(0, GarageChannel.GROUP);
            result = result.withChannels(withGarage, order);
        }
        // Construit groupe→chaînes avant de publier les nouvelles listes.
        Map<String, List<Channel>> map = new LinkedHashMap<>();
        // Groups are filled first in the declared order; groups that appear only on channels are
        // added after them in order of first appearance.
        for (String g : result.groupOrder) map.put(g, new ArrayList<>());
        for (Channel ch : result.channels) {
            // Channels with a null group go into "Sans groupe" instead of being dropped.
            String g = ch.group == null ? "Sans groupe" : ch.group;
            List<Channel> l = map.get(g);
            if (l == null) { l = new ArrayList<>(); map.put(g, l); }
            l.add(ch);
        }
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Channel>> e : map.entrySet()) {
            // Declared groups with no channels are hidden from the list, though inGroup still
            // returns an empty list for them.
            if (!e.getValue().isEmpty()) names.add(e.getKey());
        }
        // Each field is replaced by a newly built object rather than changed in place, so a reader
        // holding an old list never sees a half-built one.
        byGroup = map;
        groupNames = names;
        all = result.channels;
        serverTz = result.serverTz;
        // Any replay URL format resolved for the previous list is discarded and must be resolved
        // again.
        xtreamReplayFormat = 0; // nouvelle liste → on re-résout le format replay
        // Sous-ensemble Replay : groupes dans le même ordre, chaînes archivées seules.
        List<Channel> rAll = new ArrayList<>();
        Map<String, List<Channel>> rMap = new LinkedHashMap<>();
        for (String g : names) {
            List<Channel> rl = new ArrayList<>();
            for (Channel ch : map.get(g)) if (ch.hasReplay()) rl.add(ch);
            if (!rl.isEmpty()) { rMap.put(g, rl); rAll.addAll(rl); }
        }
        replayAll = rAll;
        replayByGroup = rMap;
        replayGroupNames = new ArrayList<>(rMap.keySet());
        // config is set last, so isLoaded() only becomes true once all the lists are in place.
        config = cfg;
        // Prépare l'index des sources en arrière-plan.
        SourceIndex.prepareAsync();
        // EPG state is reset so data from the previous list is not shown for the new one.
        EpgRepository.reset();
        // XMLTV externe (mode M3U) : démarré en arrière-plan dès que les chaînes sont là.
        if (cfg.type == Config.M3U && result.xmltvUrl != null)
            EpgRepository.startXmltv(result.xmltvUrl, result.channels);
    }

    /** Vide tout (déconnexion) pour que la prochaine ouverture recharge la source active. */
    static void clear() {
        config = null;
        all = new ArrayList<>(); groupNames = new ArrayList<>(); byGroup = new LinkedHashMap<>();
        replayAll = new ArrayList<>(); replayGroupNames = new ArrayList<>(); replayByGroup = new LinkedHashMap<>();
        serverTz = null;
        EpgRepository.reset();
    }

}
