/*
 * Robolectric tests for publishing home items as TV preview programs. A content provider under the
 * android.media.tv authority records channel and preview_program rows in tables sorted by row id.
 * The leanback system feature is turned on so that MainActivity counts as running on a TV.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvovia.app.MainActivity;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TvProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvChannelTest {
    TvProviderStandIn provider;
    MainActivity activity;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(TvProviderStandIn.class, "android.media.tv");
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.software.leanback", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // homeItems is static, so it is reset between tests.
        DownloadStore.homeItems = "";
    }

    static String items() throws Exception {
        // Of the three items, the one without a key is expected to produce no program, which is
        // why two programs are counted.
        return new JSONArray()
                .put(new JSONObject().put("key", "movie:1").put("kind", "movie").put("title", "One").put("prog", 40))
                .put(new JSONObject().put("kind", "live").put("title", "No key"))
                .put(new JSONObject().put("key", "live:7").put("kind", "live").put("title", "Seven")
                        .put("img", "http://127.0.0.1:1/seven.png")).toString();
    }

    TreeMap<Long, ContentValues> programs() {
        return provider.table("preview_program");
    }

    @Test
    public void setHomePublishesTheItemsAsPreviewPrograms() throws Exception {
        assertTrue(activity.isTvDevice);
        new JsBridge(activity).setHome(items());
        // setHome publishes off the test thread, so the test polls until both programs exist.
        com.norvovia.app.PlayerActivityTest.waitFor(() -> programs().size() == 2);
        assertEquals(1, provider.table("channel").size());
        assertEquals(2, programs().size());
        ContentValues movie = programs().firstEntry().getValue();
        assertEquals("One", movie.getAsString("title"));
        assertEquals(0, (int) movie.getAsInteger("type"));
        // The prog value 40 becomes a last playback position of 40,000 milliseconds.
        assertEquals(40_000, (int) movie.getAsInteger("last_playback_position_millis"));
        // With no img, the poster falls back to the app's banner drawable.
        assertTrue(movie.getAsString("poster_art_uri").endsWith("/drawable/banner"));
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(movie.getAsString("intent_uri")));
        // The program's intent URI, opened as a view intent, resolves to the start URL with the
        // item key encoded as movie%3A1.
        assertEquals("https://watch.tvportal.example/?open=movie%3A1", activity.getUrlFromIntent(open));
        ContentValues live = programs().lastEntry().getValue();
        // A live item gets program type 6 and keeps its own image as the poster.
        assertEquals(6, (int) live.getAsInteger("type"));
        assertEquals("http://127.0.0.1:1/seven.png", live.getAsString("poster_art_uri"));
    }

    @Test
    public void secondPublishReusesTheChannelAndReplacesThePrograms() throws Exception {
        Context c = activity.getApplicationContext();
        DownloadStore.updatePreviewChannel(c, new JSONArray(items()));
        long channel = provider.table("channel").firstKey();
        long firstProgram = programs().firstKey();
        DownloadStore.updatePreviewChannel(c, new JSONArray(items()));
        assertEquals(1, provider.table("channel").size());
        assertEquals(channel, (long) provider.table("channel").firstKey());
        assertEquals(2, programs().size());
        // The channel row is reused, while the programs are replaced by new rows with higher ids.
        assertTrue(programs().firstKey() > firstProgram);
    }

    @Test
    public void channelIsRemovedWhenItsLogoFails() throws Exception {
        // With logos not writable, publishing throws an IOException, and the test expects that the
        // channel it had created is removed again.
        provider.logosWritable = false;
        try {
            DownloadStore.updatePreviewChannel(activity.getApplicationContext(), new JSONArray(items()));
            throw new AssertionError();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().startsWith("Failed to add logo"));
        }
        assertEquals(0, provider.table("channel").size());
    }
}
