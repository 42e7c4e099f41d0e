package com.norvovia.app;

import app.media.SubtitleConfig;
import app.media.SubtitleState;
import app.media.DownloadStore;
import app.media.PlayerTickTask;
import app.media.CustomRenderersFactory;
import app.media.PlayerHostCallbacks;
import app.media.ActivityClickListener;
import app.media.PlayerFocusListener;
import app.media.PlayerControllerVisibilityListener;
import app.media.PlaybackAnalytics;
import app.media.PlayerEventListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built-in video player. The current item key, playback position and subtitle choice are
 * returned in the "result" extra. Live streams support CHANNEL SURFING: UP/DOWN (dpad or
 * channel/page keys) switch channels in place, OK/ENTER/INFO flashes the current channel name.
 */
public class PlayerActivity extends Activity {
    public static final int FLAG_NONE = 0;
    // Playback state
    public ExoPlayer player;
    public JSONArray items;
    public int index = 0;
    public boolean live = false;
    public boolean ended = false;
    public int reconnectAttempts = 0;
    /** Set once we've fallen back to the alternate (.ts <-> .m3u8) format for the current URL,
     *  so a single bad format doesn't cause an endless reconnect loop. */
    public boolean formatSwitched = false;
    public String userAgent = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";

    /** Reset to -1 whenever a new item is loaded. */
    public long lastTickPosition = -1;

    public long stallStartMs = 0;

    public long lastTickBuffered = -1;

    public long lastRetryMs = 0;

    public int retryCount = 0;

    /** Source type for the active player: "hls", "ts", or "vod". Used to detect stream-type
     *  changes when navigating channels so we can rebuild the player with the right tuning. */
    public String streamType = null;

    /** Audio mode: true = force stereo (at most two audio channels). */
    public boolean stereoMode = false;

    public long jumpCheckPosition = -1;
    public long jumpCheckTime = 0;

    public int positionJumps = 0;

    /** Reason of the last unrecoverable playback error; handed over to VLC and the result. */
    public String failReason = null;

    // Subtitle state
    public SubtitleConfig subtitleConfig = new SubtitleConfig();
    public String subtitleUrl = null;
    public String subtitleLanguage = null;
    public boolean subtitlesDisabled = false;
    public final SubtitleState subtitleState = new SubtitleState();
    public String subtitleSize = null, subtitleColor = null;

    public PlayerView playerView;
    public TextView toastView, hintView, subtitleButton;
    // Single UI thread handler, reused for every UI/callback post.
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final PlayerTickTask hideMessageTask = new PlayerTickTask(this, 1);
    public final PlayerTickTask toggleTask = new PlayerTickTask(this, 4);
    public final PlayerTickTask hideHintTask = new PlayerTickTask(this, 0);

    public PlaybackAnalytics analyticsListener;
    public PlayerEventListener playerListener;
    public DefaultMediaSourceFactory mediaSourceFactory;

    // Player lifecycle and media loading

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Fullscreen + keep screen on (TV)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        try {
            JSONObject in = new JSONObject(getIntent().getStringExtra("data"));
            items = in.getJSONArray("items");
            // Clamps a bad index into range, so index 7 with 3 items becomes 2. With an empty list
            // this yields 0, which is why the length check below must run before any load.
            index = Math.max(0, Math.min(items.length() - 1, in.optInt("index", 0)));
            live = in.optBoolean("live", false);
            String ua = getIntent().getStringExtra("ua");
            if (ua != null && !ua.isEmpty()) userAgent = ua;
            // Parse subtitle config from the payload.
            subtitleConfig = DownloadStore.parseSubConfig(in);
            // Preselect the local subtitle file, otherwise the subtitle passed in.
            if (!live && !subtitleConfig.externalUrl.isEmpty()) {
                subtitleUrl = "local"; subtitleLanguage = subtitleConfig.localLang; subtitleState.currentLang = "local";
            } else if (!live && !subtitleConfig.extraParam.isEmpty()) {
                subtitleUrl = subtitleConfig.extraParam; subtitleLanguage = subtitleConfig.localLang;
                subtitleState.currentLang = subtitleLanguage == null ? "" : subtitleLanguage.toLowerCase(Locale.US);
            }
        } catch (Exception e) { finish(); return; }
        // Must stay ahead of loadMedia, which reads items[index] unconditionally.
        if (items.length() == 0) { finish(); return; }

        // Read before the player is built, because createPlayer picks the renderers factory from
        // this flag.
        stereoMode = getSharedPreferences("vzp_app", MODE_PRIVATE).getBoolean("stereo", false);

        // Build the view hierarchy in code
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setKeepScreenOn(true);
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));

        toastView = new TextView(this);
        toastView.setTextColor(Color.WHITE); toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        toastView.setBackgroundColor(0xCC14101A);
        // 16 dp in pixels, so 32 px at density 2.0.
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        toastView.setPadding(pad, pad/2, pad, pad/2);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        tlp.setMargins(pad*2, pad*2, pad*2, pad*2);
        root.addView(toastView, tlp);

        // Centred banner, hidden until needed
        hintView = new TextView(this);
        hintView.setTextColor(Color.WHITE); hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hintView.setBackgroundColor(0xCC14101A); hintView.setPadding(pad, pad/2, pad, pad/2);
        hintView.setVisibility(View.GONE);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        hlp.topMargin = pad * 6;
        root.addView(hintView, hlp);

        setContentView(root);

        // MediaSource factory
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent).setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        // Allows TS playback to start on non-IDR keyframes. Constant-bitrate seeking lets files
        // without an index still be seeked.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                .setConstantBitrateSeekingEnabled(true);
        // Failed loads are retried up to 8 times for live and 5 for VOD before an error reaches
        // the player.
        mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory), extractors).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(live ? 8 : 5));

        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setFocusable(true); playerView.requestFocus();

        if (live) {
            playerView.setUseController(false);
        } else {
            playerView.setShowNextButton(false); playerView.setShowPreviousButton(false);
            playerView.setControllerAutoShow(false);
            playerView.setControllerShowTimeoutMs(3500);
            playerView.hideController();
        }

        applySubtitleStyle();

        if (!live && subtitleConfig.isAvailable()) {
            boolean touch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            subtitleButton = new TextView(this);
            subtitleButton.setText(subtitleConfig.labelTitle);
            subtitleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, touch ? 14 : 18);
            subtitleButton.setPadding(pad, pad/2, pad, pad/2);
            subtitleButton.setFocusable(true);
            subtitleButton.setClickable(true);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            clp.setMargins(pad, pad, pad * 2, pad);
            root.addView(subtitleButton, clp);
            subtitleButton.setOnClickListener(new ActivityClickListener(this, 0));
            subtitleButton.setOnFocusChangeListener(new PlayerFocusListener(this));
            subtitleButton.setVisibility(touch ? View.VISIBLE : View.GONE);
            // The visibility listener is set only on non-touch devices, where the button is hidden
            // by default.
            if (!touch) playerView.setControllerVisibilityListener(new PlayerControllerVisibilityListener(this));
            // Overrides the 3500 ms timeout set above whenever a subtitle button exists.
            playerView.setControllerShowTimeoutMs(6000);
            updateSubtitleButton();
        }

        // Tint the buffering wheel and the time bar in the accent colour.
        try {
            View buffering = playerView.findViewById(androidx.media3.ui.R.id.exo_buffering);
            if (buffering instanceof ProgressBar) ((ProgressBar) buffering).setIndeterminateTintList(
                    ColorStateList.valueOf(0xFFFF6A3D));
            View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (progress instanceof DefaultTimeBar) {
                ((DefaultTimeBar) progress).setPlayedColor(0xFFFF6A3D);
                ((DefaultTimeBar) progress).setScrubberColor(0xFFFF6A3D);
            }
        } catch (Throwable ignore) { /* best-effort colour tint */ }

        analyticsListener = new PlaybackAnalytics(this);
        playerListener = new PlayerEventListener(this);

        // Start playback; the first load shows the title
        loadMedia(true);
        uiHandler.postDelayed(hideHintTask, 4000);

        // Auto-search subtitles when none is set yet.
        if (!live && subtitleUrl == null && subtitleConfig.canSearch() && !subtitleConfig.altTitle.isEmpty())
            uiHandler.postDelayed(new PlayerTickTask(this, 2), 1500);
    }

    /** Handles a playback error: reconnects twice, then tries the alternate format once,
     *  then hands the playlist over to the VLC player. */
    public static void handlePlaybackError(PlayerActivity activity, String reason) {
        if (activity.isFinishing()) return;
        if (activity.reconnectAttempts < 2) {
            activity.reconnectAttempts++;
            activity.showMessage("Reconnecting\u2026 (" + activity.reconnectAttempts + "/2)");
            // The delay grows with each attempt: 2500 ms before the first retry and 5000 ms before
            // the second.
            activity.uiHandler.postDelayed(new PlayerTickTask(activity, 3), activity.reconnectAttempts * 2500L);
            return;
        }
        try {
            JSONObject it = activity.items.getJSONObject(activity.index);
            String url = it.getString("url");
            String alternate = null;
            if (!activity.formatSwitched) {
                if (url.matches("(?i).*\\.ts(\\?.*)?$")) {
                    alternate = url.replaceFirst("(?i)\\.ts(\\?|$)", ".m3u8$1");
                } else if (url.matches("(?i).*\\.m3u8(\\?.*)?$")) {
                    alternate = url.replaceFirst("(?i)\\.m3u8(\\?|$)", ".ts$1");
                }
            }
            if (alternate != null) {
                activity.formatSwitched = true;
                // Resetting the counter gives the alternate format its own two reconnect attempts
                // before VLC is tried.
                activity.reconnectAttempts = 0;
                // This overwrites the url in the shared items array, so the switched URL is what
                // any later VLC handoff and the returned key's item will carry.
                it.put("url", alternate);
                activity.showMessage("Trying another format\u2026");
                activity.loadMedia(false);
                return;
            }
        } catch (Exception ignore) { /* fall through to VLC */ }
        // Null reasons are recorded as "error", so failReason is non-null from here on.
        activity.failReason = reason == null ? "error" : reason;
        try {
            JSONObject data = new JSONObject();
            JSONObject it = activity.items.getJSONObject(activity.index);
            // A resume point is stored only past 20 s, in seconds, so 95000 ms becomes start =
            // 95.0 on the item passed to VLC.
            if (!activity.live && activity.player != null && activity.player.getCurrentPosition() > 20000L) {
                it.put("start", activity.player.getCurrentPosition() / 1000.0);
            }
            data.put("items", activity.items);
            data.put("index", activity.index);
            data.put("live", activity.live);
            data.put("exo", activity.failReason);
            // FLAG_ACTIVITY_FORWARD_RESULT hands VlcActivity's result to this activity's caller,
            // so this activity must finish right after.
            activity.startActivity(new Intent(activity, VlcActivity.class).putExtra("data", data.toString())
                    .putExtra("ua", activity.userAgent).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            activity.finish();
        } catch (Exception e) {
            // If the handoff fails, live with several channels stays open so the user can surf
            // away. Otherwise the current result is returned.
            if (activity.live && activity.items.length() > 1) {
                activity.showMessage("This channel can't be played right now. \u2191\u2193 other channels");
            } else {
                activity.finishWithResult();
            }
        }
    }

    /** Loads the current item. showFeedback=true only on first/channel-switch load.
     *  Creates the player for the stream type when needed. */
    public final void loadMedia(boolean showFeedback) {
        try {
            JSONObject it = items.getJSONObject(index);
            String url = it.getString("url");
            // Detect stream type from URL: HLS (.m3u8) vs TS
            boolean hls = url.matches("(?i).*\\.m3u8(\\?.*)?$");
            String type = hls ? "hls" : "ts";
            if (!live) type = "vod";
            // This must run before any use of player below, since it may replace the instance.
            createPlayer(type);  // reuses existing player if type unchanged
            MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
            if (hls) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
            // Live HLS aims to play 18 s behind the live edge.
            if (hls && live) {
                mb.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(18000L).build());
            }
            // Inject external subtitle track (VOD only).
            if (!live && subtitleUrl != null && !subtitlesDisabled) {
                String lang = subtitleLanguage != null ? subtitleLanguage.toLowerCase(Locale.US) : "";
                Uri subUri = "local".equals(subtitleUrl)
                    ? Uri.fromFile(new File(subtitleConfig.externalUrl))
                    : Uri.parse(subtitleConfig.buildDownloadUrl(subtitleUrl, subtitleLanguage));
                mb.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(subUri)
                        .setMimeType(MimeTypes.TEXT_VTT).setLanguage(lang)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
                // Applied after createPlayer so the text preference lands on the instance that
                // will play this item.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setPreferredTextLanguage(lang).build());
            }
            player.setMediaItem(mb.build());
            // Per-item stall state is reset before prepare, so stale values from the previous item
            // are never used.
            lastTickPosition = -1; lastTickBuffered = -1; stallStartMs = 0;
            player.prepare();
            // The stored start is in seconds: 95.5 seeks to 95500 ms. It applies only on feedback
            // loads, not on reconnects or format switches.
            if (showFeedback && !live && it.optDouble("start", 0) > 0) player.seekTo((long)(it.optDouble("start", 0) * 1000));
            player.setPlayWhenReady(true);
            if (showFeedback) showMessage(it.optString("title", ""));
        } catch (Exception e) { finish(); }
    }

    // Subtitle menu

    /** Shows the subtitle menu (VOD only). */
    public final void openSubtitleMenu() {
        if (live || !subtitleConfig.isAvailable()) return;
        boolean hasActive = subtitleUrl != null && !subtitlesDisabled;
        PlayerHostCallbacks cb = new PlayerHostCallbacks(this);
        DownloadStore.showSubtitleMenu(this, subtitleConfig, subtitleState, hasActive, cb);
    }

    /** Highlights the subtitle button while a subtitle track is active. */
    public final void updateSubtitleButton() {
        if (subtitleButton == null) return;
        boolean on = subtitleUrl != null && !subtitlesDisabled;
        GradientDrawable bg = new GradientDrawable();
        // A radius far larger than the button height gives fully rounded, pill-shaped ends.
        bg.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        bg.setColor(on ? 0xFFFF6A3D : 0xCC1A1222);
        int stroke = (int) (2 * getResources().getDisplayMetrics().density);
        // A white outline marks focus. Otherwise the outline follows the on/off colour.
        bg.setStroke(stroke, subtitleButton.isFocused() ? Color.WHITE : (on ? 0xFFFF6A3D : 0x66FFFFFF));
        subtitleButton.setBackground(bg);
        subtitleButton.setTextColor(on ? 0xFF1A0D08 : Color.WHITE);
    }

    // UI helpers

    public final void showMessage(String msg) {
        if (msg == null || msg.isEmpty()) return;
        toastView.setText(msg); toastView.setVisibility(View.VISIBLE);
        // The timer restarts on each call, so a message stays 4 s after the most recent one.
        uiHandler.removeCallbacks(hideMessageTask);
        uiHandler.postDelayed(hideMessageTask, 4000);
    }

    public final void applySubtitleStyle() {
        try {
            SubtitleView sv = playerView.getSubtitleView();
            if (sv == null) return;
            sv.setApplyEmbeddedStyles(false);
            sv.setApplyEmbeddedFontSizes(false);
            int fg = "y".equals(subtitleConfig.defaultColour) ? 0xFFFFE14D : 0xFFFFFFFF;
            sv.setStyle(new CaptionStyleCompat(fg, 0, 0, CaptionStyleCompat.EDGE_TYPE_OUTLINE, 0xFF000000, null));
            // Size codes: "s" gives 0.80, "l" gives 1.35, and anything else gives 1.05 times the
            // default fraction.
            float mult = "s".equals(subtitleConfig.defaultSize) ? 0.80f : "l".equals(subtitleConfig.defaultSize) ? 1.35f : 1.05f;
            sv.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * mult);
        } catch (Throwable ignore) { /* best-effort subtitle styling */ }
    }

    // Player creation

    /** (Re)builds the single shared ExoPlayer instance for the given stream type. */
    public final void createPlayer(String type) {
        // The player is rebuilt only on a stream-type change or when none exists. Changing
        // stereoMode alone has no effect until streamType is cleared.
        if (type.equals(streamType) && player != null) return;
        // The previous instance is detached and released before a new one replaces it in the
        // field.
        if (player != null) { player.removeListener(playerListener); player.release(); }
        streamType = type;
        // Buffering tuning by stream type: VOD gets the largest buffer, HLS a medium one and
        // raw TS the smallest; live streams start playback sooner.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        "vod".equals(type) ? 30_000 : "hls".equals(type) ? 15_000 : 8_000,  // min
                        "vod".equals(type) ? 120_000 : "hls".equals(type) ? 30_000 : 10_000, // max
                        "vod".equals(type) ? 2500 : 1200,        // playback start
                        "vod".equals(type) ? 8000 : 5000) // after rebuffer
                .build();
        // Stereo mode uses the custom renderers factory.
        DefaultRenderersFactory rf = stereoMode
                ? new CustomRenderersFactory(this) : new DefaultRenderersFactory(this);
        // With ON, extension renderers are used when present, alongside the built-in ones. Decoder
        // fallback tries another decoder if the first fails to initialise.
        rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        rf.setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, rf).setMediaSourceFactory(mediaSourceFactory).setLoadControl(loadControl).build();
        player.addListener(playerListener);
        player.addAnalyticsListener(analyticsListener);
        if (stereoMode) // limit audio to two channels
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setMaxAudioChannelCount(2).build());
        // The position-jump check belongs to the old instance and starts fresh with each new player.
        jumpCheckPosition = -1;
        positionJumps = 0;
        playerView.setPlayer(player);
    }

    // Channel surfing (live)

    public final void switchChannel(int dir) {
        // Adding the length keeps the result non-negative, since Java's % keeps the sign. For
        // example, index 0, dir -1, 5 items gives 4.
        index = (index + dir + items.length()) % items.length();
        // Clears per-channel error state so the new channel gets fresh reconnects and its own
        // format fallback.
        reconnectAttempts = 0;
        formatSwitched = false;
        failReason = null;
        loadMedia(true);
    }

    // Result post-back

    public final void finishWithResult() {
        try {
            JSONObject r = new JSONObject();
            r.put("key", items.getJSONObject(index).optString("key", ""));
            r.put("live", live);
            if (failReason != null) r.put("failed", failReason);
            // subOff takes precedence, so a disabled subtitle never also reports subU.
            if (!live && subtitlesDisabled) r.put("subOff", true);
            else if (!live && subtitleUrl != null) { r.put("subU", subtitleUrl); r.put("subL", subtitleLanguage != null ? subtitleLanguage : ""); }
            if (subtitleSize != null) r.put("subSz", subtitleSize);
            if (subtitleColor != null) r.put("subCol", subtitleColor);
            if (!live && player != null) {
                // Times are reported in seconds. An unknown duration (negative from the player) is
                // reported as 0.0.
                r.put("pos", player.getCurrentPosition() / 1000.0);
                long dur = player.getDuration();
                r.put("dur", dur > 0 ? dur / 1000.0 : 0.0);
                r.put("ended", ended);
            }
            setResult(RESULT_OK, new Intent().putExtra("result", r.toString()));
        } catch (Exception ignore) { /* finish without a result */ }
        finish();
    }

    // Key handling

    @Override public final boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();

        // BACK always exits the player
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            // Acts on ACTION_UP only, but DOWN is consumed too, so the system never handles BACK
            // separately.
            if (e.getAction() == KeyEvent.ACTION_UP) finishWithResult();
            return true;
        }

        if (e.getAction() == KeyEvent.ACTION_DOWN) {

            // VOD: OK / play-pause toggles playback while the controller is hidden.
            if (!live && !playerView.isControllerFullyVisible() &&
                (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                // Repeat count 0 keeps a held key from toggling play/pause on every repeat.
                if (e.getRepeatCount() == 0) { player.setPlayWhenReady(!player.getPlayWhenReady());
                    playerView.showController(); }
                return true;
            }
            // VOD: the captions key opens the subtitle menu.
            if (!live && k == KeyEvent.KEYCODE_CAPTIONS) {
                if (e.getRepeatCount() == 0) openSubtitleMenu();
                return true;
            }
            // OK on the focused subtitle button opens the subtitle menu.
            if (!live && subtitleButton != null && subtitleButton.isFocused() &&
                (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)) {
                if (e.getRepeatCount() == 0) openSubtitleMenu();
                return true;
            }
            // DOWN from the subtitle button returns focus to the player.
            if (!live && subtitleButton != null && subtitleButton.isFocused() && k == KeyEvent.KEYCODE_DPAD_DOWN) {
                playerView.requestFocus(); playerView.showController();
                return true;
            }

            // VOD: UP focuses the subtitle button.
            if (!live && subtitleButton != null && k == KeyEvent.KEYCODE_DPAD_UP) {
                if (e.getRepeatCount() == 0) {
                    playerView.showController();
                    subtitleButton.setVisibility(View.VISIBLE);
                    subtitleButton.requestFocus();
                }
                return true;
            }

            // CHANNEL SURFING: UP/DOWN (dpad, channel or page keys)
            if (live && items.length() > 1) {
                if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP) {
                    switchChannel(-1); return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN) {
                    switchChannel(1); return true;
                }
            }

            // OK / ENTER / Info: flash the current channel name (live only)
            if (live && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_INFO)) {
                try { showMessage(items.getJSONObject(index).optString("title", "")); } catch (Exception ignore) { /* no title to show */ }
                return true;
            }

            // VOD: LEFT/RIGHT seek, larger steps while the key is held
            if (!live && !playerView.isControllerFullyVisible()
                && (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                // The step grows while the key is held: repeats 0–3 seek 30 s, 4–11 seek 60 s, and
                // 12 or more seek 120 s. The target is floored at 0.
                int step = e.getRepeatCount() < 4 ? 30 : (e.getRepeatCount() < 12 ? 60 : 120);
                long delta = k == KeyEvent.KEYCODE_DPAD_LEFT ? -step * 1000L : step * 1000L;
                player.seekTo(Math.max(0, player.getCurrentPosition() + delta));
                playerView.showController();
                return true;
            }
        }
        // Keys not consumed above, including all keys while the controller is fully visible, go to
        // the default dispatch.
        return super.dispatchKeyEvent(e);
    }

    @Override public final void onBackPressed() { finishWithResult(); }

    // Lifecycle

    @Override public final void onDestroy() {
        // Drops every pending post, including the tick tasks, before the player is released.
        uiHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override public final void onStop() {
        super.onStop();
        if (player != null) player.pause();
    }

    // Live has no controller or play key, so playback resumes on return.
    @Override public final void onRestart() {
        super.onRestart();
        if (live && player != null) player.play();
    }

    /** Detects surround audio (EAC3/AC3/DTS/multichannel) in the current audio format. */
    public static boolean hasSurroundAudio(PlayerActivity activity) {
        return hasSurroundAudio(activity.player == null ? null : activity.player.getAudioFormat());
    }

    /** Detects surround audio in the given audio format. */
    public static boolean hasSurroundAudio(Format format) {
        if (format == null) return false;
        String mime = format.sampleMimeType != null ? format.sampleMimeType : "";
        // These are substring checks on the sample MIME type, so "audio/eac3" also matches "ac3".
        // Any format with more than 2 channels counts as surround.
        return format.channelCount > 2 || mime.contains("ac3") || mime.contains("ac4") || mime.contains("dts") || mime.contains("true-hd") || mime.contains("eac3");
    }

    /** Switches to stereo mode and remembers the choice. */
    public static void switchToStereo(PlayerActivity activity) {
        if (activity.stereoMode || activity.player == null || activity.isFinishing()) return;
        activity.stereoMode = true;
        // This is persisted under the same key read in onCreate, so later sessions also start in
        // stereo.
        activity.getSharedPreferences("vzp_app", Context.MODE_PRIVATE).edit().putBoolean("stereo", true).apply();
        // The position must be read before loadMedia, because the rebuild releases the current
        // player.
        long pos = activity.live ? 0 : activity.player.getCurrentPosition();
        // Without clearing this, createPlayer would see the same type and keep the non-stereo
        // instance.
        activity.streamType = null;  // force createPlayer (mode change alone doesn't change the stream type)
        activity.loadMedia(false);  // rebuild the player in stereo mode
        // loadMedia(false) never applies the item's "start", so the old position is restored here.
        if (!activity.live && pos > 0) activity.player.seekTo(pos);
        activity.showMessage("Sound switched to stereo");
    }

}
