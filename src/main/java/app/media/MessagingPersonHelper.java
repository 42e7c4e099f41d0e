/*
 * Wraps the Person-based constructors and setters of Notification.MessagingStyle and the
 * notification builders. Each method forwards to one framework call, returns what that call
 * returns and keeps no state.
 */
package app.media;

import android.app.Notification;
import android.app.Person;

/** {@link Person}-based messaging notification calls of newer Android versions. */
public abstract class MessagingPersonHelper {
  public static Notification.MessagingStyle.Message createPersonMessage(CharSequence text, long timestamp,
                                                                        Person sender) {
    // The sender here is a Person; NotificationMessagingHelper.createMessage takes a plain
    // CharSequence sender instead.
    return new Notification.MessagingStyle.Message(text, timestamp, sender);
  }

  public static Notification.MessagingStyle createPersonStyle(Person user) {
    return new Notification.MessagingStyle(user);
  }

  public static void applyGroupConversation(Notification.MessagingStyle style, boolean groupConversation) {
    style.setGroupConversation(groupConversation);
  }

  public static void setSemanticReply(Notification.Action.Builder builder) {
    builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
  }

  public static void addPerson(Notification.Builder builder, Person person) {
    builder.addPerson(person);
  }
}
