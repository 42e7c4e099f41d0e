/*
 * Chrome client that lets the web page show fullscreen custom views and pick files through the
 * hosting MainActivity. Fullscreen state lives in the activity's customView and customViewCallback
 * fields, set here and cleared by exitCustomView when the page hides the view. The pending file
 * chooser callback is kept in the activity's filePathCallback while the picker is started with
 * request code 41.
 */
package app.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norvovia.app.MainActivity;

public final class CustomWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public CustomWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        MainActivity a = this.activity;
        // Only one custom view at a time: a second request is declined at once by telling its
        // callback the view is hidden.
        if (a.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        a.customView = view;
        a.customViewCallback = callback;
        // The view fills the content frame (-1 is MATCH_PARENT for both sides), the WebView is
        // hidden, and the system bars are hidden in sticky immersive mode.
        a.contentFrame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        a.webView.setVisibility(View.GONE);
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onHideCustomView() {
        this.activity.exitCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams params) {
        MainActivity a = this.activity;
        // A chooser still pending gets null, so the page's earlier request finishes before the new
        // callback replaces it.
        if (a.filePathCallback != null) {
            a.filePathCallback.onReceiveValue(null);
        }
        a.filePathCallback = callback;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("*/*");
        try {
            a.startActivityForResult(Intent.createChooser(picker, "Playlist file"), 41);
            return true;
        } catch (ActivityNotFoundException e) {
            a.filePathCallback = null;
            return false;
        }
    }
}
