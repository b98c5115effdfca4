/*
 * Adds row navigation to a Record, with the cursor held as a row index. exists holds only for
 * indexes 0 through rowCount - 1. eof, next and stream are defaults built on getRowIndex,
 * setRowIndex and iterate.
 */
package eu.prideno.common.sdb;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Record with rows: a cursor moves over them.
 */
public interface Recordset extends Record {

    void first();

    int getRowCount();

    void setRowIndex(int index);

    String getValue(int fieldIndex, int rowIndex);

    Iterator<Record> iterate();

    @Override
    default boolean exists() {
        return getRowIndex() >= 0 && getRowIndex() < getRowCount();
    }

    default boolean eof() {
        return !exists();
    }

    default void next() {
        // There is no bound check: moving past the last row just makes eof true.
        setRowIndex(getRowIndex() + 1);
    }

    default Stream<Record> stream() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterate(), Spliterator.ORDERED), false);
    }
}
