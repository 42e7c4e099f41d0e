/*
 * Static one-line pass-throughs for MediaFormat keys, codec performance points, notification
 * action and builder flags, audio attribute and track builders, and starting the download service
 * in the foreground. Each method forwards its arguments to a single framework call and keeps no
 * state, so the methods can be called in any order.
 */
package app.media;

import android.app.Notification;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.norvovia.app.DlService;

/** {@code MediaFormat} accessors and other calls to APIs of newer Android versions. */
public abstract class MediaFormatHelper {
  public static void removeCodecsString(MediaFormat fmt) {
    // Drops the codecs-string entry from the format; removing a key the format doesn't hold leaves
    // it unchanged.
    fmt.removeKey("codecs-string");
  }

  public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width,
                                                                                         int height,
                                                                                         int fps) {
    // Arguments go straight through: width and height in pixels, rate in frames per second.
    return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps);
  }

  public static MediaCodecInfo.VideoCapabilities.PerformancePoint createDefaultPerformancePoint() {
    // Fixed point of 1280 by 720 pixels at 60 frames per second, for callers that have no measured
    // values.
    return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
  }

  public static int getBitrate(MediaFormat fmt) {
    // Returns -1 instead of throwing when the format has no bit rate key.
    return fmt.getInteger(MediaFormat.KEY_BIT_RATE, -1);
  }

  public static int getChannelCount(MediaFormat fmt) {
    // Returns -1 when the channel count key is absent.
    return fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT, -1);
  }

  /**
   * Empty body: calling it has no effect.
   */
  public static void noopH() {
  }

  public static int getIntegerOrZero(MediaFormat fmt, String key) {
    // The fallback here is 0, not -1 as in the two getters above, so an absent key can't be told
    // apart from a stored 0.
    return fmt.getInteger(key, 0);
  }

  public static void setNotContextual(Notification.Action.Builder builder) {
    builder.setContextual(false);
  }

  public static void clearBubbleMetadata(Notification.Builder builder) {
    builder.setBubbleMetadata(null);
  }

  public static void setSystemContextualActions(Notification.Builder builder, boolean allow) {
    builder.setAllowSystemGeneratedContextualActions(allow);
  }

  public static void setAllowedCapturePolicy(AudioAttributes.Builder builder, int policy) {
    builder.setAllowedCapturePolicy(policy);
  }

  public static void setOffloadedPlayback(AudioTrack.Builder builder, boolean offloaded) {
    builder.setOffloadedPlayback(offloaded);
  }

  public static void startForegroundWithType(DlService service, Notification notification) {
    // The notification is shown under id 41, and the service is declared as a data-sync foreground
    // service.
    service.startForeground(41, notification,
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
  }
}
