package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.paystation.services.SyncTestData;
import dgs.sdk.dgman.dto.DeviceOperatorChangeDTO;
import dgs.sdk.dgman.dto.DevicePropertyChangeDTO;
import dgs.sdk.dgman.dto.DeviceSyncStatusResponseDTO;
import dgs.sdk.dgman.server.ManagementServer;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.utils.PasswordUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static dgs.kiosks.sdk.kioskapp.KioskProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** TestKiosk's module registers SyncService, which syncs with the management server stand-in */
class KioskSyncTest {

    @Test
    void moduleSyncSendsTheRowsInBatchesAndAppliesTheServersChanges() throws Exception {
        ManagementServer.Data data = new ManagementServer.Data();
        DeviceOperatorChangeDTO anna = new DeviceOperatorChangeDTO();
        anna.name = "Anna";
        anna.secret = "anna:" + PasswordUtils.getPasswordHash("Secret123");
        anna.role = "Manager";
        data.operatorChanges.add(anna);
        DevicePropertyChangeDTO ready = new DevicePropertyChangeDTO();
        ready.newKey = "com.ready";
        ready.newValue = "true";
        data.propertyChanges.add(ready);
        ManagementServer server = new ManagementServer(0, data);
        KioskProcess kiosk = null;
        try {
            kiosk = new KioskProcess("test_sync_primary", Map.of("sync.url", "http://127.0.0.1:" + server.getPort()), SyncTestData::fill);
            SdbClientConnection db = kiosk.db;
            await(() -> db.getPropertyStr("sync.lastSuccess").isEmpty() && db.getPropertyStr("sync.lastError").isEmpty(), false);
            assertEquals("", db.getPropertyStr("sync.lastError"));

            // more transactions than one batch: the sync went on while the server was behind
            DeviceSyncStatusResponseDTO held = server.getDevice("00000000-0000-0000-0000-000000000000");
            for (String kind : new String[]{"Transaction", "TransactionChange", "CashFlow", "TransactionCash", "Service", "ServiceOp", "ServiceCash", "OperatorChange"}) {
                assertEquals(db.executeQueryString("select max(" + kind + "Id) from " + kind), "" + DeviceSyncStatusResponseDTO.class.getMethod("getLast" + kind).invoke(held), kind);
            }
            assertEquals("" + SyncTestData.TRANSACTIONS, "" + held.getLastTransaction());
            assertTrue(held.getLastStateChange() >= db.executeQueryInt("select StateChangeId from StateChange where Class = ?=0", "sync.test"));
            assertTrue(held.getLastAlert() >= db.executeQueryInt("select AlertId from Alert where Component = ?=0", "synctest"));

            // the server's changes: the operator can sign in, the kiosk is ready
            Recordset operator = db.select("Operator", "Secret", "anna:" + PasswordUtils.getPasswordHash("Secret123"));
            assertTrue(Role.valueOf(operator.getValue("Role")).canLogIn());
            assertNull(operator.getDateTime("Deleted"));
            assertEquals("true", db.getPropertyStr("com.ready"));
            assertTrue(kiosk.call("test/reset").startsWith("StartPage"));
        } finally {
            if (kiosk != null) {
                kiosk.stop();
            }
            server.stop();
        }
    }
}
