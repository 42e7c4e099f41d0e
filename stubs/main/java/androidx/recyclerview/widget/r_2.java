// Stand-in for the TV provider support library's preview channel builder: a = the channel's
// values, b = its logo address; b() builds the channel.
package androidx.recyclerview.widget;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

import app.tv.PreviewChannelEntry;

public class r_2 {
    public Object a = new ContentValues();
    public Uri b;

    public r_2(int kind) {
        ((ContentValues) a).put("type", TvContract.Channels.TYPE_PREVIEW);
    }

    public PreviewChannelEntry b() {
        PreviewChannelEntry e = new PreviewChannelEntry();
        e.values = (ContentValues) a;
        e.logoUri = b;
        e.published = true;
        return e;
    }
}
