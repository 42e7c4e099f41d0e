// Stand-in for the TV provider support library's preview program builder.
package tv;

import android.content.ContentValues;

public class ProgramEntryBuilder {
    public ContentValues values = new ContentValues();
}
