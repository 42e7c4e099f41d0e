// Stand-in for the TV provider support library: the channels table.
package tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class ChannelTable {
    public static final Uri contentUri = TvContract.Channels.CONTENT_URI;
}
