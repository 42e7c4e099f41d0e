/*
 * Checks container.ArrayMap against the java.util.Map contract: null keys, put returning the
 * previous value, equals and hashCode matching HashMap in both directions, growth past its first
 * arrays, key, value and entry views that write through to the map, and removal through iterators.
 * The map is used without type parameters, hence the raw types and casts. The toArray checks also
 * fix the order entries keep after removals.
 */
package container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ArrayMapTest {

    @Test
    public void behavesAsAMap() {
        ArrayMap m = new ArrayMap();
        assertTrue(m.isEmpty());
        // put returns null for a new key and the old value when it replaces one, here 1 when "a"
        // is set to 2.
        assertNull(m.put("a", 1));
        m.put(null, 0);
        assertEquals(1, m.put("a", 2));
        assertEquals(2, m.get("a"));
        assertEquals(0, m.get(null));
        assertTrue(m.containsKey(null) && m.containsValue(2) && !m.containsValue(1));
        HashMap<Object, Object> h = new HashMap<>();
        h.put("a", 2);
        h.put(null, 0);
        // Equality is checked both ways, so ArrayMap.equals and HashMap.equals must agree.
        assertEquals(h, m);
        assertEquals(m, h);
        // Map hash codes are the sum of the entry hashes, so equal content must give the same
        // value.
        assertEquals(h.hashCode(), m.hashCode());
        assertEquals(2, m.remove("a"));
        assertEquals(1, m.size());
        TreeMap<Object, Object> sorted = new TreeMap<>();
        sorted.put("a", 0);
        // {null=0} differs from {a=0}.
        assertFalse(m.equals(sorted));
        m.clear();
        assertTrue(m.isEmpty());
        m.put(1, 0);
        // Comparing {1=0} with a TreeMap keyed by a String makes the TreeMap compare an Integer
        // with a String, which throws ClassCastException. equals must return false instead of
        // passing that on.
        assertFalse(m.equals(sorted));
    }

    @Test
    public void growsPastTheFirstArraysAndPutAllCopies() {
        ArrayMap m = new ArrayMap();
        // 50 entries force the storage to grow several times.
        for (int i = 0; i < 50; i++) m.put("k" + i, i);
        ArrayMap other = new ArrayMap();
        other.put("x", -1);
        // putAll adds to the existing entry, giving 51.
        other.putAll(m);
        assertEquals(51, other.size());
        for (int i = 0; i < 50; i++) assertEquals(i, other.get("k" + i));
        assertEquals(-1, other.get("x"));
    }

    @Test
    public void viewsWriteThrough() {
        ArrayMap m = new ArrayMap();
        // Keys 0 to 5 map to v0, v1, v2, v0, v1, v2.
        for (int i = 0; i < 6; i++) m.put(i, "v" + (i % 3));
        m.keySet().remove(0);
        assertFalse(m.containsKey(0));
        // After key 0 is gone, removing every v1 drops keys 1 and 4 and leaves 2, 3 and 5.
        m.values().removeAll(Arrays.asList("v1"));
        assertEquals(3, m.size());
        // Keeping only 2 and 3 drops 5. Their values v2 and v0 stay in key order.
        m.keySet().retainAll(Arrays.asList(2, 3));
        assertArrayEquals(new Object[]{2, 3}, m.keySet().toArray());
        assertArrayEquals(new String[]{"v2", "v0"}, m.values().toArray(new String[0]));
        // setValue on an entry from the view changes the value stored in the map.
        for (Object o : m.entrySet()) ((Map.Entry) o).setValue("z");
        assertEquals("z", m.get(2));
        assertEquals(2, m.entrySet().size());
    }

    @Test
    public void iteratorsRemoveWithoutSkipping() {
        ArrayMap m = new ArrayMap();
        for (int i = 0; i < 10; i++) m.put(i, i);
        // Removing the even keys while iterating must not skip the entry that moves into a freed
        // slot, so 0 to 9 leaves 1, 3, 5, 7, 9.
        for (Iterator it = m.keySet().iterator(); it.hasNext(); ) if ((Integer) it.next() % 2 == 0) it.remove();
        assertArrayEquals(new Object[]{1, 3, 5, 7, 9}, m.keySet().toArray());
        for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if ((Integer) e.getKey() > 4) it.remove();
        }
        // Removing keys above 4 through the entry iterator leaves 1 and 3, whose values equal
        // their keys.
        assertArrayEquals(new Object[]{1, 3}, m.values().toArray());
        Iterator it = m.values().iterator();
        try {
            // remove() before any next() must throw IllegalStateException, as the Iterator
            // contract requires.
            it.remove();
            // Reached only if remove() did not throw, and fails the test.
            throw new AssertionError();
        } catch (IllegalStateException expected) {
        }
    }
}
