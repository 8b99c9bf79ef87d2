/*
 * Stand-in for the Android support library's ArraySet, which no registry reachable here serves:
 * a set kept in one array list, for the few entries the app holds.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ArraySet<E> extends AbstractSet<E> {

    private final List<E> items = new ArrayList<>();

    @Override
    public boolean add(final E item) {
        // Linear search by equals, not the library's hashing.
        if (items.contains(item)) {
            return false;
        }
        return items.add(item);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
