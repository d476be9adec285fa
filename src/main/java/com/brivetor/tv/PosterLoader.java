/*
 * Fetches images over HTTP and binds them to ImageViews. load tags the view with its URL and
 * either sets a cached bitmap at once or queues a task on a three-thread pool. The task downloads,
 * downsamples and caches the image, then posts back to the main thread. Both the task and the
 * posted step compare the view's tag, so a rebound view never shows an image meant for its
 * previous URL. Failed URLs go into a process-wide set and are skipped from then on.
 */
package com.brivetor.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny async image loader for posters, logos and backdrops. An LRU cache + a
 * fixed-size thread pool, so binding never blocks the UI and re-binding a
 * recycled cell to the same URL is instant.
 */
final class PosterLoader {

    private PosterLoader() {}

    /** For TMDB image URLs, replaces the /wNNN/ size segment with /original/ to get
     *  the full-resolution image. Other URLs don't match the pattern and are
     *  returned unchanged. */
    static String hiRes(String url) {
        // For example, ".../t/p/w500/a.jpg" becomes ".../t/p/original/a.jpg"; only the first match
        // is replaced.
        return url == null ? null : url.replaceFirst("(image\\.tmdb\\.org/t/p/)w\\d+/", "$1original/");
    }

    /** Drop all decoded images from the cache. */
    static void trim() { CACHE.evictAll(); }

    /** Default decode width target (260px). */
    static void load(ImageView iv, String url) { load(iv, url, TARGET_W, null); }

    /** Load (or fetch once) an image and set it on {@code iv}.
     *  @param targetW requested decode width in px — backdrops pass {@link #BACKDROP_W}.
     *  @param done    optional callback fired on the main thread when an image was set:
     *                 {@code true} for a cache hit, {@code false} for a fresh download.
     *                 Not fired on null URL or failure.
     */
    static void load(final ImageView iv, final String url, final int targetW, final Done done) {
        // The width is part of the key, so one URL loaded at 260 px and at 1920 px is cached as
        // two separate bitmaps.
        final String key = url + "@" + targetW;
        // The tag is set before any early return, so a pending task for the previous URL sees the
        // change and drops its result.
        iv.setTag(url);
        // Callers with a callback keep the current image until the new one arrives;
        // others get the view cleared right away.
        if (done == null) iv.setImageDrawable(null);
        // A null or already failed URL fires no callback: without a callback the view stays
        // cleared, and with one the old image stays.
        if (url == null || FAILED.contains(url)) return;
        final Bitmap hit = CACHE.get(key);
        if (hit != null) { iv.setImageBitmap(hit); if (done != null) done.shown(true); return; }
        EX.execute(new Runnable() {
            @Override public void run() {
                // Recycled row may have been rebound to another image already.
                if (!url.equals(iv.getTag())) return;
                final Bitmap b = download(url, targetW);
                // The bitmap is cached even if the view was rebound in the meantime, so a later
                // bind of this URL and width is an immediate hit. FAILED is keyed by URL alone.
                if (b == null) FAILED.add(url); else CACHE.put(key, b);
                Async.MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Only report when the bitmap was actually set on this view.
                        if (b != null && url.equals(iv.getTag())) {
                            iv.setImageBitmap(b);
                            if (done != null) done.shown(false);
                        }
                    }
                });
            }
        });
    }

    /** Reported when an image was set. {@code fromCache} = it was already in the
     *  LRU; false = a fresh download had to be decoded. */
    interface Done { void shown(boolean fromCache); }

    /** Largest accepted download size in bytes. */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /** Default decode width in px. */
    private static final int TARGET_W = 260;
    /** Decode width for a full-bleed 1920×1080 backdrop. */
    static final int BACKDROP_W = 1920;

    // At most 32 MB or 1/6 of the app heap, sized by bitmap bytes.
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(32 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 6)) {
        // Measuring entries in bytes turns the max size into a byte budget: a 192 MB heap gives
        // min(32 MB, 32 MB) = 32 MB, and a 96 MB heap gives 16 MB.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /** URLs that failed (404 / network) this session — skip instead of re-hammering. */
    private static final Set<String> FAILED =
            Collections.synchronizedSet(new HashSet<String>());
    /**
     * Three workers limit concurrent downloads to three; further loads wait in the pool's queue.
     */
    private static final ExecutorService EX = Executors.newFixedThreadPool(3);

    private static Bitmap download(String url, int targetW) {
        HttpURLConnection c = null;
        try {
            c = HttpUtil.open(url, 5000, 10000);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                all.write(b, 0, n);
                // The check runs after each chunk, so the buffer can exceed MAX_BYTES by at most
                // one 8 KB read before the download is abandoned.
                if (all.size() > MAX_BYTES) return null; // runaway response
            }
            byte[] data = all.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // A bounds-only pass reads the pixel dimensions without allocating pixels; the sample
            // size below is chosen from them.
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int sample = 1;
            while (o.outWidth / (sample * 2) >= targetW) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            // PNGs (may carry transparency) and large decodes keep ARGB_8888; small
            // non-PNG images use RGB_565, half the memory per pixel.
            o.inPreferredConfig = (url.contains(".png") || targetW >= 1000)
                    ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            // A null decode result is returned as is, and the caller then records the URL in
            // FAILED.
            return BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
