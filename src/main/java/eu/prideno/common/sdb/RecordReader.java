package eu.prideno.common.sdb;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Closeable source of records; close() throws no checked exception.
 */
public interface RecordReader  extends AutoCloseable {

    RecordsetField getField(int index);

    /**
     * Create index of field information names and their record set field indices.
     * Default implementations consume memory
     * @return Map with field metadata accessible by index
     */
    Map<String, RecordsetField> getFieldMap();

    String getFieldName(int fieldIndex);

    int getFieldCount();

    /**
     * Field type by index, alongside getFieldName and getField.
     */
    RecordsetFieldType getFieldType(int fieldIndex);

    Iterator<Record> iterate();

    Stream<Record> stream();

    @Override
    void close();
}
