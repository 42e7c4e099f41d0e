/*
 * Index-based iterator shared by ArrayMap's key and value views and by CompactSet. Mode 0 yields
 * keys, mode 1 yields values, and any other mode reads CompactSet's array. The size is captured at
 * construction and reduced on each remove, so removals made through this iterator keep it in step
 * with the source.
 */
package container;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ContainerIterator implements Iterator {
    public int cursor;
    public boolean canRemove;
    public int size;
    public int mode;
    public Object source;

    public ContainerIterator(int size) {
        this.size = size;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.cursor < this.size;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = this.cursor;
        Object element;
        switch (this.mode) {
            case 0:
                element = ((ArrayMap) this.source).keyAt(i);
                break;
            case 1:
                element = ((ArrayMap) this.source).valueAt(i);
                break;
            default:
                element = ((CompactSet) this.source).array[i];
                break;
        }
        this.cursor++;
        // Allows one remove for the element just returned.
        this.canRemove = true;
        return element;
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException();
        }
        // Steps the cursor back so that the element shifted into slot i is returned next: after
        // next returns index 2 the cursor is 3, and remove deletes index 2 and sets the cursor to
        // 2.
        int i = this.cursor - 1;
        this.cursor = i;
        switch (this.mode) {
            case 0:
                ((ArrayMap) this.source).removeAt(i);
                break;
            case 1:
                ((ArrayMap) this.source).removeAt(i);
                break;
            default:
                ((CompactSet) this.source).removeAt(i);
                break;
        }
        this.size--;
        // Cleared so that a second remove without an intervening next throws.
        this.canRemove = false;
    }

    public ContainerIterator(ArrayMap arrayMap, int mode) {
        this(arrayMap.size);
        this.mode = mode;
        this.source = arrayMap;
    }

    public ContainerIterator(CompactSet set) {
        this(set.size);
        this.mode = 2;
        this.source = set;
    }
}
