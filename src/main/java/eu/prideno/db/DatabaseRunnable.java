package eu.prideno.db;

import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

/**
 * Work run on the application database, e.g. a schema.
 */
public interface DatabaseRunnable {

    /**
     * An IOException stops startDatabase and the schemas after this one.
     */
    void run(SdbClientConnection db) throws IOException;
}
