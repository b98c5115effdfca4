/*
 * Wraps an SdbClient bound to one database and offers schema setup, single-row insert and update
 * builders, selects by equality, a key/value property table, an alert table and execution of SQL
 * text loaded from .sql files. The full constructor fills in missing connection settings from the
 * management system, then selects the database or creates it when it is absent. Table and field
 * setup goes through TableExpectation, while InsertStatement and UpdateStatement collect field
 * values in a case-insensitive map and hand it to the client on execute. Most client calls are
 * serialized on the per-connection lock, but the SQL text cache and its enable flag are static and
 * shared by every connection. SQL files are found relative to base classes registered with
 * setBaseForSqlFiles, which must happen before a file is executed by a relative name.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class SdbClientConnection implements DatabaseConnection, AutoCloseable {

    /**
     * Shared by all connections; when true, file text read by executeFile is kept in
     * SQL_FILE_CACHE until caching is switched off.
     */
    private static boolean cacheSqlFiles = false;
    /**
     * Keys are the file names ending in ".sql", compared ignoring case, so "Reports/A.sql" and
     * "reports/a.sql" hit the same entry; access is synchronized on the map itself.
     */
    private static final TreeMap<String, String> SQL_FILE_CACHE = new TreeMap<>(String::compareToIgnoreCase);

    /**
     * Per-connection monitor that serializes calls to the client; STATIC_LOCK guards only the
     * table-setup flags further down.
     */
    private final Object lock = new Object();
    private static final Object STATIC_LOCK = new Object();

    private SdbClient sdbClient;

    private String database;
    private final SdbManagementSystem sms;

    /**
     * Base classes in registration order; each yields an sql package path through prepareSqlPath,
     * and loadSqlFileText reads a relative file name under every one of them.
     */
    private final LinkedList<Class> baseSqlClassList = new LinkedList<>();

    public void addListener(SdbListener listener) { sdbClient.addListener(listener); }
    public void removeListener(SdbListener listener) { sdbClient.removeListener(listener); }

    public String getDatabase() { return database; }

    public SdbManagementSystem getSms() { return sms; }

    public SdbClient getSdbClient() { return sdbClient; }

    /**
     * Uses the given client as is: no status check, no database selection or creation, and the
     * management system is taken from the client.
     */
    public SdbClientConnection(SdbClient client, String database) throws IOException {
        this.database = database;
        this.sdbClient = client;
        this.sms = client.getDbmsType();
    }

    public SdbClientConnection(SdbManagementSystem sms, String database) throws IOException {
        this(sms, database, null, null, null, null);
    }

    public SdbClientConnection(SdbManagementSystem sms, String database, String host, Integer port) throws IOException {
        this(sms, database, host, port, null, null);
    }

    /**
     * Null settings fall back to the management system defaults, and this class's canonical name
     * is passed to getInstance with the credentials. Status Ok selects the database, NotExisting
     * creates it, and any other status ends construction with an IOException.
     */
    public SdbClientConnection(SdbManagementSystem sms, String database, String host, Integer port, String username, String password) throws IOException {
        this.database = database;
        this.sms = sms;

        if (host == null) { host = sms.getDefaultHost(); }
        if (port == null) { port = sms.getDefaultPort(); }

        if (username == null) { username = sms.getDefaultUsername(); }
        if (password == null) { password = sms.getDefaultPassword(); }

        sdbClient = sms.getInstance(host, port, username, password, getClass().getCanonicalName());

        SdbStatusCodes.DatabaseStatus status = sdbClient.checkDatabaseStatus(database);
        if (status == SdbStatusCodes.DatabaseStatus.Ok) {
            sdbClient.selectDatabase(database);

        } else if (status == SdbStatusCodes.DatabaseStatus.NotExisting) {
            Log.info("Database was not found. Creating a new one...");
            sdbClient.createDatabase(database);
        } else {
            throw new IOException("Database is inaccessible");
        }
    }

    /**
     * Turning caching off also empties the cache, so old text is not served if caching is turned
     * on again; turning it on keeps whatever is already cached.
     */
    public static void setCacheSqlFiles(boolean cacheSqlFiles) {
        SdbClientConnection.cacheSqlFiles = cacheSqlFiles;

        if (!cacheSqlFiles) {
            synchronized (SQL_FILE_CACHE) {
                SQL_FILE_CACHE.clear();
            }
        }
    }

    @Override
    public DatabaseTransaction newTransaction() { return sdbClient.newTransaction(); }

    /**
     * Each method locks only around its own client call, so a chain of expectations is not applied
     * as one atomic step; every method returns this so calls can be chained.
     */
    public class TableExpectation {
        String tableName;

        public TableExpectation expectField(String fieldName) throws IOException {
            return expectField(fieldName, RecordsetFieldType.StringField);
        }

        public TableExpectation expectField(String fieldName, RecordsetFieldType fieldType) throws IOException {
            synchronized (lock) {
                sdbClient.createField(tableName, fieldName, fieldType);
            }

            return this;
        }

        /**
         * A null default value creates the field with a null type and defines no default;
         * otherwise the type comes from the default value, and the default is defined under the
         * same lock.
         */
        public TableExpectation expectField(String fieldName, RecordsetDefaultValue defaultValue) throws IOException {
            synchronized (lock) {
                sdbClient.createField(tableName, fieldName, defaultValue == null ? null : defaultValue.getFieldType());

                if (defaultValue != null) {
                    sdbClient.defineFieldDefaultValue(tableName, fieldName, defaultValue);
                }
            }

            return this;
        }

        /**
         * Example: expectReference("Customer") links field Customer to table Customer, field
         * CustomerId.
         */
        public TableExpectation expectReference(String fieldName) throws IOException {
            return expectReference(fieldName, fieldName, fieldName + "Id");
        }

        /**
         * Example: expectReference("Owner", "User") links field Owner to table User, field UserId.
         */
        public TableExpectation expectReference(String fieldName, String table) throws IOException {
            return expectReference(fieldName, table, table + "Id");
        }

        public TableExpectation expectReference(String fieldName, String table, String field) throws IOException {
            synchronized (lock) {
                sdbClient.createReference(tableName, fieldName, table, field);
            }

            return this;
        }

        public TableExpectation disownField(String fieldName) throws IOException {
            synchronized (lock) {
                sdbClient.deleteFields(tableName, fieldName);
            }

            return this;
        }

        public TableExpectation expectIndex(String... fieldNames) throws IOException {
            synchronized (lock) {
                sdbClient.createIndex(tableName, fieldNames);
            }

            return this;
        }

        public TableExpectation disownIndex(String... fieldNames) throws IOException {
            synchronized (lock) {
                sdbClient.deleteIndex(tableName, fieldNames);
            }

            return this;
        }

        public TableExpectation(String table) {
            this.tableName = table;
        }

        public String getTableName() {
            return tableName;
        }
    }

    /**
     * Creates the table only when its status is NotExisting; any other status just returns an
     * expectation for that name.
     */
    public TableExpectation expectTable(String tableName) throws IOException {
        synchronized (lock) {
            SdbStatusCodes.TableStatus status = sdbClient.checkTableStatus(tableName);
            if (status == SdbStatusCodes.TableStatus.NotExisting) {
                sdbClient.createTable(database, tableName);
            }

            return new TableExpectation(tableName);
        }
    }

    /**
     * Values gather in a map whose keys ignore case, so adding "Name" and then "name" keeps one
     * entry with the later value and the first key spelling. The typed overloads store text, and a
     * null stays null.
     */
    public abstract class SingleRowStatement {
        protected String table;
        protected TreeMap<String, Object> map = new TreeMap<>(String::compareToIgnoreCase);

        public SingleRowStatement addValueNull(String fieldName) {
            map.put(fieldName, null);
            return this;
        }

        public SingleRowStatement addValue(String fieldName, String value) {
            map.put(fieldName, value);
            return this;
        }

        public SingleRowStatement addValue(String fieldName, Enum value) {
            if (value == null) { map.put(fieldName, null); }
            else { map.put(fieldName, value.name()); }

            return this;
        }

        public SingleRowStatement addValue(String fieldName, int value) {
            map.put(fieldName, String.valueOf(value));
            return this;
        }

        public SingleRowStatement addValue(String fieldName, Integer value) {
            if (value == null) { map.put(fieldName, null); }
            else { map.put(fieldName, String.valueOf(value)); }

            return this;
        }

        public SingleRowStatement addValue(String fieldName, long value) {
            map.put(fieldName, String.valueOf(value));
            return this;
        }

        public SingleRowStatement addValue(String fieldName, Long value) {
            if (value == null) { map.put(fieldName, null); }
            else { map.put(fieldName, String.valueOf(value)); }

            return this;
        }

        /**
         * Booleans are stored as "t" or "f", unlike setProperty(String, boolean), which stores
         * "true" or "false".
         */
        public SingleRowStatement addValue(String fieldName, boolean value) {
            map.put(fieldName, value ? "t" : "f");
            return this;
        }

        public SingleRowStatement addValue(String fieldName, DateTime value) {
            map.put(fieldName, value == null ? null : value.toString());
            return this;
        }

        /**
         * Copies each name/value pair of the list by index; a name already present gets the later
         * value.
         */
        public SingleRowStatement addValues(StringList values) {
            for (int i = 0; i < values.count(); i++) {
                map.put(values.getName(i), values.getValueFromIndex(i));
            }

            return this;
        }

        /**
         * Non-null values become their String.valueOf text; null stays null, so that field is
         * written as null.
         */
        public SingleRowStatement addValues(Map<String, ? extends Object> values) {
            values.forEach((k, v) -> { map.put(k, v == null ? null : String.valueOf(v)); });

            return this;
        }

        /**
         * When enabled is false the map is left untouched, so the field is left out rather than
         * set to null.
         */
        public SingleRowStatement addValueIf(String fieldName, String value, boolean enabled) {
            if(!enabled) { return this; }

            return addValue(fieldName, value);
        }

        public SingleRowStatement addValueIf(String fieldName, Enum value, boolean enabled) {
            if(!enabled) { return this; }

            return addValue(fieldName, value);
        }

        public SingleRowStatement addValueIf(String fieldName, boolean value, boolean enabled) {
            if(!enabled) { return this; }

            return addValue(fieldName, value);
        }

        public SingleRowStatement addValueIf(String fieldName, int value, boolean enabled) {
            if(!enabled) { return this; }

            return addValue(fieldName, value);
        }

        public SingleRowStatement addValueIf(String fieldName, DateTime value, boolean enabled) {
            if(!enabled) { return this; }

            return addValue(fieldName, value);
        }

        public abstract String execute() throws IOException;

        public abstract long executeAndGetId() throws IOException;

        /**
         * Reads only the object's own declared fields, not inherited ones, and skips transient
         * fields and any that cannot be made accessible. putIfAbsent keeps a non-null value
         * already added under the same name, so earlier addValue calls win; the raw field object
         * is stored, not its text. A reflective failure is rethrown unchecked.
         */
        public SingleRowStatement addObject(Object object) {
            if (object == null) { return this; }

            Arrays.asList(object.getClass().getDeclaredFields())
                    .stream()
                    .filter(AccessibleObject::trySetAccessible) // Filter accessible fields
                    .filter((field) -> !Modifier.isTransient(field.getModifiers()))
                    .forEach((field) -> {
                        try {
                            String name = field.getName();
                            Object value = field.get(object);

                            map.putIfAbsent(name, value);

                        } catch (IllegalAccessException | IllegalArgumentException ex) {
                            throw new RuntimeException(ex);
                        }
                    });

            return this;
        }
    }

    public class InsertStatement extends SingleRowStatement {
        private final boolean onlyExistingFields;

        public InsertStatement(String table, boolean onlyExistingFields) {
            this.table = table;

            this.onlyExistingFields = onlyExistingFields;
        }

        /**
         * The id returned by insertData, turned into text.
         */
        @Override public String execute() throws IOException { return "" + executeAndGetId(); }

        @Override
        public long executeAndGetId() throws IOException {

            synchronized (lock) {
                return sdbClient.insertData(table, map);
            }
        }
    }

    /**
     * Names the target row through the key column named after the table; for example, table
     * "Property" gives "PropertyId".
     */
    public class UpdateStatement extends SingleRowStatement {
        String rowId;

        public UpdateStatement(String table, String rowId) {
            this.table = table;
            this.rowId = rowId;
        }

        @Override public String execute() throws IOException { return "" + executeAndGetId(); }

        @Override
        public long executeAndGetId() throws IOException {
            // Put just before the call, so any value added earlier for the key column, in any
            // letter case, is replaced by rowId.
            map.put(table + "Id", rowId);

            synchronized (lock) {
                return sdbClient.updateData(table, map);
            }
        }
    }

    public InsertStatement insert(String table) { return new InsertStatement(table, false); }
    public InsertStatement insert(String table, boolean onlyExistingFields) { return new InsertStatement(table, onlyExistingFields); }
    public void insert(String table, Recordset recordset) throws IOException {
        synchronized (lock) {
            sdbClient.insertData(table, recordset);
        }
    }
    public void insert(String table, Map<String, Object> record) throws IOException {
        synchronized (lock) {
            sdbClient.insertData(table, record);
        }
    }

    /**
     * If a row already matches every given field value, returns an update of that row's id without
     * adding those values; otherwise returns an insert prefilled with them. Example: ("User",
     * "Name, Email", "ann", "a@x") selects on Name and Email, then either updates the found UserId
     * or inserts Name=ann and Email=a@x. Callers add the remaining values and call execute.
     */
    public SingleRowStatement insertOrUpdate(String table, String fields, Object... values) throws IOException {
        String[] field = fields.trim().split("\\s*,\\s*");

        // Spaces around the commas are dropped, so the insert below names the same fields as the
        // select.
        if (field.length != values.length) {
            throw new RuntimeException("Field and value counts do not match");
        }

        Recordset select = select(table, field, values);

        if (select.exists()) {
            return new UpdateStatement(table, select.getValue(table + "Id"));
        } else {
            InsertStatement insertStatement = new InsertStatement(table, true);

            for (int index = 0; index < field.length; index++) {
                if (values[index] == null) {
                    insertStatement.addValueNull(field[index]);
                } else {
                    insertStatement.addValue(field[index], String.valueOf(values[index]));
                }
            }

            return insertStatement;
        }
    }

    /**
     * A null, empty or "0" row id means the row does not exist yet, so an insert is returned; any
     * other id gives an update of that row.
     */
    public SingleRowStatement insertOrUpdate(String table, String rowId) {
        if ((rowId == null) || (rowId.isEmpty()) || rowId.equals("0")) {
            return new InsertStatement(table, true);
        }

        return new UpdateStatement(table, rowId);
    }

    public UpdateStatement update(String table, String rowId) { return new UpdateStatement(table, rowId); }
    public UpdateStatement update(String table, long rowId) { return new UpdateStatement(table, "" + rowId); }
    public Recordset update(String table, Recordset recordset) throws IOException {
        synchronized (lock) {
            return sdbClient.updateData(table, recordset);
        }
    }
    public long update(String table, Map<String, Object> record) throws IOException {
        synchronized (lock) {
            return sdbClient.updateData(table, record);
        }
    }

    /**
     * Wraps the id in a one-row recordset whose only column is the table's key column, so the
     * client deletes through the same call as the recordset overload.
     */
    public void delete(String table, String rowId) throws IOException {
        synchronized (lock) {
            DynamicRecordset rs = new DynamicRecordset();
            rs.addField(table + "Id").addRow().addCell(rowId);

            sdbClient.deleteData(table, rs);
        }
    }
    public void delete(String table, int rowId) throws IOException { delete(table, "" + rowId); }

    public void delete(String table, Recordset recordset) throws IOException {
        synchronized (lock) {
            sdbClient.deleteData(table, recordset);
        }
    }

    public Recordset select(String table) throws IOException {
        synchronized (lock) {
            return sdbClient.getSnapshot(table);
        }
    }

    public Recordset select(String table, long id) throws IOException { return select(table, "" + id); }
    /**
     * Filters on the key column named after the table; for example, select("Alert", "5") asks for
     * AlertId eq 5.
     */
    public Recordset select(String table, String id) throws IOException {
        synchronized (lock) {
            return sdbClient.getSnapshot(table, table + "Id", "eq", id);
        }
    }

    /**
     * Field names are split on commas only; the spaces around them are trimmed by the array
     * overload.
     */
    public Recordset select(String table, String checkFields, Object... checkValues) throws IOException {
        String[] fields = checkFields.split(",");

        return select(table, fields, checkValues);
    }

    /**
     * Builds a flat array of field, operator and value triples for getSnapshot. Example: fields
     * {"Key"} with value 7 gives ["Key", "eq", "7"]. Null values stay null, and a null or
     * wrong-length value array throws before any query runs.
     */
    public Recordset select(String table, String[] fields, Object... checkValues) throws IOException {
        if (checkValues == null || checkValues.length != fields.length) {
            throw new RuntimeException("Invalid count of values for select from table '" + table + "'");
        }

        String[] values = new String[3 * fields.length];

        for (int i = 0; i < fields.length; i++) {
            values[i * 3] = fields[i].trim();
            values[i * 3 + 1] = "eq";
            values[i * 3 + 2] = checkValues[i] == null ? null : checkValues[i].toString();
        }

        synchronized (lock) {
            return sdbClient.getSnapshot(table, values);
        }
    }

    @Override
    public synchronized void close() throws Exception {
        synchronized (lock) {
            sdbClient.close();
            sdbClient = null;
        }
    }

    /**
     * These flags belong to the connection, so table setup runs once per connection and each
     * database gets its own tables.
     */
    private boolean propertyTableCreated = false;

    /**
     * The check and the set run under STATIC_LOCK, so the setup runs once for this connection even
     * with several threads, and later calls do nothing. If createPropertyTable throws, the flag
     * stays false and the next call tries again.
     */
    private void ensurePropertyTableExists() throws IOException {
        synchronized (STATIC_LOCK) {
            if (propertyTableCreated == false) {
                createPropertyTable();
                propertyTableCreated = true;
            }
        }
    }

    /**
     * Key and Value are plain string fields; Modified and Created get a current-time default and
     * Guid a new-GUID default.
     */
    private void createPropertyTable() throws IOException {
        synchronized (lock) {
            this.expectTable("Property")
                    .expectField("Key", RecordsetFieldType.StringField)
                    .expectField("Value", RecordsetFieldType.StringField)
                    .expectField("Modified", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectField("Guid", RecordsetDefaultValue.DEFAULT_VALUE_NEW_GUID);
        }
    }

    private boolean alertTableCreated = false;
    /**
     * Relative to the process working directory; a design-time file under this folder is used
     * before a classpath resource.
     */
    public static final String SRC_PATH = "src/";

    /**
     * Same once-per-connection pattern as ensurePropertyTableExists.
     */
    private void ensureAlertTableExists() throws IOException {
        synchronized (STATIC_LOCK) {
            if (alertTableCreated == false) {
                createAlertTable();
                alertTableCreated = true;
            }
        }
    }

    private void createAlertTable() throws IOException {
        synchronized (lock) {
            this.expectTable("Alert")
                    .expectField("Component")
                    .expectField("Class")
                    .expectField("Text")
                    .expectField("Severity")
                    .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectIndex("Class");
        }
    }

    /**
     * The class is stored with the prefix "alert.", so "disk" becomes "alert.disk". Any failure,
     * table setup included, is rethrown unchecked with the cause attached.
     */
    public void addAlert(String component, String clazz, String text, AlertSeverity severity) {
        synchronized (lock) {
            try {
                ensureAlertTableExists();

                this.insert("Alert")
                        .addValue("Component", component)
                        .addValue("Class", "alert." + clazz)
                        .addValue("Text", text)
                        .addValue("Severity", severity)
                        .execute();

            } catch (Exception ex) {
                throw new RuntimeException("Error while writing alert to database. The alert will not be recorded", ex);
            }
        }
    }

    public void setProperty(String key, int value) { setProperty(key, "" + value); }

    /**
     * Reads the row for the key first and writes only when the stored value differs or is null, so
     * setting the same value again causes no write and leaves Modified as it was. A missing row
     * gives a null id and therefore an insert; Modified is set explicitly on every write.
     */
    public void setProperty(String key, String value) {
        synchronized (lock) {
            try {
                ensurePropertyTableExists();

                Recordset rs = select("Property", "Key", key);

                String propertyId = null;
                String currentValue = null;
                if (!rs.eof()) {
                    propertyId = rs.getValue("PropertyId");
                    currentValue = rs.getValue("Value");
                }

                if (currentValue == null || !currentValue.equals(value)) {
                    insertOrUpdate("Property", propertyId)
                            .addValue("Key", key)
                            .addValue("Value", value)
                            .addValue("Modified", DateTime.getDateTimeToString(true))
                            .execute();
                }

            } catch (Exception ex) {
                throw new RuntimeException("Couldn't replace the '" + key + "' property value", ex);
            }
        }
    }

    /**
     * A missing row gives an empty string, while a stored null value gives null; the typed getters
     * below handle both.
     */
    private String getProperty(String key) {
        synchronized (lock) {
            try {
                ensurePropertyTableExists();

                Recordset rs = select("Property", "Key", key);
                if (rs.eof()) { return ""; }

                return rs.getValue("Value");

            } catch (Exception ex) {
                throw new RuntimeException("Couldn't acquire the '" + key + "' property value", ex);
            }
        }
    }

    public String getPropertyStr(String key) {
        return getProperty(key);
    }

    /**
     * Missing or empty values give 0; any other non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getPropertyInt(String key) {
        String value = getProperty(key);

        if (value == null) { return 0; }
        if (value.isEmpty()) { return 0; }

        return Integer.parseInt(value);
    }

    /**
     * Only "1", "true" or "yes", in any letter case, count as true; a missing property ("") and
     * values such as "t" give false.
     */
    public boolean getPropertyBool(String key) {
        String value = getProperty(key);

        if (value == null) { return false; }

        if (value.equalsIgnoreCase("1")) { return true; }
        if (value.equalsIgnoreCase("true")) { return true; }
        if (value.equalsIgnoreCase("yes")) { return true; }

        return false;
    }

    /**
     * Missing or empty values give DateTime.PAST; otherwise the text is parsed by the DateTime
     * constructor.
     */
    public DateTime getPropertyDateTime(String key) {
        String value = getProperty(key);

        if (value == null) { return DateTime.PAST; }
        if (value.isEmpty()) { return DateTime.PAST; }

        return new DateTime(value);
    }

    public void setProperty(String key, boolean value) {
        setProperty(key, value ? "true" : "false");
    }

    // QUERIES FROM FILES

    @Override
    public Recordset executeQuery(String sql, Object... args) { return sdbClient.executeQuery(sql, args); }

    /**
     * Like executeQuery, passes the text and arguments straight to the client without taking the
     * connection lock.
     */
    @Override
    public void executeCommand(String sql, Object... args) { sdbClient.executeCommand(sql, args); }

    /**
     * Registering the same class twice is ignored, so each base path is read once per lookup; the
     * first registered class is the one prepareSqlPath() uses.
     */
    public void setBaseForSqlFiles(Class cls) {
        if (this.baseSqlClassList.indexOf(cls) >= 0) {
            return;
        }

        this.baseSqlClassList.add(cls);
    }

    /**
     * Looks for the path under SRC_PATH in the file system first, then falls back to the class's
     * resource lookup, which gives null when nothing is found. A file that exists but cannot be
     * opened also falls through to the resource lookup.
     */
    static InputStream openFileStream(Class cls, String path) {
        // tries to use design time file first
        final File designTimeFile = new File(SRC_PATH + path);
        if (designTimeFile.exists()) {
            try {
                return new FileInputStream(designTimeFile);
            } catch (FileNotFoundException ex) {
            }
        }

        return cls.getResourceAsStream(path);
    }

    /**
     * Walks only the design-time tree under SRC_PATH for each base class, so files found only on
     * the classpath are not listed. Names are relative to the sql folder, such as
     * "reports/daily.sql", and may repeat across base classes.
     */
    @Override
    public Iterable<String> listSqlFiles() {
        final ArrayList<String> files = new ArrayList<>();

        for (Class baseClass : baseSqlClassList) {
            String prepareSqlPath = prepareSqlPath(baseClass);
            if (prepareSqlPath == null) {
                return files;
            }

            File basePath = new File(SRC_PATH + prepareSqlPath);
            listSqlFiles(files, basePath, "");
        }

        return files;
    }

    /**
     * Hidden files and names not ending in ".sql" are skipped, and directories recurse with their
     * name and a slash added to subpath. Any exception, such as listFiles returning null for a
     * missing folder, quietly ends the walk of that folder and keeps what was gathered.
     */
    private void listSqlFiles(final ArrayList<String> files, File basePath, String subpath) {
        File path = subpath == null || subpath.isEmpty() ? basePath : new File(basePath, subpath);

        try {
            for (File f : path.listFiles()) {
                if (f.isFile() && !f.isHidden() && f.getName().endsWith(".sql")) {
                    files.add(subpath + f.getName());
                } else if (f.isDirectory()) {
                   listSqlFiles(files, basePath, subpath + f.getName() + "/");
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public Recordset executeQueryFile(String sqlFile, Object... args) { return executeFile(sqlFile, true, args); }

    @Override
    @Deprecated
    public Recordset executeSql(String sqlFile, Object... args) { return executeQueryFile(sqlFile, args); }

    @Override
    public void executeCommandFile(String sqlFile, Object... args) { executeFile(sqlFile, false, args); }

    /**
     * ".sql" is added when missing, so "reports/daily" becomes "reports/daily.sql", and that name
     * is the cache key. With caching on, the load and the put happen under the cache lock, so
     * concurrent callers read the file once. A command returns null.
     */
    private Recordset executeFile(String sqlFile, boolean wantResults, Object[] args) throws RuntimeException {
        final String sqlFileName = sqlFile + (sqlFile.endsWith(".sql") ? "" : ".sql");
        final String text;
        if (cacheSqlFiles) {
            synchronized (SQL_FILE_CACHE) {
                final String cachedText = SQL_FILE_CACHE.get(sqlFileName);
                if (cachedText == null) {
                    text = loadSqlFileText(sqlFileName, sqlFile);
                    SQL_FILE_CACHE.put(sqlFileName, text);
                } else {
                    text = cachedText;
                }
            }
        } else {
            text = loadSqlFileText(sqlFileName, sqlFile);
        }

        if (wantResults) {
            return executeQuery(text, args);
        } else {
            executeCommand(text, args);
            return null;
        }
    }

    /**
     * For a relative name the file is read under every base class in order, and all the texts
     * found are joined into one text; classes without the file are skipped. With no base class
     * registered nothing is tried, and the not-found error is thrown even for a name starting with
     * "/".
     */
    private String loadSqlFileText(String sqlFileName, String sqlFile) throws RuntimeException {
        boolean found = false;
        final StringList sl = new StringList();
        for (Class baseSqlClass : baseSqlClassList) {
            String path;

            // A leading slash names one file whatever the base class, so it is loaded only once.
            if (sqlFileName.startsWith("/")) { // absolute path, no prefix
                path = sqlFileName;
            } else {                          // classpath for sql files must be defined before running
                path = prepareSqlPath(baseSqlClass);
                if (path == null) {
                    throw new RuntimeException("Error while getting sql file \"" + sqlFile + "\". Base sql package not set.");
                }
                path += sqlFileName;
            }

            // try-with-resources closes each stream; a null stream means this base class has no
            // such file.
            try (InputStream sqlStream = openFileStream(baseSqlClass, path)) {
                if (sqlStream == null) {
                    continue;
                }
                found = true;
                try {
                    sl.loadFromStream(sqlStream);
                } catch (Exception ex) {
                    throw new RuntimeException("Error whilst loading the sql file " + sqlFile + ". " + ex.getMessage());
                }
                if (sqlFileName.startsWith("/")) {
                    break;
                }
            } catch (IOException ex) {
                throw new RuntimeException("Error whilst opening the sql file " + sqlFile + ". " + ex.getMessage());
            }
        }
        if (!found) {
            throw new RuntimeException("Sql file " + sqlFile + " not found!");
        }

        return sl.getText();
    }

    /**
     * Uses the first registered base class and throws when none is registered.
     */
    public String prepareSqlPath() {
        if(baseSqlClassList.isEmpty()) {
            throw new RuntimeException("No base SQL class set");
        }

        return prepareSqlPath(baseSqlClassList.get(0));
    }

    /**
     * Example: eu.prideno.app.Foo leaves the prefix "eu.prideno.app.", which with "sql" becomes
     * "/eu/prideno/app/sql/". For a nested class the outer class name stays in the path, so
     * a.b.Outer.Inner gives "/a/b/Outer/sql/".
     */
    public String prepareSqlPath(Class<?> baseSqlClass) {
        String path = baseSqlClass.getCanonicalName();
        path = path.substring(0, path.length() - baseSqlClass.getSimpleName().length());
        path += "sql";
        path = path.replace(".", "/");
        path = "/" + path + "/";

        return path;
    }

    public SdbManagementSystem getManagementSystem() {
        return sms;
    }
}
