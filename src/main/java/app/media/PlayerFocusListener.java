/*
 * Focus listener that ignores which view changed and refreshes the subtitle button whenever focus
 * is gained or lost.
 */
package app.media;

import android.view.View;

import com.norvovia.app.PlayerActivity;

public final class PlayerFocusListener implements View.OnFocusChangeListener {
    public final PlayerActivity activity;

    public PlayerFocusListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        activity.updateSubtitleButton();
    }
}
