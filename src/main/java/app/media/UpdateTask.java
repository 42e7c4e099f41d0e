/*
 * Runs one step of the update flow, with mode choosing what owner and data hold. Mode 1 runs after
 * UpdateRunnable finds a newer version: forced updates and non-MainActivity hosts get the native
 * dialog, and otherwise the JSON is passed to the page's vzpUpdate and mode 0 is scheduled. Mode 0
 * calls vzpUpdate again and hands the result to JsResultHandler, which shows the native dialog
 * only if the page lacked the handler. Mode 2 updates the download progress dialog.
 */
package app.media;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.norvovia.app.MainActivity;

import org.json.JSONObject;

public final class UpdateTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object data;
    public final int progress;

    public UpdateTask(Object owner, Object data, int progress, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.progress = progress;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    MainActivity m = (MainActivity) owner;
                    // JSONObject.quote turns the payload into a quoted JavaScript string literal;
                    // the script yields 1 when the page defines vzpUpdate and 0 otherwise.
                    String script = "(window.vzpUpdate?(window.vzpUpdate(" + JSONObject.quote((String) data) + "),1):0)";
                    m.webView.evaluateJavascript(script, new JsResultHandler(this, 0));
                } catch (Throwable ignored) {}
                break;
            case 1:
                // Owner is the UpdateRunnable that posted this task, and progress holds the new
                // version code.
                UpdateManager updater = (UpdateManager) ((UpdateRunnable) owner).host;
                JSONObject info = (JSONObject) data;
                boolean force = info.optBoolean("force", false);
                int code = progress;
                if (force || !(updater.activity instanceof MainActivity)) {
                    updater.showUpdateDialog(info, code);
                    break;
                }
                // Let the page show its own update dialog.
                MainActivity m = (MainActivity) updater.activity;
                String payload = info.toString();
                // The scheduled task keeps the JSON text for the second vzpUpdate call and the
                // code for JsResultHandler to pass to the dialog.
                UpdateTask self = new UpdateTask(m, payload, code, 0);
                try {
                    String script = "(window.vzpUpdate?(window.vzpUpdate(" + JSONObject.quote(payload) + "),1):0)";
                    // The result of this first call is ignored; only the delayed call checks
                    // whether the page handled the update.
                    m.webView.evaluateJavascript(script, null);
                } catch (Throwable ignored) {}
                // Retry after 25s; if the page still has no update handler, the native dialog is shown.
                new Handler(Looper.getMainLooper()).postDelayed(self, 25000);
                break;
            default: // mode 2: download progress of the update
                ProgressDialog pd = (ProgressDialog) data;
                // Values of 100 or more also switch the title to the installing message, in the
                // language chosen by localized.
                pd.setProgress(progress);
                if (progress >= 100) {
                    pd.setTitle(UpdateManager.localized(
                            "Installing\u2026 the app will restart",
                            "Wird installiert\u2026 die App startet neu",
                            "Installation\u2026 l'application va red\u00e9marrer"));
                }
                break;
        }
    }
}
