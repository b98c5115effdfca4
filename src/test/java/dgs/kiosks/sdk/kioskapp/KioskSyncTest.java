/*
 * Serves as both the JUnit test and, through main, the kiosk process it starts. The test prepares
 * ManagementServer data with one operator and one property change, drops the database and starts
 * the server on a free port. It fills the database with SyncTestData, points sync.url at the
 * server and launches main in a separate JVM. It polls until the kiosk records a sync success or
 * error. It then checks that the last ids the server holds match the newest rows of each table,
 * and that the server's changes reached the database. The finally block ends the process, stops
 * the server and deletes the folder.
 */
package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;
import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.paystation.services.SyncService;
import dgs.kiosks.sdk.paystation.services.SyncTestData;
import dgs.sdk.dgman.dto.DeviceOperatorChangeDTO;
import dgs.sdk.dgman.dto.DevicePropertyChangeDTO;
import dgs.sdk.dgman.dto.DeviceSyncStatusResponseDTO;
import dgs.sdk.dgman.server.ManagementServer;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import eu.prideno.common.utils.PasswordUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A kiosk whose module registers SyncService, run as a process of its own, syncs with the management server stand-in */
class KioskSyncTest {

    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;
    static final String DATABASE = "test_sync_primary";

    /** The kiosk: TestKiosk's pages, no servers of its own, the sync module */
    public static void main(String[] args) {
        // Unlike TestKiosk.main, it registers no www or debug API server, only the pages and
        // SyncModule.
        KioskApplication.build()
                .withDatabase(args[0], PaystationDatabaseSchema.class)
                .withStartPage(TestKiosk.StartPage.class)
                .withMessagePage(TestKiosk.MessagePage.class)
                .withNotYetReadyPage(TestKiosk.NotReadyPage.class)
                .withModule(SyncModule.class)
                .run();
    }

    public static class SyncModule implements KioskModule {
        @Override
        public void load(KioskApplicationModuleLoader loader) {
            loader.registerService(SyncService.class);
        }
    }

    @Test
    void moduleSyncSendsTheRowsInBatchesAndAppliesTheServersChanges() throws Exception {
        ManagementServer.Data data = new ManagementServer.Data();
        DeviceOperatorChangeDTO anna = new DeviceOperatorChangeDTO();
        anna.name = "Anna";
        // The same "anna:" + hash string is used below to find the synced Operator row.
        anna.secret = "anna:" + PasswordUtils.getPasswordHash("Secret123");
        anna.role = "Manager";
        data.operatorChanges.add(anna);
        DevicePropertyChangeDTO ready = new DevicePropertyChangeDTO();
        // This change should appear as com.ready = true in the kiosk's database after the sync.
        ready.newKey = "com.ready";
        ready.newValue = "true";
        data.propertyChanges.add(ready);

        // Dropped before the connection below opens it, so it holds only SyncTestData and
        // sync.url.
        TestDatabases.drop(DATABASE);
        File dir = Files.createTempDirectory("kiosk-sync").toFile();
        // Port 0 lets the server take a free port, read back with getPort for sync.url.
        ManagementServer server = new ManagementServer(0, data);
        Process kiosk = null;
        // The connection is a try resource, so it is closed before the finally block ends the
        // kiosk.
        try (SdbClientConnection db = new SdbClientConnection(PG, DATABASE)) {
            SyncTestData.fill(db);
            db.setProperty("sync.url", "http://127.0.0.1:" + server.getPort());
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // Starts this class's main with the database name, in the temporary folder, with
            // output in out.txt.
            kiosk = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", classPath, KioskSyncTest.class.getName(), DATABASE)
                    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
            long end = System.currentTimeMillis() + 120000;
            // The loop ends on the first sync success or error, when the process dies, or after
            // 120 s.
            while (db.getPropertyStr("sync.lastSuccess").isEmpty() && db.getPropertyStr("sync.lastError").isEmpty()
                    && kiosk.isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // On failure, the message carries sync.lastError and the kiosk's output.
            assertTrue(!db.getPropertyStr("sync.lastSuccess").isEmpty(), db.getPropertyStr("sync.lastError") + Files.readString(new File(dir, "out.txt").toPath()));

            // more transactions than one batch: the sync went on while the server was behind
            DeviceSyncStatusResponseDTO held = server.getDevice("00000000-0000-0000-0000-000000000000");
            assertEquals(SyncTestData.TRANSACTIONS, held.getLastTransaction());
            for (String kind : new String[]{"Transaction", "TransactionChange", "CashFlow", "TransactionCash", "Service", "ServiceOp", "ServiceCash", "OperatorChange"}) {
                // Each kind is compared as text against its getter, found by reflection. For
                // example, CashFlow compares select max(CashFlowId) from CashFlow with
                // getLastCashFlow().
                assertEquals(db.executeQueryString("select max(" + kind + "Id) from " + kind), "" + DeviceSyncStatusResponseDTO.class.getMethod("getLast" + kind).invoke(held), kind);
            }
            // At least the id of the row written by SyncTestData, so rows added later do not fail
            // the check.
            assertTrue(held.getLastStateChange() >= db.executeQueryInt("select StateChangeId from StateChange where Class = ?=0", "sync.test"));
            assertTrue(held.getLastAlert() >= db.executeQueryInt("select AlertId from Alert where Component = ?=0", "synctest"));

            // the server's changes: the operator can sign in, the kiosk is ready
            Recordset operator = db.select("Operator", "Secret", "anna:" + PasswordUtils.getPasswordHash("Secret123"));
            // The role sent by the server, Manager, must allow logging in.
            assertTrue(Role.valueOf(operator.getValue("Role")).canLogIn());
            assertNull(operator.getDateTime("Deleted"));
            assertEquals("true", db.getPropertyStr("com.ready"));
        } finally {
            // The kiosk is null if the test failed before the process was started.
            if (kiosk != null) {
                kiosk.destroy();
                if (!kiosk.waitFor(30, TimeUnit.SECONDS)) {
                    kiosk.destroyForcibly().waitFor();
                }
            }
            server.stop();
            // Files are deleted before their folders, in reverse walk order.
            try (var files = Files.walk(dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
