/*
 * Full-screen LibVLC player for a JSON playlist passed in the launching intent, with title, time,
 * buffering and subtitle overlays built in code. onCreate parses the extras, builds the views and
 * the player, then loadItem starts the item at index. In live mode, key presses switch channels;
 * otherwise they seek, pause and open the subtitle menu. Timed UI work goes through uiHandler, and
 * the player's event handler receives this activity. finishWithResult packs the current key,
 * subtitle choices and position into a JSON result before closing, and onDestroy releases the
 * player before the LibVLC instance.
 */
package com.norvovia.app;

import app.media.ActivityClickListener;
import app.media.BackgroundTask;
import app.media.SubtitleConfig;
import app.media.PlayerControl2;
import app.media.SubtitleState;
import app.media.DownloadStore;
import app.media.VlcEventHandler;
import app.media.VlcUiRunnable;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class VlcActivity extends Activity {
    public static final int NONE = 0;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;
    public VLCVideoLayout videoLayout;
    public TextView titleView;

    public TextView timeView;
    public ProgressBar progressBar;
    public JSONArray items;
    /**
     * Position in items; onCreate clamps it into range and the live channel keys wrap it, so it
     * stays a valid index for loadItem.
     */
    public int index = 0;
    public boolean live = false;
    public boolean ended = false;
    public boolean resumePending = false;
    public String failedReason = null;
    public String userAgent = "";
    public long startTime = 0;
    /**
     * -1 means no seek is pending; otherwise it holds the accumulated target in milliseconds while
     * arrow presses repeat.
     */
    public long seekTarget = -1;
    public long lastRestartTime = 0;
    
    public SubtitleConfig subtitleSettings = new SubtitleConfig();
    public String subtitleUrl = null;
    public String subtitleLang = null;
    public boolean subtitleOff = false;
    public boolean subtitleAvailable = false;
    public final SubtitleState subtitleState = new SubtitleState();
    // Current subtitle size/colour values, reported back to the caller on finish.
    public String subtitleSize = null;
    public String subtitleColor = null;
    public TextView subtitleButton;
    public boolean hasTouchscreen = false;

    /**
     * Bound to the main looper; every delayed UI task in this class is posted here, so onDestroy
     * can cancel them all at once.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final VlcUiRunnable hideTitleTask = new VlcUiRunnable(this, 0);
    public final VlcUiRunnable seekTask = new VlcUiRunnable(this, 1);
    
    public final PlayerControl2 subtitleCallback = new PlayerControl2(this, 2);


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        try {
            // A missing or malformed data extra throws here, and the activity closes before any
            // view or player is built.
            JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
            items = data.getJSONArray("items");
            // Clamps the requested index into the list: index 7 with 3 items becomes 2, and -1
            // becomes 0.
            index = Math.max(0, Math.min(items.length() - 1, data.optInt("index", 0)));
            live = data.optBoolean("live", false);
            userAgent = getIntent().getStringExtra("ua");
            subtitleSettings = DownloadStore.parseSubConfig(data);
        } catch (Exception e) { finish(); return; }
        // An empty list would leave loadItem nothing to play, so the activity closes instead.
        if (items.length() == 0) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoLayout = new VLCVideoLayout(this);
        root.addView(videoLayout, new FrameLayout.LayoutParams(-1, -1));

        // 16 dp converted to pixels; at density 2.0 this is 32 px, making the spinner 128 px
        // square.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xFFFF6A3D));
        root.addView(progressBar, new FrameLayout.LayoutParams(pad * 4, pad * 4, Gravity.CENTER));

        titleView = createOverlayText(22);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        titleLp.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
        root.addView(titleView, titleLp);

        timeView = createOverlayText(18);
        FrameLayout.LayoutParams timeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        timeLp.bottomMargin = pad * 2;
        root.addView(timeView, timeLp);

        // On touch devices the subtitle label stays visible and opens the menu when tapped;
        // on remote-only devices it is hidden and the menu is opened with the Up key.
        hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // The subtitle label exists only for non-live items with subtitles available; otherwise
        // subtitleButton stays null, which showTime checks before touching it.
        if (!live && subtitleSettings.isAvailable()) {
            subtitleButton = createOverlayText(hasTouchscreen ? 14 : 18);
            subtitleButton.setText((hasTouchscreen ? "" : "▲  ") + subtitleSettings.labelTitle);
            subtitleButton.setVisibility(hasTouchscreen ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            subLp.setMargins(pad, pad, pad * 2, pad);
            root.addView(subtitleButton, subLp);
            subtitleButton.setOnClickListener(new ActivityClickListener(this, 1));
        }

        setContentView(root);

        ArrayList<String> options = new ArrayList<>();
        options.add("--http-reconnect");
        // Buffer length in milliseconds: 5000 for live streams, 8000 for on-demand items.
        options.add("--network-caching=" + (live ? 5000 : 8000));
        options.add("--audio-time-stretch");
        options.add("--avcodec-skiploopfilter=1");
        // Maps the size code to a relative font value: "s" gives 20, "l" gives 12, and anything
        // else, including null, gives 16.
        options.add("--freetype-rel-fontsize=" + ("s".equals(subtitleSettings.defaultSize) ? 20 : ("l".equals(subtitleSettings.defaultSize) ? 12 : 16)));
        if ("y".equals(subtitleSettings.defaultColour)) options.add("--freetype-color=16776960"); // yellow
        libVlc = new LibVLC(this, options);
        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.attachViews(videoLayout, null, false, false);
        mediaPlayer.setEventListener(new VlcEventHandler(this));
        // Views, player and listener must all exist before the first item loads, since loadItem
        // uses progressBar and mediaPlayer.
        loadItem();
    }

    /**
     * Overlays start hidden, on a translucent dark background, padded 12 dp at the sides and 6 dp
     * at top and bottom.
     */
    public final TextView createOverlayText(int sizeSp) {
        TextView tv = new TextView(this); tv.setTextColor(Color.WHITE); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setBackgroundColor(0xCC14101A);
        int p = (int) (12 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p / 2, p, p / 2); tv.setVisibility(View.GONE); return tv;
    }

    public final void loadItem() {
        try {
            // Any failure while reading or starting the item, such as a missing url, ends the
            // activity.
            JSONObject item = items.getJSONObject(index);
            Media media = new Media(libVlc, Uri.parse(item.getString("url")));
            if (userAgent != null && !userAgent.isEmpty()) media.addOption(":http-user-agent=" + userAgent);
            media.setHWDecoderEnabled(true, false);
            mediaPlayer.setMedia(media);
            // The Media is released once it has been handed to the player, so this method keeps no
            // reference to it between items.
            media.release();
            // Per-item flags are cleared so that a previous item's failure or resume state does
            // not carry over to the new one.
            resumePending = false;
            failedReason = null;
            // The start offset is given in seconds, so 12.5 becomes 12500 ms; live items always
            // start at 0.
            startTime = live ? 0 : (long) (item.optDouble("start", 0) * 1000);
            progressBar.setVisibility(View.VISIBLE);
            mediaPlayer.play();
            showTitle(item.optString("title", ""));
        } catch (Exception e) { finish(); }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // Only key-down events are handled here; key-up and other actions go to the default
        // dispatch.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);

        // Back and Escape always close with a result, in both live and on-demand mode.
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) { finishWithResult(); return true; }

        if (live) {
            // Channel surfing: Up/Down changes channel, Enter shows info
            if (items.length() > 1 && (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP)) { index = ((index - 1) % items.length() + items.length()) % items.length(); loadItem(); return true; }
            // Wraps forward, so index 4 of 5 becomes 0; with a single item both channel keys fall
            // through to the default dispatch.
            if (items.length() > 1 && (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN)) { index = (index + 1) % items.length(); loadItem(); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_INFO) {
                try { showTitle(items.getJSONObject(index).optString("title", "")); } catch (Exception ignored) {}
                return true;
            }
        } else {
            // VOD playback: Enter pauses/resumes, arrows seek, Up shows the subtitle menu
            if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_REWIND || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                int n = e.getRepeatCount();
                // Auto-repeat speeds up the step: repeats 0 to 3 jump 30 s, 4 to 11 jump 60 s, and
                // 12 or more jump 120 s.
                int mult = (n >= 12) ? 4 : (n >= 4) ? 2 : 1;
                long jump = 30_000L * mult; // 30 s per step
                boolean back = k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND;
                // While a seek is pending, each step builds on the pending target rather than the
                // player's time, so quick presses add up.
                long cur = (seekTarget < 0) ? mediaPlayer.getTime() : seekTarget;
                long dur = mediaPlayer.getLength();
                // Clamped to 0 at the start, and to 2 s before the end when the length is known:
                // 590000 ms plus 30000 in a 600000 ms item gives 598000.
                seekTarget = Math.max(0, cur + (back ? -jump : jump));
                if (dur > 0) seekTarget = Math.min(dur - 2_000, seekTarget);
                showTime(seekTarget);
                // Removing before posting keeps a single pending seekTask, so it runs once, 450 ms
                // after the last press in a burst.
                uiHandler.removeCallbacks(seekTask);
                uiHandler.postDelayed(seekTask, 450);
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || k == KeyEvent.KEYCODE_SPACE) {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause(); else mediaPlayer.play();
                uiHandler.postDelayed(new VlcUiRunnable(this, 2), 150);
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CAPTIONS) {
                if (e.getRepeatCount() == 0) showSubtitleMenu(); // only open on the initial press, not key auto-repeat
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_INFO) {
                // Show current item title and elapsed/total time
                try { showTitle(items.getJSONObject(index).optString("title", "")); } catch (Exception ignored) {}
                showTime(mediaPlayer.getTime());
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    public final void showSubtitleMenu() {
        if (!live && subtitleSettings.isAvailable()) {
            // The menu is told whether a subtitle is active, meaning a URL is set and subtitles
            // were not switched off; subtitleCallback is handed over with it.
            DownloadStore.showSubtitleMenu(this, subtitleSettings, subtitleState, subtitleUrl != null && !subtitleOff, subtitleCallback);
        }
    }

    public final void showTitle(String text) {
        // A null or empty title leaves the overlay unchanged.
        if (text == null || text.isEmpty()) return;
        titleView.setText(text); titleView.setVisibility(View.VISIBLE);
        // Rescheduling restarts the 4 s timer; showTime posts the same hideTitleTask, so a call to
        // either method pushes it back.
        uiHandler.removeCallbacks(hideTitleTask); uiHandler.postDelayed(hideTitleTask, 4000);
    }

    public final void showTime(long ms) {
        long dur = mediaPlayer.getLength();
        // Negative times show as 0. For example, 75000 ms in a 3725000 ms item reads "1:15 /
        // 1:02:05", with a pause mark added when not playing; the total is left out when the
        // length is unknown.
        timeView.setText(formatTime(Math.max(0, ms)) + (dur > 0 ? " / " + formatTime(dur) : "") + (mediaPlayer.isPlaying() ? "" : "   ❚❚"));
        timeView.setVisibility(View.VISIBLE);
        if (subtitleButton != null) {
            subtitleButton.setVisibility(View.VISIBLE);
            // The label is tinted orange while a subtitle is active and white otherwise.
            subtitleButton.setTextColor((subtitleUrl != null && !subtitleOff) ? 0xFFFF6A3D : 0xFFFFFFFF);
        }
        uiHandler.removeCallbacks(hideTitleTask); uiHandler.postDelayed(hideTitleTask, 4000);
    }

    public static String formatTime(long ms) {
        // For 3725000 ms: s is 3725, h 1, m 2 and sec 5, giving "1:02:05". Under an hour only
        // minutes and seconds appear, with minutes unpadded; Locale.US keeps ASCII digits.
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec) : String.format(Locale.US, "%d:%02d", m, sec);
    }

    public final void finishWithResult() {
        try {
            JSONObject r = new JSONObject();
            // The current item's key, or an empty string when it has none.
            r.put("key", items.getJSONObject(index).optString("key", ""));
            r.put("live", live);
            if (failedReason != null) r.put("failed", failedReason);
            if (live) {
                // live channels carry no subtitle state
            } else if (subtitleOff) {
                r.put("subOff", true);
            } else if (subtitleUrl != null) {
                r.put("subU", subtitleUrl);
                r.put("subL", subtitleLang != null ? subtitleLang : "");
            }
            // Subtitle size/colour choices, reported back to the caller.
            if (subtitleSize != null) r.put("subSz", subtitleSize);
            if (subtitleColor != null) r.put("subCol", subtitleColor);
            // Position and length are reported in seconds, so 95500 ms becomes 95.5; an unknown
            // length is sent as 0.0.
            if (!live && mediaPlayer != null) {
                r.put("pos", mediaPlayer.getTime() / 1000.0);
                long dur = mediaPlayer.getLength();
                r.put("dur", dur > 0 ? dur / 1000.0 : 0.0);
                r.put("ended", ended);
            }
            // The caller receives the whole result as one JSON string under the extra "result".
            setResult(RESULT_OK, new Intent().putExtra("result", r.toString()));
        } catch (Exception ignored) {}
        // Reached even if building the result threw; in that case no result is set, but the
        // activity still closes.
        finish();
    }

    /**
     * Playback pauses whenever the activity is no longer visible.
     */
    @Override public final void onStop() { super.onStop(); if (mediaPlayer != null) mediaPlayer.pause(); }
    // Live has no play key, so playback resumes on return.
    @Override public final void onRestart() { super.onRestart(); if (live && mediaPlayer != null) mediaPlayer.play(); }
    @Override public final void onDestroy() {
        // Pending UI tasks are cancelled first, so none of them runs against a released player.
        uiHandler.removeCallbacksAndMessages(null);
        // The player is stopped, detached and released before the LibVLC instance it was created
        // from, and the fields are nulled for the null checks elsewhere.
        if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.detachViews(); mediaPlayer.release(); mediaPlayer = null; }
        if (libVlc != null) { libVlc.release(); libVlc = null; }
        super.onDestroy();
    }

    public static void loadSubtitle(VlcActivity activity, String url, String lang) {
        // The subtitle work runs on a new background thread instead of the UI thread.
        new Thread(new BackgroundTask(activity, url, lang, 5)).start();
    }
}
