/*
 * Shows one long toast with the result of an update check, reaching the activity through the
 * owner's host, which must be an UpdateManager. Kind 0 reports that the app is current and appends
 * the installed version name; any other kind reports that the check failed.
 */
package app.media;

import android.widget.Toast;

import com.norvovia.app.MainActivity;

/**
 * Runnable for showing update check results.
 */
public final class UpdateResultToast implements Runnable {
    public final int kind;
    public final UpdateRunnable owner;

    public UpdateResultToast(UpdateRunnable owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // "Up to date" toast with the installed version name
                MainActivity act = ((UpdateManager) owner.host).activity;
                // localized supplies English, German and French texts.
                String msg = UpdateManager.localized("You have the latest version", "Du hast die neueste Version", "Vous avez la dernière version");
                // If the package lookup throws, the version stays empty and the toast ends with
                // ().
                String version = "";
                try {
                    version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
                } catch (Exception ignored) {}
                // The version appears in brackets after the message, so version 2.1 gives the
                // message followed by (2.1).
                Toast.makeText(act, msg + " (" + version + ")", Toast.LENGTH_LONG).show();
                return;
            default:
                // Update check failed
                MainActivity activity = ((UpdateManager) owner.host).activity;
                String error = UpdateManager.localized("Could not check for updates. Check your internet connection.", "Update-Prüfung nicht möglich. Prüfe deine Internetverbindung.", "Impossible de vérifier les mises à jour. Vérifiez votre connexion.");
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
