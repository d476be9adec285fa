/*
 * Persists an Xtream channel list as gzip-compressed binary files in the app's files directory and
 * reads it back. Each file holds a header (format version, account key, timestamp, optional XMLTV
 * URL and server time zone, group order) followed by one record per channel. load must read the
 * fields in exactly the order save writes them. Stream URLs are not stored; load rebuilds them
 * from the current credentials. Files written for another format version or account are rejected,
 * and any read failure yields null.
 */
package com.brivetor.tv;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Cache disque (gzip) de la liste de chaînes, lié au compte. Un fichier
 * "principal" et un fichier "backup" peuvent être utilisés. On ne
 * sauvegarde que les sources Xtream.
 */
final class ChannelCache {

    private ChannelCache() {}

    /**
     * Callers pass this name to the four-argument save, the three-argument load, savedAt and
     * delete. The shorter overloads always use MAIN.
     */
    static final String BACKUP = "channels_backup.bin";
    private static final String MAIN = "channels_cache.bin";
    /**
     * Written first. load returns null for any other value, so changing the record layout without
     * bumping this would misread older files.
     */
    private static final int VERSION = 2;

    private static File file(Context c, String name) { return new File(c.getFilesDir(), name); }

    /** Clé de compte (hash) pour ne jamais servir la liste d'un autre fournisseur. */
    private static String account(Config cfg) {
        try {
            // The key is the first 8 bytes of the SHA-1 of trimmed server, "|" and trimmed user,
            // written as 16 lowercase hex characters.
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest((cfg.server.trim() + "|" + cfg.user.trim()).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * writeUTF cannot take null, so a presence flag goes first. readNullable reads the same flag
     * to decide whether a string follows.
     */
    private static void writeNullable(DataOutputStream o, String s) throws IOException {
        o.writeBoolean(s != null);
        if (s != null) o.writeUTF(s);
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    static void save(Context c, Config cfg, SourceLoader.Result res) {
        save(c, cfg, res, MAIN);
    }

    static void save(Context c, Config cfg, SourceLoader.Result res, String name) {
        // Only Xtream sources are saved. An M3U config, or a null config or result, returns
        // without touching the file.
        if (cfg == null || cfg.type != Config.XTREAM || res == null) return;
        File f = file(c, name);
        File tmp = new File(f.getPath() + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(tmp)), 65536))) {
            o.writeInt(VERSION);
            o.writeUTF(account(cfg));
            o.writeLong(System.currentTimeMillis());
            writeNullable(o, res.xmltvUrl);
            writeNullable(o, res.serverTz);
            // Each list is preceded by its size so load can size its ArrayList and loop a known
            // number of times.
            o.writeInt(res.groupOrder.size());
            for (String g : res.groupOrder) o.writeUTF(g);
            o.writeInt(res.channels.size());
            for (Channel ch : res.channels) {
                o.writeUTF(ch.id);
                o.writeUTF(ch.name);
                writeNullable(o, ch.logo);
                writeNullable(o, ch.group);
                writeNullable(o, ch.epgId);
                // Only the numeric stream id is stored. load derives both stream URLs from it, so
                // a password change does not leave stale URLs in the cache.
                o.writeInt(ch.streamId);
                o.writeInt(ch.catchupDays);
            }
        } catch (IOException e) {
            // A failed write, including one raised when the streams close, discards the temp file
            // and leaves the previous cache file untouched.
            tmp.delete();
            return;
        }
        // This runs after try-with-resources has closed the streams, so the gzip trailer is
        // complete before the file takes the real name.
        if (!tmp.renameTo(f)) tmp.delete();
    }

    /** @return les chaînes en cache pour ce compte, ou null si absent/invalide. */
    static SourceLoader.Result load(Context c, Config cfg) {
        return load(c, cfg, MAIN);
    }

    /** Date du cache (0 si absent). */
    static long savedAt(Context c, String name) {
        File f = file(c, name);
        // The date is the file's modification time, or 0 when the file is missing.
        return f.exists() ? f.lastModified() : 0L;
    }

    /** Supprime un fichier de cache. */
    static void delete(Context c, String name) { file(c, name).delete(); }

    static SourceLoader.Result load(Context c, Config cfg, String fileName) {
        // Mirrors the filter in save, so an M3U config never reads an Xtream cache.
        if (cfg == null || cfg.type != Config.XTREAM) return null;
        File f = file(c, fileName);
        if (!f.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(f)), 65536))) {
            if (in.readInt() != VERSION) return null;
            // A mismatched key returns null, so a list cached under a different server or user is
            // never handed back.
            if (!in.readUTF().equals(account(cfg))) return null;
            in.readLong(); // timestamp
            String xmltv = readNullable(in);
            String tz = readNullable(in);
            int ng = in.readInt();
            List<String> groups = new ArrayList<>(ng);
            for (int i = 0; i < ng; i++) groups.add(in.readUTF());
            int n = in.readInt();
            String prefix = cfg.xtreamBase() + "/live/"
                    + SourceLoader.enc(cfg.user) + "/" + SourceLoader.enc(cfg.pass) + "/";
            List<Channel> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                String id = in.readUTF();
                String name = in.readUTF();
                String logo = readNullable(in);
                String group = readNullable(in);
                String epg = readNullable(in);
                int sid = in.readInt();
                int days = in.readInt();
                list.add(new Channel(id, name, logo, group, epg,
                        prefix + sid + ".ts", prefix + sid + ".m3u8", sid, days, null, null));
            }
            // A file with zero channels counts as no cache.
            if (list.isEmpty()) return null;
            return new SourceLoader.Result(list, groups, xmltv, tz);
        } catch (Exception e) {
            return null;
        }
    }
}
