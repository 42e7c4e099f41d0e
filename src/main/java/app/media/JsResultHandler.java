/*
 * Receives the result of a page script and, when the page did not report that it handled the
 * event, falls back to native behaviour: mode 0 shows the update dialog, and any other mode runs
 * the back-button logic. The script result arrives as its JSON text, so a handled call is the
 * string "1".
 */
package app.media;

import android.webkit.ValueCallback;
import android.widget.Toast;

import com.norvovia.app.MainActivity;

public final class JsResultHandler implements ValueCallback {
    public final int mode;
    public final Object host;

    public JsResultHandler(Object host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (mode) {
            case 0:
                // Host is the UpdateTask that ran the script, and its progress field holds the
                // version code passed to showUpdateDialog. Nothing is shown if the updater is
                // gone, the activity is finishing or no latest version is stored.
                if (!"1".equals((String) value)) {
                    UpdateTask task = (UpdateTask) host;
                    MainActivity activity = (MainActivity) task.owner;
                    if (activity.updater != null && !activity.isFinishing()) {
                        if (UpdateManager.latestVersion != null) {
                            activity.updater.showUpdateDialog(UpdateManager.latestVersion, task.progress);
                        }
                    }
                }
                break;
            default:
                if (!"1".equals((String) value)) {
                    // On the main page or without history, a second back within 2.5s exits;
                    // otherwise the web view navigates back.
                    MainActivity activity = (MainActivity) host;
                    String url = activity.webView.getUrl();
                    if (MainActivity.isWatchUrl(url) || !activity.webView.canGoBack()) {
                        long now = System.currentTimeMillis();
                        // Example: a previous press at 10000 ms and this one at 12000 ms differ by
                        // 2000, so the activity finishes; at 13000 ms the difference is 3000, so
                        // the time is stored and the toast asks again.
                        if (now - activity.lastBackPressTime < 2500) {
                            activity.finish();
                        } else {
                            activity.lastBackPressTime = now;
                            Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        activity.webView.goBack();
                    }
                }
                break;
        }
    }
}
