/*
 * Starts a database through DB with a schema runner whose hooks record their calls. The test
 * checks the order in which the hooks ran: before, two table methods, then after. The after hook
 * runs an SQL file, and the test then checks that the shelf named top references the room named
 * hall.
 */
package eu.prideno.db;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DBTest {

    public static class TestSchema extends DatabaseSchemaRunner {
        /**
         * Static, so the test can read the calls after DB has run the schema.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void before() {
            calls.add("before");
        }

        public void tableShelf() throws IOException {
            calls.add("table");
            // Shelf refers to Room through the Room reference field, which the final assertion
            // compares with the id of a Room row.
            expectTable("Shelf").expectField("Name").expectReference("Room");
        }

        public void tableRoom() throws IOException {
            calls.add("table");
            expectTable("Room").expectField("Name");
        }

        @Override
        public void after() {
            calls.add("after");
            // Runs fillShelves.sql with "top" as its argument, after both tables are declared.
            executeCommandFile("fillShelves.sql", "top");
        }
    }

    @Test
    void startsDatabaseWithSchema() throws Exception {
        SdbManagementSystem pg = SdbManagementSystem.Postgres;
        // Dropping the database first makes startDatabase begin from an empty one.
        TestDatabases.drop("dbtest");

        DB.startDatabase("dbtest", pg, TestSchema.class);

        assertEquals(List.of("before", "table", "table", "after"), TestSchema.calls);
        Recordset shelf = DB.getDB().select("Shelf", "Name", "top");
        // The Room field of the shelf named top must equal the id of the room named hall.
        assertEquals(DB.getDB().select("Room", "Name", "hall").getLong("RoomId"), shelf.getLong("Room"));
    }
}
