/*
 * Reacts to libVLC player events by reading and updating the activity's shared fields. On the
 * first Playing event, the player seeks once to startTime. For non-live media it also loads
 * subtitles from the first available source: an external URL, then the extra parameter, then a
 * search by the alternate title. EndReached finishes non-live playback and restarts live streams.
 * EncounteredError records a reason and either points the user to other channels or finishes.
 */
package app.media;

import android.view.View;

import com.norvovia.app.VlcActivity;

import java.util.Locale;

import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

/**
 * Handles {@link MediaPlayer.Event}s: the buffering indicator, the resume
 * position and subtitle loading on the first {@code Playing} event, and
 * retrying or finishing when the stream ends or fails.
 */
public final class VlcEventHandler implements MediaPlayer.EventListener {
  public final VlcActivity activity;

  public VlcEventHandler(VlcActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onEvent(AbstractVLCEvent evt) {
    MediaPlayer.Event event = (MediaPlayer.Event) evt;
    switch (event.type) {
      case MediaPlayer.Event.Buffering:
        // Visible while less than 100 percent is buffered, hidden at 100.
        activity.progressBar.setVisibility(event.getBuffering() < 100f ? View.VISIBLE : View.GONE);
        break;
      case MediaPlayer.Event.Playing:
        activity.progressBar.setVisibility(View.GONE);
        // resumePending works as a done flag: it is set on the first Playing event, so later
        // Playing events, such as after a pause, don't seek back.
        if (!activity.resumePending) {
          activity.resumePending = true;
          // A startTime of 0 means playback starts at the beginning, so no seek is made.
          if (activity.startTime > 0L) activity.mediaPlayer.setTime(activity.startTime);
        }
        // subtitleAvailable is set in the same way, so subtitle loading runs at most once per
        // activity.
        if (!activity.live && !activity.subtitleAvailable) {
          activity.subtitleAvailable = true;
          if (!activity.subtitleSettings.externalUrl.isEmpty()) {
            activity.subtitleState.currentLang = "local";
            VlcActivity.loadSubtitle(activity, "local", activity.subtitleSettings.localLang);
          } else if (!activity.subtitleSettings.extraParam.isEmpty()) {
            activity.subtitleState.currentLang = activity.subtitleSettings.localLang
                .toLowerCase(Locale.US);
            VlcActivity.loadSubtitle(activity, activity.subtitleSettings.extraParam,
                activity.subtitleSettings.localLang);
          } else if (activity.subtitleSettings.canSearch() && !activity.subtitleSettings.altTitle.isEmpty()) {
            DownloadStore.startSearch(0, activity.subtitleSettings, activity.subtitleCallback,
                activity.subtitleState, activity, activity.subtitleSettings.altTitle);
          }
        }
        break;
      case MediaPlayer.Event.EndReached:
        if (!activity.live) {
          activity.ended = true;
          activity.finishWithResult();
        } else if (System.currentTimeMillis() - activity.lastRestartTime <= 15000L) {
          if (activity.items.length() > 1) {
            activity.showTitle("This channel can't be played right now. \u2191\u2193 other channels");
          } else {
            activity.failedReason = "VLC / ENDED";
            activity.finishWithResult();
          }
        } else {
          // A live stream that ended is restarted, at most once every 15 seconds
          activity.lastRestartTime = System.currentTimeMillis();
          activity.uiHandler.post(new VlcStartRunnable(this));
        }
        break;
      case MediaPlayer.Event.EncounteredError:
        String exo = null;
        try {
          // A missing extra or a parse failure leaves exo null, so the reason is plain "VLC".
          exo = new JSONObject(activity.getIntent().getStringExtra("data")).optString("exo", null);
        } catch (Exception ignored) {}
        activity.failedReason = "VLC" + (exo != null ? " / " + exo : "");
        if (activity.live && activity.items.length() > 1) {
          activity.showTitle("This channel can't be played right now. \u2191\u2193 other channels");
        } else {
          activity.finishWithResult();
        }
        break;
    }
  }
}
