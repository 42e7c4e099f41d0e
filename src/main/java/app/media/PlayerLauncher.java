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
                JsBridge b0 = owner;
                try {
                    b0.activity.startActivityForResult(new Intent(b0.activity, PlayerActivity.class)
                            .putExtra("data", url)
                            .putExtra("ua", b0.activity.webView.getSettings().getUserAgentString()), 43);
                } catch (Exception e) {
                    Toast.makeText(b0.activity, "Player error", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                JsBridge b1 = owner;
                try {
                    b1.activity.startActivityForResult(new Intent(b1.activity, VlcActivity.class)
                            .putExtra("data", url)
                            .putExtra("ua", b1.activity.webView.getSettings().getUserAgentString()), 43);
                } catch (Exception e) {
                    Toast.makeText(b1.activity, "Player error", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
