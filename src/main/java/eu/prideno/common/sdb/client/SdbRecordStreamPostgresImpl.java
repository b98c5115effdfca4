/*
 * Wraps a JDBC Statement and its ResultSet as a record reader and also as a single reusable
 * Record. Iteration advances the ResultSet cursor and returns this same object, so the Record
 * methods read whatever row is current. Field metadata is built lazily from the column names, with
 * every column typed as a string, and indexed in a case-insensitive map. The nextDone and hasData
 * flags let hasNext, next and exists share one look-ahead call to ResultSet.next. Closing releases
 * the result set and then the statement.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.RecordsetField;
import eu.prideno.common.sdb.RecordsetFieldType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SdbRecordStreamPostgresImpl implements Record, RecordReader {

  private final Statement statement;
  private final ResultSet resultSet;
  private final ResultSetMetaData metadata;

  public SdbRecordStreamPostgresImpl(Statement statement, ResultSet resultSet) throws IOException {
    this.statement = statement;
    this.resultSet = resultSet;
    try {
      metadata = resultSet.getMetaData();
    }
    catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  RecordsetField[] fields = null;
  /**
   * Both are filled on first use by getFieldArray. The map compares keys case-insensitively, so
   * "NAME" finds a column named name.
   */
  TreeMap<String, RecordsetField> map = new TreeMap<>(String::compareToIgnoreCase);

  private RecordsetField[] getFieldArray() {
    try {
      if (fields == null) {
        fields = new RecordsetField[getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
          // JDBC columns are numbered from 1, so field i reads column i + 1.
          String name = metadata.getColumnName(i + 1);
          fields[i] = new RecordsetField(i, name, RecordsetFieldType.StringField);
          map.put(name, fields[i]);
        }
      }
      return fields;
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  @Override
  public RecordsetField getField(int index) {
    return getFieldArray()[index];
  }



  @Override
  public Map<String, RecordsetField> getFieldMap() {
    getFieldArray(); // fill the map
    return map;
  }

  @Override
  public int getFieldIndex(String fname) {
    RecordsetField field = getFieldMap().get(fname);
    // Returns -1 for an unknown name; getValue(String) turns that into an exception.
    return field == null ? -1 : field.getIndex();
  }

  @Override
  public String getFieldName(int index) {
    return getFieldArray()[index].getName();
  }

  @Override
  public int getFieldCount() {
    try {
      return metadata.getColumnCount();
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public RecordsetFieldType getFieldType(int index) {
    return getFieldArray()[index].getFieldType();
  }

  @Override
  public void close() {
    try {
      // If closing the result set throws, the statement is left open.
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
    try {
      statement.close();
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * nextDone true means the cursor has already been moved to the row that next() will return.
   * hasData holds the result of that move.
   */
  boolean nextDone = false;
  boolean hasData = true;

  @Override
  public Iterator<Record> iterate() {
    return new Iterator<Record>() {

      @Override
      public boolean hasNext() {
        try {
          if (!nextDone) {
            nextDone = true;
            // Advances at most once per row, so repeated hasNext calls do not skip rows.
            hasData = resultSet.next();
          }
          return hasData;
        }
        catch (SQLException ex) {
          throw new RuntimeException(ex);
        }
      }

      @Override
      public Record next() {
        try {
          // If next is called without hasNext, it advances the cursor itself. Clearing nextDone
          // makes the following hasNext move on to the row after.
          if (!nextDone) {
            resultSet.next();
          }
          nextDone = false;
        }
        catch (SQLException ex) {
          throw new RuntimeException(ex);
        }
        // Returns this same object for every row, so a Record kept after the iterator moves on
        // reads the new row.
        return SdbRecordStreamPostgresImpl.this;
      }


    };
  }

  @Override
  public Stream<Record> stream() {
    // The stream is sequential and shares the cursor and flags with any other iterator obtained
    // from iterate.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
        iterate(), Spliterator.NONNULL), false);
  }

  @Override
  public String getValue(int fieldIndex) {
    try {
      // Field indexes start at 0 and JDBC columns at 1, so getValue(0) reads column 1.
      return resultSet.getString(fieldIndex + 1);
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String getValue(String fname) {
    if (fname == null) {
      return null;
    }
    int i = getFieldIndex(fname);
    if (i >= 0) {
      return getValue(i);
    }
    throw new RuntimeException("Field not found: " + fname);
  }

  @Override
  public int getRowIndex() {
    try {
      // ResultSet.getRow counts from 1 and returns 0 when no row is current, so the first row
      // gives 0 and no current row gives -1.
      return resultSet.getRow() - 1;
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public <E extends Enum<E>> E getEnum(Class<E> type, String fname) {
    String value = getValue(fname);
    // A null or empty value gives null. Any other text must match a constant name, or valueOf
    // throws.
    if (value != null && !value.isEmpty()) {
      return Enum.valueOf(type, value);
    }
    return null;
  }

  @Override
  public long getLong(String fname) {
    String value = getValue(fname);
    // Null and unparsable values both read as 0; for example, "12x" gives 0. getDouble below does
    // the same.
    if (value == null) {
      return 0;
    }
    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException nfe) {
      return 0;
    }
  }

  @Override
  public double getDouble(String fname) {
    String value = getValue(fname);
    if (value == null) {
      return 0;
    }
    try {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException nfe) {
      return 0;
    }
  }


  @Override
  public boolean exists() {
    // Shares the look-ahead with hasNext, so calling exists before iterating does not lose the
    // first row.
    if (!nextDone) {
      nextDone = true;
      try {
        hasData = resultSet.next();
      }
      catch (SQLException ex) {
        throw new RuntimeException(ex);
      }
    }
    return hasData;
  }

}
