/*
 * Keeps a persistent download queue as a JSON array in index.json under the app's files directory
 * and works through it. startDownloadService launches DlService when an entry is queued or
 * running. runQueue claims one entry at a time and passes it to downloadItem, which resumes a
 * ".part" file with HTTP Range requests and records progress back into the entry. The static
 * downloadIndex is shared between the worker thread and status readers, so entry reads and writes
 * happen under lock; loadIndex fills it once and saveIndex persists it. The class also builds the
 * subtitle menu and config, signs an HMAC token tied to the app's signing certificate, and
 * rebuilds Android TV preview-channel programs.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.util.CacheWarmupTask;

import com.norvovia.app.DlService;
import com.norvovia.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloadStore {

    /**
     * Set by runQueue for the life of its loop and cleared in its finally block.
     * startDownloadService reads it so that a second worker is not started while one is draining
     * the queue.
     */
    public static volatile boolean workerRunning = false;
    /**
     * Checked before each item in runQueue and before every read in downloadItem. When true, the
     * current transfer ends with DownloadPausedException and the loop exits.
     */
    public static volatile boolean stopRequested = false;
    /**
     * Id of the entry whose transfer should stop. downloadItem compares it with its own id before
     * every chunk, and runQueue resets it to null each time it claims a new entry.
     */
    public static volatile String cancelledKey = null;
    /**
     * When non-null, notifyProgress posts the status JSON to it on the UI thread. While it is
     * null, progress pushes are skipped.
     */
    public static volatile PlayerControl2 uiHelper = null;
    public static String homeItems = "";
    /**
     * Time of the last progress push. notifyProgress uses it to drop unforced pushes that come
     * within 1.5 seconds of the previous one.
     */
    public static long lastRefreshTime = 0;
    /**
     * In-memory copy of index.json, null until loadIndex runs. Each element is an entry object
     * with fields such as id, url, file, state, size, done, tries, err and the subtitle fields
     * read by downloadItem and getStatusJson.
     */
    public static JSONArray downloadIndex = null;
    /**
     * Guards downloadIndex and the entry objects inside it, which the download thread and status
     * callers such as getStatusJson touch concurrently.
     */
    public static final Object lock = new Object();
    public static final byte[] secretA = {};
    public static final byte[] secretB = {};
    /**
     * Code and display-name pairs that languageDisplayName searches linearly, comparing against
     * the lowercased code.
     */
    public static final String[][] languageNames = {
            {"", ""}, {"fr", "Fran\u00e7ais"}, {"en", "English"}, {"es", "Espa\u00f1ol"},
            {"de", "Deutsch"}, {"it", "Italiano"}, {"", ""}, {"nl", "Nederlands"}, {"pt", "Portugu\u00eas"},
            {"", ""}, {"", ""}, {"pl", "Polski"}, {"", ""}, {"", ""},
            {"sv", "Svenska"}, {"da", "Dansk"}, {"id", "Indonesia"}, {"", ""},
            {"", ""}, {"", ""}, {"", ""}, {"hr", "Hrvatski"}, {"", ""},
            {"", ""}
    };
    public static final Object listLock = new Object();

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so this falls back to
     * internal storage. It also creates the directory, so callers can write files into it
     * directly.
     */
    public static File getDownloadDir(Context s) {
        File f = s.getExternalFilesDir("");
        if (f == null) f = new File(s.getFilesDir(), "");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /**
     * For the "local" language this returns the configured external file without any network
     * access. Otherwise it downloads from the URL built by buildDownloadUrl and writes the bytes
     * to the single cache file subtitle.vtt, so each fetch overwrites the previous subtitle.
     */
    public static File fetchToCache(Activity activity, SubtitleConfig sub, String lang, String extra) throws Exception {
        if ("local".equals(lang)) return new File(sub.externalUrl);
        byte[] data = UpdateManager.downloadBytes(3 * 1024 * 1024, sub.buildDownloadUrl(lang, extra));
        // A body shorter than 20 bytes is treated as no subtitle and raised as an exception with
        // the message "empty".
        if (data.length < 20) throw new Exception("empty");
        File f = new File(activity.getCacheDir(), "subtitle.vtt");
        FileOutputStream fos = new FileOutputStream(f);
        try { fos.write(data); } finally { fos.close(); }
        return f;
    }

    public static String getUrlExtension(String url) {
        try {
            String path = new URL(url).getPath().toLowerCase(Locale.US);
            int i = path.lastIndexOf('.');
            String ext = i >= 0 ? path.substring(i + 1) : "";
            if (ext.matches("")) return ext;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Scans the entries linearly by "id". It returns null both when nothing matches and when
     * downloadIndex is not loaded yet, because the resulting exception is swallowed. Callers in
     * this class hold lock while calling it.
     */
    public static JSONObject findIndexEntry(String key) {
        try {
            for (int i = 0; i < downloadIndex.length(); i++) {
                JSONObject o = downloadIndex.getJSONObject(i);

                if (key.equals(o.optString("id"))) return o;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Writes two lowercase hex digits per byte, high nibble first. Masking with 0xF after the
        // shift removes sign extension, so byte -85 (0xAB) becomes "ab".
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Builds the hex form of the first 8 bytes of the SHA-1 digest, which is 16 characters. The
     * "%02x" format keeps leading zeros, so byte 0x0f prints as "0f". If hashing or encoding
     * fails, it falls back to the decimal absolute value of String.hashCode.
     */
    public static String shortHash(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++)
                sb.append(String.format(Locale.US, "%02x", h[i] & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(Math.abs(s.hashCode()));
        }
    }

    public static void startDownloadService(Context c) {
        // Loading the index and looking for pending work happen under lock. The service itself is
        // started after the lock is released.
        synchronized (lock) {
            loadIndex(c);
            // Returns early when no entry is queued or running, or when a worker is already
            // active.
            if (nextPendingItem() == null || workerRunning) return;
        }
        try {
            Intent i = new Intent(c, DlService.class);
            // On API 26 and later, the start goes through
            // NotificationHelper.startForegroundCompat. A failed start is swallowed, and the
            // entries stay queued for the next call.
            if (Build.VERSION.SDK_INT >= 26)
                NotificationHelper.startForegroundCompat(c, i);
            else
                c.startService(i);
        } catch (Throwable t) {
        }
    }

    /**
     * The lookup ignores case, and null is treated as blank. An unknown code comes back
     * uppercased, so "ja" gives "JA".
     */
    public static String languageDisplayName(String code) {
        if (code == null) code = "";
        code = code.toLowerCase(Locale.US);
        for (String[] item : languageNames)
            if (item[0].equals(code)) return item[1];
        return code.toUpperCase(Locale.US);
    }

    public static String getStatusJson(Context c) {
        // The snapshot is built under lock, so each entry's size and done values are consistent
        // with the worker's latest update.
        synchronized (lock) {
            loadIndex(c);
            try {
                JSONObject r = new JSONObject();
                JSONArray items = new JSONArray();
                for (int i = 0; i < downloadIndex.length(); i++) {
                    JSONObject o = downloadIndex.getJSONObject(i);

                    JSONObject to = new JSONObject();

                    String[] keys = {"id", "key", "name", "img", "line", "state", "subLang"};
                    for (String k : keys) to.put(k, o.optString(k, ""));
                    to.put("size", o.optLong("size", 0));
                    to.put("done", o.optLong("done", 0));
                    // A file path is reported only once state is "done". Until the rename, the
                    // data lives in the separate ".part" file.
                    to.put("file", "done".equals(o.optString("state")) ? o.optString("file", "") : "");
                    to.put("subFile", o.optString("subFile", ""));
                    items.put(to);
                }
                r.put("items", items);
                // Alongside the items, the reply includes free bytes in the download directory,
                // today's count from getTodayCount, and a fixed max of 3.
                r.put("free", getDownloadDir(c).getUsableSpace());
                r.put("today", getTodayCount(c));
                r.put("max", 3);
                return r.toString();
            } catch (Exception e) {
                // Any JSON failure produces an empty item list instead of an exception.
                return "{\"items\":[]}";
            }
        }
    }

    public static void loadIndex(Context s) {
        // Loads at most once per process. While downloadIndex is non-null, later calls return
        // immediately, so changes made to index.json on disk are not re-read.
        if (downloadIndex != null) return;
        downloadIndex = new JSONArray();
        try {
            File f = new File(getDownloadDir(s), "index.json");
            if (f.exists()) {
                // The buffer is sized from the file length. The loop handles short reads and stops
                // early if the stream ends.
                byte[] b = new byte[(int) f.length()];
                FileInputStream is = new FileInputStream(f);
                try {
                    int off = 0;
                    while (off < b.length) {
                        int r = is.read(b, off, b.length - off);
                        if (r <= 0) break;
                        off += r;
                    }
                } finally {
                    is.close();
                }
                downloadIndex = new JSONArray(new String(b, "UTF-8"));
            }
        } catch (Exception e) {
            // A missing file leaves an empty array, and so does an unreadable or unparsable one.
            downloadIndex = new JSONArray();
        }
        try {
            // An interrupted download is put back in the queue
            for (int i = 0; i < downloadIndex.length(); i++) {
                JSONObject o = downloadIndex.getJSONObject(i);

                // Only the in-memory copy changes here. The file keeps "run" until the next
                // saveIndex.
                if ("run".equals(o.optString("state"))) o.put("state", "queued");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first entry in array order whose state is "queued" or "run", so the queue is
     * served in insertion order. Returns null when there is none or when the index is not loaded.
     */
    public static JSONObject nextPendingItem() {
        try {
            for (int i = 0; i < downloadIndex.length(); i++) {
                JSONObject o = downloadIndex.getJSONObject(i);

                if ("queued".equals(o.optString("state")) || "run".equals(o.optString("state")))
                    return o;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Downloads one entry into a sibling ".part" file, resuming from that file's length, and
     * renames it to the entry's "file" path only at the end. A pause or stop throws
     * DownloadPausedException. Other failures throw exceptions with short messages such as
     * "space", "rename" or "HTTP 404", which runQueue turns into the entry's state.
     */
    public static void downloadItem(Context s, JSONObject it, DlService svc) throws Exception {
        String id = it.optString("id");

        String userAgent = it.optString("ua", "");
        String subUrl = it.optString("subUrl", "");
        // The subtitle is fetched only while no subFile is recorded, so resumed downloads skip it.
        // Any failure is ignored and does not block the media download.
        if (!subUrl.isEmpty() && it.optString("subFile", "").isEmpty()) {
            try {
                byte[] sb = UpdateManager.downloadBytes(3 * 1024 * 1024, subUrl);
                if (sb.length > 20) {

                    File sf = new File(getDownloadDir(s), id + "");
                    FileOutputStream fos = new FileOutputStream(sf);
                    try { fos.write(sb); } finally { fos.close(); }
                    synchronized (lock) {
                        it.put("subFile", sf.getAbsolutePath());
                        saveIndex(s);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        File dest = new File(it.optString("file"));
        File part = new File(it.optString("file") + ".part");
        // The resume offset. A part file of 5000000 bytes makes the request send "Range:
        // bytes=5000000-".
        long have = part.exists() ? part.length() : 0;
        String url = it.optString("url");
        HttpURLConnection conn = null;
        // Redirects are followed by hand, at most 6 hops
        for (int hop = 0; hop < 6; hop++) {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Following redirects by hand keeps the Range and User-Agent headers on every hop. A
            // relative Location is resolved against the current URL.
            conn.setInstanceFollowRedirects(false);
            if (!userAgent.isEmpty()) conn.setRequestProperty("User-Agent", userAgent);
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                url = new URL(new URL(url), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                conn = null;
                // On the sixth consecutive redirect the loop throws, instead of leaving with conn
                // set to null.
                if (hop == 5) throw new Exception("too many redirects");
                continue;
            }
            // 416 on a resumed download: nothing left to fetch, the part file is kept as it is
            if (code == 416 && have > 0) {
                conn.disconnect();
                conn = null;

                // Breaking with conn null skips streaming entirely and goes straight to renaming
                // the part file.
                break;
            }
            // A 200 means the server ignored the Range and is sending the whole body. The offset
            // resets to 0, so writing restarts at the start of the part file.
            if (code == 200) { have = 0; break; }
            if (code == 206) break;
            conn.disconnect();
            // Any other status fails the item, including a 3xx with no Location header. runQueue
            // treats a 4xx message as final.
            throw new Exception("HTTP " + code);
        }
        if (conn != null) {
            try {
                // This is the length of this response's body only. For a 206 that is the remaining
                // bytes, not the whole file.
                long total = conn.getContentLength() >= 0 ? conn.getContentLength() : -1;
                if (Build.VERSION.SDK_INT >= 24) {
                    long li = conn.getContentLengthLong();
                    if (li >= 0) total = li;
                }
                // Expected total file size. With have 5000000 and a Content-Length of 15000000 it
                // is 20000000; an unknown length gives 0.
                long expected = total >= 0 ? have + total : 0;
                // Requires free space for the remaining bytes plus a 300 MiB margin. For example,
                // 15000000 remaining bytes need at least 329572800 bytes free.
                if (expected > 0 && getDownloadDir(s).getUsableSpace() < (expected - have) + 300 * 1024 * 1024)
                    throw new Exception("space");
                synchronized (lock) {
                    it.put("size", expected);
                    it.put("done", have);
                }
                InputStream in = conn.getInputStream();
                // Mode "rw" opens the file or creates it. Seeking to have makes a 206 body land
                // right after the bytes already on disk.
                RandomAccessFile raf = new RandomAccessFile(part, "rw");
                try {
                    raf.seek(have);
                    byte[] buf = new byte[128 * 1024];
                    long last = System.currentTimeMillis(), got;
                    while (true) {
                        // Both pause checks run before every read. A pause therefore takes effect
                        // after at most one 128 KiB chunk, or one blocked read of up to 30
                        // seconds.
                        if (id.equals(cancelledKey)) throw new DownloadPausedException();
                        if (stopRequested) throw new DownloadPausedException();
                        int r = in.read(buf);
                        if (r < 0) break;
                        raf.write(buf, 0, r);
                        have += r;
                        got = System.currentTimeMillis();
                        // At most once every 2 seconds, progress is saved to the index, pushed to
                        // the UI, and offered to the service notification.
                        if (got - last > 2000) {
                            synchronized (lock) {
                                it.put("done", have);
                                saveIndex(s);
                            }
                            notifyProgress(s, false);
                            if (svc != null) {

                                String qn = it.optString("name", "");
                                // For example, have 5000000 of expected 20000000 gives 25. An
                                // unknown size gives -1.
                                int pc = expected > 0 ? (int) (have * 100 / expected) : -1;
                                long now = System.currentTimeMillis();
                                // The notification is refreshed at most every 3 seconds
                                if (now - svc.lastNotifyTime >= 3000) {
                                    svc.lastNotifyTime = now;
                                    try {
                                        NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Reusing the same notification id replaces the service's
                                        // existing notification instead of adding a new one.
                                        if (nm != null) nm.notify(41, svc.buildNotification(pc, qn));
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                            last = got;
                        }
                    }
                    synchronized (lock) {
                        it.put("done", have);
                        // When the length was unknown, the final size is whatever actually
                        // arrived.
                        if (expected <= 0) it.put("size", have);
                    }
                    // A stream that ends short of the expected size throws. The part file stays on
                    // disk for the next attempt to resume.
                    if (expected > 0 && have < expected) throw new Exception("");
                } finally {
                    try { raf.close(); } catch (Exception ignored) {}
                    try { in.close(); } catch (Exception ignored) {}
                }
            } finally {
                conn.disconnect();
            }
        }
        // Any earlier file at the destination is removed before the part file takes its name.
        if (dest.exists()) dest.delete();
        if (!part.renameTo(dest)) throw new Exception("rename");
        synchronized (lock) {
            // Final size and done are taken from the file on disk. This covers the 416 path, where
            // no body was read.
            it.put("size", dest.length());
            it.put("done", dest.length());
        }
    }

    /**
     * Builds two parallel lists: items for display and keys as action codes for
     * SubtitleMenuListener, so the chosen row i maps to keys[i]. The rows are off, local, each
     * configured language as "l:<code>", other, next, the timing pair, and style. Several rows
     * appear only under the conditions checked below.
     */
    public static void showSubtitleMenu(final Activity c, final SubtitleConfig sub, final SubtitleState ss,
                                        final boolean loaded, final PlayerControl h) {
        // Shows nothing when there is no usable config or when the activity is finishing.
        if (sub == null || !sub.isAvailable() || c.isFinishing()) return;
        final ArrayList<String> items = new ArrayList<String>(), keys = new ArrayList<String>();
        items.add(sub.labelOff + (loaded ? "" : ""));
        keys.add("off");
        if (!sub.externalUrl.isEmpty()) {
            items.add(languageDisplayName(sub.localLang) + ((loaded && "local".equals(ss.currentLang)) ? "" : ""));
            keys.add("local");
        }
        if (sub.canSearch()) {
            // defaultLangs is a comma list. For example, "fr, EN,," yields the keys "l:fr" and
            // "l:en", and blank pieces are skipped.
            String[] ll = sub.defaultLangs.split(",");
            for (String l : ll) {
                String code = l.trim().toLowerCase(Locale.US);
                if (code.isEmpty()) continue;
                items.add(languageDisplayName(code) + ((loaded && code.equals(ss.currentLang)) ? "" : ""));
                keys.add("l:" + code);
            }
            items.add(sub.labelOtherLang);
            keys.add("other");
            // "Try another" is offered only after a searched subtitle is loaded, never for the
            // local file.
            if (loaded && !ss.currentLang.isEmpty() && !"local".equals(ss.currentLang)) {
                items.add(sub.labelWrongSub);
                keys.add("next");
            }
        }
        // The timing rows come in a pair, "tm-" then "tm+", and need both a loaded subtitle and a
        // ready player.
        if (loaded && h.isPlayerReady()) {
            items.add(sub.labelTiming + "");
            keys.add("tm-");
            items.add(sub.labelTiming + "");
            keys.add("tm+");
        }
        items.add(sub.labelStyle);
        keys.add("look");
        new AlertDialog.Builder(c).setTitle(sub.labelSubtitles)
                .setItems(items.toArray(new String[0]), new SubtitleMenuListener(keys, h, ss, sub, c))
                .show();
    }

    /**
     * Always returns a config. Without a "sub" object, every field keeps SubtitleConfig's
     * defaults. After a parse error, fields read before the failure keep their new values.
     */
    public static SubtitleConfig parseSubConfig(JSONObject f) {
        SubtitleConfig s = new SubtitleConfig();
        try {
            JSONObject o = f.optJSONObject("sub");
            if (o == null) return s;
            s.apiBase = o.optString("api", "");
            s.deviceId = o.optString("dev", "");
            s.uiLang = o.optString("", "");
            // Each label and list field falls back to its current value when its key is missing,
            // so partial server config only overrides what it names.
            s.defaultLangs = o.optString("langs", s.defaultLangs);
            s.defaultSize = o.optString("", "");
            s.defaultColour = o.optString("col", "");
            s.externalUrl = o.optString("local", "");
            s.altTitle = o.optString("autoLang", "");
            JSONObject m = o.optJSONObject("");
            if (m != null) {
                s.mediaType = m.optString("type", "movie");
                s.title = m.optString("name", "");
                s.year = m.optString("year", "");
                s.season = m.optString("", "");
                s.episode = m.optString("", "");
                s.tmdbId = m.optString("", "");
            }
            JSONObject a = o.optJSONObject("auto");
            if (a != null) {
                s.extraParam = a.optString("", "");
                s.localLang = a.optString("", "");
            }
            JSONObject u = o.optJSONObject("");
            if (u != null) {
                s.labelSubtitles = u.optString("title", s.labelSubtitles);
                s.labelTurnOff = u.optString("off", s.labelTurnOff);
                s.msgNoResults = u.optString("none", s.msgNoResults);
                s.msgLoadError = u.optString("fail", s.msgLoadError);
                s.msgSearching = u.optString("search", s.msgSearching);
                s.labelTitle = u.optString("btn", s.labelTitle);
                s.labelOtherLang = u.optString("other", s.labelOtherLang);
                s.labelWrongSub = u.optString("tryit", s.labelWrongSub);
                s.msgUnavailable = u.optString("", s.msgUnavailable);
                s.labelStyle = u.optString("look", s.labelStyle);
                s.labelTiming = u.optString("timing", s.labelTiming);
                s.labelOff = u.optString("", s.labelOff);
                s.msgServiceDown = u.optString("limit", s.msgServiceDown);
                s.labelSmall = u.optString("", s.labelSmall);
                s.labelMedium = u.optString("", s.labelMedium);
                s.labelLarge = u.optString("", s.labelLarge);
                s.labelWhite = u.optString("colw", s.labelWhite);
                s.labelYellow = u.optString("coly", s.labelYellow);
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    public static void startSearch(final int slot, final SubtitleConfig sub, final PlayerControl h,
                                   final SubtitleState ss, final Activity c, String lang) {
        // Returns silently when searching is not possible or lang is null or blank.
        if (!sub.canSearch() || lang == null || lang.isEmpty()) return;
        // The toast is shown on the calling thread, so this is meant to be called from the UI
        // thread. The search itself then runs on a new plain thread through SubtitleSearchTask.
        Toast.makeText(c, sub.msgSearching, Toast.LENGTH_SHORT).show();
        new Thread(new SubtitleSearchTask(slot, sub, h, ss, c, lang)).start();
    }

    // Token: device id, timestamp, signing certificate prefix and their HMAC-SHA256
    public static String createAuthToken(Context s) {
        SharedPreferences p = s.getSharedPreferences("", 0);

        String did = p.getString("", "");
        // A stored id that is not exactly 16 characters is replaced by 8 random bytes in hex form
        // and saved. From then on the same id is reused by every call.
        if (did.length() != 16) {
            byte[] r = new byte[8];
            new SecureRandom().nextBytes(r);
            did = toHex(r);
            p.edit().putString("", did).apply();
        }

        String apkHash = appSignatureHash(s);
        // Without a signing-certificate hash of at least 16 hex characters, no token is produced.
        if (apkHash.length() < 16) return "";

        String apkFp = apkHash.substring(0, 16);
        // The timestamp is in whole seconds.
        long ts = System.currentTimeMillis() / 1000;
        String payload = did + "|" + ts + "|" + apkFp;
        String mac = "";
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            byte[] k = new byte[16];
            // The 16-byte HMAC key is formed by XORing secretA and secretB position by position.
            // Any failure while building the key or the MAC is swallowed, and the length check
            // below then rejects the token.
            for (int i = 0; i < 16; i++) k[i] = (byte) (secretA[i] ^ secretB[i]);
            m.init(new SecretKeySpec(k, "HmacSHA256"));
            mac = toHex(m.doFinal(payload.getBytes("UTF-8")));
        } catch (Throwable ignored) {
        }
        if (mac.length() < 32) return "";
        // The token is four dot-separated fields: the 16-hex device id, the seconds timestamp, the
        // 16-hex certificate prefix, and the first 32 hex characters (16 bytes) of the MAC.
        return did + "." + ts + "." + apkFp + "." + mac.substring(0, 32);
    }

    /**
     * Writes the whole array to index.tmp and then renames it over index.json, so an interrupted
     * write leaves the previous index intact. If the rename fails, the old file is deleted and the
     * rename is retried. Errors are swallowed, so a failed save only loses the in-memory changes
     * at the next restart.
     */
    public static void saveIndex(Context s) {
        try {
            File f = new File(getDownloadDir(s), "index.json");
            File tmp = new File(getDownloadDir(s), "index.tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(downloadIndex.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the SHA-256 of the first certificate as 64 hex characters. On API 28 and later it
     * reads SigningInfo, using the current signers when there are several and the certificate
     * history otherwise. It returns "" when no certificate is found or the lookup fails.
     */
    public static String appSignatureHash(Context s) {
        try {
            byte[] der = null;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = s.getPackageManager().getPackageInfo(s.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si != null) {
                    Signature[] sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                    if (sigs != null && sigs.length > 0) der = sigs[0].toByteArray();
                }
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = s.getPackageManager().getPackageInfo(s.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pi.signatures != null && pi.signatures.length > 0) der = pi.signatures[0].toByteArray();
            }
            if (der == null) return "";
            return toHex(MessageDigest.getInstance("SHA-256").digest(der));
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void notifyProgress(Context c, boolean force) {
        long now = System.currentTimeMillis();
        // Unforced calls within 1.5 seconds of the last push are dropped. Forced calls always go
        // through and restart the interval.
        if (!force && now - lastRefreshTime < 1500) return;
        lastRefreshTime = now;
        final PlayerControl2 h = uiHelper;
        // The timer is updated before this check, so an unforced call made while nobody listens
        // still delays the next push.
        if (h == null) return;
        try {
            // The status JSON is built on the calling thread, which takes lock. CacheWarmupTask
            // then delivers it on MainActivity's UI thread, and the cast requires the helper's
            // host to be a MainActivity.
            final String js = getStatusJson(c);
            final CacheWarmupTask cb = new CacheWarmupTask(h, js, 2, false);
            ((MainActivity) h.host).runOnUiThread(cb);
        } catch (Throwable ignored) {
        }
    }

    public static int getTodayCount(Context c) {
        SharedPreferences p = UpdateManager.prefs(c);
        String d = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // dl_n counts only when dl_day equals today's date in yyyyMMdd form in the device's time
        // zone. On any other day the count reads as 0, and the stored values are left unchanged.
        return d.equals(p.getString("dl_day", "")) ? p.getInt("dl_n", 0) : 0;
    }

    /**
     * Worker loop for the download service. It claims the next pending entry under lock, marking
     * it "run", clearing cancelledKey and saving. It then downloads outside the lock so status
     * reads are not blocked, and records the outcome under lock again. It ends when nothing is
     * pending or stopRequested is set.
     */
    public static void runQueue(Context c, DlService svc) {
        workerRunning = true;
        try {
            while (!stopRequested) {
                JSONObject it;
                String err = null;
                synchronized (lock) {
                    loadIndex(c);
                    it = nextPendingItem();
                    if (it == null) return;
                    try {
                        it.put("state", "run");
                    } catch (Exception ignored) {
                    }
                    cancelledKey = null;
                    saveIndex(c);
                }
                notifyProgress(c, true);
                try {
                    downloadItem(c, it, svc);
                } catch (DownloadPausedException e) {
                    err = "paused";
                } catch (Exception e) {
                    err = e.getMessage() == null ? "error" : e.getMessage();
                }
                synchronized (lock) {
                    try {
                        // The outcome is written only while the entry's id is still in the index.
                        // An entry removed during its download is not brought back.
                        JSONObject cur = findIndexEntry(it.optString("id"));
                        if (cur != null) {
                            if (err == null) {
                                it.put("state", "done");
                                it.put("err", "");
                            } else if ("paused".equals(err)) {

                                // A pause leaves an explicit "paused" state untouched. A stop or
                                // cancel without it puts the entry back in the queue.
                                if (!"paused".equals(it.optString("state")))
                                    it.put("state", "queued");
                            } else {
                                int t = it.optInt("tries", 0) + 1;
                                it.put("tries", t);
                                it.put("err", err);
                                // A failure becomes final "err" on the fourth try, on "space", or
                                // on any HTTP 4xx; otherwise the entry is requeued. Three timeouts
                                // keep it queued, and a fourth sets tries to 4 and state to "err".
                                it.put("state", (t >= 4 || "space".equals(err) || err.startsWith("HTTP 4")) ? "err" : "queued");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    saveIndex(c);
                }
                notifyProgress(c, true);
                if (err != null && !"paused".equals(err)) {
                    // Waits 8 seconds after a failure. A requeued entry that sits first in order
                    // is therefore not retried in a tight loop.
                    try { Thread.sleep(8000); } catch (InterruptedException e) { }
                }
            }
        } finally {
            workerRunning = false;
        }
    }

    /**
     * Makes sure an Android TV preview channel exists. It reuses the id stored under "channel" if
     * the provider still returns it, and otherwise inserts a new channel with the launcher icon as
     * its logo. It then replaces every program: it deletes the ids stored under "programs",
     * inserts up to 20 new ones, and saves their ids.
     */
    public static void updatePreviewChannel(Context act, JSONArray items) throws IOException, JSONException {
        PlayerControl2 ph = new PlayerControl2(act, 4);
        SharedPreferences p = act.getSharedPreferences("", 0);
        long chanId = p.getLong("channel", -1);
        app.tv.PreviewChannelEntry chan = null;
        if (chanId != -1) {
            Uri chanUri = TvContract.buildChannelUri(chanId);
            // The column indices read below, 0 through 11, must follow the order of
            // tv.ChannelProjection.columns.
            Cursor c = act.getContentResolver().query(chanUri, tv.ChannelProjection.columns, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    tv.ChannelEntryBuilder b = new tv.ChannelEntryBuilder();
                    b.values.put("_id", (long) c.getInt(0));
                    b.values.put("package_name", c.getString(1));
                    b.values.put("type", c.getString(2));
                    b.values.put("display_name", c.getString(3).toString());
                    b.values.put("description", c.getString(4));
                    b.values.put("app_link_intent_uri", Uri.parse(c.getString(5)).toString());
                    b.values.put("internal_provider_id", c.getString(6));
                    b.values.put("internal_provider_data", c.getBlob(7));
                    b.values.put("internal_provider_flag1", c.getLong(8));
                    b.values.put("internal_provider_flag2", c.getLong(9));
                    b.values.put("internal_provider_flag3", c.getLong(10));
                    b.values.put("internal_provider_flag4", c.getLong(11));
                    chan = b.build();
                }
            } finally {
                if (c != null) c.close();
            }
            // A stored id that the provider no longer returns is treated as absent, so a new
            // channel is created below.
            if (chan == null) chanId = -1L;
        }
        if (chanId == -1) {
            tv.ChannelEntryBuilder b = new tv.ChannelEntryBuilder();
            b.values.put("display_name", "");
            b.values.put("app_link_intent_uri", Uri.parse("").toString());
            b.logoUri = Uri.parse("android.resource://" + act.getPackageName() + "/mipmap/ic_launcher");
            chan = b.build();
            try {
                Uri chanUri = act.getContentResolver().insert(tv.ChannelTable.contentUri, new ContentValues(chan.values));
                if (chanUri == null || chanUri.equals(Uri.EMPTY)) {
                    throw new NullPointerException("Channel insertion failed");
                }
                chanId = ContentUris.parseId(chanUri);
                // If publishing the logo fails, the freshly inserted channel is deleted before the
                // exception, so no logo-less channel is left behind.
                if (!ph.publishLogo(chanId, chan)) {
                    act.getContentResolver().delete(TvContract.buildChannelUri(chanId), null, null);
                    throw new IOException("Failed to add logo, so channel (ID=" + chanId + ") was not created");
                }
            } catch (SecurityException e) {
                Log.e("PreviewChannelHelper", "Your app's ability to insert data "
                        + "into the TvProvider may have been revoked.", e);
                // The error is logged, and chanId keeps -1 for the steps that follow.
                chanId = -1;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                TvContract.requestChannelBrowsable(act, chanId);
            }
            p.edit().putLong("channel", chanId).apply();
        }

        Context host = (Context) ph.host;
        // Programs from the previous run are deleted one by one. Stale or malformed ids are
        // ignored by the catch block.
        String[] progIds = p.getString("programs", "").split(",");
        for (String progId : progIds) {
            if (!progId.isEmpty()) try {
                host.getContentResolver().delete(ContentUris.withAppendedId(tv.ProgramTable.contentUri, Long.parseLong(progId)), null, null);
            } catch (Throwable ignored) {
            }
        }

        StringBuilder newProgIds = new StringBuilder();
        // Only the first 20 items become programs. Items without a key are skipped.
        for (int i = 0; i < items.length() && i < 20; i++) {
            JSONObject o = items.getJSONObject(i);
            String kind = o.optString("kind"), key = o.optString("key");
            if (key.isEmpty()) continue;
            tv.ProgramEntryBuilder pb = new tv.ProgramEntryBuilder();
            pb.values.put("channel_id", chanId);
            pb.values.put("type", kind.equals("movie") ? 0 : kind.equals("series") ? 1 : 6);
            pb.values.put("title", o.optString("title"));
            pb.values.put("short_description", o.optString("sub"));
            pb.values.put("internal_provider_id", key);
            // Each program opens the app through a deep link that carries the URL-encoded key.
            pb.values.put("intent_uri", Uri.parse("norvovia://open?k=" + Uri.encode(key)).toString());
            pb.values.put("poster_art_aspect_ratio", kind.equals("live") ? 3 : 4);
            String img = o.optString("img");
            // Only images whose URL starts with "http" are used as posters. Every other item gets
            // the bundled banner drawable.
            if (img.startsWith("http")) {
                pb.values.put("poster_art_uri", Uri.parse(img).toString());
            } else {
                pb.values.put("poster_art_uri", Uri.parse("android.resource://" + act.getPackageName() + "/drawable/banner").toString());
            }
            int prog = o.optInt("prog", 0);
            // Progress from 1 to 99 is mapped onto a fixed 100-second duration. For example, prog
            // 40 gives a position of 40000 ms out of 100000. Values of 0, or 100 and above, set no
            // position.
            if (prog > 0 && prog < 100) {
                pb.values.put("duration_millis", 100 * 1000);
                pb.values.put("last_playback_position_millis", prog * 1000);
            }
            tv.ProgramEntry b = new tv.ProgramEntry();
            b.values = pb.values;
            long id = -1;
            try {
                id = ContentUris.parseId(host.getContentResolver().insert(tv.ProgramTable.contentUri, b.toContentValues()));
            } catch (SecurityException e) {
                Log.e("PreviewChannelHelper", "Your app's ability to insert data "
                        + "into the TvProvider may have been revoked.", e);
            }
            // Only a positive inserted id is recorded.
            if (id > 0) newProgIds.append(id).append(',');
        }
        // The list keeps a trailing comma, as in "12,13,". When read back, split and the isEmpty
        // check drop the blank pieces.
        p.edit().putString("programs", newProgIds.toString()).apply();
    }
}
