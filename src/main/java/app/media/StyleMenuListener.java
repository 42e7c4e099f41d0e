/*
 * Turns a tapped style row into one setStyle call that changes size or colour, passing null for
 * the other.
 */
package app.media;

import android.content.DialogInterface;

/**
 * Click listener for style selection.
 */
public final class StyleMenuListener implements DialogInterface.OnClickListener {
    public final PlayerControl player;

    public StyleMenuListener(PlayerControl player) {
        this.player = player;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        // Rows 0 to 2 give s, m and l; row 3 gives w, and any later row gives y.
        if (i < 3) {
            String sizeCode = i == 0 ? "s" : (i == 1 ? "m" : "l");
            player.setStyle(sizeCode, null);
        } else {
            String colorCode = i == 3 ? "w" : "y";
            player.setStyle(null, colorCode);
        }
    }
}
