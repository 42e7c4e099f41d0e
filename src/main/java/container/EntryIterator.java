/*
 * Iterator over an ArrayMap that returns itself from next as the current Map.Entry, so there is no
 * per-entry allocation. Every entry method reads the map at the current index and throws once the
 * entry is invalid, which is the case before the first next and after a remove. Holding on to a
 * returned entry therefore sees later positions, not a fixed pair.
 */
package container;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator implements Iterator, Map.Entry {
    public boolean valid;
    public final ArrayMap map;
    public int end;
    public int index;

    public EntryIterator(ArrayMap arrayMap) {
        this.map = arrayMap;
        // end is the last index and index starts at -1, so the first next moves to 0; an empty map
        // gives end -1, and hasNext is false at once.
        this.end = arrayMap.size - 1;
        this.index = -1;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object obj) {
        if (!this.valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Object key = entry.getKey();
        ArrayMap arrayMap = this.map;
        int i = this.index;
        Object ownKey = arrayMap.keyAt(i);
        // Keys and values are compared null-safely: identical references or equals match.
        if (key == ownKey || (key != null && key.equals(ownKey))) {
            Object value = entry.getValue();
            Object ownValue = arrayMap.valueAt(i);
            if (value == ownValue || (value != null && value.equals(ownValue))) {
                return true;
            }
        }
        return false;
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        if (this.valid) {
            return this.map.keyAt(this.index);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        if (this.valid) {
            return this.map.valueAt(this.index);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.end;
    }

    @Override // java.util.Map.Entry
    public final int hashCode() {
        if (this.valid) {
            int i = this.index;
            ArrayMap arrayMap = this.map;
            Object key = arrayMap.keyAt(i);
            Object value = arrayMap.valueAt(this.index);
            // Follows the Map.Entry hash contract: the key hash XOR the value hash, with null
            // counted as 0.
            return (value == null ? 0 : value.hashCode()) ^ (key == null ? 0 : key.hashCode());
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.index++;
        this.valid = true;
        return this;
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (!this.valid) {
            throw new IllegalStateException();
        }
        this.map.removeAt(this.index);
        // Later pairs shift down after removal, so both index and end drop by one, and the next
        // call lands on the pair that moved into the removed slot.
        this.index--;
        this.end--;
        this.valid = false;
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object obj) {
        if (!this.valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        // Writes straight into the value slot at 2*index+1, so index 3 uses slot 7; hashes need no
        // update because the key is unchanged.
        int i = (this.index << 1) + 1;
        Object[] array = this.map.array;
        Object previous = array[i];
        array[i] = obj;
        return previous;
    }

    @Override
    public final String toString() {
        // Throws like getKey when the entry is not valid.
        return getKey() + "=" + getValue();
    }
}
