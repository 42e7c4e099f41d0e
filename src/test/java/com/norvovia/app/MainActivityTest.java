/*
 * Tests MainActivity under Robolectric. Each test builds a freshly launched activity through
 * launch() and then checks one behaviour: the page the WebView loads, how remote keys become
 * JavaScript calls, how deep links and outside URLs are routed, the back-then-exit flow, how
 * update config is applied, which requests are served locally, how download status is pushed to
 * the page, and which prefetched pages are kept. A test that sets the static
 * DownloadStore.uiHelper clears it again at its end, so later tests do not see its helper.
 */
package com.norvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import app.media.JsBridge;
import app.media.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the create, start and resume steps, so callers get an activity whose WebView
     * has already loaded its first page.
     */
    static MainActivity launch() {
        // ACTION_MAIN with the LAUNCHER category and an explicit class name matches the intent a
        // home screen sends, so the activity takes its normal cold-start path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.norvovia.app", "com.norvovia.app.MainActivity");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher);
        return c.setup().get();
    }

    @Test
    public void startShowsTheUnofficialNoticeWithoutTheRightSignature() {
        MainActivity a = launch();
        // The shadow keeps the last HTML passed to loadDataWithBaseURL. Per the test name, a build
        // without the expected signing gets a local notice page and not the portal.
        String html = shadowOf(a.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Not the official app"));
        // The leading space shows the app tag is appended to the WebView's default user agent, not
        // set in its place.
        assertTrue(a.webView.getSettings().getUserAgentString().contains(" norvovia-app/1.0"));
        // The bridge must be registered under the exact name that page scripts call, or their
        // calls find nothing.
        assertTrue(shadowOf(a.webView).getJavascriptInterface("VZPApp") instanceof JsBridge);
        // No update manager is created on this notice path.
        assertNull(a.updater);
    }

    @Test
    public void remoteKeysReachThePage() {
        MainActivity a = launch();
        // A true return means the activity consumed the key. The key name goes into a call that is
        // guarded with &&, so a page that has not defined vzpKey gets nothing called.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        assertEquals("window.vzpKey&&vzpKey('red')", shadowOf(a.webView).getLastEvaluatedJavascript());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("window.vzpKey&&vzpKey('chdown')", shadowOf(a.webView).getLastEvaluatedJavascript());
        // a held key is sent once
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE, 1));
        // The last key had a repeat count of 1, which marks an auto-repeat from a held key.
        // Because it was not forwarded, the last evaluated script is still the earlier
        // channel-down call.
        assertEquals("window.vzpKey&&vzpKey('chdown')", shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void deepLinksOpenTheItemOrTheStartPage() {
        MainActivity a = launch();
        // The k value is URL-encoded into the portal's open parameter, so the colon in movie:42
        // becomes %3A.
        assertEquals("https://watch.tvportal.example/?open=movie%3A42",
                a.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("norvovia://open?k=movie:42"))));
        // A k value without the expected shape still opens the app, falling back to the plain
        // start page.
        assertEquals("https://watch.tvportal.example/",
                a.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("norvovia://open?k=bad"))));
        // A URL that does not use the app's own scheme is not treated as a deep link, and null is
        // returned.
        assertNull(a.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/"))));
    }

    @Test
    public void onlyPortalLinksStayInside() {
        MainActivity a = launch();
        // A false result means the WebView keeps the URL, as it does for portal pages and inline
        // data: URLs. A true result means the app started another activity with the URL as its
        // data.
        assertFalse(MainActivity.handleExternalUrl(a, "https://watch.tvportal.example/x"));
        assertFalse(MainActivity.handleExternalUrl(a, "data:text/html,x"));
        assertTrue(MainActivity.handleExternalUrl(a, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(a).getNextStartedActivity().getDataString());
        // an intent link may not name the component or selector that it starts
        assertTrue(MainActivity.handleExternalUrl(a, "intent:#Intent;component=com.norvovia.app/.PlayerActivity;"
                + "SEL;component=com.norvovia.app/.VlcActivity;end"));
        // getNextStartedActivity removes the intent from the shadow's queue, so this reads the
        // intent: link's start and not the earlier plain URL's.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void backOffersExitThenExits() {
        MainActivity a = launch();
        // The handler receives the page's answer to a back press as a string. The first "0" only
        // offers to exit, and the second finishes, so some state must survive between the two
        // calls.
        app.media.JsResultHandler back = new app.media.JsResultHandler(a, 1);
        back.onReceiveValue("0");
        assertFalse(a.isFinishing());
        back.onReceiveValue("0");
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateConfigKeepsOnlyHttpStartUrls() throws Exception {
        MainActivity a = launch();
        UpdateManager m = new UpdateManager(a);
        // The config JSON is applied straight to the activity. An http start URL replaces the
        // start page.
        UpdateManager.applyConfig(m, new org.json.JSONObject().put("start", "http://127.0.0.1:1/").put("orient", "any"));
        assertEquals("http://127.0.0.1:1/", a.getStartUrl());
        // A scheme other than http or https is refused, and the start URL falls back to the
        // built-in portal address rather than keeping the earlier value.
        UpdateManager.applyConfig(m, new org.json.JSONObject().put("start", "ftp://x/"));
        assertEquals("https://watch.tvportal.example/", a.getStartUrl());
    }

    /**
     * Implements only the methods WebResourceRequest declares: always a GET with no headers, no
     * redirect and no gesture. mainFrame decides whether the client treats the request as a page
     * load or as a subresource.
     */
    static android.webkit.WebResourceRequest get(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * Reads the whole response stream as UTF-8. It throws if interception returned null, so it is
     * only used where a local answer is expected.
     */
    static String body(android.webkit.WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void startPageAndPlayerScriptsAreServedLocally() throws Exception {
        MainActivity a = launch();
        app.media.CustomWebViewClient client = new app.media.CustomWebViewClient(a);
        // Pinned versions of the player scripts are answered from bundled copies. More than
        // 100,000 characters shows the full script body is returned.
        assertTrue(body(client.shouldInterceptRequest(a.webView, get(
                "https://cdn.jsdelivr.net/npm/hls.js@1.5.15/dist/hls.min.js", false))).length() > 100_000);
        assertTrue(body(client.shouldInterceptRequest(a.webView, get(
                "https://cdn.jsdelivr.net/npm/mpegts.js@1.7.3/dist/mpegts.js", false))).contains("mpegts"));
        // A different version of the same script gets null, which lets the WebView fetch it from
        // the network.
        assertNull(client.shouldInterceptRequest(a.webView, get("https://cdn.jsdelivr.net/npm/hls.js@1.6.0/dist/hls.min.js", false)));
        // A main-frame load of the portal root gets a local start page, which refers to the bridge
        // name.
        assertTrue(body(client.shouldInterceptRequest(a.webView, get("https://watch.tvportal.example/", true))).contains("VZPApp"));
        java.io.File page = new java.io.File(a.getFilesDir(), "player.html");
        // A player.html in the files directory takes over as the local page. It is padded past
        // 60,000 characters.
        java.nio.file.Files.write(page.toPath(), ("<html>" + "x".repeat(60_000) + "</html>").getBytes());
        assertTrue(body(client.shouldInterceptRequest(a.webView, get("https://watch.tvportal.example/index.html", true))).contains("xxx"));
        // Any other portal path is not intercepted.
        assertNull(client.shouldInterceptRequest(a.webView, get("https://watch.tvportal.example/other", true)));
        // a new app version drops the downloaded page copy
        new app.util.CacheWarmupTask(a, "9.9", 4, false).run();
        // run() is called directly, so the deletion for a different version string happens on this
        // thread before the check.
        assertFalse(page.exists());
    }

    @Test
    public void downloadStatusIsHandedToThePage() {
        MainActivity a = launch();
        // PlayerControl2 bound to this activity is the helper that forwards download status to the
        // page.
        app.media.DownloadStore.uiHelper = new app.media.PlayerControl2(a, 0);
        app.media.DownloadStore.notifyProgress(a, true);
        // The status is posted to the main looper, so it must be idled before the script can be
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The argument is a JSON string literal whose content is itself JSON starting with an
        // items key, which is why the quotes are escaped twice.
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().startsWith("window.vzpDl&&vzpDl(\"{\\\"items\\\""));
        // Reset so the static helper does not outlive this activity into other tests.
        app.media.DownloadStore.uiHelper = null;
    }

    @Test
    public void prefetchKeepsOnlyACompleteLargePage() throws Exception {
        MainActivity a = launch();
        // Three pages are served from a temporary folder: a tiny complete page, a large page
        // without its closing tag, and a large complete page.
        java.io.File dir = java.nio.file.Files.createTempDirectory("pages").toFile();
        java.nio.file.Files.write(new java.io.File(dir, "small.html").toPath(), "<html></html>".getBytes());
        java.nio.file.Files.write(new java.io.File(dir, "cut.html").toPath(), ("<html>" + "x".repeat(120_000)).getBytes());
        java.nio.file.Files.write(new java.io.File(dir, "big.html").toPath(), ("<html>" + "x".repeat(120_000) + "</html>").getBytes());
        java.io.File page = new java.io.File(a.getFilesDir(), "player.html");
        try (stubs.LocalServer server = new stubs.LocalServer(dir)) {
            // Order matters. small and cut run while no copy exists yet, so a false result for
            // them is not hidden by an earlier successful save.
            for (String name : new String[]{"small", "cut", "big"}) {
                app.media.ImageCache.prefetch(a, server.url("/" + name + ".html"), true);
                // prefetch runs off the main thread, and the static prefetching flag clears when
                // it finishes.
                PlayerActivityTest.waitFor(() -> !app.media.ImageCache.prefetching);
                // Only big is kept, so a page must be both large and end with its closing html tag
                // to be saved as player.html.
                assertEquals(name.equals("big"), page.exists());
            }
        }
    }
}
