/*
 * Robolectric tests that drive downloads through JsBridge, DownloadStore and DlService against a
 * local HTTP server. The server serves a 300,000-byte movie and an SRT subtitle from a temporary
 * folder. Entries are found through the short hash of their key, which also serves as the id the
 * bridge uses for pause and resume.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvovia.app.DlService;
import com.norvovia.app.MainActivity;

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

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalServer server;
    JsBridge bridge;
    Context app;

    @Before
    public void setUp() throws Exception {
        // DownloadStore keeps its index and stop flag in static fields, which outlive a single
        // test, so each test resets them to start with an empty queue.
        DownloadStore.downloadIndex = null;
        DownloadStore.stopRequested = false;
        byte[] movie = new byte[300_000];
        // The byte pattern repeats 0 to 255, so a download that lands bytes at the wrong offset
        // fails the byte-for-byte comparison.
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) i;
        Files.write(tmp.getRoot().toPath().resolve("movie.mp4"), movie);
        Files.write(tmp.getRoot().toPath().resolve("movie.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
        server = new LocalServer(tmp.getRoot());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = new JsBridge(a);
        app = a.getApplicationContext();
    }

    @After
    public void tearDown() {
        server.close();
    }

    JSONObject entry(String key) {
        return DownloadStore.findIndexEntry(DownloadStore.shortHash(key));
    }

    @Test
    public void addedDownloadRunsThroughTheServiceToDone() throws Exception {
        // The movie URL goes through a redirect, so the finished file proves the redirect was
        // followed; the subtitle is fetched as part of the same entry.
        assertEquals("ok", bridge.dlAdd(new JSONObject().put("key", "movie:1").put("name", "One")
                .put("url", server.url("/redirect?to=/movie.mp4")).put("ua", "TestAgent")
                .put("subUrl", server.url("/movie.srt")).toString()));
        DlService svc = Robolectric.buildService(DlService.class).create().get();
        // The service is started by hand and the test waits up to 20 seconds for its worker. join
        // also returns on timeout, and then the state assertion fails.
        svc.onStartCommand(null, 0, 1);
        svc.worker.join(20000);
        JSONObject it = entry("movie:1");
        assertEquals("done", it.getString("state"));
        assertEquals(300_000, new File(it.getString("file")).length());
        assertTrue(new File(it.getString("subFile")).exists());
        JSONObject item = new JSONObject(bridge.dlList()).getJSONArray("items").getJSONObject(0);
        assertEquals(it.getString("id"), item.getString("id"));
        assertEquals(it.getString("file"), item.getString("file"));
        // The finished download counts toward the day's total reported by dlList.
        assertEquals(1, new JSONObject(bridge.dlList()).getInt("today"));
    }

    @Test
    public void addAnswersErrExistsAndLimit() throws Exception {
        // A non-HTTP scheme and a missing key are both refused with "err" before anything is
        // queued.
        assertEquals("err", bridge.dlAdd(new JSONObject().put("key", "a").put("url", "ftp://x/").toString()));
        assertEquals("err", bridge.dlAdd(new JSONObject().put("url", server.url("/movie.mp4")).toString()));
        String a = new JSONObject().put("key", "a").put("url", server.url("/movie.mp4")).toString();
        assertEquals("ok", bridge.dlAdd(a));
        assertEquals("exists", bridge.dlAdd(a));
        // Keys b and c are accepted but d is refused, so the queue takes at most three waiting
        // entries here.
        assertEquals("ok", bridge.dlAdd(a.replace("\"a\"", "\"b\"")));
        assertEquals("ok", bridge.dlAdd(a.replace("\"a\"", "\"c\"")));
        assertEquals("limit", bridge.dlAdd(a.replace("\"a\"", "\"d\"")));
    }

    @Test
    public void partFileResumesWithRange() throws Exception {
        bridge.dlAdd(new JSONObject().put("key", "r").put("url", server.url("/movie.mp4")).toString());
        JSONObject it = entry("r");
        byte[] head = java.util.Arrays.copyOf(Files.readAllBytes(tmp.getRoot().toPath().resolve("movie.mp4")), 1000);
        // A 1000-byte head saved as the .part file stands for an interrupted download, which
        // downloadItem must continue so the result equals the source exactly.
        Files.write(new File(it.getString("file") + ".part").toPath(), head);
        DownloadStore.downloadItem(app, it, null);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(tmp.getRoot().toPath().resolve("movie.mp4")),
                Files.readAllBytes(new File(it.getString("file")).toPath())));
    }

    @Test
    public void notFoundEndsInErrorAndPauseStops() throws Exception {
        bridge.dlAdd(new JSONObject().put("key", "x").put("url", server.url("/missing.mp4")).toString());
        // runQueue runs on the test thread, so the 404 state is set by the time it returns.
        DownloadStore.runQueue(app, null);
        assertEquals("err", entry("x").getString("state"));
        assertEquals("HTTP 404", entry("x").getString("err"));
        bridge.dlAdd(new JSONObject().put("key", "p").put("url", server.url("/movie.mp4")).toString());
        // Pausing moves an entry to paused, and resuming sends it back to queued, not straight to
        // running.
        bridge.dlPause(DownloadStore.shortHash("p"));
        assertEquals("paused", entry("p").getString("state"));
        bridge.dlResume(DownloadStore.shortHash("p"));
        assertEquals("queued", entry("p").getString("state"));
    }
}
