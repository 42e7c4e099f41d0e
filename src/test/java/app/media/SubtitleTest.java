/*
 * Robolectric tests for subtitle search and loading in both the VLC-based player and the built-in
 * player. A local server serves a WAV clip and a WebVTT file under subs/FR, and its /subs URL acts
 * as the subtitle API. payload takes PlayerActivityTest's playlist for the clip and adds a sub
 * object holding the API URL, a device id, the languages FR and EN, the automatic language fr and
 * the title's name and type. Each test then checks what the player found, showed or reported.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.norvovia.app.PlayerActivityTest;
import com.norvovia.app.VlcActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        Files.write(new File(tmp.getRoot(), "clip.wav").toPath(), PlayerActivityTest.wav(60_000));
        new File(tmp.getRoot(), "subs/FR").mkdirs();
        Files.write(new File(tmp.getRoot(), "subs/FR/Big.Movie.2020.vtt").toPath(),
                "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nBonjour tout le monde\n".getBytes());
        server = new LocalServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    String payload(String dev) throws Exception {
        JSONObject data = new JSONObject(PlayerActivityTest.playlist(false, 0, server.url("/clip.wav")));
        return data.put("sub", new JSONObject().put("api", server.url("/subs")).put("dev", dev).put("langs", "FR,EN")
                .put("autoLang", "fr").put("", new JSONObject().put("name", "big movie").put("type", "movie"))).toString();
    }

    @Test
    public void payloadBecomesTheConfigAndUrlsCarryIt() throws Exception {
        SubtitleConfig c = DownloadStore.parseSubConfig(new JSONObject(payload("d1")));
        assertTrue(c.canSearch());
        // The name is percent-encoded (a space becomes %20), and langs carries only the requested
        // language in upper case, not the whole FR,EN list.
        assertTrue(c.buildSearchUrl("fr").startsWith(server.url("/subs") + "?a=search&name=big%20movie&type=movie&langs=FR&dev=d1"));
        // The file path is encoded as one query value, so its slash becomes %2F.
        assertTrue(c.buildDownloadUrl("FR/x.vtt", "fr").startsWith(server.url("/subs") + "?a=get&u=FR%2Fx.vtt&lang=fr&dev=d1"));
        assertEquals("Fran\u00e7ais", DownloadStore.languageDisplayName("FR"));
    }

    @Test
    public void vlcAutoSearchLoadsTheFoundSubtitleAndTheMenuOffersIt() throws Exception {
        VlcActivity a = Robolectric.buildActivity(VlcActivity.class, new Intent().putExtra("data", payload("d1"))).setup().get();
        // Waits until the automatic search for fr has found a subtitle, downloaded it and attached
        // it to the player as a slave.
        assertTrue(PlayerActivityTest.waitFor(() -> !a.mediaPlayer.slaves.isEmpty() && a.subtitleUrl != null));
        assertEquals("FR/Big.Movie.2020.vtt", a.subtitleUrl);
        // The slave is a local copy of the downloaded file, so its text must contain the French
        // cue.
        assertTrue(new String(Files.readAllBytes(new File(a.mediaPlayer.slaves.get(0).getPath()).toPath())).contains("Bonjour"));
        a.showSubtitleMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // The assertions fix the menu order: French at position 1, the other-language choice at 3
        // and the retry choice at 4. Position 0 turns subtitles off, as the click below shows.
        assertEquals("Fran\u00e7ais", list.getAdapter().getItem(1));
        assertEquals("Other language\u2026", list.getAdapter().getItem(3));
        assertEquals("Wrong subtitle? Try another", list.getAdapter().getItem(4));
        shadowOf(list).performItemClick(0);
        // Turning subtitles off sets the VLC subtitle track to -1 and raises the subtitleOff flag.
        assertEquals(-1, a.mediaPlayer.spuTrack);
        assertTrue(a.subtitleOff);
    }

    @Test
    public void searchRepliesDecideTheMessage() throws Exception {
        VlcActivity a = Robolectric.buildActivity(VlcActivity.class, new Intent().putExtra("data", payload(""))).setup().get();
        SubtitleConfig noKey = a.subtitleSettings;
        // With this payload's device id, the search is expected to end in the service-down
        // message. run is called directly and the toast comes later, so the test waits for it.
        new SubtitleSearchTask(0, noKey, a.subtitleCallback, a.subtitleState, a, "fr").run();
        PlayerActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(noKey.msgServiceDown, ShadowToast.getTextOfLatestToast());
        noKey.deviceId = "d1";
        new SubtitleSearchTask(0, noKey, a.subtitleCallback, a.subtitleState, a, "en").run();
        // Waits for a toast different from the first one, because the earlier toast is still the
        // latest until the second search answers.
        PlayerActivityTest.waitFor(() -> !noKey.msgServiceDown.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("English: " + noKey.msgNoResults, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void builtInPlayerSearchesAfterStartAndReportsTheChoice() throws Exception {
        // A larger clip than the one from setUp, so playback lasts long enough for the search to
        // finish.
        Files.write(new File(tmp.getRoot(), "clip.wav").toPath(), PlayerActivityTest.wav(600_000));
        com.norvovia.app.PlayerActivity a = Robolectric.buildActivity(com.norvovia.app.PlayerActivity.class,
                new Intent().putExtra("data", payload("d1"))).setup().get();
        a.player.pause(); // the clip plays faster than real time here, and its end would finish the activity first
        boolean ok = PlayerActivityTest.waitFor(() -> a.subtitleUrl != null);
        // The failure message prints the activity's finishing, failure and end state, which shows
        // why no subtitle arrived.
        assertTrue(a.isFinishing() + " " + a.failReason + " " + a.ended + " " + a.reconnectAttempts, ok);
        assertEquals("FR/Big.Movie.2020.vtt", a.subtitleUrl);
        // The size and colour codes set here come back as subSz and subCol in the result, next to
        // the chosen URL and language.
        new PlayerHostCallbacks(a).setStyle("l", "y");
        a.finishWithResult();
        JSONObject r = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result"));
        assertEquals("FR/Big.Movie.2020.vtt", r.getString("subU"));
        assertEquals("fr", r.getString("subL"));
        assertEquals("l", r.getString("subSz"));
        assertEquals("y", r.getString("subCol"));
    }
}
