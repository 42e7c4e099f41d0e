/*
 * Keeps the subtitle button's visibility in step with the player controls, and moves focus back to
 * the player view when hiding the controls would leave it on the hidden button.
 */
package app.media;

import android.view.View;

import androidx.media3.ui.PlayerView;

import com.norvovia.app.PlayerActivity;

public final class PlayerControllerVisibilityListener implements PlayerView.ControllerVisibilityListener {
    public final PlayerActivity activity;

    public PlayerControllerVisibilityListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        View v = activity.subtitleButton;
        if (v != null) {
            v.setVisibility(visibility);
            // Without this, D-pad focus could stay on an invisible button.
            if (visibility != View.VISIBLE && activity.subtitleButton.isFocused()) {
                activity.playerView.requestFocus();
            }
        }
    }
}
