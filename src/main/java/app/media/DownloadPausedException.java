/*
 * Checked exception with no fields or message of its own; callers can only tell it apart by its
 * type.
 */
package app.media;

public final class DownloadPausedException extends Exception {
}
