/*
 * Forwards single framework calls for messaging-style notifications with plain CharSequence
 * senders, reply history, removing the download service from the foreground, MediaCodec crypto
 * patterns and a GL pixel read. No method keeps state. TaskRunnable calls stopForegroundService
 * only on SDK 24 and up, and uses the boolean stopForeground(true) below that.
 */
package app.media;

import android.app.Notification;
import android.app.Service;
import android.media.MediaCodec;
import android.net.Uri;
import android.opengl.GLES30;

import com.norvovia.app.DlService;

/** Calls to messaging notification, crypto pattern and GL APIs of newer Android versions. */
public abstract class NotificationMessagingHelper {
  public static void applyGeneratedReplies(Notification.Action.Builder builder, boolean allow) {
    builder.setAllowGeneratedReplies(allow);
  }

  public static void clearRemoteInputHistory(Notification.Builder builder) {
    // The cast selects the CharSequence[] overload; null clears any reply history shown under the
    // notification.
    builder.setRemoteInputHistory((CharSequence[]) null);
  }

  public static void setMessageData(Notification.MessagingStyle.Message message, String type, Uri uri) {
    message.setData(type, uri);
  }

  public static Notification.MessagingStyle.Message createMessage(CharSequence text, long timestamp,
                                                                 CharSequence sender) {
    return new Notification.MessagingStyle.Message(text, timestamp, sender);
  }

  public static void addMessage(Notification.MessagingStyle style,
                                Notification.MessagingStyle.Message message) {
    style.addMessage(message);
  }

  public static Notification.MessagingStyle createMessagingStyle(CharSequence user) {
    return new Notification.MessagingStyle(user);
  }

  public static void applyConversationTitle(Notification.MessagingStyle style, CharSequence title) {
    style.setConversationTitle(title);
  }

  public static Notification.DecoratedCustomViewStyle createDecoratedStyle() {
    return new Notification.DecoratedCustomViewStyle();
  }

  public static void stopForegroundService(DlService service) {
    // STOP_FOREGROUND_REMOVE also removes the foreground notification, as stopForeground(true)
    // does on older versions.
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
  }

  public static MediaCodec.CryptoInfo.Pattern createCryptoPattern(int encrypted, int clear) {
    return new MediaCodec.CryptoInfo.Pattern(encrypted, clear);
  }

  public static MediaCodec.CryptoInfo.Pattern createDefaultCryptoPattern() {
    return new MediaCodec.CryptoInfo.Pattern(0, 0);
  }

  public static void noopN() {
  }

  public static void readPixelsRgba(int width, int height) {
    // The final 0 is a byte offset, not an array, so the pixels go into the buffer bound to
    // GL_PIXEL_PACK_BUFFER, read from the lower-left corner of the current read framebuffer.
    GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
  }

  public static void noopC() {
  }

  public static void noopD() {
  }
}
