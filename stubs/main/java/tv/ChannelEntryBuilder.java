// Stand-in for the TV provider support library's preview channel builder: the channel's values
// and its logo address; build() makes the channel.
package tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

import app.tv.PreviewChannelEntry;

public class ChannelEntryBuilder {
    public ContentValues values = new ContentValues();
    public Uri logoUri;

    public ChannelEntryBuilder() {
        values.put("type", TvContract.Channels.TYPE_PREVIEW);
    }

    public PreviewChannelEntry build() {
        PreviewChannelEntry e = new PreviewChannelEntry();
        e.values = values;
        e.logoUri = logoUri;
        e.published = true;
        return e;
    }
}
