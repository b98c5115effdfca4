/*
 * Builds the tables and a fixed set of rows in a given kiosk database for the sync tests. The
 * Property table and the kiosk and paystation schemas are created before any insert. The rows are
 * one cash container, TRANSACTIONS transactions, one service with one operation, a cash row and a
 * cash flow row for both the last transaction and the service, a state and an alert. The
 * application's database is replaced with this connection just before DBHelper.setState, which
 * takes no connection of its own.
 */
package dgs.kiosks.sdk.paystation.services;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.kioskapp.KioskApplicationDatabaseSchema;
import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;
import dgs.kiosks.sdk.paystation.data.PayModel;

import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.client.AlertSeverity;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

/** A kiosk database holding rows of each kind a sync sends */
public class SyncTestData {

    /**
     * Tests compare the last transaction the server received with this count.
     */
    public static final int TRANSACTIONS = 120;

    /** The kiosk and paystation tables, more transactions than one sync batch, cash, a service, a state and an alert */
    public static void fill(SdbClientConnection db) throws IOException {
        // the connection creates the Property table only once per JVM, maybe in another database
        db.expectTable("Property").expectField("Key").expectField("Value").expectField("Modified", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME).expectField("Guid", RecordsetDefaultValue.DEFAULT_VALUE_NEW_GUID);
        // The kiosk schema runs before the paystation schema, and both run before the first
        // insert.
        new KioskApplicationDatabaseSchema().run(db);
        new PaystationDatabaseSchema().run(db);
        // The container's id is kept because every cash and flow row below points at it.
        long box = db.insert("CashContainer").addValue("Name", "Hopper.1").addValue("Value", 100).addValue("Currency", "PLN")
                .addValue("Count", 12).addValue("Sum", 1200).executeAndGetId();
        // Only the id of the last inserted transaction is left after the loop, and it is the
        // transaction the cash and flow rows below refer to.
        long trx = 0;
        for (int i = 0; i < TRANSACTIONS; i++) {
            trx = db.insert("Transaction").addValue("CashRequested", 100).addValue("CashIn", 200).addValue("CashOut", 100)
                    .addValue("PayModel", PayModel.Cash).addValue("Close", "Normal").executeAndGetId();
        }
        long service = db.insert("Service").addValue("Operator", 1).addValue("OperatorName", "anna").addValue("Convoy", false).executeAndGetId();
        db.insert("ServiceOp").addValue("Service", service).addValue("Operation", "refill").execute();
        // One pass per owner builds the table name and owner column from the same string:
        // "Service" writes a ServiceCash row and a CashFlow row whose Service column holds the
        // service id, and "Transaction" does the same with the last transaction id.
        for (String owner : new String[]{"Transaction", "Service"}) {
            db.insert(owner + "Cash").addValue(owner, owner.equals("Service") ? service : trx).addValue("CashContainer", box)
                    .addValue("Name", "Hopper.1").addValue("CountBefore", 10).addValue("SumBefore", 1000).execute();
            db.insert("CashFlow").addValue("CashContainer", box).addValue(owner, owner.equals("Service") ? service : trx)
                    .addValue("Change", 2).addValue("Value", 200).execute();
        }
        // This swap must come before setState, so that the state row is written into this
        // database.
        RaspuiApplication.replaceDb(db);
        DBHelper.setState("sync.test", "kiosk", 1);
        // This alert, with component "synctest", is the alert row the sync has to send.
        db.addAlert("synctest", "test", "An alert to send", AlertSeverity.Warning);
    }
}
