/*
 * Click handler shared by two player screens: kind 0 casts the stored activity to PlayerActivity
 * and opens its subtitle menu, while any other kind casts it to VlcActivity and shows that
 * activity's subtitle menu.
 */
package app.media;

import android.app.Activity;
import android.view.View;

import com.norvovia.app.PlayerActivity;
import com.norvovia.app.VlcActivity;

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
                ((PlayerActivity) activity).openSubtitleMenu();
                return;
            // A kind that does not match the activity passed in makes the cast throw
            // ClassCastException.
            default:
                ((VlcActivity) activity).showSubtitleMenu();
                return;
        }
    }
}
