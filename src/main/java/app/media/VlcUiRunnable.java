/*
 * Runs one of three UI steps on a VlcActivity, chosen by the action. Action 0 hides the title, the
 * time and, on devices without a touchscreen, the subtitle button; action 1 applies a pending
 * seek; any other value refreshes the time display.
 */
package app.media;

import android.view.View;

import com.norvovia.app.VlcActivity;

import org.videolan.libvlc.MediaPlayer;

/** Small UI tasks of the VLC player, chosen by the action number. */
public final class VlcUiRunnable implements Runnable {
  private static final int HIDE_OVERLAY = 0;
  private static final int APPLY_SEEK = 1;

  public final int mAction;
  public final VlcActivity mActivity;

  public VlcUiRunnable(VlcActivity activity, int action) {
    mAction = action;
    mActivity = activity;
  }

  @Override
  public final void run() {
    switch (mAction) {
      case HIDE_OVERLAY: {
        final VlcActivity a = mActivity;
        a.titleView.setVisibility(View.GONE);
        a.timeView.setVisibility(View.GONE);
        if (a.subtitleButton != null && !a.hasTouchscreen) a.subtitleButton.setVisibility(View.GONE);
        return;
      }
      case APPLY_SEEK: {
        final VlcActivity a = mActivity;
        final MediaPlayer p = a.mediaPlayer;
        // A seekTarget of -1 means no seek is pending; resetting it after setTime makes a repeated
        // post of this action do nothing.
        if (p != null && a.seekTarget >= 0L) {
          p.setTime(a.seekTarget);
          a.seekTarget = -1L;
        }
        return;
      }
      default:   // update the time display
        mActivity.showTime(mActivity.mediaPlayer.getTime());
    }
  }
}
