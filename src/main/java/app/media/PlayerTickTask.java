/*
 * Runnable for timed PlayerActivity work, its mode picking the job: 0 is a repeating 2-second
 * health check, 1 hides the toast, 2 starts a subtitle search, 3 reloads media, and any other mode
 * shows a slow-loading hint every second. The health check keeps its samples in the activity's
 * fields (jumpCheckPosition, positionJumps, lastTickPosition, lastTickBuffered, stallStartMs,
 * retryCount), so state carries over between ticks. Mode 0 and the default mode repost themselves
 * on uiHandler after each run.
 */
package app.media;

import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import com.norvovia.app.PlayerActivity;

import java.util.Locale;

public final class PlayerTickTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerTickTask(PlayerActivity instance, int i) {
        this.mode = i;
        this.activity = instance;
    }

    @Override
    public void run() {
        PlayerActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // position running ahead of wall-clock time three ticks in a row: fall back to stereo
                if (activity.player != null && !activity.stereoMode && activity.player.isPlaying() && PlayerActivity.hasSurroundAudio(activity)) {
                    long pos = activity.player.getCurrentPosition();
                    long now = System.currentTimeMillis();
                    // A previous sample is needed (jumpCheckPosition >= 0), and a clock that did not
                    // move forward skips the check.
                    if (activity.jumpCheckPosition >= 0 && now > activity.jumpCheckTime) {
                        long skipped = pos - activity.jumpCheckPosition;
                        // Progress over 1.5 times the elapsed time counts as a jump, e.g. 2000 ms
                        // elapsed allows 3000 ms, so 3500 ms raises the count while any normal
                        // tick resets it to 0.
                        activity.positionJumps = skipped > ((now - activity.jumpCheckTime) * 3) / 2 ? activity.positionJumps + 1 : 0;
                    }
                    // The sample is stored on every tick, even the first, so the next tick can
                    // compare.
                    activity.jumpCheckPosition = pos;
                    activity.jumpCheckTime = now;
                    // Three consecutive jumping ticks, about six seconds at the 2 s interval,
                    // trigger the switch.
                    if (activity.positionJumps >= 3) {
                        PlayerActivity.switchToStereo(activity);
                    }
                } else {
                    // In stereo, when not playing or without surround audio, sampling starts over
                    // on the next tick.
                    activity.jumpCheckPosition = -1L;
                    activity.positionJumps = 0;
                }
                // no progress and no buffering for over 6 s: retry once, then report the stall
                if (activity.player != null && activity.live && activity.player.getPlayWhenReady() && activity.failReason == null) {
                    // Only live streams set to play with no recorded failure reach here; each tick
                    // compares against the previous tick's position and buffered duration.
                    long pos = activity.player.getCurrentPosition();
                    long bufferedPos = activity.player.getTotalBufferedDuration();
                    boolean posAdvanced = pos != activity.lastTickPosition;
                    // lastTickBuffered below 0 means no earlier sample, so buffer growth cannot
                    // count on the first tick.
                    boolean bufferedAhead = activity.lastTickBuffered >= 0 && bufferedPos > activity.lastTickBuffered;
                    activity.lastTickPosition = pos;
                    activity.lastTickBuffered = bufferedPos;
                    // An idle player is never treated as a stall.
                    if (!posAdvanced && !bufferedAhead && activity.player.getPlaybackState() != Player.STATE_IDLE) {
                        // The first stalled tick only starts the clock; with 2 s ticks, 6000 ms at
                        // the fourth is not over the limit, so action usually comes at the fifth,
                        // about 8 s in.
                        if (activity.stallStartMs == 0) {
                            activity.stallStartMs = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - activity.stallStartMs > 6000) {
                            activity.stallStartMs = 0;
                            int i = activity.retryCount;
                            activity.retryCount = i + 1;
                            // retryCount 0 means a first stall: seekable items restart at the
                            // default position and prepare again, others are reloaded; a second
                            // stall with no position progress in between reports STUCK.
                            if (i == 0) {
                                if (activity.player.isCurrentMediaItemSeekable()) {
                                    activity.player.seekToDefaultPosition();
                                    activity.player.prepare();
                                } else {
                                    activity.loadMedia(false);
                                    // loadMedia clears lastTickPosition: the reloaded start is no progress
                                    activity.lastTickPosition = activity.player.getCurrentPosition();
                                }
                            } else {
                                activity.retryCount = 0;
                                PlayerActivity.handlePlaybackError(activity, "STUCK");
                            }
                        }
                    } else {
                        // Any progress or buffer growth ends the stall timer, but only real
                        // position progress clears the retry count.
                        activity.stallStartMs = 0;
                        if (posAdvanced) {
                            activity.retryCount = 0;
                        }
                    }
                }
                activity.uiHandler.postDelayed(this, 2000);
                return;
            case 1:
                activity.toastView.setVisibility(View.GONE);
                return;
            case 2:
                // Searches only if the activity is still alive and has neither a subtitle URL nor
                // subtitles disabled; PlayerControl2 in mode 1 is passed as the callback.
                if (!activity.isFinishing() && activity.subtitleUrl == null && !activity.subtitlesDisabled) {
                    SubtitleConfig config = activity.subtitleConfig;
                    PlayerControl2 callback = new PlayerControl2(activity, 1);
                    DownloadStore.startSearch(
                            0,
                            config,
                            callback,
                            activity.subtitleState,
                            activity,
                            config.altTitle);
                    return;
                }
                return;
            case 3:
                activity.loadMedia(false);
                return;
            default:
                // Bandwidth estimate in bit/s; 0 or less means no estimate and the rate text is
                // left out.
                long bandwidth = DefaultBandwidthMeter.getSingletonInstance(activity).getBitrateEstimate();
                String rate = bandwidth > 0 ? String.format(Locale.US, " (%.1f Mbit/s)", bandwidth / 1e6) : "";
                String lang = Locale.getDefault().getLanguage();
                String message;
                // Below 1.5 Mbit/s the message blames the connection and appends the rate, e.g.
                // 1200000 gives " (1.2 Mbit/s)"; otherwise, including no estimate, it blames the
                // server.
                if (bandwidth > 0 && bandwidth < 1500000) {
                    // The device language picks German, French or Arabic text, English otherwise.
                    String waiting = "de".equals(lang) ? "Langsame Verbindung – warte auf dein Internet…"
                        : "fr".equals(lang) ? "Connexion lente – en attente de votre internet…"
                        : "ar".equals(lang) ? "اتصال بطيء — في انتظار الإنترنت…"
                        : "Slow connection — waiting for your internet…";
                    message = waiting + rate;
                } else {
                    message = "de".equals(lang) ? "Lädt… der Server antwortet langsam"
                        : "fr".equals(lang) ? "Chargement… le serveur met du temps à répondre"
                        : "ar".equals(lang) ? "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026 \u0627\u0644\u062e\u0627\u062f\u0645 \u0628\u0637\u064a\u0621 \u0641\u064a \u0627\u0644\u0631\u062f"
                        : "Loading… the server is slow to answer";
                }
                activity.hintView.setText(message);
                activity.hintView.setVisibility(View.VISIBLE);
                // Reposts every second so the estimate and message stay current while the hint is
                // shown.
                activity.uiHandler.postDelayed(this, 1000);
                return;
        }
    }
}
