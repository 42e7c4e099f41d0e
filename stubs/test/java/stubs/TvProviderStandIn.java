// In-memory stand-in for the system TV provider (authority android.media.tv): channels,
// preview programs and channel logos, registered by the tests and the start command.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TvProviderStandIn extends ContentProvider {
    public final Map<String, TreeMap<Long, ContentValues>> tables = new TreeMap<>();
    public boolean logosWritable = true;
    long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    public TreeMap<Long, ContentValues> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues v = new ContentValues(values);
        v.put("_id", id);
        table(uri.getPathSegments().get(0)).put(id, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> seg = uri.getPathSegments();
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues v : table(seg.get(0)).values()) {
            if (seg.size() > 1 && !v.getAsLong("_id").equals(Long.parseLong(seg.get(1)))) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
            c.addRow(row);
        }
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> seg = uri.getPathSegments();
        return table(seg.get(0)).remove(Long.parseLong(seg.get(1))) != null ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports 0 rows, where the system TV provider updates the matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(getContext().getCacheDir(), "tv-logo-" + uri.getPathSegments().get(1) + ".png");
        if (mode.contains("w")) {
            if (!logosWritable) throw new FileNotFoundException("logos refused");
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                    | ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        if (!f.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
