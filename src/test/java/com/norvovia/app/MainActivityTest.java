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

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.norvovia.app", "com.norvovia.app.MainActivity");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher);
        return c.setup().get();
    }

    @Test
    public void startShowsTheUnofficialNoticeWithoutTheRightSignature() {
        MainActivity a = launch();
        String html = shadowOf(a.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Not the official app"));
        assertTrue(a.webView.getSettings().getUserAgentString().contains(" norvovia-app/1.0"));
        assertTrue(shadowOf(a.webView).getJavascriptInterface("VZPApp") instanceof JsBridge);
        assertNull(a.updater);
    }

    @Test
    public void remoteKeysReachThePage() {
        MainActivity a = launch();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        assertEquals("window.vzpKey&&vzpKey('red')", shadowOf(a.webView).getLastEvaluatedJavascript());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("window.vzpKey&&vzpKey('chdown')", shadowOf(a.webView).getLastEvaluatedJavascript());
        // a held key is sent once
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE, 1));
        assertEquals("window.vzpKey&&vzpKey('chdown')", shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void deepLinksOpenTheItemOrTheStartPage() {
        MainActivity a = launch();
        assertEquals("https://watch.tvportal.example/?open=movie%3A42",
                a.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("norvovia://open?k=movie:42"))));
        assertEquals("https://watch.tvportal.example/",
                a.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("norvovia://open?k=bad"))));
        assertNull(a.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/"))));
    }

    @Test
    public void onlyPortalLinksStayInside() {
        MainActivity a = launch();
        assertFalse(MainActivity.handleExternalUrl(a, "https://watch.tvportal.example/x"));
        assertFalse(MainActivity.handleExternalUrl(a, "data:text/html,x"));
        assertTrue(MainActivity.handleExternalUrl(a, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOffersExitThenExits() {
        MainActivity a = launch();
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
        UpdateManager.applyConfig(m, new org.json.JSONObject().put("start", "http://127.0.0.1:1/").put("orient", "any"));
        assertEquals("http://127.0.0.1:1/", a.getStartUrl());
        UpdateManager.applyConfig(m, new org.json.JSONObject().put("start", "ftp://x/"));
        assertEquals("https://watch.tvportal.example/", a.getStartUrl());
    }
}
