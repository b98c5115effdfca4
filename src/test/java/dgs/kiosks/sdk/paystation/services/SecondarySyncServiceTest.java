/*
 * Runs the secondary sync service against a freshly filled Postgres test database and an
 * in-process management server on a free port. The connection reaches the service through
 * provision before setUp, and the server URL is stored as the "secsync.url" property just before
 * the first run. The run while the server listens must deliver every transaction and stamp only
 * the "secsync." success property. The run after the server stops must count one failure, keep an
 * error text and raise a sync alert.
 */
package dgs.kiosks.sdk.paystation.services;

import dgs.sdk.dgman.server.ManagementServer;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import eu.prideno.common.services.ContinuousService;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SecondarySyncServiceTest {

    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;
    static final String DATABASE = "test_sync_secondary";

    @Test
    void syncsUnderItsOwnPrefixAndAnUnreachableServerIsAFailureWithAnAlert() throws Exception {
        // Dropping first lets every run start empty, so the property checks below see only what
        // this test writes.
        TestDatabases.drop(DATABASE);
        try (SdbClientConnection db = new SdbClientConnection(PG, DATABASE)) {
            SyncTestData.fill(db);
            SecondarySyncService sync = new SecondarySyncService();
            HashMap<Class, Object> provided = new HashMap<>();
            provided.put(SdbClientConnection.class, db);
            sync.provision(provided);
            sync.setUp(new ContinuousService.ContinuousServiceSetup());

            // Port 0 lets the server take any free port, which getPort then reads back for the
            // URL.
            ManagementServer server = new ManagementServer(0, new ManagementServer.Data());
            try {
                db.setProperty("secsync.url", "http://127.0.0.1:" + server.getPort());
                sync.execute();
                // The device recorded under the service's identity must report TRANSACTIONS as its
                // last transaction, so one execute call sent all of them.
                assertEquals(SyncTestData.TRANSACTIONS, server.getDevice(BaseSyncService.identityString).getLastTransaction());
                assertFalse(db.getPropertyStr("secsync.lastSuccess").isEmpty());
                // The primary "sync." prefix stays empty, which shows this service keeps its state
                // apart under "secsync.".
                assertEquals("", db.getPropertyStr("sync.lastSuccess"));
            } finally {
                server.stop();
            }

            // The server is stopped but the URL is unchanged, so this run is expected to fail to
            // connect.
            sync.execute();
            assertEquals(1, db.getPropertyInt("secsync.failures"));
            assertFalse(db.getPropertyStr("secsync.lastError").isEmpty());
            // The alert is found by its component name, which matches the service's property
            // prefix.
            Recordset alert = db.select("Alert", "Component", "secsync");
            assertEquals("alert.sync|Error", alert.getValue("Class") + "|" + alert.getValue("Severity"));
        }
    }
}
