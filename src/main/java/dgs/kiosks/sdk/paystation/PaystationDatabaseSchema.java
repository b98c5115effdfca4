/*
 * Declares the paystation's expected database layout on top of DatabaseSchemaRunner. Each table
 * method builds one table description by chaining expectTable with expectField, expectReference
 * and expectIndex calls on the same database returned by getDb(). The two tables that record
 * transactions and service visits are each paired with a cash table and an event or operation
 * table that points back to them by name. before() prepares device database support and after()
 * runs an SQL command file against that same database.
 */
package dgs.kiosks.sdk.paystation;

import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.db.DatabaseSchemaRunner;
import eu.prideno.sdk.common.ushm.db.DeviceDbSupport;

import java.io.IOException;

public class PaystationDatabaseSchema extends DatabaseSchemaRunner {
    /**
     * Initialises device database support on the runner's database, passing true for both flags.
     */
    public void before() throws IOException {
        DeviceDbSupport.initialise(getDb(), true, true);
    }

    /**
     * Runs updatePaystationSchema.sql as a command file, so any statement that fails surfaces here
     * as an IOException.
     */
    public void after() throws IOException {
        getDb().executeCommandFile("updatePaystationSchema.sql");
    }

    /**
     * Central transaction record; TransactionChange, TransactionEvent and TransactionCash all
     * carry a Transaction column pointing at it.
     */
    public void tableTransaction() throws IOException {
        // PaymentType goes through disownField rather than expectField, the only column in this
        // schema treated that way. Uploaded is typed as a date-time without a default. Created and
        // Terminated both default to the current date-time when a row is inserted.
        expectTable("Transaction")
                .expectField("CashRequested")
                .expectField("CashIn")
                .expectField("CardIn")
                .expectField("CashOut")
                .expectField("CashReported")
                .expectField("Close")
                .expectField("PayModel")
                .disownField("PaymentType")
                .expectField("UserName")
                .expectField("Uploaded", RecordsetFieldType.DateTimeField)
                .expectField("TransactionType")
                .expectField("ClientData")
                .expectField("OriginalClientData")
                .expectField("TerminalData")
                .expectField("ProductData")
                .expectField("Barcode")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("Terminated", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("UIVersion");
    }

    /**
     * Indexed on Transaction so the changes for one transaction can be looked up without a full
     * scan.
     */
    public void tableTransactionChange() throws IOException {
        expectTable("TransactionChange")
                .expectField("Transaction")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectIndex("Transaction");
    }

    public void tableTransactionEvent() throws IOException {
        expectTable("TransactionEvent")
                .expectField("Transaction")
                .expectField("Event")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME);
    }

    /**
     * Service plays the same role for operator service visits that Transaction plays for customer
     * payments, with Convoy stored as a boolean.
     */
    public void tableService() throws IOException {
        expectTable("Service")
                .expectField("Operator")
                .expectField("OperatorName")
                .expectField("Convoy", RecordsetFieldType.BooleanField)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("Terminated", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("UIVersion");
    }

    public void tableServiceOp() throws IOException {
        expectTable("ServiceOp")
                .expectField("Service")
                .expectField("Operation")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME);
    }

    /**
     * Logs a new count set for a named cash container in a zone, stamped with its creation time.
     */
    public void tableCashReplace() throws IOException {
        expectTable("CashReplace")
                .expectField("Name")
                .expectField("Zone")
                .expectField("ContainerId")
                .expectField("NewCount")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME);
    }

    /**
     * The cash columns record, per container, the sum and the count before the change, the change
     * itself, the amount added, the amount given back and the result. Unlike most other tables
     * here, Created has no current-time default and must be written explicitly. Done is indexed
     * alongside Transaction, so rows can also be found by their Done time.
     */
    public void tableTransactionCash() throws IOException {
        expectTable("TransactionCash")
                .expectReference("Transaction")
                .expectReference("CashContainer")
                .expectField("Name")
                .expectField("Value", RecordsetFieldType.IntegerField)
                .expectField("Currency")
                .expectField("SumBefore", RecordsetFieldType.IntegerField)
                .expectField("SumChange", RecordsetFieldType.IntegerField)
                .expectField("SumAdded", RecordsetFieldType.IntegerField)
                .expectField("SumGivenBack", RecordsetFieldType.IntegerField)
                .expectField("SumAfter", RecordsetFieldType.IntegerField)
                .expectField("CountBefore", RecordsetFieldType.IntegerField)
                .expectField("CountChange", RecordsetFieldType.IntegerField)
                .expectField("CountAdded", RecordsetFieldType.IntegerField)
                .expectField("CountGivenBack", RecordsetFieldType.IntegerField)
                .expectField("CountAfter", RecordsetFieldType.IntegerField)
                .expectField("Created", RecordsetFieldType.DateTimeField)
                .expectField("Done", RecordsetFieldType.DateTimeField)
                .expectIndex("Transaction")
                .expectIndex("Done");
    }

    /**
     * Mirrors TransactionCash column for column; the only differences are the Service reference
     * and the Service index in place of Transaction, so a change to one table usually needs the
     * same change here.
     */
    public void tableServiceCash() throws IOException {
        expectTable("ServiceCash")
                .expectReference("Service")
                .expectReference("CashContainer")
                .expectField("Name")
                .expectField("Value", RecordsetFieldType.IntegerField)
                .expectField("Currency")
                .expectField("SumBefore", RecordsetFieldType.IntegerField)
                .expectField("SumChange", RecordsetFieldType.IntegerField)
                .expectField("SumAdded", RecordsetFieldType.IntegerField)
                .expectField("SumGivenBack", RecordsetFieldType.IntegerField)
                .expectField("SumAfter", RecordsetFieldType.IntegerField)
                .expectField("CountBefore", RecordsetFieldType.IntegerField)
                .expectField("CountChange", RecordsetFieldType.IntegerField)
                .expectField("CountAdded", RecordsetFieldType.IntegerField)
                .expectField("CountGivenBack", RecordsetFieldType.IntegerField)
                .expectField("CountAfter", RecordsetFieldType.IntegerField)
                .expectField("Created", RecordsetFieldType.DateTimeField)
                .expectField("Done", RecordsetFieldType.DateTimeField)
                .expectIndex("Service")
                .expectIndex("Done");
    }

    /**
     * Cash containers are looked up by Name, which is the only declared index on this table.
     */
    public void tableCashContainer() throws IOException {
        expectTable("CashContainer")
                .expectIndex("Name");
    }
}
