/*
 * Runs SdbClientConnection against PostgreSQL on a database that is dropped before the class
 * starts and shared by all its tests. The tests cover declared tables, fields, defaults,
 * references and indexes; inserts, updates, selects and deletes by id or by field list; numbered
 * query parameters; SQL files from the classpath; the key-value properties; alerts; streaming
 * readers; and rollback of uncommitted transactions.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SdbClientConnectionTest {

    static final String DATABASE = "sdbclientconnectiontest";
    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;
    static SdbClientConnection db;

    @BeforeAll
    static void createDatabase() throws Exception {
        // Dropping first gives every run an empty database; the single connection is then shared,
        // so tables persist across tests.
        TestDatabases.drop(DATABASE);
        db = new SdbClientConnection(PG, DATABASE);
        // Relative SQL file names resolve against this class; the absolute path used later points
        // into the sql folder beside it.
        db.setBaseForSqlFiles(SdbClientConnectionTest.class);
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
    }

    @Test
    void declaresTablesAndWritesRows() throws Exception {
        // The test expects Ok right after the connection opens on the just-dropped name.
        assertEquals(SdbStatusCodes.DatabaseStatus.Ok, db.getSdbClient().checkDatabaseStatus(DATABASE));
        // Old is declared and then disowned; later, getFieldIndex returns -1 for it, so selects no
        // longer return it.
        db.expectTable("Item")
                .expectField("Name")
                .expectField("Count", RecordsetFieldType.IntegerField)
                .expectField("Active", RecordsetFieldType.BooleanField)
                .expectField("Old")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("Guid", RecordsetDefaultValue.DEFAULT_VALUE_NEW_GUID)
                .expectReference("Owner")
                .expectIndex("Name", "Count")
                .disownField("Old");
        // executeAndGetId returns the new ItemId; the second insert leaves Name empty, and the
        // update returns the id it changed.
        long id = db.insert("Item").addValue("Name", "a").addValue("Count", 3).addValue("Active", true).addValue("Owner", 7L).executeAndGetId();
        long unnamed = db.insert("Item").addValue("Count", 4).executeAndGetId();
        assertEquals(id, db.update("Item", id).addValue("Count", 5).executeAndGetId());

        Recordset rs = db.select("Item", id);
        assertEquals("a", rs.getValue("Name"));
        assertEquals(5, rs.getInteger("Count"));
        assertTrue(rs.getBoolean("Active"));
        assertEquals(7, rs.getLong("Owner"));
        assertNotNull(rs.getDateTime("Created"));
        // The new-guid default gives a 36-character text, the length of a UUID in string form.
        assertEquals(36, rs.getValue("Guid").length());
        assertEquals(-1, rs.getFieldIndex("Old"));
        // The field list and values select by Name = "a" and Count = 5; the key column is named
        // ItemId.
        assertEquals(id, db.select("Item", "Name, Count", "a", 5).getLong("ItemId"));
        // expectIndex created an index that PostgreSQL lists in lower case as (name, count).
        assertEquals(1, db.executeQueryInt("select count(*) from pg_indexes where tablename = 'item' and indexdef like '%(name, count)'"));

        // delete takes the id as text, so it is concatenated with an empty string.
        db.delete("Item", "" + id);
        assertEquals(1, db.select("Item").getRowCount());
        assertEquals(unnamed, db.select("Item").getLong("ItemId"));

        // a field list with spaces after the commas inserts the named fields
        long added = db.insertOrUpdate("Item", "Name, Count", "b", 6).addValue("Name", "b").addValue("Count", 6).executeAndGetId();
        // The field list with spaces finds the row it just inserted, and its id matches the one
        // insertOrUpdate returned.
        assertEquals(added, db.select("Item", "Name, Count", "b", 6).getLong("ItemId"));
    }

    @Test
    void nullConditionMatchesEmptyCells() throws Exception {
        db.expectTable("State").expectField("Class").expectField("Component");
        long id = db.insert("State").addValue("Class", "c").addValueNull("Component").executeAndGetId();
        db.insert("State").addValue("Class", "c").addValue("Component", "x").execute();
        // A null value in the condition matches only the row whose Component was written as null,
        // not the row with "x".
        Recordset rs = db.select("State", "Class, Component", "c", null);
        assertEquals(1, rs.getRowCount());
        assertEquals(id, rs.getLong("StateId"));
    }

    @Test
    void bindsNumberedParameters() {
        db.executeCommand("create table Pair (A integer, B text)");
        // ?=N takes argument N: ?=1 is "2" and ?=0 is "first", so the rows are (2, 'first') and
        // (2, 'x').
        db.executeCommand("insert into Pair (A, B) values (?=1, ?=0), (?=1, 'x')", "first", "2");
        assertEquals(2, db.executeQueryInt("select count(*) from Pair where A = ?=0", 2));
        // With ?=0 as "x" and ?=1 as 2, the only row with A = 2 and B other than x has B = first.
        assertEquals("first", db.executeQueryString("select B from Pair where A = ?=1 and B <> ?=0", "x", 2));
    }

    @Test
    void runsSqlFilesFromClasspath() {
        db.executeCommandFile("fillNumbers.sql");
        // The query file is named without its .sql extension and gets 2 as its argument.
        assertEquals(10, db.executeQueryFile("sumNumbers", 2).getInteger("Total"));
        // an absolute path is loaded once, whatever the number of base classes
        db.setBaseForSqlFiles(Test.class);
        // The base class remains Test.class for any test of this class that runs afterwards, so
        // relative names would then resolve there.
        assertEquals(10, db.executeQueryFile("/eu/prideno/common/sdb/client/sql/sumNumbers", 2).getInteger("Total"));
    }

    @Test
    void keepsPropertiesAndAlerts() throws Exception {
        db.setProperty("test.text", "abc");
        // Setting the same key again overwrites it, and the select on Property still finds one
        // row.
        db.setProperty("test.text", "def");
        db.setProperty("test.count", 42);
        db.setProperty("test.flag", true);
        // A string in timestamp form is read back as a DateTime.
        db.setProperty("test.when", "2024-05-01 13:45:10");
        assertEquals("def", db.getPropertyStr("test.text"));
        assertEquals(1, db.select("Property", "Key", "test.text").getRowCount());
        assertEquals(42, db.getPropertyInt("test.count"));
        assertTrue(db.getPropertyBool("test.flag"));
        assertEquals(new DateTime("2024-05-01 13:45:10"), db.getPropertyDateTime("test.when"));
        // A missing key yields DateTime.PAST rather than null.
        assertEquals(DateTime.PAST, db.getPropertyDateTime("test.missing"));

        // the kiosk schema declares Alert.Guid; writing an alert keeps it
        db.expectTable("Alert").expectField("Guid", RecordsetFieldType.GuidField);
        // The class "paper" is stored as "alert.paper" and the component as given.
        db.addAlert("printer", "paper", "Paper low", AlertSeverity.Warning);
        Recordset rs = db.select("Alert", "Class", "alert.paper");
        assertEquals("printer", rs.getValue("Component"));
        assertEquals(AlertSeverity.Warning, rs.getEnum(AlertSeverity.class, "Severity"));
        assertTrue(rs.getFieldIndex("Guid") >= 0);
    }

    @Test
    void readerReadsFieldsByName() throws Exception {
        db.expectTable("Book").expectField("Title");
        long first = db.insert("Book").addValue("Title", "one").executeAndGetId();
        db.insert("Book").addValue("Title", "two").execute();
        // try-with-resources closes the reader after the stream has been consumed.
        try (RecordReader reader = db.getSdbClient().reader("Book")) {
            List<String> rows = reader.stream().map(r -> r.getLong("BookId") + r.getValue("Title")).collect(Collectors.toList());
            // Rows come in insert order with consecutive ids, first and first + 1.
            assertEquals(List.of(first + "one", (first + 1) + "two"), rows);
        }
    }

    @Test
    void rollsBackUncommittedTransactions() {
        db.executeCommand("create table Tx (V integer)");
        // This transaction closes without commit, so its insert of 1 is rolled back, and
        // string_agg returns only "2".
        try (DatabaseTransaction tx = db.newTransaction()) {
            db.executeCommand("insert into Tx values (1)");
        }
        try (DatabaseTransaction tx = db.newTransaction()) {
            db.executeCommand("insert into Tx values (2)");
            tx.commit();
        }
        assertEquals("2", db.executeQueryString("select string_agg(V::text, ',') from Tx"));
    }
}
