package app.media;

/**
 * Reloads the current item on the UI thread, posted by {@link VlcEventHandler};
 * does nothing once the activity is finishing.
 */
public final class VlcStartRunnable implements Runnable {
  public final VlcEventHandler mActivity;

  public VlcStartRunnable(VlcEventHandler activity) {
    mActivity = activity;
  }

  @Override
  public final void run() {
    final VlcEventHandler a = mActivity;
    if (!a.activity.isFinishing()) a.activity.loadItem();
  }
}
