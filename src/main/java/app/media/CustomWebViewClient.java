/*
 * WebView client that routes the page's navigation, error and loading events to MainActivity and
 * answers some requests locally. Link loads go to handleExternalUrl, main-frame load failures open
 * the offline page, and commit and finish events reveal the WebView. shouldInterceptRequest swaps
 * certain GET responses: images through ImageCache, two pinned player script builds from the app
 * assets, and the start page from a downloaded or bundled player.html.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvovia.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class CustomWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public CustomWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads hand the URL to the same handler; its return value decides whether
        // WebView skips loading it.
        String url = request.getUrl().toString();
        return MainActivity.handleExternalUrl(this.activity, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.handleExternalUrl(this.activity, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The SDK checks split the two error overloads so only one of them acts on a given device,
        // and here only main-frame failures show the offline page.
        if (Build.VERSION.SDK_INT >= 23 && request.isForMainFrame()) {
            String failingUrl = request.getUrl().toString();
            MainActivity.showOfflinePage(this.activity, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (Build.VERSION.SDK_INT < 23) {
            MainActivity.showOfflinePage(this.activity, failingUrl);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // onPageCommitVisible exists only from API 23, so onPageFinished reveals the WebView as
        // well.
        this.activity.showWebView();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.activity.showWebView();
        // Cookies are flushed to storage after each page; clearing history on a watch URL means
        // back navigation cannot return to pages before it.
        CookieManager.getInstance().flush();
        if (MainActivity.isWatchUrl(url)) {
            view.clearHistory();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Context context = this.activity.getApplicationContext();
        String homeHost = this.activity.getStartUrl();
        try {
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                Uri uri = request.getUrl();
                // A missing host becomes empty and a missing path becomes "/", so the comparisons
                // below never see null.
                String requestHost = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                String path = uri.getPath() == null ? "/" : uri.getPath();
                // Image subresources are answered by ImageCache and skip the remaining checks.
                if (!request.isForMainFrame() && ImageCache.isImageRequest(request)) {
                    return ImageCache.getCachedResponse(context, uri.toString());
                }
                // serve the bundled player scripts instead of the CDN copies
                if (requestHost.equals("cdn.jsdelivr.net")) {
                    String assetScript = null;
                    // Only these exact pinned versions are replaced; any other file on that host
                    // falls through to null and loads from the network.
                    if (path.contains("/hls.js@1.5.15/") && path.endsWith("/hls.min.js")) {
                        assetScript = "hls.min.js";
                    } else if (path.contains("/mpegts.js@1.7.3/") && path.endsWith("/mpegts.js")) {
                        assetScript = "mpegts.js";
                    }
                    if (assetScript != null) {
                        InputStream stream = context.getAssets().open(assetScript);
                        return ImageCache.buildResponse("application/javascript", stream, "no-store");
                    }
                } else if (request.isForMainFrame()) {
                    Uri homeUri = Uri.parse(homeHost);
                    // Matches the start URL's host case-insensitively and only the root, empty or
                    // /index.html paths; any other path loads from the network.
                    if (homeUri.getHost() != null && requestHost.equals(homeUri.getHost().toLowerCase())
                            && (path.equals("/") || path.equals("") || path.equals("/index.html"))) {
                        File updatedFile = new File(context.getFilesDir(), "player.html");
                        // A downloaded player.html is used only when larger than 50000 bytes; a
                        // missing or shorter file (length 0 if absent) falls back to the bundled
                        // asset.
                        InputStream stream = (updatedFile.length() > 50000L)
                                ? new FileInputStream(updatedFile)
                                : context.getAssets().open("player.html");
                        return ImageCache.buildResponse("text/html", stream, "no-store");
                    }
                }
            }
        } catch (Exception e) {
        }
        // Null lets WebView fetch the request itself; any exception above, such as a missing
        // asset, also ends here.
        return null;
    }
}
