// Stand-in for the entry that SortComparator's second kind orders.
package androidx.recyclerview.widget;

public class p_2 {
    public boolean a;
    public int b;
    public int c;
    public Object d;
}
