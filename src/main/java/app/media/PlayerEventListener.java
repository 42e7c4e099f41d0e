package app.media;

import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;

import com.norvovia.app.PlayerActivity;

/** Player state for PlayerActivity: the slow-connection hint, the end of a VOD item and errors. */
public final class PlayerEventListener implements Player.Listener {
    public final PlayerActivity activity;

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        activity.uiHandler.removeCallbacks(activity.toggleTask);
        if (state == Player.STATE_BUFFERING) {
            activity.uiHandler.post(activity.toggleTask);
            return;
        }
        activity.hintView.setVisibility(View.GONE);
        if (state == Player.STATE_ENDED && !activity.live) {
            activity.ended = true;
            activity.finishWithResult();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Audio output errors (the 5xxx codes) on surround audio switch to stereo instead. The player
        // has cleared its audio format by now: the format that failed comes with the error.
        Format failed = error instanceof ExoPlaybackException ? ((ExoPlaybackException) error).rendererFormat : null;
        if (error.errorCode / 1000 == 5 && !activity.stereoMode && PlayerActivity.hasSurroundAudio(failed)) {
            activity.uiHandler.post(new TaskRunnable(this, 2));
            return;
        }
        PlayerActivity.handlePlaybackError(activity, error.getErrorCodeName());
    }
}
