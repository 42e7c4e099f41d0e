/*
 * Runs one small job chosen by mode, casting host and arg to whatever types that mode needs. A
 * host or arg of the wrong type for the mode fails with ClassCastException. The three fields are
 * set once in the constructor and only read by run, so one instance can be posted to a handler or
 * thread as is. Any mode other than 1, 2 or 4 takes the update-finish branch.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.media.BackgroundTask;
import app.media.PlayerControl2;
import app.media.DownloadStore;
import app.media.UpdateManager;

import com.norvovia.app.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small jobs handed on by the app, chosen by the mode: 1 publishes the TV home channel,
 * 2 hands the download status to the page, 4 drops a player page copy left by an older
 * version, 5 ends an update download.
 */
public final class CacheWarmupTask implements Runnable {
    public final int mode;
    public final Object host;
    public final Object arg;

    /**
     * The boolean is accepted but never stored, so both constructors build the same task.
     */
    public CacheWarmupTask(Object host, Object arg, int mode, boolean unused) {
        this.mode = mode;
        this.host = host;
        this.arg = arg;
    }

    public CacheWarmupTask(Object host, Object arg, int mode) {
        this(host, arg, mode, false);
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                try {
                    // Any exception is swallowed here, including a JSON parse error in arg and a
                    // failure inside the channel update, so a bad publish never reaches the
                    // caller.
                    DownloadStore.updatePreviewChannel((Context) host, new JSONArray((String) arg));
                } catch (Exception ignored) {
                }
                break;
            case 2:
                MainActivity page = (MainActivity) ((PlayerControl2) host).host;
                // JSONObject.quote turns arg into a quoted, escaped JavaScript string literal. The
                // vzpDl guard makes the call a no-op on a page that does not define the function.
                page.webView.evaluateJavascript("window.vzpDl&&vzpDl(" + JSONObject.quote((String) arg) + ")", null);
                break;
            case 4:
                SharedPreferences prefs = UpdateManager.prefs((Context) host);
                // The stored version defaults to an empty string when none is saved, and arg must
                // not be null. The cached player.html is deleted only when the version changes,
                // and the new version is written afterwards.
                if (!arg.equals(prefs.getString("pc_ver", ""))) {
                    new File(((Context) host).getFilesDir(), "player.html").delete();
                    prefs.edit().putString("pc_ver", (String) arg).apply();
                }
                break;
            default:
                BackgroundTask task = (BackgroundTask) host;
                UpdateManager manager = (UpdateManager) task.host;
                manager.updating = false;
                // Dismiss errors are ignored so the flag reset above and the toast below still
                // take effect.
                try { ((ProgressDialog) task.target).dismiss(); } catch (Exception ignored) {}
                // A null arg means no message to show; otherwise it is the failure reason, for
                // example "HTTP 404" becomes "Update failed: HTTP 404" in English.
                if (arg != null)
                    Toast.makeText(manager.activity, UpdateManager.localized("Update failed", "Update fehlgeschlagen",
                            "\u00c9chec de la mise \u00e0 jour") + ": " + arg, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
