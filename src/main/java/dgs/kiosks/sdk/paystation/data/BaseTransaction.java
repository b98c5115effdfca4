package dgs.kiosks.sdk.paystation.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dgs.cterm.data.CardTerminalTransactionData;
import dgs.kiosks.sdk.RaspuiApplication;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.version.Version;
import eu.prideno.db.DB;
import eu.prideno.metrics.Metrics;

import java.io.IOException;

/**
 * Base TerminalClientTransaction wrapper for the payment terminal interaction. This class keeps all the common data and operations for
 * all transaction types.
 *
 * It provides also the base for detailed business operations.
 *
 */
public class BaseTransaction {

    protected static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Unique transaction ID
     */
    protected long transactionId;

    /**
     * Client data entered by user for SB transaction.
     */
    protected ClientDataDTO clientData = null;

    /**
     * Cash requested to be paid
     */
    protected int cashRequested = 0;

    /**
     * Time when the transaction was created.
     */
    protected long startTime = 0;

    /**
     * Flag indicating that the transaction was started by startPayment method or constructors.
     */
    protected boolean started = false;

    /**
     * Transaction closed flag.
     */
    protected boolean closed = false;

    /**
     * Balance of the transaction computed when it is closed.
     */
    private int cashReported;

    /**
     * Creates a new transaction, inserting a "started" record into the database. This version doesn't call the "start" method. For
     * start/startPayment use the other constructor.
     *
     * @throws IOException when connection to database fails
     */
    public BaseTransaction() throws IOException {
        // Clears the service state before the new record is written, so nothing left from an
        // earlier transaction carries into this one.
        Service.reset();
        this.startTime = System.currentTimeMillis();
        // The ID comes from the inserted row; until this returns, transactionId stays 0.
        transactionId = newTransactionRecord().executeAndGetId();
    }

    /**
     * Creates a new transaction, inserting a "started" record into the database.
     *
     * @param cashRequested amount of cash requested
     * @param clientData client transaction data (in case of service business request) - null otherwise
     * @throws IOException when connection to database fails
     */
    public BaseTransaction(int cashRequested, ClientDataDTO clientData) throws IOException {
        Service.reset();
        // Start time is set before the insert, so trx.time.total also counts the database round
        // trip.
        this.startTime = System.currentTimeMillis();
        this.cashRequested = cashRequested;
        this.clientData = clientData;
        // The record is inserted before start(), because start() snapshots the cash containers
        // against this ID.
        this.transactionId = newTransactionRecord().executeAndGetId();
        start();
    }

    /**
     * Returns a SingleRowStatement ready for execution to create a new transaction record. To be called after filling
     * {@link #clientData} and {@link #cashRequested} properties. <br/>
     * The {@link #modifyNewTransactionRecord(eu.prideno.common.sdb.client.SdbClientConnection.SingleRowStatement)} method can be
     * overridden by subclasses to provide new data to the record before execution.
     *
     * @return SingleRowStatement ready for execution with appropriate data
     */
    protected SdbClientConnection.SingleRowStatement newTransactionRecord() {
        // Every row is written as TransactionType.Payment; subclasses change it only through
        // modifyNewTransactionRecord. A null clientData is stored as the JSON text "null".
        SdbClientConnection.SingleRowStatement record = RaspuiApplication.getDb().insert("Transaction").addValue("CashRequested", cashRequested)
                .addValue("TransactionType", TransactionType.Payment).addValue("Created", DateTime.now())
                .addValue("ClientData", GSON.toJson(clientData)).addValue("UIVersion", Version.FULL_INFO);
        return modifyNewTransactionRecord(record);
    }

    /**
     * A method to be overriden by subclasses in order to provide additional data to be stored in the new transaction record.
     *
     * @param statement statement to be modified by new properties
     * @return modified statement ready for execution
     */
    protected SdbClientConnection.SingleRowStatement modifyNewTransactionRecord(SdbClientConnection.SingleRowStatement statement) {
        return statement;
    }

    /**
     * A method to be overriden by subclasses in order to provide additional data to be stored in the closed transaction record.
     *
     * @param statement statement to be modified by new properties
     * @return modified statement ready for execution
     */
    protected SdbClientConnection.SingleRowStatement modifyClosedTransactionRecord(SdbClientConnection.SingleRowStatement statement) {
        return statement;
    }

    /**
     * Method used by Products to fill transaction data as soon as they are available. It marks the start of the transaction and also
     * does the same as basic start method. It expects that start time and transaction ID have been already set (set by the
     * constructor).
     *
     * @param cashRequested amount of cash requested or 0 if transaction not client driven
     * @param clientData client transaction data (in case of service business request) - null otherwise
     * @throws IOException thrown by persistence operations
     */
    public void startPayment(int cashRequested, ClientDataDTO clientData) throws IOException {
        this.cashRequested = cashRequested;
        this.clientData = clientData;
        // insertOrUpdate keyed by the existing ID updates the row that the constructor created,
        // and the returned ID replaces the stored one.
        transactionId = DB.getDB().insertOrUpdate("Transaction", "" + transactionId).addValue("CashRequested", cashRequested)
                .addValue("ClientData", GSON.toJson(clientData)).executeAndGetId();
        start();
    }

    /**
     * Start a transaction. Does nothing but logging a warning when already started.
     *
     * @throws IOException thrown when trouble with persisting transaction details to the DB
     */
    private void start() throws IOException {
        // Guards the two entry paths (the constructor with arguments, then startPayment) so the
        // cash snapshot and the start event are written only once.
        if (started) {
            Log.warning("Attempted to start already started transaction");
            return;
        }

        started = true;
        // The transaction is registered in the context before the snapshot and the log, so
        // logEvent can resolve it.
        TransactionContext.started(this);
        doCashSnapshot(transactionId);
        logEvent("Client started transaction. Requested " + Formats.formatCurrency(cashRequested));
    }

    /**
     * Store transaction data after closure by card transaction.
     *
     * @param terminalData transaction data from the card payment terminal
     * @param close final transaction status
     * @param paymentTime time [ms] required to proceed card payment
     */
    public void closeByTerminalPayment(CardTerminalTransactionData terminalData, TransactionClose close, long paymentTime) {
        closed = true;
        try {
            if (terminalData == null) {
                terminalData = new CardTerminalTransactionData(); // if terminalData is null, then we assume nothing was paid
                terminalData.setTransactionSum(0);
            }
            // A card payment counts as completed only on a Normal close with a non-empty auth
            // code; otherwise the terminal sum is ignored.
            boolean completed = close == TransactionClose.Normal && terminalData.getAuthCode() != null
                    && !terminalData.getAuthCode().isEmpty();
            // The balance is what is still owed. For example, requested 1000 with 1000 charged
            // gives 0, and a failed payment leaves the full 1000 unpaid.
            this.cashReported = completed ? this.cashRequested - terminalData.getTransactionSum() : cashRequested;
            try {
                SdbClientConnection.SingleRowStatement statement = DB.getDB().update("Transaction", transactionId)
                        .addValue("CashReported", cashReported).addValue("Close", close).addValue("PayModel", PayModel.Card)
                        .addValueIf("CardIn", terminalData.getTransactionSum(), completed)
                        .addValue("TerminalData", GSON.toJson(terminalData)).addValue("Terminated", DateTime.now());
                statement = modifyClosedTransactionRecord(statement);
                statement.execute();
                updateCashSnapshot();
                updateTrxMetrics(completed, (completed ? terminalData.getTransactionSum() : 0), cashReported, "card", 0, 0,
                        paymentTime);

            } catch (Exception ex) {
                // Database and metrics failures are logged and swallowed, so the close event is
                // still logged and the context is still reset.
                Log.error(ex);
            }
            logEvent("Client closed transaction with balance " + Formats.formatCurrency(cashReported));
        } finally {
            // reset() runs in finally, so the context is cleared even if logging throws.
            reset();
        }
    }

    /**
     * Update transaction metrics.
     *
     * @param completed if payment was completed
     * @param cardIn amount paid by card
     * @param cashReported amount reported for the transaction; >0 - unpaid, <0 - change remaining
     * @param model type of payment(card, cash)
     * @param cashIn amount received over the cash acceptor
     * @param cashOut payment paid out by the cash dispenser
     * @param paymentTime time [ms] to proceed payment
     */
    public void updateTrxMetrics(boolean completed, int cardIn, int cashReported, String model, int cashIn, int cashOut,
            long paymentTime) {
        Metrics.addSum("trx.closed", 1);
        long endTime = System.currentTimeMillis();
        Metrics.addSum("trx.time.total", endTime - startTime);
        // Zeroing startTime means a second call would add the whole epoch time to the total.
        startTime = 0;

        // Payment metrics are recorded only when a payment attempt actually took time; a zero or
        // negative value skips them.
        if (paymentTime > 0) { // if no payment was processed, paymentTime should be == 0
            Metrics.addSum("trx.time.payment." + model + (completed ? ".success" : ".failure"), paymentTime);
            Metrics.addSum("trx.payment." + model + (completed ? ".success" : ".failure"), 1);
        }

        if (cardIn > 0) {
            Metrics.addSum("trx.amt.cardin", cardIn);
        }
        // A positive balance means unpaid and a negative one means change not returned; zero
        // records neither.
        if (cashReported > 0) {
            Metrics.addSum("trx.amt.unpaid", cashReported);
        } else if (cashReported < 0) {
            Metrics.addSum("trx.amt.changerem", -cashReported);
        }
        if (cashIn > 0) {
            Metrics.addSum("trx.amt.cashin", cashIn);
        }
        if (cashOut > 0) {
            Metrics.addSum("trx.amt.cashout", cashOut);
        }
    }

    /**
     * Store transaction data after closure by cash.
     *
     * @param cashIn amount of cash inserted
     * @param cashOut amount of cash to be returned
     * @param close type of transaction close (approved closed, cancelled, etc)
     * @param paymentTime time [ms] required to insert the amount
     */
    public void closeByCashPayment(int cashIn, int cashOut, TransactionClose close, long paymentTime) {
        closed = true;
        try {
            // A Stopped close with no money moved in or out is recorded as Cancelled.
            if (close == TransactionClose.Stopped && cashIn == 0 && cashOut == 0) {
                close = TransactionClose.Cancelled;
            }
            // For example, requested 1000, inserted 1500 and returned 500 gives 0. If 400 were
            // returned, the balance is -100 (change still owed).
            cashReported = cashRequested - cashIn + cashOut;
            try {
                SdbClientConnection.SingleRowStatement statement = DB.getDB().update("Transaction", transactionId)
                        .addValue("CashIn", cashIn).addValue("CashOut", cashOut).addValue("CashReported", cashReported)
                        .addValue("Close", close).addValue("PayModel", PayModel.Cash).addValue("Terminated", DateTime.now());
                statement = modifyClosedTransactionRecord(statement);
                statement.execute();
                // Runs only after the close row is written, so the SQL file can compute the
                // after-values for this transaction.
                updateCashSnapshot();
                updateTrxMetrics(close == TransactionClose.Normal, 0, cashReported, "cash", cashIn, cashOut, paymentTime);

            } catch (Exception ex) {
                Log.error(ex);
            }
            logEvent("Client closed transaction with balance " + Formats.formatCurrency(cashReported));
        } finally {
            reset();
        }
    }

    /**
     * Creates a snapshot of CashContainer table state within the transaction context.
     *
     * @param transactionId ID of started transaction
     * @throws IOException in case of trouble with DB communication
     */
    public void doCashSnapshot(long transactionId) throws IOException {
        // Each container row gets one TransactionCash row with zero change and the after-values
        // equal to the before-values. The close step later updates them.
        DB.getDB().select("CashContainer").stream().forEachOrdered((t) -> {
            try {
                DB.getDB().insert("TransactionCash").addValue("CashContainer", t.getValue("CashContainerId"))
                        .addValue("Transaction", transactionId).addValue("Name", t.getValue("Name"))
                        .addValue("CountBefore", t.getValue("Count")).addValue("CountChange", 0)
                        .addValue("CountAfter", t.getValue("Count")).addValue("SumBefore", t.getValue("Sum"))
                        .addValue("SumChange", 0).addValue("SumAfter", t.getValue("Sum")).addValue("Value", t.getValue("Value"))
                        .execute();
            } catch (IOException ex) {
                // The lambda cannot throw IOException, so it is wrapped. The first failure stops
                // the remaining inserts, and rows already inserted are kept.
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Updates the snapshot saved in the DB to get the accurate cash movement.
     *
     * @throws IOException in case of database error
     */
    public void updateCashSnapshot() throws IOException {
        DB.getDB().executeCommandFile("updateTransactionCash.sql");
    }

    /**
     * Should be called by <b>all</b> closing methods, in order to reset the transaction context.
     */
    public void reset() {
        TransactionContext.reset();
    }

    public boolean isClosed() {
        return closed;
    }

    public int getCashRequested() {
        return cashRequested;
    }

    public int getCashReported() {
        return cashReported;
    }

    public long getTransactionId() {
        return transactionId;
    }

    /**
     * Interface to logging single events to transaction service.
     *
     * @param message event description
     */
    public void logEvent(String message) {
        TransactionContext.logEvent(this, message);
    }

    /**
     * Closes a transaction that was interrupted (of unknown state).
     */
    public void closeAbandoned() {
        closed = true;
        try {
            // Only the close status and the end time are written, and the cash snapshot is
            // finished. The balance, the metrics and the context are left untouched.
            RaspuiApplication.getDb().update("Transaction", transactionId).addValue("Close", TransactionClose.Interrupted)
                    .addValue("Terminated", DateTime.now()).execute();
            updateCashSnapshot();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

}
