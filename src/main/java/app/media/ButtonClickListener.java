/*
 * Handles a button in UpdateManager dialogs. Kind 0 opens the system page that lets this package
 * install unknown apps, and any other kind clears the owner's pendingUpdate.
 */
package app.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norvovia.app.MainActivity;

/**
 * Click listeners for UpdateManager dialogs.
 */
public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final UpdateManager owner;

    public ButtonClickListener(UpdateManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Opens the unknown-sources settings, falling back to security settings
                MainActivity act = owner.activity;
                try {
                    act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName())));
                } catch (Exception e) {
                    // If the per-package page cannot be opened, the general security settings are
                    // tried instead, and a failure there too is swallowed.
                    try { act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception ignored) {}
                }
                return;
            default:
                // Clears the pending update
                owner.pendingUpdate = null;
                return;
        }
    }
}
