// Stand-in for the TV provider support library's preview program.
package tv;

import android.content.ContentValues;

public class ProgramEntry {
    public ContentValues values = new ContentValues();

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }
}
