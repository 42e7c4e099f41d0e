// Stand-in for RecyclerView's prefetch task (GapWorker.Task, which the library keeps package-private):
// the entry that SortComparator's second kind orders.
package androidx.recyclerview.widget;

public class GapWorkerTask {
    public boolean immediate;
    public int viewVelocity;
    public int distanceToItem;
    public Object view;
}
