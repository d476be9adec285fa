package com.brivetor.tv;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Fournisseur de secours (postes Role.BACKUP) : une seconde source Xtream, enregistrée sous
 * « backup » à côté de la source principale, dont la liste est gardée dans ChannelCache.BACKUP.
 * Quand une chaîne ne répond pas, le direct propose sa copie chez ce fournisseur.
 */
final class BackupSource {
    private BackupSource() {}

    /** Liste rafraîchie au plus une fois par jour. */
    private static final long REFRESH_MS = 24 * 3600 * 1000L;

    private static Context app;
    private static Config config;
    private static volatile Map<String, Map<String, Channel>> byKey = new HashMap<>();
    private static volatile Set<Channel> members = Collections.emptySet();
    private static volatile int count;
    private static boolean loading;

    static void init(Context c) {
        if (!Role.BACKUP || app != null) return;
        app = c.getApplicationContext();
        String json = app.getSharedPreferences("source", Context.MODE_PRIVATE).getString("backup", null);
        try { config = json == null ? null : Config.fromJson(json); } catch (JSONException e) { config = null; }
        if (config == null) { ChannelCache.delete(app, ChannelCache.BACKUP); return; }
        refresh();
    }

    static boolean configured() { return config != null; }

    static int channelCount() { return count; }

    static boolean isBackup(Channel ch) { return ch != null && members.contains(ch); }

    static String qualityOf(Channel ch) { return SourceIndex.qualityOf(ch); }

    /** Les qualités de la chaîne chez le fournisseur de secours (qualité → chaîne). */
    static Map<String, Channel> variants(Channel ch) {
        Map<String, Channel> v = ch == null ? null : byKey.get(FavoritesStore.dupKey(ch));
        return v != null ? v : Collections.<String, Channel>emptyMap();
    }

    /** Un favori ajouté peut avoir besoin de sa copie : la liste est relue si elle manque. */
    static void favoritesChanged() {
        if (configured() && count == 0) refresh();
    }

    private static synchronized void refresh() {
        if (loading) return;
        loading = true;
        final Config cfg = config;
        Async.IO.execute(new Runnable() { @Override public void run() {
            SourceLoader.Result r = ChannelCache.load(app, cfg, ChannelCache.BACKUP);
            if (r != null) index(r.channels);
            if (r == null || System.currentTimeMillis() - ChannelCache.savedAt(app, ChannelCache.BACKUP) > REFRESH_MS) {
                try {
                    SourceLoader.Result fresh = SourceLoader.load(cfg);
                    ChannelCache.save(app, cfg, fresh, ChannelCache.BACKUP);
                    index(fresh.channels);
                } catch (SourceException ignored) {}
            }
            synchronized (BackupSource.class) { loading = false; }
        }});
    }

    private static void index(List<Channel> list) {
        Map<String, Map<String, Channel>> m = SourceIndex.byContent(list);
        Set<Channel> s = Collections.newSetFromMap(new IdentityHashMap<Channel, Boolean>());
        s.addAll(list);
        byKey = m;
        members = s;
        count = list.size();
    }
}
