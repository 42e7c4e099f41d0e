/*
 * Runs one subtitle search off the UI thread. It downloads the search URL for one language, parses
 * the JSON reply and keeps the u links whose l field matches that language. It then posts the
 * outcome to the UI thread as a BackgroundTask of kind 3, together with this task.
 */
package app.media;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task for subtitle search.
 */
public final class SubtitleSearchTask implements Runnable {
    public final int mode;
    public final SubtitleConfig config;
    public final PlayerControl player;
    public final SubtitleState state;
    public final Activity activity;
    public final String language;

    public SubtitleSearchTask(int mode, SubtitleConfig config, PlayerControl player, SubtitleState state, Activity activity, String language) {
        this.config = config;
        this.language = language;
        this.activity = activity;
        this.state = state;
        this.mode = mode;
        this.player = player;
    }

    @Override
    public void run() {
        final String queriedLang = this.language;
        final SubtitleConfig config = this.config;
        final ArrayList results = new ArrayList();
        String error = null;
        try {
            byte[] body = UpdateManager.downloadBytes(600000, config.buildSearchUrl(queriedLang));
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            if (!json.optBoolean("ok", false)) {
                String why = json.optString("why", "");
                // A failure reason of limit, refused or nokey gets the service-down text; any
                // other reason gets the generic load error.
                error = ("limit".equals(why) || "refused".equals(why) || "nokey".equals(why)) ? config.msgServiceDown : config.msgLoadError;
            } else {
                JSONArray list = json.optJSONArray("subs");
                // At most the first 30 entries are checked, so fewer than 30 links may be kept;
                // the language test ignores case.
                int n = list == null ? 0 : Math.min(30, list.length());
                for (int i = 0; i < n; i++) {
                    JSONObject sub = list.getJSONObject(i);
                    if (queriedLang.equalsIgnoreCase(sub.optString("l", "")) && !sub.optString("u", "").isEmpty()) {
                        results.add(sub.optString("u", ""));
                    }
                }
            }
        } catch (Exception e) {
            // Links added before an exception stay in results and are posted along with the error.
            error = config.msgLoadError;
        }
        activity.runOnUiThread(new BackgroundTask(this, error, results, 3));
    }
}
