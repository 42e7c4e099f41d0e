/*
 * Hosts a web player in a full-screen WebView and connects it to the device: remote, colour and
 * media keys, back presses, voice search, deep links, file pickers and fullscreen video are turned
 * into JavaScript calls on the page or into page loads. onCreate sets the WebView up under a
 * splash background, checks the package signature, then loads a deep link, the saved state or the
 * stored start URL, and starts update, cache and download helpers. The page calls back through
 * JsBridge and the WebView clients, which share this activity's public fields (customView,
 * filePathCallback, updater) with the handlers here. Results from launched activities come back
 * through onActivityResult by request code.
 */
package com.norvovia.app;

import app.util.CacheWarmupTask;

import app.media.ImageCache;
import app.media.UpdateManager;
import app.media.DownloadStore;
import app.media.PlayerControl2;
import app.media.TaskRunnable;
import app.media.JsResultHandler;
import app.media.JsBridge;
import app.media.CustomWebChromeClient;
import app.media.CustomWebViewClient;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Loads the player website in a full-screen WebView and forwards TV remote
 * keys (colour keys, Info, Last, channel up/down...) to the page.
 */
public class MainActivity extends Activity {

    /**
     * Returns false for URLs the WebView should keep, and true once the URL has been handed to
     * another app or, if that fails, shown in a toast. Because && binds tighter than ||, only http
     * and https need the portal host or one of its subdomains; data, about, blob and javascript
     * URLs count as internal for any host. Scheme and host are lower-cased first, so an upper-case
     * HTTPS URL on a portal subdomain still stays internal.
     */
    public static boolean handleExternalUrl(MainActivity act, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        boolean internal = (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("tvportal.example") || host.endsWith(".tvportal.example"))
                || scheme.equals("data")
                || scheme.equals("about")
                || scheme.equals("blob")
                || scheme.equals("javascript");
        if (internal) return false;
        try {
            // intent: URLs are parsed into the Intent they describe, and anything else becomes a
            // plain VIEW of the URI. Clearing the component and selector and adding BROWSABLE
            // means the intent is resolved only by action, data and category, not sent to an
            // activity named in the URL.
            android.content.Intent i = scheme.equals("intent")
                    ? android.content.Intent.parseUri(url, android.content.Intent.URI_INTENT_SCHEME)
                    : new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
            i.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            act.startActivity(i);
        } catch (Exception ex) {
            android.widget.Toast.makeText(act, url, android.widget.Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * True only when the host starts with "watch.", ignoring case; a missing host or a parse
     * failure gives false.
     */
    public static boolean isWatchUrl(String url) {
        try {
            String host = Uri.parse(url).getHost();
            return host != null && host.toLowerCase().startsWith("watch.");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Renders a built-in "No connection" page whose button reloads the failed URL. A null or data:
     * URL falls back to the start URL, so retrying never targets an inline page such as this one.
     * showWebView runs first so the page shows even while the WebView is still transparent over
     * the splash.
     */
    public static void showOfflinePage(MainActivity act, String url) {
        act.showWebView();
        String retry = (url == null || url.startsWith("data:")) ? act.getStartUrl() : url;
        // Single quotes in the retry URL become %27 so they cannot close the href attribute.
        String html = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>"
                + "body{margin:0;background:#14101a;color:#f4eef7;font:18px system-ui,sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center}"
                + "a{display:inline-block;margin-top:22px;padding:14px 30px;border-radius:12px;background:#ff6a3d;color:#fff;text-decoration:none;font-weight:700;outline:none;border:3px solid transparent}"
                + "a:focus{border-color:#fff}p{color:#b9adc4}</style></head><body><div><div style='font-size:46px'>\uD83D\uDCE1</div>"
                + "<h2>No connection</h2><p>Check your internet connection and try again.</p>"
                + "<a id='r' href='" + retry.replace("'", "%27") + "'>Try again</a>"
                + "</div><script>document.getElementById('r').focus()</script></body></html>";
        // retry is passed as the history URL, so going back lands on the URL to retry rather than
        // on inline data.
        act.webView.loadDataWithBaseURL(act.getStartUrl(), html, "text/html", "UTF-8", retry);
    }

    /**
     * Created in onCreate and used by every lifecycle and key handler below.
     */
    public WebView webView;
    public FrameLayout contentFrame;
    /**
     * Held until a chooser result with request code 41 arrives; it is then answered once and
     * cleared in onActivityResult.
     */
    public ValueCallback filePathCallback;
    /**
     * Non-null while a fullscreen video view is shown; key forwarding stops and back closes it
     * until exitCustomView clears it.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Stays null when the signature check in onCreate fails, which is why onResume and onNewIntent
     * test it before use.
     */
    public UpdateManager updater;

    public long lastBackPressTime = 0L;

    /**
     * Passing 0 to setSystemUiVisibility clears the fullscreen flags when video fullscreen ends.
     */
    public static final int NO_FLAGS = 0;

    // True on TV devices: television UI mode, the leanback feature, or no
    // touch screen at all.
    public boolean isTvDevice;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep the brand dark behind the top and bottom bars
        getWindow().setStatusBarColor(Color.parseColor("#14101a"));
        getWindow().setNavigationBarColor(Color.parseColor("#14101a"));

        // isTvDevice must be set before the orientation choice and the user agent below, which
        // both read it.
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        isTvDevice = (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature("android.software.leanback")
                || !getPackageManager().hasSystemFeature("android.hardware.touchscreen");

        // Phones and tablets may rotate freely when the stored preference is "any".
        String startingOrient = getSharedPreferences("vzp_app", MODE_PRIVATE)
                .getString("orient", "landscape");
        // Only non-TV devices whose stored "orient" preference is "any" get free rotation; the
        // default "landscape", or any TV, leaves the requested orientation as it is.
        if (!isTvDevice && "any".equals(startingOrient))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        contentFrame = new FrameLayout(this);
        contentFrame.setBackgroundResource(R.drawable.splash);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#14101a"));
        // Keep the WebView invisible so only the splash shows until it is revealed.
        webView.setAlpha(0f);
        // The reveal and this delayed task start before any page loads; showWebView later sets the
        // alpha back to 1.
        webView.postDelayed(new TaskRunnable(this, 1), 2500L);
        contentFrame.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentFrame);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);              // localStorage
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false); // autoplay in <video>
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setAllowFileAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Tag the user agent so the site can recognise the app and TV devices.
        ws.setUserAgentString(ws.getUserAgentString() + (isTvDevice ? " Android TV" : "")
                + " norvovia-app/" + getAppVersion());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.addJavascriptInterface(new JsBridge(this), "VZPApp");
        webView.setWebViewClient(new CustomWebViewClient(this));
        webView.setWebChromeClient(new CustomWebChromeClient(this));
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        // Anti-tamper: if the package signature is not the expected one, show
        // a notice instead of the site.
        String signatureHash = DownloadStore.appSignatureHash(this);
        // Compares the first 16 characters of the signing hash; a hash shorter than 16 fails too,
        // which also keeps substring from throwing. On a mismatch onCreate returns before any site
        // URL loads and before the updater and download service start.
        if (signatureHash.length() < 16 || !signatureHash.substring(0, 16).equals("b11a8f54858ebd1d")) {
            showWebView();
            showUnofficialAppPage(null);
            return;
        }

        // A valid app-scheme deep link wins over the stored start URL. When there is saved state,
        // though, the restored history is used and neither URL is loaded.
        String startUrl = getUrlFromIntent(getIntent()) != null
                ? getUrlFromIntent(getIntent()) : getStartUrl();
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
        else webView.loadUrl(startUrl);

        new Thread(new CacheWarmupTask(this, getAppVersion(), 4, false)).start();

        updater = new UpdateManager(this);
        DownloadStore.uiHelper = new PlayerControl2(this, 0);
        DownloadStore.startDownloadService(getApplicationContext());

        ImageCache.prefetch(this, getStartUrl(), false);

        // Check for an app update.
        updater.checkForUpdate(true, false);

        // An activity launched with the install-status action passes that intent to the updater;
        // onNewIntent does the same for an activity that is already running.
        if (getIntent() != null && "com.norvovia.app.INSTALL_STATUS".equals(getIntent().getAction()))
            updater.handleInstallStatus(getIntent());
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // The WebView is detached from the frame before destroy, so the view tree no longer
            // holds a destroyed view.
            contentFrame.removeView(webView);
            webView.destroy();
        }
        DownloadStore.uiHelper = null; // avoid leaking the destroyed activity
        super.onDestroy();
    }

    // --- REMOTE / MEDIA KEYS -------------------------------------------
    // Remote keys are forwarded to the page as window.vzpKey(name); the
    // voice keys start the speech recognizer instead.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent ev) {
        if (customView == null) {
            String action;
            // Several keys share one page action: GUIDE sends "green" like PROG_GREEN, and
            // VOICE_ASSIST, ASSIST and SEARCH all start voice search.
            switch (ev.getKeyCode()) {
                case KeyEvent.KEYCODE_INFO: action = "info"; break;
                case KeyEvent.KEYCODE_LAST_CHANNEL: action = "last"; break;
                case KeyEvent.KEYCODE_TV_ZOOM_MODE: action = "zoom"; break;
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK: action = "audio"; break;
                case KeyEvent.KEYCODE_CAPTIONS: action = "subs"; break;
                case KeyEvent.KEYCODE_GUIDE: action = "green"; break;
                case KeyEvent.KEYCODE_PROG_RED: action = "red"; break;
                case KeyEvent.KEYCODE_PROG_GREEN: action = "green"; break;
                case KeyEvent.KEYCODE_PROG_YELLOW: action = "yellow"; break;
                case KeyEvent.KEYCODE_PROG_BLUE: action = "blue"; break;
                case KeyEvent.KEYCODE_VOICE_ASSIST: action = "voice"; break;
                case KeyEvent.KEYCODE_ASSIST: action = "voice"; break;
                case KeyEvent.KEYCODE_SEARCH: action = "voice"; break; // bare SEARCH
                case KeyEvent.KEYCODE_MENU: action = "menu"; break;
                case KeyEvent.KEYCODE_CHANNEL_UP: action = "chup"; break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN: action = "chdown"; break;
                default: action = null; break;
            }
            if (action != null) {
                // Both key down and key up return true, so the system never gets these keys, but
                // only the first down without repeats acts. Holding Red therefore sends a single
                // vzpKey('red'). The window.vzpKey&& guard makes the call do nothing on pages that
                // don't define it.
                if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                    if (action.equals("voice")) {
                        startVoiceSearch();
                    } else {
                        webView.evaluateJavascript(
                                "window.vzpKey&&vzpKey('" + action + "')", null);
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    // VOICE SEARCH: launch the system speech recognizer; the result is
    // handed to the page via a vzpVoice(text) callback through evaluateJavascript.
    public final void startVoiceSearch() {
        try {
            // Uses request code 42, which onActivityResult matches. It asks for one result, and if
            // no recognizer can be started the exception becomes a short toast.
            android.content.Intent i = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(i, 42);
        } catch (Exception ex) {
            android.widget.Toast.makeText(this, "Voice search is not available on this device",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public final String getAppVersion() {
        // Falls back to "1" when package info cannot be read; the value ends up in the user agent
        // and the cache warmup task.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ex) { return "1"; }
    }


    // --- FULLSCREEN VIDEO ------------------------------
    public final void exitCustomView() {
        // The order is: remove the fullscreen view, show and refocus the WebView, clear the system
        // UI flags, and only then tell the WebView through the callback that its custom view is
        // hidden.
        if (customView == null) return;
        contentFrame.removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        webView.requestFocus();
        getWindow().getDecorView().setSystemUiVisibility(NO_FLAGS);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    public final void showWebView() {
        if (webView != null && webView.getAlpha() < 1f) webView.setAlpha(1f);
    }

    public static String escapeHtml(String s) {
        // A null input gives "". Ampersands are replaced first so the entities added next are not
        // escaped again; for example "a<b&c" becomes "a&lt;b&amp;c". Only &, < and > change, which
        // covers the element text it is used for here.
        return s == null ? "" : s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    // Notice shown instead of the site when the app is not the genuine build;
    // conf may override the message ("msg") and the download link ("url").
    public final void showUnofficialAppPage(JSONObject conf) {
        // Title and message are picked from the default locale's language (French, German, Arabic,
        // otherwise English); a non-empty conf "msg" replaces the message whatever the language.
        String lang = java.util.Locale.getDefault().getLanguage();
        boolean fr = "fr".equals(lang), de = "de".equals(lang), ar = "ar".equals(lang);
        String title = fr ? "Application non officielle" : de ? "Keine offizielle App"
                : ar ? "تطبيق غير رسمي" : "Not the official app";
        String msg = fr
                ? "Pour votre sécurité, téléchargez la vraie application tvportal sur :"
                : de ? "Lade die echte tvportal-App zu deiner Sicherheit hier herunter:"
                : ar ? "لأمانك، حمّل تطبيق tvportal الرسمي من:"
                : "For your safety, get the real tvportal app from:";
        String url = "https://tvportal.example/app/";
        if (conf != null) {
            String m = conf.optString("msg", "");
            if (!m.isEmpty()) msg = m;
            String u = conf.optString("url", "");
            // A conf "url" replaces the link only when it starts with "http"; otherwise the
            // built-in download address stays.
            if (u.startsWith("http")) url = u;
        }
        String clean = url.replaceFirst("^https?://", "").replaceAll("/+$", "");
        String html = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;background:#14101a;color:#f4eef7;font:18px system-ui,sans-serif;display:flex;"
                + "align-items:center;justify-content:center;height:100vh;text-align:center;padding:24px}"
                + "h2{margin:14px 0 8px}p{color:#b9adc4;max-width:460px}b{color:#f4eef7}"
                + "a{display:inline-block;margin-top:20px;padding:14px 30px;border-radius:12px;background:#ff6a3d;"
                + "color:#fff;text-decoration:none;font-weight:700;border:3px solid transparent}"
                + "a:focus{border-color:#fff;outline:none}</style></head><body><div>"
                + "<div style='font-size:46px'>\u26a0\ufe0f</div>"
                + "<h2>" + escapeHtml(title) + "</h2>"
                + "<p>" + escapeHtml(msg) + "<br><b>" + escapeHtml(clean) + "</b></p>"
                + "<a id='r' href='" + url.replace("'", "%27") + "'>tvportal.example</a>"
                + "<script>document.getElementById('r').focus()</script></div></body></html>";
        // Failures while loading the notice are swallowed, leaving whatever the WebView already
        // showed.
        try { webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); }
        catch (Throwable t) { }
    }

    // --- BACK / URL HANDOFF ---
    @Override
    public final void onBackPressed() {
        // An open fullscreen video is closed first, and the page never sees that back press.
        if (customView != null) {
            exitCustomView();
            return;
        }
        // Priority chain lives in the web layer: open dialog, fullscreen,
        // focused field, then window.vzpBack. The result goes to JsResultHandler.
        String JS_BACK_CHAIN =
                "(function(){try{"
                + "var d=document.querySelector('dialog[open]');if(d){d.close();return 1}"
                + "if(document.fullscreenElement||document.webkitFullscreenElement){(document.exitFullscreen||document.webkitExitFullscreen).call(document);return 1}"
                + "var a=document.activeElement;if(a&&/^(INPUT|SELECT|TEXTAREA)$/.test(a.tagName)){a.blur();return 1}"
                + "if(window.vzpBack&&window.vzpBack())return 1;"
                + "}catch(e){}return 0})()";
        // The script returns 1 when the page handled back and 0 otherwise; JsResultHandler gets
        // that value as the string evaluateJavascript delivers.
        webView.evaluateJavascript(JS_BACK_CHAIN, new JsResultHandler(this, 1));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // ESCAPE and gamepad B act as a back press.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            // These keys don't appear in dispatchKeyEvent's switch, so they reach here and take
            // the same path as the system back button.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getUrlFromIntent returns null for intents without an app-scheme link, so an
        // install-status intent alone does not reload the page.
        if (intent != null && "com.norvovia.app.INSTALL_STATUS".equals(intent.getAction()) && updater != null)
            updater.handleInstallStatus(intent);
        String url = getUrlFromIntent(intent);
        if (url != null) webView.loadUrl(url);
    }

    // App-scheme deep links: a valid k=live|movie|series:id opens that item on
    // the start page, any other link of the scheme opens the start page.
    public final String getUrlFromIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        if (!"norvovia".equals(intent.getData().getScheme())) return null;
        String k = intent.getData().getQueryParameter("k");
        // Any link of the scheme with a missing or malformed k just opens the start page. The
        // value after the colon must be word characters, dots or dashes, so "movie:abc-1" passes
        // and "movie:a b" does not.
        if (k == null || !k.matches("(live|movie|series):[\\w.-]+")) return getStartUrl();
        String start = getStartUrl();
        // The encoded k is added with '?' or '&', depending on whether the start URL already has a
        // query: a start URL S without one gives S?open=movie%3Aabc-1.
        return start + (start.contains("?") ? "&" : "?") + "open=" + Uri.encode(k);
    }

    public final String getStartUrl() {
        // Read from the same "vzp_app" preferences as the orientation setting, so a stored "start"
        // value changes the home page, deep-link targets and the offline retry fallback.
        return getSharedPreferences("vzp_app", MODE_PRIVATE).getString("start", "https://watch.tvportal.example/");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42) {
            // VOICE SEARCH result -> hand the first recognized phrase to the page as vzpVoice(text).
            if (resultCode == RESULT_OK && data != null) {
                java.util.ArrayList<String> res = data.getStringArrayListExtra(
                        android.speech.RecognizerIntent.EXTRA_RESULTS);
                if (res != null && !res.isEmpty()) {
                    // JSONObject.quote turns the phrase into an escaped, double-quoted string that
                    // is also a JavaScript string literal; for example, He said "hi" becomes "He
                    // said \"hi\"".
                    webView.evaluateJavascript("window.vzpVoice&&vzpVoice("
                            + org.json.JSONObject.quote(res.get(0)) + ")", null);
                }
            }
            return;
        }

        if (requestCode == 43) {
            // A result under request code 43 is forwarded to vzpNative only when it has a "result"
            // string extra; other results from it are dropped.
            String result = (data != null) ? data.getStringExtra("result") : null;
            if (result != null)
                webView.evaluateJavascript("window.vzpNative&&vzpNative("
                        + org.json.JSONObject.quote(result) + ")", null);
            return;
        }

        // Other request codes, or a code 41 result with no pending callback, go to the default
        // handling.
        if (requestCode != 41 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Only a single picked URI is delivered. Cancelling, or a result without data, sends null,
        // and the callback is still answered and cleared so the WebView can open a later chooser.
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null)
            results = new Uri[]{data.getData()};
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores instead of loading a URL.
        webView.saveState(outState);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Flush cookies and pause every <video> so playback does not go on
        // while the app is in the background.
        CookieManager.getInstance().flush();
        webView.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
        webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        // The pending update is cleared before startUpdate, so a later resume does not start it a
        // second time. Before API 26 no install permission is checked.
        if (updater != null) {
            // Start a pending update once installing packages is allowed.
            if (updater.pendingUpdate != null && (Build.VERSION.SDK_INT < 26
                    || updater.activity.getPackageManager().canRequestPackageInstalls())) {
                JSONObject pending = updater.pendingUpdate;
                updater.pendingUpdate = null;
                updater.startUpdate(pending);
            }
            updater.checkForUpdate(false, false);
        }
    }

}
