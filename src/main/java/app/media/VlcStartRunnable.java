package app.media;

/**
 * Reloads the current item on the UI thread, posted by {@link VlcEventHandler};
 * does nothing once the activity is finishing.
 */
public final class VlcStartRunnable implements Runnable {
  public final VlcEventHandler handler;

  public VlcStartRunnable(VlcEventHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void run() {
    if (!handler.activity.isFinishing()) handler.activity.loadItem();
  }
}
