/*
 * Map built on ContainerBase's storage, where array interleaves each key at slot 2i with its value
 * at 2i+1, alongside a hashes array. The entry, key and value views are created on first request
 * and cached, so repeated calls return the same live object. putAll grows storage once for the
 * combined size and then inserts through put.
 */
package container;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

import views.EntrySetView;

public final class ArrayMap extends ContainerBase implements Map {
    public EntrySetView entrySetView;
    public KeySet keySetView;
    public ValuesCollection valuesView;

    @Override // java.util.Map
    public final Set entrySet() {
        if (entrySetView == null) {
            entrySetView = new EntrySetView(this, 2);
        }
        return entrySetView;
    }

    // Copies the keys (col 0) or values (col 1) into dest, allocating a larger array if needed.
    public final Object[] copyColumn(Object[] dest, int col) {
        int size = this.size;
        if (dest.length < size) {
            dest = (Object[]) Array.newInstance(dest.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            // Picks the key or value slot of pair i: with col 1 and i 2 this reads array[5].
            dest[i] = this.array[(i << 1) + col];
        }
        // Following the Collection.toArray contract, the slot after the last element is set to
        // null when dest has room to spare.
        if (dest.length > size) {
            dest[size] = null;
        }
        return dest;
    }

    @Override // java.util.Map
    public final Set keySet() {
        if (keySetView == null) {
            keySetView = new KeySet(this);
        }
        return keySetView;
    }

    @Override // java.util.Map
    public final void putAll(Map map) {
        int oldSize = this.size;
        int size = map.size() + oldSize;
        int[] oldHashes = this.hashes;
        // Grows once to fit both maps before inserting, so put does not regrow repeatedly; the sum
        // is an upper bound, because duplicate keys overwrite existing entries.
        if (oldHashes.length < size) {
            Object[] oldArray = this.array;
            allocArrays(size);
            if (this.size > 0) {
                System.arraycopy(oldHashes, 0, this.hashes, 0, oldSize);
                System.arraycopy(oldArray, 0, this.array, 0, oldSize << 1);
            }
            freeArrays(oldHashes, oldArray, oldSize);
        }
        // A size change during the resize means the map was modified concurrently.
        if (this.size != oldSize) {
            throw new ConcurrentModificationException();
        }
        // Each entry goes through put, so keys already present take the incoming value.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override // java.util.Map
    public final Collection values() {
        if (valuesView == null) {
            valuesView = new ValuesCollection(this);
        }
        return valuesView;
    }
}
