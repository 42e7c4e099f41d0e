/*
 * Handles taps in the subtitle menus, with the role chosen by which constructor built it. In kind
 * 0 the tapped index selects an action code from languages: off, local, an l:-prefixed language,
 * other, next, tm-, tm+ or look. In kind 1 it selects a language code and starts a search for it.
 * Some actions open further dialogs, and the timing actions reopen the main menu.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Click listeners for subtitle dialogs.
 */
public final class SubtitleMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final SubtitleConfig config;
    public final SubtitleState state;
    public final ArrayList languages;
    public final PlayerControl player;

    /**
     * Kind 1 language picker; languages holds codes in the same order as the dialog's names.
     */
    public SubtitleMenuListener(Activity activity, SubtitleConfig config, SubtitleState state, ArrayList languages, PlayerControl player) {
        this.kind = 1;
        this.activity = activity;
        this.config = config;
        this.state = state;
        this.languages = languages;
        this.player = player;
    }

    /**
     * Kind 0 main menu; the parameter order differs from the other constructor, and that is what
     * picks the kind.
     */
    public SubtitleMenuListener(ArrayList languages, PlayerControl player, SubtitleState state, SubtitleConfig config, Activity activity) {
        this.kind = 0;
        this.languages = languages;
        this.player = player;
        this.state = state;
        this.config = config;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        switch (kind) {
            case 0:
                // i indexes languages directly, so the list must match the dialog rows one to one;
                // a code that matches none of the branches does nothing.
                String lang = (String) languages.get(i);
                if ("off".equals(lang)) {
                    player.disableSubtitles();
                } else if ("local".equals(lang)) {
                    state.currentLang = "local";
                    player.loadSubtitle("local", config.localLang);
                } else if (lang.startsWith("l:")) {
                    DownloadStore.startSearch(0, config, player, state, activity, lang.substring(2));
                } else if ("other".equals(lang)) {
                    ArrayList names = new ArrayList();
                    ArrayList codes = new ArrayList();
                    // Wrapping the list in commas makes the check match whole codes: AR,FR,EN
                    // becomes ,ar,fr,en, so en is skipped and the rest of the first 24 table
                    // entries are offered.
                    String commaLang = "," + config.defaultLangs.toLowerCase(Locale.US) + ",";
                    for (int j = 0; j < 24; j++) {
                        String[] entry = DownloadStore.languageNames[j];
                        if (!commaLang.contains("," + entry[0] + ",")) {
                            names.add(entry[1]);
                            codes.add(entry[0]);
                        }
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(config.labelOtherLang);
                    b.setItems((CharSequence[]) names.toArray(new String[0]), new SubtitleMenuListener(activity, config, state, codes, player));
                    b.show();
                } else if ("next".equals(lang)) {
                    if (state.urls.size() > 1) {
                        // With two or more URLs, next cycles and wraps, so 3 URLs at index 2 go to
                        // 0. With one or none, a mode 1 search runs for the current language.
                        state.index = (state.index + 1) % state.urls.size();
                        player.loadSubtitle((String) state.urls.get(state.index), state.currentLang);
                    } else {
                        DownloadStore.startSearch(1, config, player, state, activity, state.currentLang);
                    }
                } else if ("tm-".equals(lang)) {
                    // Shifts the timing 500 ms earlier or later, then reopens the main menu.
                    player.adjustTiming(-500);
                    DownloadStore.showSubtitleMenu(activity, config, state, true, player);
                } else if ("tm+".equals(lang)) {
                    player.adjustTiming(500);
                    DownloadStore.showSubtitleMenu(activity, config, state, true, player);
                } else if ("look".equals(lang)) {
                    String[] styleOptions = {config.labelSmall, config.labelMedium, config.labelLarge, config.labelWhite, config.labelYellow};
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(config.labelStyle);
                    b.setItems(styleOptions, new StyleMenuListener(player));
                    b.show();
                }
                return;
            default:
                // Kind 1: the tapped code goes straight to a mode 0 search.
                DownloadStore.startSearch(0, config, player, state, activity, (String) languages.get(i));
                return;
        }
    }
}
