/*
 * Serves web images from a disk cache in the app cache folder img, keyed by the SHA-1 hex of the
 * URL. getCachedResponse sniffs a cached file and wraps it as a WebResourceResponse. On a miss or
 * a stale file it calls enqueueDownload, which dedupes through pendingUrls, throttles through
 * lastFetchTimes and hands the job to the two-thread executor. trimCache removes the oldest files
 * once the folder passes its cap.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Image cache: downloads images via HttpURLConnection and serves from disk cache.
 * Uses a bounded ThreadPoolExecutor for downloads.
 */
public abstract class ImageCache {

    /**
     * 1,209,600,000 ms is 14 days; an older file is still served, but a fresh download is queued
     * for it.
     */
    private static final long CACHE_MAX_AGE_MS = 1_209_600_000;

    /**
     * 30 minutes: a URL fetched within this window is not queued again.
     */
    private static final long RECACHE_THRESHOLD_MS = 1_800_000;

    private static final long EVICT_COOLDOWN_MS = 600_000;

    private static final long MIN_CACHE_BYTES = 20_971_520;
    private static final long MAX_CACHE_BYTES = 157_286_400;

    private static final int MAX_IMAGE_BYTES = 3 * 1024 * 1024;

    private static final long MIN_DOWNSAMPLE_BYTES = 60 * 1024;

    private static final int MAX_IMAGE_DIM = 480;

    /**
     * Set once by the first enqueueDownload and sent as the User-Agent by fetchBytes.
     */
    public static volatile String userAgent = null;

    /**
     * URLs handed to the executor; a failed add marks a duplicate.
     */
    public static final Set<String> pendingUrls = Collections.synchronizedSet(new HashSet<>());

    public static final Map<String, Long> lastFetchTimes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Two threads and at most 300 queued tasks. Further tasks are refused, and enqueueDownload
     * forgets their URL so that a later call queues it again.
     */
    public static final ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(300),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * While this is true, prefetch returns at once; it is raised before the thread starts.
     */
    public static volatile boolean prefetching = false;

    public static volatile long lastCleanupTime = 0;

    public static void enqueueDownload(Context ctx, String url, File dest) {
        Long lastFetch = lastFetchTimes.get(url);
        // A recent fetch or a URL already in pendingUrls ends the call, and the add itself marks
        // the URL as pending.
        if (lastFetch != null && (System.currentTimeMillis() - lastFetch) < RECACHE_THRESHOLD_MS) return;
        if (!pendingUrls.add(url)) return;

        Context appCtx = ctx.getApplicationContext();
        // The WebView default agent is looked up only once; if that throws, a fixed browser-like
        // string is used.
        if (userAgent == null) {
            try { userAgent = WebSettings.getDefaultUserAgent(appCtx); }
            catch (Exception e) { userAgent = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36" + " Chrome/120 Mobile Safari/537.36"; }
        }
        try { downloadExecutor.execute(new BackgroundTask(url, dest, appCtx, 2)); }
        catch (RejectedExecutionException e) { pendingUrls.remove(url); }
    }

    public static void prefetch(Context ctx, String pageUrl, boolean force) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences prefs = UpdateManager.prefs(appCtx);
        if (prefetching) return;
        // Unless force is set, a call within 60 s of the time stored under pc_at does nothing.
        if (!force && (System.currentTimeMillis() - prefs.getLong("pc_at", 0)) < 60_000) return;
        prefetching = true;
        new Thread(new BackgroundTask(pageUrl, appCtx, prefs, 1)).start();
    }

    public static void trimCache(Context ctx) {
        long now = System.currentTimeMillis();
        if (now - lastCleanupTime < EVICT_COOLDOWN_MS) return;
        // Stamped before any file work, so a run that returns early still starts the 10-minute
        // cooldown.
        lastCleanupTime = now;

        File dir = new File(ctx.getCacheDir(), "img");
        File[] files = dir.listFiles();
        if (files == null) return;

        long available = dir.getUsableSpace();
        // A fifth of usable space, clamped to between 20 MiB and 150 MiB: 500 MB free gives 100
        // MB, and 50 MB free gives 20 MiB.
        long softCap = Math.max(MIN_CACHE_BYTES, Math.min(MAX_CACHE_BYTES, available / 5));

        long total = 0;
        for (File f : files) total += f.length();
        if (total <= softCap) return;

        Arrays.sort(files, new SortComparator(0));
        for (File f : files) {
            // Deletes the oldest files first until the total is at most 80% of the cap, so a 100
            // MiB cap trims down to 80 MiB; the total drops even if a delete fails.
            if (total <= softCap * 8 / 10) break;
            total -= f.length();
            f.delete();
        }
    }

    public static byte[] fetchBytes(String startUrl) throws IOException {
        String target = startUrl;
        // Redirects are followed by hand, with four requests at most, and each Location is
        // resolved against the current URL so relative targets work.
        for (int hop = 0; hop < 4; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8_000); conn.setReadTimeout(12_000);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Accept", "image/webp,image/*,*/*;q=0.8");
                int status = conn.getResponseCode();
                if (status >= 300 && status < 400) {
                    String next = conn.getHeaderField("Location");
                    if (next == null) break;
                    target = new URL(new URL(target), next).toString();
                    continue;
                }
                // Any status other than 200 gives null. A missing length reads as -1 and passes
                // here; the loop then stops once more than 3 MiB has arrived.
                if (status != 200 || conn.getContentLength() > MAX_IMAGE_BYTES) return null;
                InputStream in = conn.getInputStream();
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[16_384];
                int len;
                while ((len = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, len);
                    if (buf.size() > MAX_IMAGE_BYTES) return null;
                }
                return buf.toByteArray();
            } finally { conn.disconnect(); }
        }
        // Reached when a redirect lacks a Location header or the fourth response is still a
        // redirect.
        return null;
    }

    public static byte[] downsampleImage(byte[] raw) {
        // Any Throwable, including running out of memory while decoding, returns the original
        // bytes; only JPEG, PNG and WebP bodies of at least 60 KiB are considered.
        try {
            if (raw.length < MIN_DOWNSAMPLE_BYTES) return raw;
            int scanLen = Math.min(raw.length, 32);
            String kind = detectMimeType(raw, scanLen);
            if (!"image/jpeg".equals(kind) && !"image/png".equals(kind)
                    && !"image/webp".equals(kind)) return raw;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return raw;
            // The sample size doubles while the halved width stays at or above 480, and height is
            // ignored. Width 2000 gives 2, then 4 (2000/8 = 250 stops), so it decodes at 500 wide;
            // width 900 stays at 1 and is returned unchanged.
            int ratio = 1;
            while (opts.outWidth / (ratio * 2) >= MAX_IMAGE_DIM) ratio *= 2;
            if (ratio == 1) return raw;
            opts = new BitmapFactory.Options();
            opts.inSampleSize = ratio;
            Bitmap bm = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            if (bm == null) return raw;
            try {
                // JPEG output has no alpha, so non-JPEG images with alpha are kept as-is.
                if (bm.hasAlpha() && !"image/jpeg".equals(kind)) return raw;
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 84 and kept only if the result is non-empty and
                // smaller than the input.
                if (!bm.compress(Bitmap.CompressFormat.JPEG, 84, bos)) return raw;
                byte[] out = bos.toByteArray();
                return out.length > 0 && out.length < raw.length ? out : raw;
            } finally { bm.recycle(); }
        } catch (Throwable t) { return raw; }
    }

    public static String detectMimeType(byte[] data, int len) {
        // Each test matches the fixed leading signature of the type it returns, with len guarding
        // short heads; the first match wins.
        if (len >= 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF)
            return "image/jpeg";
        if (len >= 4 && (data[0] & 0xFF) == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47)
            return "image/png";
        if (len >= 4 && data[0] == 0x47 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x38)
            return "image/gif";
        if (len >= 12 && data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46
                && data[8] == 0x57 && data[9] == 0x45 && data[10] == 0x42 && data[11] == 0x50)
            return "image/webp";
        if (len >= 12 && data[4] == 0x66 && data[5] == 0x74 && data[6] == 0x79 && data[7] == 0x70)
            return "image/avif";
        if (len >= 2 && data[0] == 0x42 && data[1] == 0x4D) return "image/bmp";
        if (len >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0)
            return "image/x-icon";
        // Text fallback: the head is decoded with the platform charset, trimmed and lowercased. An
        // XML prolog counts as SVG only when 32 bytes were scanned; otherwise the result is null.
        String head = new String(data, 0, len).trim().toLowerCase(Locale.US);
        if (head.startsWith("<svg") || (head.startsWith("<?xml") && len >= 32))
            return "image/svg+xml";
        return null;
    }

    public static WebResourceResponse buildResponse(String mime, InputStream body, String cacheHeader) {
        WebResourceResponse r = new WebResourceResponse(mime, "utf-8", body);
        HashMap<String, String> h = new HashMap<>();
        h.put("Cache-Control", cacheHeader);
        h.put("Access-Control-Allow-Origin", "*");
        r.setResponseHeaders(h);
        return r;
    }

    public static boolean isImageRequest(WebResourceRequest req) {
        String scheme = req.getUrl().getScheme();
        // Only http and https qualify. A present Accept header decides alone, and only without one
        // does the path extension decide.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        String accept = req.getRequestHeaders() == null ? null : req.getRequestHeaders().get("Accept");
        if (accept != null) return accept.startsWith("image/");
        String p = req.getUrl().getPath() == null ? "" : req.getUrl().getPath().toLowerCase(Locale.US);
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".gif");
    }

    /** Serve from disk cache, or download. */
    public static WebResourceResponse getCachedResponse(Context ctx, String url) {
        File cacheDir = new File(ctx.getCacheDir(), "img");
        String key;
        try {
            // The key is the lowercase hex SHA-1 of the UTF-8 URL, 40 characters long; if hashing
            // throws, the hex of url.hashCode is used.
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            key = hex.toString();
        } catch (Exception e) { key = Integer.toHexString(url.hashCode()); }
        File cached = new File(cacheDir, key);

        // length() is 0 for a missing file, so a miss and an empty file both take the download
        // path below.
        if (cached.length() > 0) {
            try {
                long age = System.currentTimeMillis() - cached.lastModified();
                if (age > CACHE_MAX_AGE_MS) enqueueDownload(ctx, url, cached);
                byte[] head = new byte[32]; // enough for the signature checks
                FileInputStream fis = new FileInputStream(cached);
                int headLen = fis.read(head);
                fis.close();
                // Only the first 32 bytes are sniffed, and a -1 read becomes 0 and gives null. An
                // unknown type or a read error returns null without queueing a download.
                String mime = detectMimeType(head, Math.max(headLen, 0));
                if (mime != null) return buildResponse(mime, new FileInputStream(cached), "max-age=86400");
            } catch (Exception ignored) {}
            return null;
        }

        // On a miss a download is queued and null is returned, so this request gets no cached
        // body.
        enqueueDownload(ctx, url, cached);
        return null;
    }
}
