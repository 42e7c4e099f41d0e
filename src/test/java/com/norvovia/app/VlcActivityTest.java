/*
 * Tests VlcActivity like PlayerActivityTest does, reusing its wav, playlist and waitFor helpers,
 * with a 60 s silent clip served by a LocalServer from a temporary folder. It covers resuming from
 * a start position, seeks built from key repeats, failure results carrying the reason passed from
 * the first player, live channel stepping after an error, pause and resume for live, and the
 * single restart allowed for a live stream that ends. start() always adds a fixed ua extra.
 */
package com.norvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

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
public class VlcActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        // 60,000 ms gives 960,000 data bytes, long enough for the seek steps to be measured.
        Files.write(new File(tmp.getRoot(), "clip.wav").toPath(), PlayerActivityTest.wav(60_000));
        server = new LocalServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    VlcActivity start(String data) {
        return Robolectric.buildActivity(VlcActivity.class,
                new Intent().putExtra("data", data).putExtra("ua", "TestAgent")).setup().get();
    }

    @Test
    public void vodPlaysResumesAndBackReturnsTheResult() throws Exception {
        JSONObject data = new JSONObject(PlayerActivityTest.playlist(false, 0, server.url("/clip.wav")));
        // start is given in seconds. 10 must put playback at 10,000 ms or later.
        data.getJSONArray("items").getJSONObject(0).put("start", 10);
        VlcActivity a = start(data.toString());
        assertEquals("Item 0", a.titleView.getText().toString());
        assertTrue(PlayerActivityTest.waitFor(() -> a.mediaPlayer.isPlaying() && a.mediaPlayer.getLength() > 0));
        // The progress bar is hidden once playback is under way.
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertTrue(a.mediaPlayer.getTime() >= 10_000);
        assertEquals(60_000, a.mediaPlayer.getLength());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        JSONObject r = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result"));
        assertEquals("k0", r.getString("key"));
        // The result reports times in seconds: a 60,000 ms length becomes dur 60.0.
        assertEquals(60.0, r.getDouble("dur"), 0.001);
        assertTrue(r.getDouble("pos") >= 10);
    }

    @Test
    public void seeksBuildOnePendingTargetKeptShortOfTheEndAndEndTheItem() throws Exception {
        VlcActivity a = start(PlayerActivityTest.playlist(false, 0, server.url("/clip.wav")));
        assertTrue(PlayerActivityTest.waitFor(() -> a.mediaPlayer.getLength() > 0));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // seekTarget is the pending position the key presses build on.
        long first = a.seekTarget;
        // One right press from near the start gives a target between 30,000 and 31,000 ms, which
        // is one step from the current time.
        assertTrue(first >= 30_000 && first < 31_000);
        // A repeat count of 12 on left is clamped at 0, not a negative target.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 12));
        assertEquals(0, a.seekTarget);
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 4));
        // Four right repeats are clamped to 58,000, which is 2,000 ms short of the 60,000 ms
        // length, so the item can still end normally.
        assertEquals(58_000, a.seekTarget);
        // From a target near the end the clip plays out, and the item finishes with ended set.
        assertTrue(PlayerActivityTest.waitFor(a::isFinishing));
        assertTrue(new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result")).getBoolean("ended"));
        // 3,725,000 ms is 1 h 2 min 5 s, written as "1:02:05". 65,000 ms has no hours and is
        // written as "1:05".
        assertEquals("1:02:05", VlcActivity.formatTime(3_725_000));
        assertEquals("1:05", VlcActivity.formatTime(65_000));
    }

    @Test
    public void errorFailsWithTheExoReasonUnlessLiveCanSurf() throws Exception {
        JSONObject data = new JSONObject(PlayerActivityTest.playlist(false, 0, server.url("/gone.ts")));
        // "exo" is the reason PlayerActivity passes at handover, and it is carried into the
        // failure text.
        data.put("exo", "IO_BAD_HTTP_STATUS");
        VlcActivity a = start(data.toString());
        assertTrue(PlayerActivityTest.waitFor(a::isFinishing));
        // A failing non-live item finishes, with the failure reported as the activity's tag
        // followed by the passed reason.
        assertEquals("VLC / IO_BAD_HTTP_STATUS",
                new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result")).getString("failed"));

        // A live list with two items does not finish on error. It records the reason and stays
        // open so the user can step to another channel.
        VlcActivity live = start(PlayerActivityTest.playlist(true, 0, server.url("/gone.ts"), server.url("/gone2.ts")));
        assertTrue(PlayerActivityTest.waitFor(() -> "VLC".equals(live.failedReason)));
        assertTrue(!live.isFinishing());
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // DPAD_UP moves from index 0 to 1 after the error.
        assertEquals(1, live.index);
    }

    @Test
    public void liveResumesOnReturn() throws Exception {
        ActivityController<VlcActivity> c = Robolectric.buildActivity(VlcActivity.class,
                new Intent().putExtra("data", PlayerActivityTest.playlist(true, 0, server.url("/clip.wav")))).setup();
        assertTrue(PlayerActivityTest.waitFor(() -> c.get().mediaPlayer.isPlaying()));
        c.pause().stop();
        // Stopping the activity pauses live playback.
        assertFalse(c.get().mediaPlayer.isPlaying());
        c.restart();
        // Restarting the activity resumes live playback without a key press.
        assertTrue(c.get().mediaPlayer.isPlaying());
    }

    @Test
    public void endedLiveStreamRestartsOnceThenFails() throws Exception {
        // 1000 zero bytes are not valid media, so the live item reaches its end almost at once.
        Files.write(new File(tmp.getRoot(), "live.ts").toPath(), new byte[1000]);
        VlcActivity a = start(PlayerActivityTest.playlist(true, 0, server.url("/live.ts")));
        // A set lastRestartTime shows the ended stream was restarted once before the failure.
        assertTrue(PlayerActivityTest.waitFor(() -> a.lastRestartTime > 0));
        assertTrue(PlayerActivityTest.waitFor(a::isFinishing));
        // On a second end the activity finishes with ENDED as the reason.
        assertEquals("VLC / ENDED",
                new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result")).getString("failed"));
    }
}
