/*
 * Holds the single application database connection in a static field: startDatabase opens it and
 * then runs each schema class in turn against it, and getDB hands it to everyone else.
 */
package eu.prideno.db;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;

import java.io.IOException;

/**
 * The application database: opened (and created when missing) once, then shared.
 */
public class DB {

    /**
     * Null until startDatabase runs; each call replaces it.
     */
    private static SdbClientConnection db;

    public static SdbClientConnection getDB() {
        return db;
    }

    /**
     * Opens the database and runs the schemas on it in the given order.
     */
    @SafeVarargs
    public static void startDatabase(String defaultName, SdbManagementSystem sms, Class<? extends DatabaseRunnable>... schemas) throws IOException {
        Log.info("Opening database " + defaultName);
        db = new SdbClientConnection(sms, defaultName);
        for (Class<? extends DatabaseRunnable> schema : schemas) {
            runSchema(schema);
        }
    }

    public static void runSchema(Class<? extends DatabaseRunnable> schema) throws IOException {
        Log.info("Running database schema " + schema.getSimpleName());
        DatabaseRunnable runnable;
        try {
            // getConstructor finds only a public no-argument constructor.
            runnable = schema.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Cannot create schema " + schema.getName(), ex);
        }
        // A failing schema throws, so startDatabase runs none of the later ones.
        runnable.run(getDB());
    }
}
