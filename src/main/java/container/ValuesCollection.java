/*
 * Live Collection view over an ArrayMap's values, backed by the map for lookups, removals and
 * clear. Values need not be unique, so remove deletes one entry, the one at the index indexOfValue
 * returns, while removeAll and retainAll test every entry. Adding is unsupported, because a value
 * cannot enter the map without a key.
 */
package container;

import java.util.Collection;
import java.util.Iterator;

public final class ValuesCollection implements Collection {
    public final ArrayMap map;

    public ValuesCollection(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override // java.util.Collection
    public final boolean add(Object obj) {
        // Unsupported, since a value alone cannot create a map entry.
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final void clear() {
        // Clearing the values empties the whole map, keys included.
        this.map.clear();
    }

    @Override // java.util.Collection
    public final boolean contains(Object obj) {
        // Found when indexOfValue gives a non-negative index.
        return this.map.indexOfValue(obj) >= 0;
    }

    @Override // java.util.Collection
    public final boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.Collection
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        // Mode 1 makes the iterator yield values.
        return new ContainerIterator(this.map, 1);
    }

    @Override // java.util.Collection
    public final boolean remove(Object obj) {
        ArrayMap arrayMap = this.map;
        int index = arrayMap.indexOfValue(obj);
        if (index < 0) {
            return false;
        }
        // The whole entry, key and value, is removed.
        arrayMap.removeAt(index);
        return true;
    }

    @Override // java.util.Collection
    public final boolean removeAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        boolean z = false;
        int index = 0;
        while (index < count) {
            // After a removal, both index and count drop by one so that the value shifted into the
            // current slot is checked next: with values [a, b, b] and collection {b}, index 1 is
            // removed twice, leaving [a].
            if (collection.contains(arrayMap.valueAt(index))) {
                arrayMap.removeAt(index);
                index--;
                count--;
                z = true;
            }
            index++;
        }
        return z;
    }

    @Override // java.util.Collection
    public final boolean retainAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        boolean z = false;
        int index = 0;
        while (index < count) {
            // Same stepping as removeAll, but it removes the values the collection lacks.
            if (!collection.contains(arrayMap.valueAt(index))) {
                arrayMap.removeAt(index);
                index--;
                count--;
                z = true;
            }
            index++;
        }
        return z;
    }

    @Override // java.util.Collection
    public final int size() {
        return this.map.size;
    }

    @Override // java.util.Collection
    public final Object[] toArray() {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        Object[] result = new Object[count];
        for (int index = 0; index < count; index++) {
            result[index] = arrayMap.valueAt(index);
        }
        return result;
    }

    @Override // java.util.Collection
    public final Object[] toArray(Object[] dest) {
        // Column 1 copies values.
        return this.map.copyColumn(dest, 1);
    }
}
