package com.brivetor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Chaîne fixe « Garage 24/24 » : une boucle de vidéos (raw/chaine_meca, une ligne
 * « id|secondes|titre ») calée sur l'horloge, regardée dans l'appli SmartTube ou YouTube.
 */
final class GarageChannel {
    private GarageChannel() {}

    static final String GROUP = "Garage 24/24";
    private static final String ID = "garage247";
    /** Lecteurs acceptés, par ordre de préférence. */
    private static final String[] PLAYERS = {
            "com.teamsmart.videomanager.tv", "com.liskovsoft.smarttubetv.beta",
            "com.google.android.youtube.tv", "com.google.android.youtube"};

    static final class Video {
        final String id, title;
        final int seconds;
        Video(String id, int seconds, String title) { this.id = id; this.seconds = seconds; this.title = title; }
    }

    /** Vidéo à l'antenne à un instant, avec la position dans la vidéo. */
    static final class Slot {
        final Video video;
        final int offsetSec;
        Slot(Video video, int offsetSec) { this.video = video; this.offsetSec = offsetSec; }
    }

    private static final Channel CHANNEL = new Channel(ID, GROUP,
            "android.resource://com.brivetor.tv/" + R.drawable.logo_garage, GROUP, null, "", null, -1, 0, null, null);
    private static List<Video> schedule;
    private static long loopSec;

    static boolean enabled() { return Role.GARAGE; }

    static Channel channel() { return CHANNEL; }

    static boolean is(Channel ch) { return ch != null && ID.equals(ch.id); }

    /** Lit la grille une fois. */
    static synchronized void init(Context c) {
        if (schedule != null) return;
        List<Video> l = new ArrayList<>();
        long total = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getResources().openRawResource(R.raw.chaine_meca), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\|", 3);
                if (f.length < 3 || line.startsWith("#")) continue;
                int s = Integer.parseInt(f[1].trim());
                if (s <= 0) continue;
                l.add(new Video(f[0].trim(), s, f[2].trim()));
                total += s;
            }
        } catch (Exception ignored) {}
        schedule = l;
        loopSec = total;
    }

    /** Ce qui passe à l'heure t (ms), ou null si la grille est vide ou pas lue. */
    static synchronized Slot at(long t) {
        if (schedule == null || loopSec == 0) return null;
        long pos = (t / 1000L) % loopSec;
        for (Video v : schedule) {
            if (pos < v.seconds) return new Slot(v, (int) pos);
            pos -= v.seconds;
        }
        return null;
    }

    /** Paquet du lecteur installé, ou null. */
    static String player(Context c) {
        for (String p : PLAYERS) {
            if (c.getPackageManager().getLaunchIntentForPackage(p) != null) return p;
        }
        return null;
    }

    /** Ouvre la vidéo en cours, à sa position, dans le lecteur ; false sans lecteur. */
    static boolean watchNow(Activity a) {
        String p = player(a);
        init(a);
        Slot s = at(System.currentTimeMillis());
        if (p == null || s == null) return false;
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=" + s.video.id + "&t=" + s.offsetSec + "s"));
        i.setPackage(p);
        try { a.startActivity(i); return true; } catch (Exception e) { return false; }
    }

    /** La chaîne est mise en favori une seule fois ; l'utilisateur peut l'enlever ensuite. */
    static void ensureFavorite(Context c) {
        if (!enabled() || AppPrefs.p(c).getBoolean("garage_fav", false)) return;
        FavoritesStore.init(c);
        if (!FavoritesStore.isFavorite(CHANNEL)) FavoritesStore.toggle(CHANNEL);
        AppPrefs.p(c).edit().putBoolean("garage_fav", true).apply();
    }
}
