// Stand-in for the TV provider support library: the preview programs table.
package tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class ProgramTable {
    public static final Uri contentUri = TvContract.PreviewPrograms.CONTENT_URI;
}
