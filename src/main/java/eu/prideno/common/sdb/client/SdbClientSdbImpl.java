/*
 * Implements the SDB client over one CommandClient connection: operations send a short command
 * code with string arguments, check the response and, for list and snapshot calls, read names or
 * rows from the returned Recordset. Most commands synchronize on this instance, so only one
 * request/response exchange uses the connection at a time. A TransactionImpl holds transactionLock
 * from creation until commit or close. listDatabases and close take that lock before entering the
 * monitor, so they wait for an open transaction. Insert, update, filtered reads and deletes stream
 * a Recordset to the server through a writer callback passed to sendCommand.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.cmd.client.CommandClient;
import eu.prideno.common.net.cmd.client.CommandResponse;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetField;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SdbClientSdbImpl implements SdbClient {

  private final CommandClient commandClient;
  private final String host;
  private final int port;
  private final ArrayList<SdbListener> listeners = new ArrayList<>();
  /**
   * Held for the whole life of a TransactionImpl. listDatabases and close also take it, so they
   * wait until any open transaction is committed or closed. They wait for it outside this
   * instance's monitor, so the transaction's own commands still get through. The other commands
   * only synchronize on this instance and do not wait for it.
   */
  private final Lock transactionLock = new ReentrantLock();

  /**
   * not real at this time
   */
  @Override
  public Iterable<SdbFieldMetadata> listFieldMetadata(String tableName) throws IOException {
    // Every field is reported as a String field, because listFields gives names only. The cast
    // relies on listFields returning an ArrayList, which the method below does.
    return ((ArrayList<String>) listFields(tableName)).stream()
        .map(t -> new SdbFieldMetadata(true, t, RecordsetFieldType.StringField, "String", null))
        .collect(Collectors.toList());

  }

  @Override
  public void createIndex(String tableName, String... fields) {
  }

  @Override
  public void deleteIndex(String tableName, String... fields) {
  }


  /**
   * not real at this time
   */
  @Override
  public RecordReader reader(String tableName) throws IOException {
    // The table is fetched once, when the reader is created. Every method of the returned reader
    // delegates to that one Recordset, so close has nothing to release.
    Recordset snapshot = getSnapshot(tableName);
    return new RecordReader() {
      @Override
      public RecordsetField getField(int index) {
        return snapshot.getField(index);
      }

      @Override
      public Map<String, RecordsetField> getFieldMap() {
        return snapshot.getFieldMap();
      }

      @Override
      public String getFieldName(int index) {
        return snapshot.getFieldName(index);
      }

      @Override
      public int getFieldCount() {
        return snapshot.getFieldCount();
      }

      @Override
      public RecordsetFieldType getFieldType(int index) {
        return snapshot.getField(index).getFieldType();
      }

      @Override
      public Iterator<Record> iterate() {
        return snapshot.iterate();
      }

      @Override
      public void close() {
      }

      @Override
      public Stream<Record> stream() {
        return snapshot.stream();
      }
    };
  }

  @Override
  public void renameDatabase(String name, String newName, boolean drop) throws IOException {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public SdbManagementSystem getDbmsType() {
    return SdbManagementSystem.Sdb;
  }


  @Override
  public void addListener(SdbListener sdbListener) {
    listeners.add(sdbListener);
  }

  @Override
  public void removeListener(SdbListener sdbListener) {
    listeners.remove(sdbListener);
  }

  public class TransactionImpl extends SdbTransaction {

    /**
     * Set by commit. close uses it to tell an unfinished transaction from a committed one.
     */
    boolean committed = false;

    /**
     * Blocks until no other transaction is open. A ReentrantLock is owned by the thread that
     * locked it, so commit and close must run on the creating thread, or unlock throws
     * IllegalMonitorStateException.
     */
    TransactionImpl() {
      transactionLock.lock();
    }

    @Override
    public void close() {
      // Closing without commit releases transactionLock, as a commit does (the commands have
      // already taken effect), then throws, since nothing can be rolled back.
      if (!committed) {
        commit();
        throw new RuntimeException("Rolling back is not implemented in SDB");
      }
    }

    @Override
    public void commit() {
      // Releasing the lock lets waiting transactions, listDatabases and close proceed. Nothing is
      // sent to the server, because each command took effect when it was sent.
      transactionLock.unlock();
      committed = true;
    }
  }


  @Override
  public String getHost() {
    return commandClient.getHost();
  }

  @Override
  public int getPort() {
    return commandClient.getPort();
  }

  public String getServerHelo() {
    return commandClient.getServerHelo();
  }

  @Override
  public String getServerInfo() {
    // Uses the values reported by the connection rather than the stored fields. For example, host
    // db1 and port 7000 give "db1:7000 - " followed by the server's greeting text.
    return getHost() + ':' + getPort() + " - " + getServerHelo();
  }

  public SdbClientSdbImpl(String hostName, int portNumber, String username) throws IOException {
    this.host = hostName;
    this.port = portNumber;
    commandClient = new CommandClient(hostName, portNumber, "phrase", "SECRET_PLACEHOLDER" + username);
    // Connects at once, so a constructed client can send commands immediately. A failed connect
    // surfaces as the IOException from the constructor.
    commandClient.connect();
  }

  @Override
  public SdbTransaction newTransaction() {
    return new TransactionImpl();
  }

  @Override
  public Iterable<String> listDatabases() throws IOException {
    // The lock is taken before the monitor. A thread holding the monitor while it waited for the
    // lock would block the transaction's own synchronized commands.
    transactionLock.lock();
    CommandResponse commandResponse;
    try {
      synchronized (this) {
        commandResponse = commandClient.sendCommand("LDB");
      }
    }
    finally {
      transactionLock.unlock();
    }
    // Only the exchange runs under the lock and monitor; the response is checked and parsed after
    // both are released.
    commandResponse.checkIfValidRecordsetResponse();
    Recordset rs = commandResponse.getRecordset();
    int nameFieldIndex = rs.getFieldIndex("name");
    ArrayList<String> dbs = new ArrayList<>();
    // Reads the name column of each row until eof, so an empty result gives an empty list.
    while (!rs.eof()) {
      dbs.add(rs.getValue(nameFieldIndex));
      rs.next();
    }
    return dbs;
  }


  @Override
  public synchronized void selectDatabase(String name) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("SDB", name);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized SdbStatusCodes.DatabaseStatus checkDatabaseStatus(String dba) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("PDB", dba);
    commandResponse.checkIfValidResponse();
    // The server's message must match a DatabaseStatus constant name exactly, or valueOf throws
    // IllegalArgumentException.
    return SdbStatusCodes.DatabaseStatus.valueOf(commandResponse.getMessage());
  }

  @Override
  public synchronized void createDatabase(String dba) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("CDB", dba);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized void deleteDatabase(String dba, boolean dropConnections) throws IOException {
    // Selects the database first, so DDB runs with it as the current database. The monitor is
    // reentrant, so calling the synchronized selectDatabase here does not block. dropConnections
    // is not sent.
    selectDatabase(dba);
    CommandResponse commandResponse = commandClient.sendCommand("DDB", dba);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized Iterable<String> listTables() throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("LTB");
    commandResponse.checkIfValidRecordsetResponse();
    Recordset rs = commandResponse.getRecordset();
    int nameFieldIndex = rs.getFieldIndex("name");
    ArrayList<String> tabs = new ArrayList<>();
    while (!rs.eof()) {
      tabs.add(rs.getValue(nameFieldIndex));
      rs.next();
    }
    return tabs;
  }

  @Override
  public synchronized void createTable(String dba, String table) throws IOException {
    // The table is created in dba, which stays selected for the commands that follow.
    selectDatabase(dba);
    CommandResponse commandResponse = commandClient.sendCommand("CTB", table);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized void deleteTable(String table) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("DTB", table);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized long getTableLength(String tableName) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("GET", tableName);
    commandResponse.checkIfValidRecordsetResponse();
    // Fetches the whole table with GET and returns its row count.
    return commandResponse.getRecordset().getRowCount();
  }

  @Override
  public synchronized SdbStatusCodes.TableStatus checkTableStatus(String tableName) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("PTB", tableName);
    commandResponse.checkIfValidResponse();
    return SdbStatusCodes.TableStatus.valueOf(commandResponse.getMessage());
  }

  @Override
  public synchronized Iterable<String> listFields(String tableName) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("LFD", tableName);
    commandResponse.checkIfValidRecordsetResponse();
    Recordset rs = commandResponse.getRecordset();
    int nameFieldIndex = rs.getFieldIndex("name");
    ArrayList<String> fields = new ArrayList<>();
    while (!rs.eof()) {
      fields.add(rs.getValue(nameFieldIndex));
      rs.next();
    }
    return fields;
  }

  @Override
  public void createReference(String tableName, String fieldName, String targetTable, String targetField) throws IOException {
    // Creates a plain string field in place of a reference; targetTable and targetField are not
    // used.
    Log.warning("Field references are not yet supported in RaspDB. Faling back to an ordinary field");
    createField(tableName, fieldName, RecordsetFieldType.StringField);
  }

  @Override
  public synchronized void createField(String tableName, String fieldName, RecordsetFieldType type) throws IOException {
    // Only the table and field names are sent; type does not reach the server.
    CommandResponse commandResponse = commandClient.sendCommand("CFD", tableName, fieldName);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized void defineFieldDefaultValue(String tableName, String fieldName, RecordsetDefaultValue def) throws IOException {
  }

  @Override
  public synchronized void deleteFields(String tableName, String... fields) throws IOException {
    // Arguments are the table name followed by the field names. For example, ("t", "a", "b") gives
    // [t, a, b].
    String[] arr = new String[fields.length + 1];
    arr[0] = tableName;
    System.arraycopy(fields, 0, arr, 1, fields.length);
    CommandResponse commandResponse = commandClient.sendCommand("DFD", arr);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public synchronized Recordset getSnapshot(String tableName) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("GET", tableName);
    commandResponse.checkIfValidRecordsetResponse();
    return commandResponse.getRecordset();
  }

  @Override
  public synchronized Recordset getSnapshot(String tableName, String... whereClause) throws IOException {
    // Conditions come in triples of field, operator and argument. For example, 6 strings give 2
    // condition rows, while 4 strings are rejected.
    if (whereClause.length % 3 != 0) {
      throw new IOException("Wrong arguments");
    }
    DynamicRecordset rs = new DynamicRecordset();
    rs.addField("Field").addField("Op").addField("Arg1");
    for (int i = 0; i < whereClause.length; i += 3) {
      rs
          .addRow()
          .addCell(whereClause[i])
          .addCell(whereClause[i + 1])
          .addCell(whereClause[i + 2]);
    }
    // sendCommand runs the callback, which writes the condition recordset through the connection's
    // io. The table name goes as the plain argument.
    CommandResponse commandResponse = commandClient.sendCommand("GE3", () -> commandClient.getIo().writeRecordset(rs), tableName);
    commandResponse.checkIfValidRecordsetResponse();
    return commandResponse.getRecordset();
  }

  @Override
  public synchronized Recordset insertData(String tableName, Recordset dataToInsert) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("INS", () -> commandClient.getIo().writeRecordset(dataToInsert), tableName);
    commandResponse.checkIfValidRecordsetResponse();
    return commandResponse.getRecordset();
  }

  @Override
  public synchronized long insertData(String tableName, Map<String, Object> dataToInsert) throws IOException {
    // Reads the column named after the table plus "Id"; for example, Person gives PersonId.
    // Long.parseLong throws NumberFormatException for a null or non-numeric id.
    String id = insertData(tableName, new DynamicRecordset(dataToInsert)).getValue(tableName + "Id");
    return Long.parseLong(id);
  }

  @Override
  public synchronized Recordset updateData(String tableName, Recordset dataToUpdate) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("UPD", () -> commandClient.getIo().writeRecordset(dataToUpdate), tableName);
    commandResponse.checkIfValidRecordsetResponse();
    return commandResponse.getRecordset();
  }

  @Override
  public synchronized long updateData(String tableName, Map<String, Object> dataToUpdate) throws IOException {
    // Same id lookup as the insert by map: tableName + "Id" parsed as a long.
    String id = updateData(tableName, new DynamicRecordset(dataToUpdate)).getValue(tableName + "Id");
    return Long.parseLong(id);
  }

  @Override
  public synchronized void deleteData(String tableName, Recordset selectRecordset) throws IOException {
    CommandResponse commandResponse = commandClient.sendCommand("DEL", () -> commandClient.getIo().writeRecordset(selectRecordset), tableName);
    commandResponse.checkIfValidResponse();
  }

  @Override
  public void close() throws Exception {
    // Waits for any open transaction to commit or close before the connection is closed.
    transactionLock.lock();
    try {
      synchronized (this) {
        // Taking the monitor waits for any command in progress, so the connection is not closed
        // mid-exchange.
        commandClient.close();
      }
    }
    finally {
      transactionLock.unlock();
    }
  }

  Charset charset = Charset.forName("utf-8");
  Base64.Encoder encoder = Base64.getEncoder();
  Base64.Decoder decoder = Base64.getDecoder();

  private String encodeString(String utf8) {
    // Puts a percent sign before the Base64 of the UTF-8 bytes. For example, "hi" becomes "%aGk=".
    return "%" + encoder.encodeToString(utf8.getBytes(charset));
  }

  private String decodeString(String str64) {
    // Drops the first character, the percent prefix written by encodeString, and decodes the rest
    // as UTF-8.
    return new String(decoder.decode(str64.substring(1)), charset);
  }

  @Override
  public Recordset executeQuery(String sql, Object... args) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public void executeCommand(String sql, Object... args) {
    throw new UnsupportedOperationException("Not supported.");
  }

}
