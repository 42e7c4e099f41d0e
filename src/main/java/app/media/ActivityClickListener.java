package app.media;

import android.app.Activity;
import android.view.View;

import com.norvovia.app.PlayerActivity;
import com.norvovia.app.VlcActivity;

/**
 * Kind 0 casts to PlayerActivity and any other kind to VlcActivity, so a kind that does not match
 * the activity throws ClassCastException.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                int i = PlayerActivity.FLAG_NONE;
                ((PlayerActivity) activity).openSubtitleMenu();
                return;
            default:
                int i2 = VlcActivity.NONE;
                ((VlcActivity) activity).showSubtitleMenu();
                return;
        }
    }
}
