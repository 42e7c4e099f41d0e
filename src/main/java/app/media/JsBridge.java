/*
 * Methods exposed to the page's JavaScript that query the device and drive playback, downloads,
 * updates and screen state in MainActivity. They run on the WebView bridge thread, so anything
 * touching the UI is wrapped in a Runnable and posted with runOnUiThread. Download commands
 * reload, change and save the shared index in DownloadStore under DownloadStore.lock, then start
 * the download service or notify progress after releasing the lock. Entries are keyed by a short
 * hash of the page's key, and the states set or checked here are queued, paused and done.
 */
package app.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;

import com.norvovia.app.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.CacheWarmupTask;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean canVoice() {
        try {
            // True when at least one installed activity handles the speech recognition intent; any
            // failure of the query counts as no voice input.
            return activity.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void voice() {
        // The DeferredAction mode number picks the action: 2 here, 0 in checkUpdate and 1 in
        // updateNow.
        activity.runOnUiThread(new DeferredAction(this, 2));
    }

    @JavascriptInterface
    public boolean play(String enc) {
        // The launch is only posted to the UI thread, so true means it was queued, not that
        // playback started; mode 0 is used here and 1 by playVlc.
        activity.runOnUiThread(new PlayerLauncher(this, enc, 0));
        return true;
    }

    @JavascriptInterface
    public boolean playVlc(String enc) {
        activity.runOnUiThread(new PlayerLauncher(this, enc, 1));
        return true;
    }

    @JavascriptInterface
    public String version() {
        return activity.getAppVersion();
    }

    @JavascriptInterface
    public String dlList() {
        return DownloadStore.getStatusJson(activity.getApplicationContext());
    }

    @JavascriptInterface
    public void dlHold(boolean stop) {
        // Writes a static flag in DownloadStore without taking the lock.
        DownloadStore.stopRequested = stop;
    }

    @JavascriptInterface
    public String dlAdd(String json) {
        Context appContext = activity.getApplicationContext();
        // The whole check-and-insert runs under the lock and reloads the index first, so two
        // concurrent calls cannot both add the same id.
        synchronized (DownloadStore.lock) {
            DownloadStore.loadIndex(appContext);
            try {
                JSONObject in = new JSONObject(json);
                String key = in.optString("key", "");
                String url = in.optString("url", "");
                if (key.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    return "err";
                }
                // Duplicates are found by the hash of the key, so the same key added twice returns
                // exists even with another URL.
                String id = DownloadStore.shortHash(key);
                if (DownloadStore.findIndexEntry(id) != null) {
                    return "exists";
                }
                // At most three downloads per day: the stored count is compared before adding and
                // raised by one after.
                if (DownloadStore.getTodayCount(appContext) >= 3) {
                    return "limit";
                }
                // at least 300 MiB free
                if (DownloadStore.getDownloadDir(appContext).getUsableSpace() < 314572800L) {
                    return "space";
                }
                JSONObject entry = new JSONObject();
                entry.put("id", id);
                entry.put("key", key);
                entry.put("name", in.optString("name", ""));
                entry.put("img", in.optString("img", ""));
                entry.put("line", in.optString("line", ""));
                entry.put("url", url);
                entry.put("ua", in.optString("ua", ""));
                entry.put("subUrl", in.optString("subUrl", ""));
                entry.put("subLang", in.optString("subLang", ""));
                entry.put("subFile", "");
                // The local file is named from the id plus the extension derived from the URL,
                // inside the download directory.
                entry.put("file", new File(DownloadStore.getDownloadDir(appContext), id + "." + DownloadStore.getUrlExtension(url)).getAbsolutePath());
                entry.put("size", 0);
                entry.put("done", 0);
                entry.put("state", "queued");
                entry.put("tries", 0);
                entry.put("at", System.currentTimeMillis());
                DownloadStore.downloadIndex.put(entry);
                SharedPreferences cp = appContext.getSharedPreferences("vzp_app", 0);
                // Records today as yyyyMMdd in US format with the incremented count, then the
                // index is saved.
                cp.edit().putString("dl_day", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())).putInt("dl_n", DownloadStore.getTodayCount(appContext) + 1).apply();
                DownloadStore.saveIndex(appContext);
            } catch (Exception e) {
                return "err";
            }
        }
        // The service is started only after the lock is released and the entry is saved.
        DownloadStore.startDownloadService(appContext);
        return "ok";
    }

    @JavascriptInterface
    public void dlPause(String key) {
        Context appContext = activity.getApplicationContext();
        synchronized (DownloadStore.lock) {
            DownloadStore.loadIndex(appContext);
            JSONObject entry = DownloadStore.findIndexEntry(key);
            // Unknown or finished downloads are left alone; the value looked up is the entry id,
            // as in dlAdd.
            if (entry == null || "done".equals(entry.optString("state"))) {
                return;
            }
            try {
                entry.put("state", "paused");
            } catch (Exception ignored) {
            }
            // The id is also stored in DownloadStore.cancelledKey, the same field dlDelete sets.
            DownloadStore.cancelledKey = key;
            DownloadStore.saveIndex(appContext);
        }
        DownloadStore.notifyProgress(appContext, true);
    }

    @JavascriptInterface
    public void dlResume(String key) {
        Context appContext = activity.getApplicationContext();
        synchronized (DownloadStore.lock) {
            DownloadStore.loadIndex(appContext);
            JSONObject entry = DownloadStore.findIndexEntry(key);
            if (entry == null || "done".equals(entry.optString("state"))) {
                return;
            }
            try {
                // Resetting tries to 0 gives the resumed download a fresh retry count.
                entry.put("state", "queued");
                entry.put("tries", 0);
            } catch (Exception ignored) {
            }
            DownloadStore.saveIndex(appContext);
        }
        DownloadStore.startDownloadService(appContext);
        DownloadStore.notifyProgress(appContext, true);
    }

    @JavascriptInterface
    public void dlDelete(String key) {
        Context appContext = activity.getApplicationContext();
        synchronized (DownloadStore.lock) {
            DownloadStore.loadIndex(appContext);
            try {
                // Linear search by id; the first match has its file, its .part file and any
                // subtitle file deleted before the index is rebuilt without it.
                for (int i = 0; i < DownloadStore.downloadIndex.length(); i++) {
                    JSONObject entry = DownloadStore.downloadIndex.getJSONObject(i);
                    if (key.equals(entry.optString("id"))) {
                        DownloadStore.cancelledKey = key;
                        new File(entry.optString("file", "")).delete();
                        new File(entry.optString("file", "") + ".part").delete();
                        if (!entry.optString("subFile", "").isEmpty()) {
                            new File(entry.optString("subFile")).delete();
                        }
                        // The new array copies every entry except position i, keeping their order.
                        JSONArray reduced = new JSONArray();
                        for (int j = 0; j < DownloadStore.downloadIndex.length(); j++) {
                            if (j != i) {
                                reduced.put(DownloadStore.downloadIndex.get(j));
                            }
                        }
                        DownloadStore.downloadIndex = reduced;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            // The index is saved even when no entry matched or an exception stopped the loop.
            DownloadStore.saveIndex(appContext);
        }
        DownloadStore.notifyProgress(appContext, true);
    }

    @JavascriptInterface
    public boolean hasNative() {
        return true;
    }

    @JavascriptInterface
    public boolean lowRam() {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // Low RAM means the system's own flag or under 1300 MiB of total memory; e.g. a 1024
            // MiB device counts as low.
            return am.isLowRamDevice() || info.totalMem < 1300L * 1024 * 1024;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void setHome(String json) {
        // Only TV devices on API 26 and later act, and only when the JSON differs from the last
        // stored home items, so repeated identical calls start no thread.
        if (activity.isTvDevice) {
            Context c = activity.getApplicationContext();
            if (Build.VERSION.SDK_INT >= 26
                    && json != null && !json.equals(DownloadStore.homeItems)) {
                DownloadStore.homeItems = json;
                new Thread(new CacheWarmupTask(c, json, 1)).start();
            }
        }
    }

    @JavascriptInterface
    public String updateInfo() {
        JSONObject info = UpdateManager.latestVersion;
        // Returns an empty string, not null, while no version info is held.
        return info == null ? "" : info.toString();
    }

    @JavascriptInterface
    public void checkUpdate() {
        MainActivity a = activity;
        // ImageCache.prefetch is called on the bridge thread with the start URL before the check
        // action is posted to the UI thread.
        ImageCache.prefetch(a, a.getStartUrl(), true);
        activity.runOnUiThread(new DeferredAction(this, 0));
    }

    @JavascriptInterface
    public void updateNow() {
        activity.runOnUiThread(new DeferredAction(this, 1));
    }

    @JavascriptInterface
    public void keepScreenOn(boolean on) {
        // Posted so the window change happens on the UI thread; mode 0 and the flag are handed to
        // UpdateRunnable.
        activity.runOnUiThread(new UpdateRunnable(0, this, on));
    }

    @JavascriptInterface
    public void openExternal(String url, String clip) {
        activity.runOnUiThread(new BackgroundTask(this, url, clip, 0));
    }

    @JavascriptInterface
    public String appProof() {
        // The token comes from DownloadStore using the application context.
        return DownloadStore.createAuthToken(activity.getApplicationContext());
    }
}
