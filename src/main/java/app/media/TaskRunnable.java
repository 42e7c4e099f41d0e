package app.media;

import android.os.Build;
import android.widget.Toast;

import com.norvovia.app.DlService;
import com.norvovia.app.MainActivity;
import com.norvovia.app.PlayerActivity;
import com.norvovia.app.VlcActivity;

/** Runs one of several small tasks on the given host, chosen by the action number. */
public final class TaskRunnable implements Runnable {
  /** Works through the download queue of a {@link DlService}, then stops the service. */
  private static final int RUN_DOWNLOADS = 0;
  /** {@link MainActivity#showWebView}. */
  private static final int SHOW_WEB_VIEW = 1;
  /** {@link PlayerActivity#switchToStereo} for a {@link PlayerEventListener}'s activity. */
  private static final int SWITCH_TO_STEREO = 2;

  public final int mAction;
  public final Object host;

  public TaskRunnable(Object host, int action) {
    mAction = action;
    this.host = host;
  }

  @Override
  public final void run() {
    switch (mAction) {
      case RUN_DOWNLOADS:
        try {
          while (true) {
            DownloadStore.runQueue(((DlService) host).getApplicationContext(),
                    (DlService) host);
            if (!DownloadStore.stopRequested) break;
            try {
              Thread.sleep(5000); // brief pause, then go on with the queue
            } catch (InterruptedException e) {
              break;
            }
            if (DownloadStore.stopRequested && !DownloadStore.getStatusJson(
                ((DlService) host).getApplicationContext()).contains("\"state\":\"queued\""))
              break;
          }
        } catch (Throwable ignored) {
        }
        try {
          if (Build.VERSION.SDK_INT >= 24)
            NotificationMessagingHelper.stopForegroundService((DlService) host);
          else ((DlService) host).stopForeground(true);
        } catch (Throwable ignored) {
        }
        ((DlService) host).stopSelf();
        return;
      case SHOW_WEB_VIEW:
        ((MainActivity) host).showWebView();
        return;
      case SWITCH_TO_STEREO:
        PlayerActivity.switchToStereo(((PlayerEventListener) host).activity);
        return;
      default:
        // BackgroundTask host: show its load error message
        final VlcActivity activity = (VlcActivity) ((BackgroundTask) host).host;
        Toast.makeText(activity, activity.subtitleSettings.msgLoadError, Toast.LENGTH_LONG).show();
    }
  }
}
