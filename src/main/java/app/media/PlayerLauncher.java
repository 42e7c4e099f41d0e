/*
 * Starts a full-screen player for a URL from the web page: mode 0 opens PlayerActivity and any
 * other mode opens VlcActivity, both for a result with request code 43. The URL goes in the data
 * extra and the web view's user agent string in ua. Any exception while building or starting the
 * intent only shows a short toast.
 */
package app.media;

import android.content.Intent;
import android.widget.Toast;

import com.norvovia.app.PlayerActivity;
import com.norvovia.app.VlcActivity;

public final class PlayerLauncher implements Runnable {
    public final int mode;
    public final JsBridge owner;
    public final String url;

    public PlayerLauncher(JsBridge owner, String url, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    owner.activity.startActivityForResult(new Intent(owner.activity, PlayerActivity.class)
                            .putExtra("data", url)
                            .putExtra("ua", owner.activity.webView.getSettings().getUserAgentString()), 43);
                } catch (Exception e) {
                    Toast.makeText(owner.activity, "Player error", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                try {
                    owner.activity.startActivityForResult(new Intent(owner.activity, VlcActivity.class)
                            .putExtra("data", url)
                            .putExtra("ua", owner.activity.webView.getSettings().getUserAgentString()), 43);
                } catch (Exception e) {
                    Toast.makeText(owner.activity, "Player error", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
