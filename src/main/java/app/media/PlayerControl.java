package app.media;

/**
 * Interface abstracting player operations needed by subtitle UI.
 */
public interface PlayerControl {
    boolean isPlayerReady();
    void disableSubtitles();
    /**
     * Callers pass null for the property they are not changing.
     */
    void setStyle(String sizeCode, String colorCode);
    /**
     * Delta in milliseconds; callers step by 500.
     */
    void adjustTiming(long deltaMs);
    void loadSubtitle(String url, String language);
}
