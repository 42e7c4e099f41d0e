/*
 * Keeps a small map in two parallel arrays and finds keys by linear search. The stored hash is
 * compared first and equals is called only on a hash match, so lookups, put and remove take time
 * proportional to size. put appends new keys at the end and grows both arrays together. removeAt
 * shifts later entries down so insertion order survives, and it nulls the freed slots. equals and
 * hashCode follow the java.util.Map rules, so an instance compares equal to any Map with the same
 * entries.
 */
package container;

import java.util.Map;

/**
 * Array-backed map: hashes[i] is the hash of the key at array[2i], its value at array[2i + 1],
 * in insertion order.
 */
public class ContainerBase {
    public int[] hashes = new int[0];
    public Object[] array = new Object[0];
    public int size;

    /**
     * Only allocates, with capacity key slots and twice that many object slots; the caller copies
     * old contents over.
     */
    public final void allocArrays(int capacity) {
        hashes = new int[capacity];
        array = new Object[capacity << 1];
    }

    /** Drops the references held by arrays that were replaced. */
    public final void freeArrays(int[] oldHashes, Object[] oldArray, int oldSize) {
        java.util.Arrays.fill(oldArray, 0, oldSize << 1, null);
    }

    public final Object keyAt(int index) {
        return array[index << 1];
    }

    public final Object valueAt(int index) {
        return array[(index << 1) + 1];
    }

    public final int indexOfKey(Object key) {
        // A null key is stored with hash 0 and matches only another null, through the k == key
        // test.
        int hash = key == null ? 0 : key.hashCode();
        for (int i = 0; i < size; i++) {
            Object k = array[i << 1];
            if (hashes[i] == hash && (k == key || (key != null && key.equals(k)))) return i;
        }
        return -1;
    }

    public final int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            Object v = array[(i << 1) + 1];
            if (v == value || (value != null && value.equals(v))) return i;
        }
        return -1;
    }

    /**
     * Example: with size 5, removing index 1 moves 3 entries (hashes 2..4 to 1..3, object slots
     * 4..9 to 2..7), drops size to 4 and nulls slots 8 and 9. index must be below size.
     */
    public final Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        int moved = size - index - 1;
        System.arraycopy(hashes, index + 1, hashes, index, moved);
        System.arraycopy(array, (index + 1) << 1, array, index << 1, moved << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    /**
     * An existing key keeps its position and only its value is replaced. A new key returns null,
     * the same result as replacing a null value.
     */
    public final Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        if (size == hashes.length) {
            int[] oldHashes = hashes;
            Object[] oldArray = array;
            // Growth goes 0 to 4, then by half: 4 to 6, 6 to 9, 9 to 13.
            allocArrays(size < 4 ? 4 : size + (size >> 1));
            System.arraycopy(oldHashes, 0, hashes, 0, size);
            System.arraycopy(oldArray, 0, array, 0, size << 1);
            freeArrays(oldHashes, oldArray, size);
        }
        hashes[size] = key == null ? 0 : key.hashCode();
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    public final Object get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? array[(index << 1) + 1] : null;
    }

    public final Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public final boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public final boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final void clear() {
        // Object slots are nulled so they no longer hold references; hashes and capacity stay as
        // they are.
        java.util.Arrays.fill(array, null);
        size = 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Map) || ((Map) obj).size() != size) return false;
        Map other = (Map) obj;
        try {
            for (int i = 0; i < size; i++) {
                Object key = keyAt(i), value = valueAt(i);
                // A null value counts only if the other map truly has the key, because get alone
                // would also return null for a missing key.
                if (value == null ? (other.get(key) != null || !other.containsKey(key)) : !value.equals(other.get(key)))
                    return false;
            }
        } catch (NullPointerException | ClassCastException e) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < size; i++) {
            Object value = valueAt(i);
            // Each term matches Map.Entry.hashCode, the key hash XOR the value hash, because
            // hashes[i] holds the key's hashCode or 0 for null.
            hash += hashes[i] ^ (value == null ? 0 : value.hashCode());
        }
        return hash;
    }
}
