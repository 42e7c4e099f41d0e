// Stand-in for the TV provider support library's preview channel (androidx.tvprovider is not served).
package app.tv;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

public class PreviewChannelEntry {
    public ContentValues values = new ContentValues();
    public Bitmap logo;
    public Uri logoUri;
    public boolean published;
    public boolean logoTried;
}
