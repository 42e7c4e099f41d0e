package app.media;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Click listener that stores a code and the current time in SharedPreferences.
 */
public final class LaterClickListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final int code;

    public LaterClickListener(SharedPreferences prefs, int code) {
        this.prefs = prefs;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        // The code and the wall-clock time are written together in one asynchronous apply().
        prefs.edit().putInt("later_code", code).putLong("later_at", System.currentTimeMillis()).apply();
    }
}
