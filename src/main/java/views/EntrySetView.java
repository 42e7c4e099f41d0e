package views;

import container.ArrayMap;
import container.EntryIterator;

import java.util.AbstractSet;
import java.util.Iterator;

/** Live view of an ArrayMap's entries; removals write through to the map. */
public final class EntrySetView extends AbstractSet {
    public final ArrayMap map;
    public final int kind;

    public EntrySetView(ArrayMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return new EntryIterator(map);
    }

    @Override
    public int size() {
        return map.size;
    }
}
