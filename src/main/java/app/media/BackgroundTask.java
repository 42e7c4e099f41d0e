/*
 * Runs one of six jobs chosen by mode, and host, source and target are cast to different types in
 * each mode. The jobs are: opening a video chooser, refreshing a stored player page, caching a
 * downscaled image, applying subtitle search results, installing an update, and fetching a
 * subtitle file. Modes 1, 2, 4 and the default do blocking network or file work and report back by
 * posting to a handler, writing preferences or updating static ImageCache state. Modes 0 and 3
 * show toasts and drive activities directly, so they need a thread with a looper.
 */
package app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.norvovia.app.VlcActivity;

import app.util.CacheWarmupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * The meaning and type of host, source and target depend on mode; for example, mode 2 expects
     * a Context, a URL string and a destination File.
     */
    public final int mode;
    public final Object host;
    public final Object source;
    public final Object target;

    public BackgroundTask(Object host, Object source, Object target, int mode) {
        this.mode = mode;
        this.host = host;
        this.source = source;
        this.target = target;
    }

    /**
     * Takes the URL first and the host last. Calls whose first argument is typed String bind here,
     * so host and target arrive in the opposite order from the other constructor.
     */
    public BackgroundTask(String url, Object target, Object host, int mode) {
        this.mode = mode;
        this.source = url;
        this.target = target;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Host is a JsBridge, source is the media URL and target is the title used for the
                // chooser and the title extra. Any exception from parsing the URI or starting the
                // chooser ends in the long toast.
                JsBridge b0 = (JsBridge) host;
                String title = (String) target;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse((String) source), "video/*");
                    intent.putExtra("title", title);
                    b0.activity.startActivity(Intent.createChooser(intent, title));
                } catch (Exception e) {
                    Toast.makeText(b0.activity, "Install VLC from the app store to play this file", Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                try {
                    // Accept only a complete player page: large enough and ending in </html>.
                    byte[] pc = UpdateManager.downloadBytes(4 * 1024 * 1024, (String) source);
                    // Decodes at most the last 400 bytes. A 250000-byte body gives offset 249600
                    // and length 400, while a 300-byte body gives offset 0 and length 300 and then
                    // fails the size check.
                    String pcTail = new String(pc, Math.max(0, pc.length - 400),
                            Math.min(400, pc.length), "UTF-8");
                    if (pc.length < 100_000 || !pcTail.contains("</html>")) throw new Exception("not the player page");
                    // Writes to a temporary file, syncs it to disk and renames it over
                    // player.html, so the stored page is replaced whole and a rejected download
                    // leaves the old one in place.
                    File pt = new File(((Context) target).getFilesDir(), "player.html.tmp");
                    FileOutputStream pfs = new FileOutputStream(pt);
                    try { pfs.write(pc); pfs.getFD().sync(); } finally { pfs.close(); }
                    if (!pt.renameTo(new File(((Context) target).getFilesDir(), "player.html"))) throw new Exception("rename");
                    ((SharedPreferences) host).edit().putLong("pc_at", System.currentTimeMillis()).apply();
                } catch (Exception ignored) {} finally { ImageCache.prefetching = false; }
                break;
            case 2:
                File out = (File) target;
                String src = (String) source;
                try {
                    // Background priority so decoding threads do not compete with the UI thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    byte[] data = ImageCache.fetchBytes(src);
                    // only store bodies that are recognised as images
                    if (data != null && ImageCache.detectMimeType(data, Math.min(data.length, 32)) != null) {
                        byte[] small = ImageCache.downsampleImage(data);
                        File parent = out.getParentFile();
                        if (parent != null) parent.mkdirs();
                        // Temp file next to the target, unique per thread.
                        File tmp = new File(parent, out.getName() + "." + Thread.currentThread().getId() + ".tmp");
                        FileOutputStream fos = new FileOutputStream(tmp);
                        try { fos.write(small); } finally { fos.close(); }
                        // Keeping the temp file in the target's directory keeps the rename within
                        // one directory; for out named a.img on thread 17 the temp file is
                        // a.img.17.tmp. If the rename fails, the temp file is deleted.
                        if (!tmp.renameTo(out)) tmp.delete();
                        // The cache is trimmed only after a write; host is the Context in this
                        // mode.
                        ImageCache.trimCache((Context) host);
                    } else {
                        ImageCache.lastFetchTimes.put(src, System.currentTimeMillis()); // remember when this url failed
                    }
                } catch (Exception ignored) {
                    ImageCache.lastFetchTimes.put(src, System.currentTimeMillis()); // remember when this url failed
                } finally {
                    // Removing the URL from pendingUrls on every path, including failures, lets it
                    // be requested again.
                    ImageCache.pendingUrls.remove(src);
                }
                break;
            case 3:
                SubtitleSearchTask task = (SubtitleSearchTask) host;
                // A finishing activity gets no toast or subtitle change. Source carries an error
                // message and target the result URLs, and an error takes precedence over any
                // result list.
                if (!task.activity.isFinishing()) {
                    Activity activity = task.activity;
                    String error = (String) source;
                    if (error != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    } else {
                        ArrayList<String> urls = (ArrayList<String>) target;
                        if (urls.isEmpty()) {
                            Toast.makeText(activity,
                                DownloadStore.languageDisplayName(task.language)
                                    + ": " + task.config.msgNoResults, Toast.LENGTH_LONG).show();
                        } else {
                            // The shared state is overwritten rather than merged, so earlier
                            // results for another language are dropped.
                            SubtitleState state = task.state;
                            state.urls.clear();
                            state.urls.addAll(urls);
                            state.currentLang = task.language;
                            // task.mode chooses which result plays, wrapped by the list size: mode
                            // 5 with three URLs gives index 2.
                            state.index = task.mode % urls.size();
                            String url = (String) state.urls.get(state.index);
                            task.player.loadSubtitle(url, task.language);
                        }
                    }
                }
                break;
            case 4:
                ProgressDialog pd = (ProgressDialog) target;
                JSONObject info = (JSONObject) source;
                UpdateManager manager = (UpdateManager) host;
                String reason;
                try {
                    // A missing apk key throws JSONException, which also falls through to apk2.
                    // Reason ends up null on success or holds the message of the last failed
                    // attempt, for example the first error when apk2 is absent or empty.
                    UpdateManager.downloadAndInstall(manager, info.getString("apk"), pd);
                    reason = null;
                } catch (Exception first) {
                    // fall back to the optional second APK URL
                    String fallback = info.optString("apk2", "");
                    if (fallback.isEmpty()) {
                        reason = first.getMessage();
                    } else {
                        try {
                            UpdateManager.downloadAndInstall(manager, fallback, pd);
                            reason = null;
                        } catch (Exception e2) {
                            reason = e2.getMessage();
                        }
                    }
                }
                // The outcome goes back through the manager's main handler whether the install
                // succeeded or not.
                manager.mainHandler.post(new CacheWarmupTask(this, reason, 5, false));
                break;
            default:
                // Host is a VlcActivity, and source and target are passed as the two strings to
                // fetchToCache. On success the cached file goes to AddSubtitleRunnable on the UI
                // handler; any failure posts TaskRunnable mode 3 there instead.
                VlcActivity activity = (VlcActivity) host;
                try {
                    File subtitleFile = DownloadStore.fetchToCache(
                            activity,
                            activity.subtitleSettings,
                            (String) source,
                            (String) target);
                    activity.uiHandler.post(new AddSubtitleRunnable(this, subtitleFile));
                } catch (Exception e) {
                    activity.uiHandler.post(new TaskRunnable(this, 3));
                }
                break;
        }
    }
}
