/*
 * Static pass-throughs for notification builders and channels, job constraints, starting a
 * foreground service, registering a non-exported receiver and building audio focus requests. Three
 * methods share the channel id "downloads": the channel made by createDownloadChannel, the builder
 * made for the download service and the lookup in getDownloadChannel all use that same string. A
 * change to the id in one of them has to be made in all three, or the lookup and the builder point
 * at a channel that was never created.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import com.norvovia.app.DlService;

/** Calls to notification, job, receiver and audio focus APIs of newer Android versions. */
public abstract class NotificationHelper {
  public static Notification.Builder createBuilder(Context context, String id) {
    return new Notification.Builder(context, id);
  }

  public static NotificationChannel createChannel(int importance, String id,
                                                  String name) {
    // The parameter order differs from the framework constructor: importance comes first here but
    // last in the NotificationChannel call.
    return new NotificationChannel(id, name, importance);
  }

  public static void setGroupAlertAll(Notification.Builder builder) {
    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
  }

  public static Notification.Builder setNoTimeout(Notification.Builder builder) {
    // A duration of 0 sets no automatic cancel, so the notification stays until it is removed.
    return builder.setTimeoutAfter(0L);
  }

  public static Notification.Builder setSettingsText(Notification.Builder builder) {
    return builder.setSettingsText(null);
  }

  public static void applyColorized(Notification.Builder builder, boolean colorized) {
    builder.setColorized(colorized);
  }

  public static void addHistoricMessage(Notification.MessagingStyle style,
                                        Notification.MessagingStyle.Message message) {
    style.addHistoricMessage(message);
  }

  public static void requireStorageNotLow(JobInfo.Builder builder) {
    builder.setRequiresStorageNotLow(true);
  }

  public static void startForegroundCompat(Context context, Intent serviceIntent) {
    // The started service has to call startForeground soon after, or the system stops it with an
    // error.
    context.startForegroundService(serviceIntent);
  }

  public static NotificationChannel createDownloadChannel() {
    return new NotificationChannel("downloads",
        "Downloads", NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder createDownloadBuilder(DlService service) {
    return new Notification.Builder(service, "downloads");
  }

  public static NotificationChannel getDownloadChannel(NotificationManager nm) {
    return nm.getNotificationChannel("downloads");
  }

  public static Intent registerReceiverNotExported(Context context,
                                                   BroadcastReceiver receiver,
                                                   IntentFilter filter) {
    // With RECEIVER_NOT_EXPORTED, broadcasts from other apps don't reach the receiver. The
    // returned Intent is the current sticky broadcast that matches the filter, or null if there is
    // none.
    return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static AudioFocusRequest.Builder createAudioFocusBuilder(int gainType) {
    return new AudioFocusRequest.Builder(gainType);
  }

  public static Notification.Builder clearShortcutId(Notification.Builder builder) {
    return builder.setShortcutId(null);
  }

  /**
   * Empty body: calling it has no effect.
   */
  public static void noop() {
  }
}
