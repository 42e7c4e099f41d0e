package container;

/** Array-backed set of elements, kept in insertion order. */
public final class CompactSet {
    public Object[] array = new Object[0];
    public int size;

    public final Object removeAt(int index) {
        Object old = array[index];
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        array[--size] = null;
        return old;
    }
}
