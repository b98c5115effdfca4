package eu.prideno.common.sdb.client;

import java.lang.reflect.Field;

/**
 * The tests' databases on the PostgreSQL server of the PG* settings.
 */
public class TestDatabases {

    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;

    /**
     * Drops the database of that name, so the test starts on an empty one, and forgets the tables
     * declared so far.
     */
    public static void drop(String name) throws Exception {
        try (SdbClient client = PG.getInstance(PG.getDefaultHost(), PG.getDefaultPort(), PG.getDefaultUsername(), PG.getDefaultPassword(), "test")) {
            client.deleteDatabase(name, true);
        }
        forgetDeclaredTables();
    }

    /**
     * SdbClientConnection declares Property and Alert once per JVM; a new database needs them
     * declared again.
     */
    public static void forgetDeclaredTables() throws Exception {
        for (String flag : new String[]{"propertyTableCreated", "alertTableCreated"}) {
            Field field = SdbClientConnection.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
    }
}
