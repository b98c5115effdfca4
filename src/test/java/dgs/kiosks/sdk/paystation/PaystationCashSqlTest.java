/*
 * Checks that the two SQL update scripts complete an open cash snapshot from its own cash flows.
 * Each run drops and rebuilds a Postgres test database, adds one container and an open snapshot
 * for owner 7, and writes three flows, one of which belongs to owner 8. The expected numbers come
 * from owner 7's flows only: starting at 10/1000, +5 and -3 give a change of 2/200, added 5/500,
 * given back 3/300 and an after of 12/1200. The snapshot is given no currency, so the PLN in the
 * result comes from the container.
 */
package dgs.kiosks.sdk.paystation;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** updateTransactionCash.sql and updateServiceCash.sql complete the open cash snapshots from the cash flow */
class PaystationCashSqlTest {

    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;
    static final String DATABASE = "test_paystation_cash_sql";

    @Test
    void openSnapshotsGetAfterChangeAddedAndGivenBackOfTheirOwnFlow() throws Exception {
        // Dropping first makes each run start from an empty database, so the snapshot and flow
        // rows written below are the only rows.
        TestDatabases.drop(DATABASE);
        try (SdbClientConnection db = new SdbClientConnection(PG, DATABASE)) {
            new PaystationDatabaseSchema().run(db);
            long box = db.insert("CashContainer").addValue("Name", "Hopper.1").addValue("Value", 100).addValue("Currency", "PLN")
                    .addValue("Count", 12).addValue("Sum", 1200).executeAndGetId();
            for (String owner : new String[]{"Transaction", "Service"}) {
                db.insert(owner + "Cash").addValue(owner, 7).addValue("CashContainer", box).addValue("CountBefore", 10).addValue("SumBefore", 1000).execute();
                // Each pair is {owner id, change in count}; the value written is the change times
                // the container's face value of 100, so the flow sums match the counts.
                int[][] flows = {{7, 5}, {7, -3}, {8, 4}};
                for (int[] flow : flows) {
                    db.insert("CashFlow").addValue("CashContainer", box).addValue(owner, flow[0]).addValue("Change", flow[1]).addValue("Value", flow[1] * 100).execute();
                }
                db.executeCommandFile("update" + owner + "Cash.sql");
                // The query has no where clause, which works only because each owner's table holds
                // just the one snapshot inserted above.
                Recordset row = db.executeQuery("select * from " + owner + "Cash");
                assertEquals("12/1200 2/200 5/500 3/300 PLN", String.join(" ", row.getValue("countafter") + "/" + row.getValue("sumafter"),
                        row.getValue("countchange") + "/" + row.getValue("sumchange"), row.getValue("countadded") + "/" + row.getValue("sumadded"),
                        row.getValue("countgivenback") + "/" + row.getValue("sumgivenback"), row.getValue("currency")));
                // Besides the figures, the script must mark the snapshot as done.
                assertNotNull(row.getValue("done"));
            }
        }
    }
}
