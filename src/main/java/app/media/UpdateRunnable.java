/*
 * Mode 0 sets or clears keep-screen-on on the bridge's activity according to enabled, and any
 * other mode checks for an update over the network. The check tries each version URL in turn,
 * applies the returned cfg and compares the returned code with the installed version code. On a
 * newer version it stores the JSON in UpdateManager.latestVersion and posts UpdateTask mode 1 to
 * the main handler. In the check, enabled also decides whether later_code is cleared and whether
 * result toasts are posted.
 */
package app.media;

import android.content.Context;
import android.view.WindowManager;

import org.json.JSONObject;

public final class UpdateRunnable implements Runnable {
    public final int mode;
    public final Object host;
    public final boolean enabled;

    public UpdateRunnable(int mode, Object host, boolean enabled) {
        this.mode = mode;
        this.host = host;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                JsBridge b = (JsBridge) host;
                if (enabled) {
                    b.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    b.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            default:
                // Try the version URLs in turn; the first one that answers decides.
                for (int i = 0; i < UpdateManager.VERSION_URLS.length; i++) {
                    String url = UpdateManager.VERSION_URLS[i];
                    try {
                        JSONObject json = new JSONObject(new String(UpdateManager.downloadBytes(65536, url), "UTF-8"));
                        UpdateManager.applyConfig((UpdateManager) host, json.optJSONObject("cfg")); // apply config before comparing versions
                        // A missing code reads as 0. Example: code 42 against an installed 40
                        // takes the update path, while 40 against 40 does not.
                        int code = json.optInt("code", 0);
                        Context activity = ((UpdateManager) host).activity;
                        int installedCode = 0;
                        try {
                            installedCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                        } catch (Exception ignored) {}
                        if (code > installedCode) {
                            if (enabled) {
                                UpdateManager.prefs(((UpdateManager) host).activity).edit().remove("later_code").apply();
                            }
                            try {
                                Context context = ((UpdateManager) host).activity;
                                int myCode = 0;
                                try {
                                    myCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                                } catch (Exception ignored) {}
                                // The installed code is added to the JSON under my before the JSON
                                // is stored and posted.
                                json.put("my", myCode);
                            } catch (Exception ignored) {}
                            // latestVersion is static and is later read by DeferredAction and
                            // JsResultHandler; UpdateTask receives the code in its progress slot.
                            UpdateManager.latestVersion = json;
                            ((UpdateManager) host).mainHandler.post(new UpdateTask(this, json, code, 1));
                        } else if (enabled) {
                            ((UpdateManager) host).mainHandler.post(new UpdateResultToast(this, 0));
                        }
                    } catch (Exception ignored) {
                        continue; // this URL failed — try the next one
                    }
                    // Reached only after a parsed response, so no failure toast follows. An
                    // exception anywhere above, including in applyConfig, moves on to the next URL
                    // instead.
                    return;
                }
                // Reached only when every URL failed, and the failure toast is posted only when
                // enabled.
                if (enabled) {
                    ((UpdateManager) host).mainHandler.post(new UpdateResultToast(this, 1));
                }
                break;
        }
    }
}
