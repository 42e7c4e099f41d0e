/*
 * Launches the app's activities under Robolectric and prints what they show. Nothing is asserted,
 * so a run passes whatever the app does. main prints the HTML MainActivity loads. player and vlc
 * share play(): it serves a folder over a LocalServer, builds the data extra from a system
 * property with "$SERVER" replaced by the server's base URL, waits the full waitFor budget, prints
 * every non-empty TextView, then presses back and prints the returned result.
 */
package com.norvovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocalServer;

/**
 * Starts the app under Robolectric and prints what it shows (README: "Start").
 * -Ddata=PLAYLIST sets the players' "data" extra; "$SERVER" in it is the local stand-in server,
 * which serves -Dfolder=DIR (default: a folder with a 5 s clip.wav).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void main() {
        // Uses the launcher entry from the manifest, so the start is the same one a home screen
        // would make.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvovia.app");
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("MainActivity shows:\n" + shadowOf(a.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void player() throws Exception {
        play(PlayerActivity.class);
    }

    @Test
    public void vlc() throws Exception {
        play(VlcActivity.class);
    }

    static void play(Class<? extends Activity> type) throws Exception {
        String folder = System.getProperty("folder", "");
        // An empty value or one starting with "${" counts as not set, and a fresh temporary folder
        // is used instead.
        File root = folder.isEmpty() || folder.startsWith("${") ? Files.createTempDirectory("start").toFile() : new File(folder);
        if (folder.isEmpty() || folder.startsWith("${"))
            Files.write(new File(root, "clip.wav").toPath(), PlayerActivityTest.wav(5000));
        try (LocalServer server = new LocalServer(root)) {
            String data = System.getProperty("data", "");
            if (data.isEmpty() || data.startsWith("${"))
                data = "{\"items\":[{\"key\":\"movie:1\",\"title\":\"Clip\",\"url\":\"$SERVER/clip.wav\"}]}";
            // server.url("") is the base address, so "$SERVER/clip.wav" becomes that base followed
            // by the clip's path.
            Intent in = new Intent().putExtra("data", data.replace("$SERVER", server.url("")))
                    .putExtra("ua", System.getProperty("ua", "norvovia-start"));
            Activity a = Robolectric.buildActivity(type, in).setup().get();
            // The condition is always false, so all 600 rounds run and every launch gets the same
            // fixed time.
            PlayerActivityTest.waitFor(() -> false);
            StringBuilder shown = new StringBuilder();
            texts(a.getWindow().getDecorView(), shown);
            System.out.println(type.getSimpleName() + " shows:" + shown);
            // PlayerActivity ends on the back key's ACTION_UP and VlcActivity on its ACTION_DOWN,
            // so down then up covers both. Each send is skipped once the activity is finishing.
            if (!a.isFinishing()) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            if (!a.isFinishing()) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Null when the activity never set a result.
            Intent result = shadowOf(a).getResultIntent();
            System.out.println(type.getSimpleName() + " returns: " + (result == null ? null : result.getStringExtra("result")));
        }
    }

    /**
     * Walks the view tree depth-first. Each non-empty TextView is appended on its own indented
     * line, marked (hidden) unless it is VISIBLE.
     */
    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("\n  ").append(((TextView) v).getText()).append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
