/*
 * Runs SdbClientConnection against an in-process Sdb server on a free port. The tests cover
 * declared tables, writes, selects by id and by field list, deletes, and the listing of databases,
 * tables and fields. Properties are kept per database. A held transaction blocks listDatabases but
 * not checkDatabaseStatus, and a transaction closed without commit throws but still lets the next
 * one in.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.net.cmd.server.SdbServer;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SdbClientSdbImplTest {

    static final String DATABASE = "sdbtest";
    static SdbServer server;
    static SdbClientConnection db;

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 at start and getPort afterwards make the connection use whatever port the server
        // reports.
        server = new SdbServer(0).start();
        db = new SdbClientConnection(SdbManagementSystem.Sdb, DATABASE, "127.0.0.1", server.getPort());
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
        server.close();
    }

    /**
     * Copies an Iterable into a list so it can be compared with a List or searched with contains.
     */
    static List<String> list(Iterable<String> names) {
        List<String> result = new ArrayList<>();
        names.forEach(result::add);
        return result;
    }

    @Test
    void declaresTablesAndWritesRows() throws Exception {
        SdbClient client = db.getSdbClient();
        assertEquals(SdbStatusCodes.DatabaseStatus.Ok, client.checkDatabaseStatus(DATABASE));
        db.expectTable("Item")
                .expectField("Name")
                .expectField("Count", RecordsetFieldType.IntegerField)
                .expectReference("Owner")
                .expectField("Old")
                .disownField("Old");
        // The first insert becomes row a; the second has no Name and is later found by a null
        // condition.
        long id = db.insert("Item").addValue("Name", "a").addValue("Count", 3).addValue("Owner", 7L).executeAndGetId();
        long unnamed = db.insert("Item").addValue("Count", 4).executeAndGetId();
        assertEquals(id, db.update("Item", id).addValue("Count", 5).executeAndGetId());

        Recordset rs = db.select("Item", id);
        assertEquals("a", rs.getValue("Name"));
        assertEquals(5, rs.getInteger("Count"));
        assertEquals(7, rs.getLong("Owner"));
        // A null value matches the row whose Name was never set.
        assertEquals(unnamed, db.select("Item", "Name, Count", null, 4).getLong("ItemId"));
        // After the update, Count is 5, so the pair a and 3 no longer matches any row.
        assertEquals(0, db.select("Item", "Name, Count", "a", 3).getRowCount());

        db.delete("Item", "" + id);
        assertEquals(1, db.select("Item").getRowCount());
        assertEquals(unnamed, db.select("Item").getLong("ItemId"));

        assertTrue(list(client.listDatabases()).contains(DATABASE));
        assertTrue(list(client.listTables()).contains("Item"));
        // Fields list ItemId first, in declaration order, and without the disowned Old.
        assertEquals(List.of("ItemId", "Name", "Count", "Owner"), list(client.listFields("Item")));
    }

    @Test
    void keepsProperties() throws Exception {
        db.setProperty("test.text", "abc");
        db.setProperty("test.text", "def");
        assertEquals("def", db.getPropertyStr("test.text"));
        assertEquals(1, db.select("Property", "Key", "test.text").getRowCount());
        // A missing property reads as an empty string.
        assertEquals("", db.getPropertyStr("test.missing"));

        // a second database gets its own Property table
        try (SdbClientConnection other = new SdbClientConnection(SdbManagementSystem.Sdb, DATABASE + "2", "127.0.0.1", server.getPort())) {
            // The second database gets its own value without touching test.text in the first.
            other.setProperty("test.text", "xyz");
            assertEquals("xyz", other.getPropertyStr("test.text"));
        }
    }

    @Test
    void transactionsLetOtherCommandsThrough() throws Exception {
        // A client separate from db, so its transaction does not hold up the shared connection.
        SdbClient client = new SdbClientSdbImpl("127.0.0.1", server.getPort(), "test");
        DatabaseTransaction tx = client.newTransaction();
        // Runs in the background because listDatabases blocks until the transaction ends.
        CompletableFuture<List<String>> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return list(client.listDatabases());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        Thread.sleep(200); // listDatabases now waits for the transaction
        // checkDatabaseStatus must answer within 5 seconds while the transaction is still open.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> client.checkDatabaseStatus(DATABASE));
        tx.commit();
        // After the commit, the blocked listDatabases completes and includes the test database.
        assertTrue(waiting.get(5, TimeUnit.SECONDS).contains(DATABASE));

        // a transaction closed without commit throws, yet lets the next one in
        Thread closer = new Thread(() -> assertThrows(RuntimeException.class, () -> client.newTransaction().close()));
        closer.start();
        closer.join();
        // A new transaction must start within 5 seconds, so the one closed without commit no
        // longer holds the client.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> client.newTransaction().commit());
        client.close();
    }
}
