package app.media;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Comparator;

/**
 * Multi-purpose comparator for File (by lastModified) and androidx.recyclerview.widget.p_2.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 sorts Files oldest first by lastModified; any other kind expects p_2 entries.
     */
    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0: // File comparator by lastModified
                File fa = (File) a;
                File fb = (File) b;
                return Long.compare(fa.lastModified(), fb.lastModified());

            default: // androidx.recyclerview.widget.p_2 entries
                androidx.recyclerview.widget.p_2 pa = (androidx.recyclerview.widget.p_2) a;
                androidx.recyclerview.widget.p_2 pb = (androidx.recyclerview.widget.p_2) b;
                // Ordering of p_2 entries: non-null d first, then a == true first, then larger b
                // first, then smaller c first; equal on all four gives 0.
                if (pa.d == null != (pb.d == null)) {
                    return pa.d == null ? 1 : -1;
                }
                if (pa.a != pb.a) {
                    return pa.a ? -1 : 1;
                }
                int gapDiff = pb.b - pa.b;
                if (gapDiff != 0) {
                    return gapDiff;
                }
                int offDiff = pa.c - pb.c;
                if (offDiff != 0) {
                    return offDiff;
                }
                return 0;
        }
    }
}
