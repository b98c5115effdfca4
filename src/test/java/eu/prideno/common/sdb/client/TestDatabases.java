package eu.prideno.common.sdb.client;

/**
 * The tests' databases on the PostgreSQL server of the PG* settings.
 */
public class TestDatabases {

    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;

    /**
     * Drops the database of that name, so the test starts on an empty one.
     */
    public static void drop(String name) throws Exception {
        // Uses the PostgreSQL default host, port and credentials, so the tests need that server
        // reachable.
        try (SdbClient client = PG.getInstance(PG.getDefaultHost(), PG.getDefaultPort(), PG.getDefaultUsername(), PG.getDefaultPassword(), "test")) {
            client.deleteDatabase(name, true);
        }
    }
}
