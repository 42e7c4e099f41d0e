package app.media;

import androidx.recyclerview.widget.GapWorkerTask;

import java.io.File;
import java.util.Comparator;

/**
 * Multi-purpose comparator for File (by lastModified) and RecyclerView prefetch tasks.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 sorts Files oldest first by lastModified; any other kind expects GapWorkerTask entries.
     */
    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0: // File comparator by lastModified
                File fa = (File) a;
                File fb = (File) b;
                return Long.compare(fa.lastModified(), fb.lastModified());

            default: // RecyclerView prefetch tasks
                GapWorkerTask pa = (GapWorkerTask) a;
                GapWorkerTask pb = (GapWorkerTask) b;
                // Tasks with a view first, then immediate ones, then larger view velocity first,
                // then smaller distance to the item first; equal on all four gives 0.
                if (pa.view == null != (pb.view == null)) {
                    return pa.view == null ? 1 : -1;
                }
                if (pa.immediate != pb.immediate) {
                    return pa.immediate ? -1 : 1;
                }
                int velocityDiff = pb.viewVelocity - pa.viewVelocity;
                if (velocityDiff != 0) {
                    return velocityDiff;
                }
                int distanceDiff = pa.distanceToItem - pb.distanceToItem;
                if (distanceDiff != 0) {
                    return distanceDiff;
                }
                return 0;
        }
    }
}
