package app.media;

public final class UpdateException extends Exception {
}
