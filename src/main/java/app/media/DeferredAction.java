/*
 * Forwards one of three actions to the bridge's activity: mode 0 asks the updater for an update
 * check, and mode 1 starts an update for the stored latest version unless one is already running.
 * Any other mode starts voice search. Without an updater, modes 0 and 1 do nothing.
 */
package app.media;

import org.json.JSONObject;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final JsBridge owner;

    public DeferredAction(JsBridge owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                UpdateManager updater = owner.activity.updater;
                if (updater != null) updater.checkForUpdate(true, true);
                break;
            case 1:
                UpdateManager updater2 = owner.activity.updater;
                if (updater2 != null) {
                    JSONObject latest = UpdateManager.latestVersion;
                    if (latest != null && !updater2.updating) {
                        updater2.startUpdate(latest);
                    }
                }
                break;
            default:
                owner.activity.startVoiceSearch();
                break;
        }
    }
}
