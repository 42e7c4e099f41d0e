/*
 * Live Set view over an ArrayMap's keys: lookups, removals and clear go straight to the map, so
 * changes show up on both sides. Adding is unsupported, because a key cannot enter the map without
 * a value. equals and hashCode follow the java.util.Set contract, so the view compares equal to
 * any set with the same keys.
 */
package container;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class KeySet implements Set {
    public final ArrayMap map;

    public KeySet(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean add(Object obj) {
        // Unsupported, since a key alone cannot create a map entry.
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final void clear() {
        // Clearing the keys empties the whole map, values included.
        this.map.clear();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean containsAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!arrayMap.containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean equals(Object obj) {
        // Equal when both sets have the same size and every element of the other is a key here; a
        // NullPointerException or ClassCastException from the other set counts as unequal.
        if (this != obj) {
            if (!(obj instanceof Set)) {
                return false;
            }
            Set set = (Set) obj;
            try {
                int ownSize = size();
                int otherSize = set.size();
                if (ownSize != otherSize || !containsAll(set)) {
                    return false;
                }
            } catch (NullPointerException e) {
                return false;
            } catch (ClassCastException e) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final int hashCode() {
        ArrayMap arrayMap = this.map;
        int hash = 0;
        // Sum of the key hashes, with null counted as 0, so the result does not depend on order,
        // as the Set contract requires.
        for (int index = arrayMap.size - 1; index >= 0; index--) {
            Object key = arrayMap.keyAt(index);
            hash += key == null ? 0 : key.hashCode();
        }
        return hash;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.Set, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        // Mode 0 makes the iterator yield keys.
        return new ContainerIterator(this.map, 0);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean remove(Object obj) {
        ArrayMap arrayMap = this.map;
        int index = arrayMap.indexOfKey(obj);
        // indexOfKey returns a negative value for an absent key, and the map is left untouched.
        if (index < 0) {
            return false;
        }
        arrayMap.removeAt(index);
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean removeAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        // The change is detected by comparing sizes before and after, so absent or repeated
        // elements in the collection do no harm.
        int count = arrayMap.size;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            arrayMap.remove(it.next());
        }
        return count != arrayMap.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean retainAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        // Walks from the end so that removals shift only pairs already visited; going forward
        // would skip the pair moved into a freed slot.
        for (int index = count - 1; index >= 0; index--) {
            if (!collection.contains(arrayMap.keyAt(index))) {
                arrayMap.removeAt(index);
            }
        }
        return count != arrayMap.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final int size() {
        return this.map.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray() {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        Object[] result = new Object[count];
        for (int index = 0; index < count; index++) {
            result[index] = arrayMap.keyAt(index);
        }
        return result;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray(Object[] dest) {
        // Column 0 copies keys.
        return this.map.copyColumn(dest, 0);
    }
}
