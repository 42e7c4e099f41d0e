/*
 * Runnable that switches the activity held by a PlaybackAnalytics instance to stereo audio when
 * run.
 */
package app.media;

import com.norvovia.app.PlayerActivity;

public final class PlayerRefreshTask implements Runnable {
    public final PlaybackAnalytics holder;

    public PlayerRefreshTask(PlaybackAnalytics holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        PlayerActivity.switchToStereo(this.holder.activity);
    }
}
