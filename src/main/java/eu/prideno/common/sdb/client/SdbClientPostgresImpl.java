/*
 * Talks to PostgreSQL through a single JDBC connection, which is replaced whenever another
 * database is selected. Almost every operation builds SQL text and hands it, with its values, to
 * run. run binds each value as a string, executes the statement and copies the last result set
 * into a DynamicRecordset positioned on its first row. SQLException is rethrown as IOException
 * with the SQL appended. The constructor first connects to the maintenance database, so callers
 * select or create their own database afterwards. Access to the shared connection goes through
 * synchronized methods, and a transaction switches autocommit off until commit or close switches
 * it back on.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SdbClient for PostgreSQL over JDBC. Table and field names are written unquoted (PostgreSQL
 * folds them to lower case); every table has a bigserial key named table + "Id". Values are
 * passed as text parameters and PostgreSQL converts them to the column types.
 */
public class SdbClientPostgresImpl implements SdbClient {

    /**
     * Used for the first connection and as a place to move to before dropping the current
     * database, since PostgreSQL refuses to drop the database a session is connected to.
     */
    private static final String MAINTENANCE_DATABASE = "postgres";
    /**
     * Group 1 is the argument index, so "?=2" refers to args[2].
     */
    private static final Pattern PARAMETER = Pattern.compile("\\?=(\\d+)");

    private final String host;
    private final int port;
    /**
     * The same properties are reused for every reconnect in selectDatabase.
     */
    private final Properties properties = new Properties();
    private final ArrayList<SdbListener> listeners = new ArrayList<>();
    /**
     * Replaced by selectDatabase; it is null only until the constructor's first select succeeds.
     */
    private Connection connection;
    /**
     * Keeps the caller's spelling and is compared only through dbName.
     */
    private String database;

    public SdbClientPostgresImpl(String host, int port, String user, String password, String clientName) throws IOException {
        this.host = host;
        this.port = port;
        if (user != null)
            properties.setProperty("user", user);
        if (password != null)
            properties.setProperty("password", password);
        if (clientName != null)
            properties.setProperty("ApplicationName", clientName);
        // typed columns accept the text values the callers pass
        properties.setProperty("stringtype", "unspecified");
        // Connects immediately, so a server that cannot be reached makes the constructor throw
        // IOException.
        selectDatabase(MAINTENANCE_DATABASE);
    }

    /**
     * Database names are put in double quotes, where PostgreSQL keeps case, so lower-casing makes
     * "MyDb" and "mydb" name the same database.
     */
    private static String dbName(String name) {
        return name.toLowerCase();
    }

    /**
     * For "Order" this gives "OrderId"; written unquoted, PostgreSQL stores it as orderid.
     */
    private static String keyOf(String table) {
        return table + "Id";
    }

    // <editor-fold desc="Statements">
    private static void bind(PreparedStatement ps, List<?> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // JDBC parameters are 1-based. Null binds SQL NULL, and any other value is sent as its
            // toString text, for example the Long 5 as "5".
            ps.setString(i + 1, value == null ? null : value.toString());
        }
    }

    /**
     * Runs the statement (several statements when there are no parameters) and returns the last
     * result set as a recordset, or an empty recordset when there is none.
     */
    private synchronized DynamicRecordset run(String sql, List<?> values) throws SQLException {
        // Without values a plain Statement is used, so the text may hold several statements
        // separated by semicolons; with values a single prepared statement is used.
        try (Statement st = values.isEmpty() ? connection.createStatement() : connection.prepareStatement(sql)) {
            boolean isResultSet;
            if (st instanceof PreparedStatement) {
                bind((PreparedStatement) st, values);
                isResultSet = ((PreparedStatement) st).execute();
            } else {
                isResultSet = st.execute(sql);
            }
            // Stays an empty recordset with no fields when the statement produces no result set.
            DynamicRecordset result = new DynamicRecordset();
            // JDBC signals the end of results only when getMoreResults is false and the update
            // count is -1. The loop therefore steps over update counts too, and each result set
            // replaces the previous one: "update ...; select ..." returns the select's rows.
            while (isResultSet || st.getUpdateCount() != -1) {
                if (isResultSet) {
                    // The result set is closed as soon as its rows are copied.
                    try (ResultSet rs = st.getResultSet()) {
                        result = toRecordset(rs);
                    }
                }
                isResultSet = st.getMoreResults();
            }
            return result;
        }
    }

    private DynamicRecordset run(String sql, Object... values) throws IOException {
        try {
            return run(sql, Arrays.asList(values));
        } catch (SQLException ex) {
            // The failing SQL is added in brackets so the message shows which statement broke.
            throw new IOException(ex.getMessage() + " [" + sql + "]", ex);
        }
    }

    private static DynamicRecordset toRecordset(ResultSet rs) throws SQLException {
        DynamicRecordset result = new DynamicRecordset();
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // JDBC columns are 1-based; column labels are used, so aliases in a select become the
        // field names.
        for (int i = 1; i <= count; i++) {
            result.addField(md.getColumnLabel(i), toFieldType(md.getColumnType(i), md.getColumnTypeName(i)));
        }
        while (rs.next()) {
            result.addRow();
            for (int i = 1; i <= count; i++) {
                // Every cell is kept as text; SQL NULL becomes a null cell.
                result.addCell(rs.getString(i));
            }
        }
        // Puts the cursor on row 0 so callers such as getTableLength can read the first row
        // directly.
        result.first();
        return result;
    }

    /**
     * bigint maps to LongField and numeric to FloatField. Types outside the switch are told apart
     * by name: uuid gives GuidField, and everything else, such as text or varchar, gives
     * StringField.
     */
    private static RecordsetFieldType toFieldType(int sqlType, String typeName) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
                return RecordsetFieldType.IntegerField;
            case Types.BIGINT:
                return RecordsetFieldType.LongField;
            case Types.REAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
                return RecordsetFieldType.FloatField;
            case Types.BIT:
            case Types.BOOLEAN:
                return RecordsetFieldType.BooleanField;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return RecordsetFieldType.DateTimeField;
            default:
                return "uuid".equals(typeName) ? RecordsetFieldType.GuidField : RecordsetFieldType.StringField;
        }
    }

    /**
     * A null type gives text, which matches the interface's rule for createField; StringField also
     * gives text.
     */
    private static String toSqlType(RecordsetFieldType type) {
        if (type == null)
            return "text";
        switch (type) {
            case IntegerField:
                return "integer";
            case LongField:
                return "bigint";
            case FloatField:
                return "double precision";
            case BooleanField:
                return "boolean";
            case DateTimeField:
                return "timestamp";
            case GuidField:
                return "uuid";
            default:
                return "text";
        }
    }
    // </editor-fold>

    @Override
    public Recordset executeQuery(String sql, Object... args) {
        // "?=N" becomes a JDBC parameter bound to args[N]
        List<Object> values = new ArrayList<>();
        // For "a = ?=1 and b = ?=0" with args (x, y), the text becomes "a = ? and b = ?" bound to
        // [y, x]. An index used twice is bound twice, and an index past the end of args throws
        // ArrayIndexOutOfBoundsException.
        Matcher m = PARAMETER.matcher(sql);
        StringBuilder text = new StringBuilder();
        while (m.find()) {
            values.add(args[Integer.parseInt(m.group(1))]);
            m.appendReplacement(text, "?");
        }
        m.appendTail(text);
        try {
            // When there is no placeholder the values list is empty, so run uses a plain statement
            // and accepts several statements at once.
            return run(text.toString(), values);
        } catch (SQLException ex) {
            // Wrapped in an unchecked exception because the interface method declares no checked
            // exceptions.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void executeCommand(String sql, Object... args) {
        // The result recordset is discarded.
        executeQuery(sql, args);
    }

    @Override
    public synchronized void selectDatabase(String name) throws IOException {
        // a JDBC connection cannot switch databases: reconnect
        try {
            // The new connection is opened before the old one is closed, so a failed connect
            // leaves the current connection and database in use.
            Connection newConnection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + dbName(name), properties);
            if (connection != null)
                connection.close();
            connection = newConnection;
            database = name;
        } catch (SQLException ex) {
            throw new IOException("Cannot connect to database " + name + " at " + host + ":" + port + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public SdbStatusCodes.DatabaseStatus checkDatabaseStatus(String name) throws IOException {
        // A row in pg_database means the database exists; this method returns only Ok or
        // NotExisting.
        return run("select 1 from pg_database where datname = ?", dbName(name)).eof()
                ? SdbStatusCodes.DatabaseStatus.NotExisting : SdbStatusCodes.DatabaseStatus.Ok;
    }

    @Override
    public void createDatabase(String name) throws IOException {
        run("create database \"" + dbName(name) + "\"");
        // Selecting the new database keeps the interface's promise that it is left selected.
        selectDatabase(name);
    }

    @Override
    public void deleteDatabase(String name, boolean dropConnections) throws IOException {
        // Moves away first because PostgreSQL cannot drop the database this session is connected
        // to.
        if (dbName(name).equals(dbName(database)))
            selectDatabase(MAINTENANCE_DATABASE);
        // "if exists" makes dropping a missing database do nothing; "with (force)" ends other
        // sessions that are still connected to it.
        run("drop database if exists \"" + dbName(name) + "\"" + (dropConnections ? " with (force)" : ""));
    }

    @Override
    public void renameDatabase(String name, String newName, boolean drop) throws IOException {
        // With drop set, any database already holding the new name is removed first, with force,
        // so the rename does not hit an existing name.
        if (drop)
            deleteDatabase(newName, true);
        run("alter database \"" + dbName(name) + "\" rename to \"" + dbName(newName) + "\"");
    }

    @Override
    public Iterable<String> listDatabases() throws IOException {
        // Template databases are left out and names are sorted.
        return column(run("select datname from pg_database where not datistemplate order by 1"));
    }

    /**
     * Takes field 0 of every row in row order; the cursor is not used.
     */
    private static List<String> column(Recordset rs) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rs.getRowCount(); i++) {
            result.add(rs.getValue(0, i));
        }
        return result;
    }

    @Override
    public Iterable<String> listTables() throws IOException {
        // Lists only tables in the current schema.
        return column(run("select tablename from pg_tables where schemaname = current_schema() order by 1"));
    }

    @Override
    public void createTable(String database, String table) throws IOException {
        // Reconnects only when the requested database differs, ignoring case, from the current
        // one.
        if (!dbName(database).equals(dbName(this.database)))
            selectDatabase(database);
        // "if not exists" makes repeated calls harmless; an existing table is left as it is, key
        // column included.
        run("create table if not exists " + table + " (" + keyOf(table) + " bigserial primary key)");
    }

    @Override
    public void deleteTable(String table) throws IOException {
        run("drop table if exists " + table);
    }

    @Override
    public long getTableLength(String tableName) throws IOException {
        // The count is the single cell of the result, and run has already put the cursor on that
        // row.
        return run("select count(*) from " + tableName).getLong(0);
    }

    @Override
    public SdbStatusCodes.TableStatus checkTableStatus(String tableName) throws IOException {
        // Lower-cased because unquoted table names are stored in lower case in the catalog.
        return run("select 1 from pg_tables where schemaname = current_schema() and tablename = ?", tableName.toLowerCase()).eof()
                ? SdbStatusCodes.TableStatus.NotExisting : SdbStatusCodes.TableStatus.Ok;
    }

    /**
     * column_name comes first, so listFields can take field 0 of each row; columns are listed in
     * table order.
     */
    private static final String COLUMNS = "select column_name, is_nullable, data_type, column_default from information_schema.columns"
            + " where table_schema = current_schema() and table_name = ? order by ordinal_position";

    @Override
    public Iterable<String> listFields(String tableName) throws IOException {
        return column(run(COLUMNS, tableName.toLowerCase()));
    }

    @Override
    public Iterable<SdbFieldMetadata> listFieldMetadata(String tableName) throws IOException {
        List<SdbFieldMetadata> result = new ArrayList<>();
        Recordset rs = run(COLUMNS, tableName.toLowerCase());
        for (; !rs.eof(); rs.next()) {
            String type = rs.getValue("data_type");
            String def = rs.getValue("column_default");
            // Only defaults starting with now() or gen_random_uuid() are recognised; anything
            // else, such as the nextval default of the bigserial key, gives null.
            RecordsetDefaultValue defaultValue = def == null ? null : def.startsWith("now()") ? RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME
                    : def.startsWith("gen_random_uuid()") ? RecordsetDefaultValue.DEFAULT_VALUE_NEW_GUID : null;
            RecordsetFieldType fieldType = RecordsetFieldType.StringField;
            // Every type whose SQL name is a prefix of data_type is a match, and the last match
            // wins. "timestamp without time zone" gives DateTimeField, while a type with no match,
            // such as "character varying", stays StringField.
            for (RecordsetFieldType t : RecordsetFieldType.values()) {
                if (type.startsWith(toSqlType(t)))
                    fieldType = t;
            }
            result.add(new SdbFieldMetadata(rs.getBoolean("is_nullable"), rs.getValue("column_name"), fieldType, type, defaultValue));
        }
        return result;
    }

    @Override
    public void createReference(String tableName, String fieldName, String targetTable, String targetField) throws IOException {
        // a plain id column: the target table may be declared later, or by another schema
        run("alter table " + tableName + " add column if not exists " + fieldName + " bigint");
    }

    @Override
    public void createField(String tableName, String fieldName, RecordsetFieldType type) throws IOException {
        // A null type creates a text column; "if not exists" leaves an existing column untouched,
        // whatever its type.
        run("alter table " + tableName + " add column if not exists " + fieldName + " " + toSqlType(type));
    }

    @Override
    public void defineFieldDefaultValue(String tableName, String fieldName, RecordsetDefaultValue defaultValue) throws IOException {
        // Any value other than DEFAULT_VALUE_NEW_GUID, including null, sets now().
        String value = defaultValue == RecordsetDefaultValue.DEFAULT_VALUE_NEW_GUID ? "gen_random_uuid()" : "now()";
        run("alter table " + tableName + " alter column " + fieldName + " set default " + value);
    }

    @Override
    public void deleteFields(String tableName, String... fields) throws IOException {
        for (String field : fields) {
            run("alter table " + tableName + " drop column if exists " + field);
        }
    }

    private static String indexName(String tableName, String... fields) {
        // ("Order", "customerId", "date") gives "order_customerid_date_idx". Because the name is
        // fixed by table and fields, createIndex and deleteIndex agree on it.
        return (tableName + "_" + String.join("_", fields) + "_idx").toLowerCase();
    }

    @Override
    public void createIndex(String tableName, String... fields) throws IOException {
        run("create index if not exists " + indexName(tableName, fields) + " on " + tableName + " (" + String.join(", ", fields) + ")");
    }

    @Override
    public void deleteIndex(String tableName, String... fields) throws IOException {
        run("drop index if exists " + indexName(tableName, fields));
    }

    @Override
    public Recordset getSnapshot(String tableName) throws IOException {
        // Rows come back in key order.
        return run("select * from " + tableName + " order by " + keyOf(tableName));
    }

    @Override
    public Recordset getSnapshot(String tableName, String... whereClause) throws IOException {
        // Conditions come as triples, so four arguments are rejected.
        if (whereClause.length % 3 != 0)
            throw new IOException("Wrong arguments");
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select * from " + tableName);
        for (int i = 0; i < whereClause.length; i += 3) {
            if (!"eq".equals(whereClause[i + 1]))
                throw new IOException("Unsupported operator " + whereClause[i + 1]);
            sql.append(i == 0 ? " where " : " and ").append(whereClause[i]);
            // A null value needs "is null" and binds no parameter, because "= NULL" matches no row
            // in SQL.
            if (whereClause[i + 2] == null) {
                sql.append(" is null");
            } else {
                sql.append(" = ?");
                values.add(whereClause[i + 2]);
            }
        }
        sql.append(" order by ").append(keyOf(tableName));
        // ("a", "eq", "1", "b", "eq", null) on table t gives "select * from t where a = ? and b is
        // null order by tId" with the values ["1"].
        return run(sql.toString(), values.toArray());
    }

    @Override
    public long insertData(String tableName, Map<String, Object> dataToInsert) throws IOException {
        // An empty map still inserts a row filled with defaults. Column names and values come from
        // the same map, so their orders agree.
        String sql = dataToInsert.isEmpty()
                ? "insert into " + tableName + " default values"
                : "insert into " + tableName + " (" + String.join(", ", dataToInsert.keySet()) + ") values ("
                        + String.join(", ", Collections.nCopies(dataToInsert.size(), "?")) + ")";
        // "returning" hands back the new key, which is read from the first row.
        return run(sql + " returning " + keyOf(tableName), dataToInsert.values().toArray()).getLong(0);
    }

    @Override
    public long updateData(String tableName, Map<String, Object> dataToUpdate) throws IOException {
        String id = null;
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : dataToUpdate.entrySet()) {
            // The key is matched ignoring case, so "orderid" and "OrderId" both count.
            if (e.getKey().equalsIgnoreCase(keyOf(tableName))) {
                id = String.valueOf(e.getValue());
            } else {
                sets.add(e.getKey() + " = ?");
                values.add(e.getValue());
            }
        }
        if (id == null)
            throw new IOException("No " + keyOf(tableName) + " to update");
        // When the map holds only the key, no statement runs, but the id is still returned.
        if (!sets.isEmpty()) {
            // The id goes last so that it fills the placeholder of the trailing where clause.
            values.add(id);
            run("update " + tableName + " set " + String.join(", ", sets) + " where " + keyOf(tableName) + " = ?", values.toArray());
        }
        return Long.parseLong(id);
    }

    /**
     * Builds a map of field names to the cell values of one row, in field order, without touching
     * the cursor.
     */
    private static Map<String, Object> rowMap(Recordset rs, int row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int f = 0; f < rs.getFieldCount(); f++) {
            map.put(rs.getFieldName(f), rs.getValue(f, row));
        }
        return map;
    }

    private DynamicRecordset idRecordset(String tableName) {
        return new DynamicRecordset().addField(keyOf(tableName), RecordsetFieldType.LongField);
    }

    @Override
    public Recordset insertData(String tableName, Recordset dataToInsert) throws IOException {
        // Each row is inserted by its own statement, and the ids come back in the same order as
        // the input rows. A failure part way leaves the earlier rows inserted unless the caller
        // runs this inside a transaction.
        DynamicRecordset ids = idRecordset(tableName);
        for (int row = 0; row < dataToInsert.getRowCount(); row++) {
            ids.addRow().addCell("" + insertData(tableName, rowMap(dataToInsert, row)));
        }
        ids.first();
        return ids;
    }

    @Override
    public Recordset updateData(String tableName, Recordset dataToUpdate) throws IOException {
        // Each row must carry its key; a row without one throws after the rows before it have
        // already been updated.
        DynamicRecordset ids = idRecordset(tableName);
        for (int row = 0; row < dataToUpdate.getRowCount(); row++) {
            ids.addRow().addCell("" + updateData(tableName, rowMap(dataToUpdate, row)));
        }
        ids.first();
        return ids;
    }

    @Override
    public void deleteData(String tableName, Recordset keyRows) throws IOException {
        for (int row = 0; row < keyRows.getRowCount(); row++) {
            StringBuilder sql = new StringBuilder("delete from " + tableName);
            List<Object> values = new ArrayList<>();
            // Every field of the key row becomes an equality condition joined with "and". A
            // recordset with no fields yields a delete without a where clause, which removes every
            // row.
            for (Map.Entry<String, Object> e : rowMap(keyRows, row).entrySet()) {
                sql.append(values.isEmpty() ? " where " : " and ").append(e.getKey()).append(" = ?");
                values.add(e.getValue());
            }
            run(sql.toString(), values.toArray());
        }
    }

    @Override
    public synchronized RecordReader reader(String tableName) throws IOException {
        try {
            // Neither the statement nor the result set is closed here; both are handed to the
            // reader, which streams rows from them.
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("select * from " + tableName + " order by " + keyOf(tableName));
            return new SdbRecordStreamPostgresImpl(statement, rs);
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public synchronized SdbTransaction newTransaction() {
        try {
            // Switching off autocommit starts a transaction on the shared connection, so every
            // statement run through this client goes into it until it ends.
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        return new SdbTransaction() {
            // Set only after a successful commit or rollback, so close after commit does nothing;
            // after a failed commit, close still tries to roll back.
            boolean done = false;

            @Override
            public void commit() {
                end(true);
            }

            @Override
            public void close() {
                // without commit the work is rolled back
                if (!done)
                    end(false);
            }

            private void end(boolean commit) {
                // Takes the same lock as run, so ending the transaction cannot overlap a running
                // statement.
                synchronized (SdbClientPostgresImpl.this) {
                    try {
                        if (commit)
                            connection.commit();
                        else
                            connection.rollback();
                        // Restores autocommit so that later statements are committed one by one
                        // again.
                        connection.setAutoCommit(true);
                        done = true;
                    } catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        };
    }

    @Override
    public SdbManagementSystem getDbmsType() {
        return SdbManagementSystem.Postgres;
    }

    @Override
    public void addListener(SdbListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SdbListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getServerInfo() {
        try {
            // The version comes from the connection's metadata; if that fails, the error is logged
            // and only host and port are returned.
            return host + ':' + port + " - PostgreSQL " + connection.getMetaData().getDatabaseProductVersion();
        } catch (SQLException ex) {
            Log.warning(ex);
            return host + ':' + port;
        }
    }

    @Override
    public synchronized void close() throws Exception {
        connection.close();
    }
}
