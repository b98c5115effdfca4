package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.IOException;
import java.util.Map;

/**
 * Connection to one database management system, as SdbClientConnection uses it.
 */
public interface SdbClient extends AutoCloseable {

    Iterable<SdbFieldMetadata> listFieldMetadata(String tableName) throws IOException;

    void createIndex(String tableName, String... fields) throws IOException;

    void deleteIndex(String tableName, String... fields) throws IOException;

    /**
     * Reads a table's rows as a stream instead of loading a whole snapshot.
     */
    RecordReader reader(String tableName) throws IOException;

    /**
     * With drop set, an existing database named newName is deleted first.
     */
    void renameDatabase(String name, String newName, boolean drop) throws IOException;

    SdbManagementSystem getDbmsType();

    void addListener(SdbListener listener);

    void removeListener(SdbListener listener);

    String getHost();

    int getPort();

    String getServerInfo();

    /**
     * Work done until commit belongs to the returned transaction; closing it without commit rolls
     * that work back.
     */
    SdbTransaction newTransaction();

    Iterable<String> listDatabases() throws IOException;

    /**
     * Later table and data calls act on the selected database.
     */
    void selectDatabase(String name) throws IOException;

    SdbStatusCodes.DatabaseStatus checkDatabaseStatus(String name) throws IOException;

    /**
     * Creates the database and leaves it selected.
     */
    void createDatabase(String name) throws IOException;

    /**
     * With dropConnections set, other sessions on that database are ended so the drop can go
     * through.
     */
    void deleteDatabase(String name, boolean dropConnections) throws IOException;

    Iterable<String> listTables() throws IOException;

    void createTable(String database, String table) throws IOException;

    void deleteTable(String table) throws IOException;

    long getTableLength(String tableName) throws IOException;

    SdbStatusCodes.TableStatus checkTableStatus(String tableName) throws IOException;

    Iterable<String> listFields(String tableName) throws IOException;

    void createReference(String tableName, String fieldName, String targetTable, String targetField) throws IOException;

    /**
     * A null type makes a text field.
     */
    void createField(String tableName, String fieldName, RecordsetFieldType type) throws IOException;

    void defineFieldDefaultValue(String tableName, String fieldName, RecordsetDefaultValue defaultValue) throws IOException;

    void deleteFields(String tableName, String... fields) throws IOException;

    Recordset getSnapshot(String tableName) throws IOException;

    /**
     * Rows matching all conditions, given as triples of field, operator ("eq") and value; a null
     * value matches null cells.
     */
    Recordset getSnapshot(String tableName, String... whereClause) throws IOException;

    /**
     * Inserts every row and returns the new ids, one per row and in the same order.
     */
    Recordset insertData(String tableName, Recordset dataToInsert) throws IOException;

    /**
     * @return the new row's id (field table + "Id")
     */
    long insertData(String tableName, Map<String, Object> dataToInsert) throws IOException;

    /**
     * Each row must hold its id under table + "Id"; the ids come back in row order.
     */
    Recordset updateData(String tableName, Recordset dataToUpdate) throws IOException;

    /**
     * The map holds the row id under table + "Id".
     * @return that id
     */
    long updateData(String tableName, Map<String, Object> dataToUpdate) throws IOException;

    /**
     * The fields of each row form equality conditions; every table row that matches is deleted.
     */
    void deleteData(String tableName, Recordset keyRows) throws IOException;

    @Override
    void close() throws Exception;

    /**
     * Query with "?=N" placeholders bound to args[N]; the result cursor is at the first row.
     */
    Recordset executeQuery(String sql, Object... args);

    /**
     * Takes the same placeholders as executeQuery; any result is discarded.
     */
    void executeCommand(String sql, Object... args);
}
