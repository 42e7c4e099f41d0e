package app.media;

import java.util.ArrayList;

/**
 * Current subtitle state: available languages, selection index, current language.
 */
public final class SubtitleState {
    /**
     * Subtitle URLs loaded in turn by the "next" action.
     */
    public final ArrayList languages = new ArrayList();
    public String currentLang = "";
    /**
     * Must stay below languages.size() when languages is not empty.
     */
    public int index = 0;
}
