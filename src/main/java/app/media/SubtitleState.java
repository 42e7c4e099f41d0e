package app.media;

import java.util.ArrayList;

/**
 * Current subtitle state: the subtitle URLs found, selection index, current language.
 */
public final class SubtitleState {
    /**
     * Subtitle URLs loaded in turn by the "next" action.
     */
    public final ArrayList urls = new ArrayList();
    public String currentLang = "";
    /**
     * Must stay below urls.size() when urls is not empty.
     */
    public int index = 0;
}
