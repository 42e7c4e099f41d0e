/*
 * Holds the search context for one title (API base, device id, media type, title, year, season,
 * episode and TMDB id) plus the dialog texts, each with an English default. It turns these into
 * the query URLs for the subtitle API.
 */
package app.media;

import android.net.Uri;

import java.util.Locale;

/**
 * Subtitle configuration and localized labels.
 */
public final class SubtitleConfig {
    public String apiBase = "";
    public String deviceId = "";
    public String uiLang = "";
    /**
     * Comma-separated codes; SubtitleMenuListener lowercases them to leave these languages out of
     * its other-language list.
     */
    public String defaultLangs = "AR,FR,EN";
    public String defaultSize = "m";
    public String defaultColour = "w";
    public String mediaType = "movie";
    public String title = "";
    public String year = "";
    public String season = "";
    public String episode = "";
    public String tmdbId = "";
    public String extraParam = "";
    public String localLang = "";
    public String altTitle = "";
    public String externalUrl = "";
    public String labelSubtitles = "Subtitles";
    public String labelTurnOff = "Turn off";
    public String msgNoResults = "No subtitles found for this title.";
    public String msgLoadError = "Could not load subtitles.";
    public String msgSearching = "Searching\u2026";
    public String labelTitle = "Subtitles";
    public String labelOtherLang = "Other language\u2026";
    public String labelWrongSub = "Wrong subtitle? Try another";
    public String msgUnavailable = "not available for this title";
    public String labelStyle = "Size and colour";
    public String labelTiming = "Subtitle timing";
    public String labelOff = "Off";
    public String msgServiceDown = "Subtitles are not available right now. Try again later.";
    public String labelSmall = "Small";
    public String labelMedium = "Medium";
    public String labelLarge = "Large";
    public String labelWhite = "White";
    public String labelYellow = "Yellow";

    /**
     * True when a search is possible or an external URL is set, so an empty apiBase and title with
     * a non-empty externalUrl still count.
     */
    public boolean isAvailable() {
        return canSearch() || !this.externalUrl.isEmpty();
    }

    public String buildDownloadUrl(String fileUrl, String lang) {
        // Always sends a=get, u, lang (null becomes empty) and dev; Uri.Builder percent-encodes
        // each value.
        Uri.Builder uri = Uri.parse(this.apiBase).buildUpon().appendQueryParameter("a", "get").appendQueryParameter("u", fileUrl).appendQueryParameter("lang", lang == null ? "" : lang).appendQueryParameter("dev", this.deviceId);
        if (!this.uiLang.isEmpty()) uri.appendQueryParameter("ln", this.uiLang);
        // Season and episode are sent only for tv, and each only when set: tv with season 2 and no
        // episode adds just s=2.
        if ("tv".equals(this.mediaType)) {
            if (!this.season.isEmpty()) uri.appendQueryParameter("s", this.season);
            if (!this.episode.isEmpty()) uri.appendQueryParameter("e", this.episode);
        }
        return uri.build().toString();
    }

    public boolean canSearch() {
        // Needs both an apiBase and a title; the other fields are optional.
        return !this.apiBase.isEmpty() && !this.title.isEmpty();
    }

    public String buildSearchUrl(String lang) {
        Uri.Builder uri = Uri.parse(this.apiBase).buildUpon();
        // lang must not be null because it is uppercased, so fr goes out as langs=FR. Year and
        // TMDB id are added only when non-empty.
        uri.appendQueryParameter("a", "search").appendQueryParameter("name", this.title).appendQueryParameter("type", this.mediaType).appendQueryParameter("langs", lang.toUpperCase(Locale.US)).appendQueryParameter("dev", this.deviceId);
        if (!this.uiLang.isEmpty()) uri.appendQueryParameter("ln", this.uiLang);
        if (!this.year.isEmpty()) uri.appendQueryParameter("year", this.year);
        if (!this.tmdbId.isEmpty()) uri.appendQueryParameter("tmdb", this.tmdbId);
        if ("tv".equals(this.mediaType)) {
            if (!this.season.isEmpty()) uri.appendQueryParameter("s", this.season);
            if (!this.episode.isEmpty()) uri.appendQueryParameter("e", this.episode);
        }
        return uri.build().toString();
    }
}
