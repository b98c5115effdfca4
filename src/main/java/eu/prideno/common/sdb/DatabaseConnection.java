package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;

/**
 * Represents Database connection.
 * <br>Designed for executing SQL query and command.
 */
public interface DatabaseConnection {

    /**
     * Execute SQL query and returns recordset.
     *
     * @param sql  query as SQL string. Use '?=0' etc for binding, e.g "SELECT * FROM table WHERE value>?=0"
     * @param args values for binding, e.g executeQuery("SELECT * FROM table WHERE value>?=0", "100");
     * @return returns Recordset returned by query
     */
    Recordset executeQuery(String sql, Object ... args);

    /**
     * Execute query and returns result as String, conversion is on your own.
     *
     * @param sql  query as SQL string. Use '?=0' etc for binding, e.g "SELECT * FROM table WHERE value>?=0"
     * @param args values for binding, e.g executeQuery("SELECT * FROM table WHERE value>?=0", "100");
     * @return returns String value of first field of the first rows
     */
    default String executeQueryString(String sql, Object ... args) {
        // Reads the first field of whatever row the returned recordset's cursor points at.
        return executeQuery(sql, args).getValue(0);
    }

    /**
     * Execute query and returns result as int.
     *
     * @param sql  query as SQL string. Use '?=0' etc for binding, e.g "SELECT * FROM table WHERE value>?=0"
     * @param args values for binding, e.g executeQuery("SELECT * FROM table WHERE value>?=0", "100");
     * @return returns int value of first field of the first rows
     */
    default int executeQueryInt(String sql, Object ... args) {
        // Conversion of the text value is left to the record's getInteger.
        return executeQuery(sql, args).getInteger(0);
    }

    /**
     * Execute query and returns result as DateTime.
     *
     * @param sql  query as SQL string. Use '?=0' etc for binding, e.g "SELECT * FROM table WHERE value>?=0"
     * @param args values for binding, e.g executeQuery("SELECT * FROM table WHERE value>?=0", "100");
     * @return returns DateTime value of first field of first row
     */
    default DateTime executeQueryDateTime(String sql, Object ... args) {
        // Same first-cell rule as executeQueryString, converted to DateTime.
        return executeQuery(sql, args).getDateTime(0);
    }

    /**
     * Execute query and returns result as long.
     *
     * @param sql   query as SQL string. Use '?=0' etc for binding, e.g "SELECT * FROM table WHERE value>?=0"
     * @param args values for binding, e.g executeQuery("SELECT * FROM table WHERE value>?=0", "100");
     * @return returns long value of first field of first row of recordset
     */
    default long executeQueryLong(String sql, Object ... args) {
        // Same first-cell rule as executeQueryString, converted to long.
        return executeQuery(sql, args).getLong(0);
    }

    /**
     * Execute SQL command
     *
     * @param sql query as SQL string. Use '?=0' etc for binding, e.g "DELETE table WHERE value>?=0"
     * @param args values for binding, e.g executeCommand("DELETE table WHERE value>?=0", "100");
     */
    void executeCommand(String sql, Object ... args);

    /**
     * Deprecated. Same as executeQuery.
     */
    @Deprecated
    Recordset executeSql(String sql, Object... args);

    /**
     * Creating new transaction connection. Transaction needs to be commited or rollbacked.
     * <br>Note: Transaction is not set, DB needs in startTransaction method.
     * <br>Note: Multiple independent transaction cannot be started on one connection.
     */
    DatabaseTransaction newTransaction();

    /**
     * Execute SQL query file and returns recordset.
     *
     * @param fileName file with SQL query content. Use '?=0' etc for binding, file content example: "SELECT * FROM table WHERE value>?=0"
     * @param args values for binding, e.g executeQuery("SELECT * FROM table WHERE value>?=0", "100");
     * @return returns Recordset with recordset returned by query
     */
    Recordset executeQueryFile(String fileName, Object ... args);

    /**
     * Execute SQL command file
     *
     * @param fileName file with sql command text. Use '?=0' etc for binding, e.g "DELETE table WHERE value>?=0"
     * @param args values for binding, e.g executeCommandFile(file, "100"); where sql content is "DELETE table WHERE value>?=0"
     */
    void executeCommandFile(String fileName, Object ... args);

    /**
     * List sql files found in database connection
     *
     * @return list of available sql file names
     */
    Iterable<String> listSqlFiles();
}
