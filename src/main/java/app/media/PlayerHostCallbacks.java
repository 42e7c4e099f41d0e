/*
 * Implements PlayerControl against a PlayerActivity, turning subtitle commands into changes of the
 * activity's fields and its player's track settings, then refreshing the subtitle button or style.
 */
package app.media;

import androidx.media3.common.C;

import com.norvovia.app.PlayerActivity;

public final class PlayerHostCallbacks implements PlayerControl {
        public final PlayerActivity activity;

        public PlayerHostCallbacks(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void disableSubtitles() {
            PlayerActivity activity = this.activity;
            activity.subtitlesDisabled = true;
            // Text tracks are turned off in the player's track selection, while the flag records
            // the choice for the activity.
            activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            activity.updateSubtitleButton();
        }

        @Override
        public void loadSubtitle(String url, String language) {
            PlayerActivity activity = this.activity;
            activity.subtitleUrl = url;
            activity.subtitleLanguage = language;
            activity.subtitlesDisabled = false;
            // The position is read before loadMedia rebuilds the media so the subtitle change
            // resumes at the same place; at position 0 no seek is made.
            long pos = activity.player.getCurrentPosition();
            activity.loadMedia(false);
            if (pos > 0) {
                activity.player.seekTo(pos);
            }
            activity.updateSubtitleButton();
        }

        @Override
        public void adjustTiming(long delta) {
        }

        @Override
        public void setStyle(String size, String colour) {
            PlayerActivity activity = this.activity;
            // Null leaves that setting unchanged; a given value is stored as both the config
            // default and the current value before the style is applied.
            if (size != null) {
                activity.subtitleConfig.defaultSize = size;
                activity.subtitleSize = size;
            }
            if (colour != null) {
                activity.subtitleConfig.defaultColour = colour;
                activity.subtitleColor = colour;
            }
            activity.applySubtitleStyle();
        }

        @Override
        public boolean isPlayerReady() {
            // Always reports not ready.
            return false;
        }
    }
