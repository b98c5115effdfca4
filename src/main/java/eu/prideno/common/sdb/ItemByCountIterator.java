package eu.prideno.common.sdb;

import java.util.ListIterator;

/**
 * Read-only ListIterator that fetches items from a getter by position 0 to length-1.
 */
public class ItemByCountIterator<T> implements ListIterator<T> {

    private int index = -1;

    @FunctionalInterface
    public static interface ByIndexGetter<T> {
        T get(int index);
    }

    private final int length;
    private final ByIndexGetter<T> getter;

    /**
     * Create iterator witch collect data by length and getter.
     * @param length max index +1
     * @param getter return item for requested index
     */
    public ItemByCountIterator(int length, ByIndexGetter getter) {
        this.length = length;
        this.getter = getter;
    }

    @Override
    public boolean hasNext() {
        // Index starts at -1, so length 3 yields indices 0, 1, 2.
        return index < length - 1;
    }

    @Override
    public T next() {
        return getter.get(++index);
    }

    @Override
    public boolean hasPrevious() {
        // The index is that of the item before the cursor, so -1 means none.
        return index >= 0;
    }

    @Override
    public T previous() {
        // The item before the cursor is fetched first and the cursor then moves back over it,
        // so next() then previous() return the same item, as ListIterator asks.
        return getter.get(index--);
    }

    @Override
    public int nextIndex() {
        return index + 1;
    }

    @Override
    public int previousIndex() {
        return index;
    }

    @Override
    public void remove() {
        rejectModifications();
    }

    @Override
    public void set(T e) {
        rejectModifications();
    }

    @Override
    public void add(T e) {
        rejectModifications();
    }

    private void rejectModifications() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Modifications are not allowed");
    }
}
