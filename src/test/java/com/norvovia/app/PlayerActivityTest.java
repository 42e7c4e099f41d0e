/*
 * Tests PlayerActivity, including its handover to VlcActivity, against real files served by a
 * LocalServer from a temporary folder. Each test passes a JSON playlist in the data extra. wav()
 * writes a silent clip so the player decodes real media, and waitFor() advances Robolectric's main
 * looper while the player's own threads do real network and decoding work. The activity reports
 * back through a JSON string in the result intent's "result" extra. The static helpers here are
 * also used by MainActivityTest, VlcActivityTest and Start.
 */
package com.norvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files written in one test
     * are not seen by the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created in setUp over the temporary folder and closed in tearDown. url(path) gives an
     * address for a file in that folder.
     */
    LocalServer server;

    /** One second of silence as 8 kHz 16-bit mono WAV. */
    public static byte[] wav(int ms) {
        // At 8000 samples per second and 2 bytes per sample there are 16 bytes per millisecond, so
        // wav(1000) gives 16,000 data bytes after the header.
        int data = 16 * ms;
        // The canonical PCM WAV header is 44 bytes, and its numbers are stored little-endian as
        // the format requires.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The fields in order are: RIFF size (36 plus data), fmt chunk size 16, format 1 for PCM,
        // 1 channel, 8000 Hz, byte rate 16000, block align 2, 16 bits per sample, then the data
        // size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        // The buffer was allocated to the exact size, and its sample bytes are left at zero, which
        // is silence.
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        Files.write(new File(tmp.getRoot(), "clip.wav").toPath(), wav(1000));
        server = new LocalServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Items get keys k0, k1 and so on, and titles Item 0, Item 1 and so on. index is not checked
     * against the item count; one test passes 9 for three items.
     */
    public static String playlist(boolean live, int index, String... urls) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < urls.length; i++)
            items.put(new JSONObject().put("key", "k" + i).put("title", "Item " + i).put("url", urls[i]));
        return new JSONObject().put("items", items).put("index", index).put("live", live).toString();
    }

    public static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // 600 tries means about 30 s of looper time and at least 12 s of real sleeping before
        // giving up.
        return waitFor(600, done);
    }

    /** Runs the main looper 50 ms at a time, up to the given number of tries, until done. */
    public static boolean waitFor(int tries, java.util.function.BooleanSupplier done) throws Exception {
        // The condition is checked before each round. idleFor moves the virtual clock and runs due
        // tasks, and the real sleep lets background threads make progress.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final check, so a condition that became true during the last round still counts.
        return done.getAsBoolean();
    }

    @Test
    public void vodPlaysToTheEndAndReturnsTheResult() throws Exception {
        Intent in = new Intent().putExtra("data", playlist(false, 0, server.url("/clip.wav")));
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
        // The toast shows the current item's title as soon as playback starts.
        assertEquals("Item 0", a.toastView.getText().toString());
        // A non-live item that plays to its end finishes the activity.
        boolean done = waitFor(a::isFinishing);
        // The failure message carries the player's state and error to show why playback never
        // ended.
        assertTrue("state " + a.player.getPlaybackState() + " " + a.player.getPlayerError(), done);
        JSONObject r = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result"));
        assertEquals("k0", r.getString("key"));
        assertTrue(r.getBoolean("ended"));
    }

    @Test
    public void emptyOrBadDataFinishesAtOnce() throws Exception {
        // An empty items array and input that is not JSON both finish the activity during setup.
        Intent in = new Intent().putExtra("data", "{\"items\":[]}");
        assertTrue(Robolectric.buildActivity(PlayerActivity.class, in).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("data", "x")).setup().get().isFinishing());
    }

    @Test
    public void liveSurfsWithWrapAndBackReturnsTheKey() throws Exception {
        Intent in = new Intent().putExtra("data", playlist(true, 9, server.url("/a.ts"), server.url("/b.ts"), server.url("/c.ts")));
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, in).setup();
        PlayerActivity a = c.get();
        // The requested index 9 is clamped to the last item, 2, rather than wrapped; wrapping
        // would give 9 mod 3 = 0.
        assertEquals(2, a.index);
        // DPAD_DOWN steps forward and wraps from 2 to 0. CHANNEL_UP steps back and wraps from 0 to
        // 2.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(0, a.index);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(2, a.index);
        // leaving and coming back plays on: live has no play key
        c.pause().stop();
        // Stopping the activity clears play-when-ready, so live playback pauses while the activity
        // is hidden.
        assertFalse(a.player.getPlayWhenReady());
        c.restart();
        assertTrue(a.player.getPlayWhenReady());
        // For live, the back key's ACTION_UP alone ends the activity. The result reports the
        // current item's key and live true.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        JSONObject r = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result"));
        assertEquals("k2", r.getString("key"));
        assertTrue(r.getBoolean("live"));
    }

    @Test
    public void errorsReconnectTwiceThenSwitchFormatThenHandOverToVlc() throws Exception {
        Intent in = new Intent().putExtra("data", playlist(false, 0, server.url("/gone.ts")));
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
        // The first two errors are counted as reconnects.
        PlayerActivity.handlePlaybackError(a, "X");
        PlayerActivity.handlePlaybackError(a, "X");
        assertEquals(2, a.reconnectAttempts);
        // The third error switches the item's URL from .ts to .m3u8 in place and marks
        // formatSwitched.
        PlayerActivity.handlePlaybackError(a, "X");
        assertTrue(a.formatSwitched);
        assertEquals(server.url("/gone.m3u8"), a.items.getJSONObject(0).getString("url"));
        // The counter is set back to 2 to reach the point where reconnects are used up and the
        // format has already been switched.
        a.reconnectAttempts = 2;
        PlayerActivity.handlePlaybackError(a, "IO_BAD_HTTP_STATUS");
        // The next error starts VlcActivity, passing the error reason as "exo" in the data JSON,
        // and finishes this activity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VlcActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("IO_BAD_HTTP_STATUS", new JSONObject(next.getStringExtra("data")).getString("exo"));
        assertTrue(a.isFinishing());
    }

    /**
     * The arguments are: cause, renderer name, renderer index, the raw audio format with the given
     * channel count, format support, not recoverable, and the audio-track write failure code.
     */
    static ExoPlaybackException audioOutputError(int channels) {
        Format format = new Format.Builder().setSampleMimeType("audio/raw").setChannelCount(channels).build();
        return ExoPlaybackException.createForRenderer(new Exception(), "audio", 1, format, C.FORMAT_HANDLED, false,
                PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED);
    }

    @Test
    public void audioOutputErrorOnSurroundSwitchesToStereoElseReconnects() throws Exception {
        // Live, so that the clip's end does not finish the activity.
        Intent in = new Intent().putExtra("data", playlist(true, 0, server.url("/clip.wav")));
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
        // With 2 channels the error takes the normal reconnect path, shown as the first of two
        // attempts.
        a.playerListener.onPlayerError(audioOutputError(2));
        assertEquals("Reconnecting\u2026 (1/2)", a.toastView.getText().toString());
        // With 6 channels the same error stores a stereo preference and says so, instead of
        // reconnecting.
        a.playerListener.onPlayerError(audioOutputError(6));
        // Runs any work posted to the main looper before the preference and toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSharedPreferences("vzp_app", 0).getBoolean("stereo", false));
        assertEquals("Sound switched to stereo", a.toastView.getText().toString());
    }

    @Test
    public void stalledLiveStreamReloadsOnceThenReconnects() throws Exception {
        // The accept thread adds sockets while the test thread reads them, so a copy-on-write list
        // avoids concurrent modification.
        List<Socket> held = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, bound to loopback only. Connections are accepted but never
        // answered, so the stream stalls.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // accept() throws when try-with-resources closes the server socket, which ends this
            // thread.
            new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            Intent in = new Intent().putExtra("data", playlist(true, 0, "http://127.0.0.1:" + silent.getLocalPort() + "/live.ts"));
            PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
            // Up to 1500 rounds, because a stall has to be detected in real time.
            assertTrue(waitFor(1500, () -> "Reconnecting\u2026 (1/2)".equals(a.toastView.getText().toString())));
            // Two held connections show the stream was opened twice, the first load plus one
            // reload, before the first reconnect.
            assertEquals(2, held.size());
            // Closing the held sockets ends the player's blocked reads.
            for (Socket s : held) s.close();
        }
    }

    @Test
    public void bufferingShowsTheHintAndReadyHidesIt() throws Exception {
        Intent in = new Intent().putExtra("data", playlist(true, 0, server.url("/a.ts")));
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
        // The listener is called directly. The test idles the looper before checking the shown
        // hint but not before checking the hidden one, so hiding must take effect at once.
        a.playerListener.onPlaybackStateChanged(androidx.media3.common.Player.STATE_BUFFERING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, a.hintView.getVisibility());
        a.playerListener.onPlaybackStateChanged(androidx.media3.common.Player.STATE_READY);
        assertEquals(android.view.View.GONE, a.hintView.getVisibility());
    }
}
