/*
 * Reacts to two audio sink events from the player's analytics stream, errors and underruns, in the
 * same way. While the activity reports surround audio, each event posts a PlayerRefreshTask on the
 * activity's UI handler, so the refresh runs later on that handler rather than inside the
 * callback; stereo audio is left alone.
 */
package app.media;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.norvovia.app.PlayerActivity;

/** Switches surround audio that fails or underruns in the audio sink to stereo. */
public final class PlaybackAnalytics implements AnalyticsListener {
    public final PlayerActivity activity;

    public PlaybackAnalytics(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception error) {
        if (PlayerActivity.hasSurroundAudio(activity)) activity.uiHandler.post(new PlayerRefreshTask(this));
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (PlayerActivity.hasSurroundAudio(activity)) activity.uiHandler.post(new PlayerRefreshTask(this));
    }
}
