/*
 * Drives the card payment page against emulated or disabled card terminals and checks the
 * transaction row, the cash snapshot and the printed receipts after each outcome. show writes the
 * terminal config, builds a CardSale as the page's PaymentProcess and switches the application's
 * touch screen to the page. The page then reports back through CardSale's callbacks: onLogEvent
 * records a snapshot of the status label and the cancel button, onCardSuccess or onCardFailure
 * closes the transaction and completes result, and printed completes once both receipts of a paid
 * sale are printed. Tests wait on these futures with 15 second timeouts.
 */
package dgs.kiosks.sdk.paystation.pages.payment;

import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.find;
import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.screen;
import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.useTerminal;
import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.waitFor;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.tap;
import static org.junit.jupiter.api.Assertions.*;

import dgs.cterm.CardTerminalFactory;
import dgs.cterm.CardTerminalType;
import dgs.cterm.data.CardTerminalPaymentResult;
import dgs.cterm.data.CardTerminalTransactionData;
import dgs.kiosks.sdk.devices.CashTestSupport;
import dgs.kiosks.sdk.paystation.PaymentProcess;
import dgs.kiosks.sdk.paystation.data.BaseTransaction;
import dgs.kiosks.sdk.paystation.data.PayModel;
import dgs.kiosks.sdk.paystation.data.TransactionClose;
import dgs.kiosks.sdk.paystation.data.TransactionContext;
import dgs.kiosks.sdk.paystation.pages.service.ServiceSignInPage;
import dgs.kiosks.sdk.paystation.reports.CardPaymentReport;
import dgs.kiosks.sdk.paystation.reports.CashPaymentReport;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.reports.Report;

import eu.prideno.common.sdb.Record;
import eu.prideno.db.DB;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrxCardPaymentPageTest {

    /**
     * The directory is static and shared by every test; only onCardSuccess prints, so the accepted
     * test's count of two files holds.
     */
    @TempDir
    static Path receipts;

    @BeforeAll
    static void setUp() throws Exception {
        CashTestSupport.startDatabase("test_card_payment");
        // The container is consistent with itself: 5 items of value 100 make the sum of 500.
        DB.getDB().insert("CashContainer").addValue("Name", "Tube.1").addValue("Value", 100).addValue("Count", 5)
                .addValue("Sum", 500).execute();
        // The property name matches the "jpos:CardReceipt" target that CardSale prints to, so
        // receipts land in the temp directory as files.
        System.setProperty("jpos.printer.CardReceipt.dir", receipts.toString());
    }

    @AfterAll
    static void tearDown() {
        // Removes the config written by useTerminal so it does not carry over to other test
        // classes.
        CardTerminalFactory.CONFIG_FILE.delete();
    }

    /**
     * The app's side of a card payment (paystation-devices-app §1c): it closes the transaction
     * with the terminal's result and prints both receipts of a paid sale.
     */
    static class CardSale implements PaymentProcess {
        final BaseTransaction transaction;
        /**
         * Callbacks append to this list while the test thread reads it through waitFor, so a
         * thread-safe list is used.
         */
        final List<String> statuses = new CopyOnWriteArrayList<>();
        /**
         * Completed exactly once, by whichever of onCardSuccess and onCardFailure runs.
         */
        final CompletableFuture<CardTerminalTransactionData> result = new CompletableFuture<>();
        /**
         * Completes with 2 after the second receipt, or exceptionally at the first print error.
         */
        final CompletableFuture<Integer> printed = new CompletableFuture<>();
        PayModel model;
        /**
         * Set by show after the page is built and before it is shown, so onLogEvent can look up
         * the page's labels.
         */
        RaspuiPage page;

        CardSale(int amount) throws IOException {
            transaction = new BaseTransaction(amount, null);
        }

        @Override
        public int getAmtRequested() {
            return transaction.getCashRequested();
        }

        @Override
        public void onPaymentStart(PayModel payModel) {
            model = payModel;
        }

        @Override
        public void onCashSuccess(int cash, int cashIn, int cashOut) {
        }

        @Override
        public void onCashFailure(int cash, int cashIn, int cashOut) {
        }

        @Override
        public void onCardSuccess(CardTerminalTransactionData data) {
            // The transaction is closed before printing so that its id is available for both
            // receipts.
            transaction.closeByTerminalPayment(data, TransactionClose.Normal, 100);
            long id = transaction.getTransactionId();
            // A one-element array serves as a counter the anonymous listener can change; both
            // reports share the listener, so done runs twice and only the second call completes
            // printed.
            int[] done = {0};
            Report.ReportPrintListener listener = new Report.ReportPrintListener() {
                @Override
                public void error(Report report, PrinterJob printerJob, Exception ex) {
                    // A null exception is replaced by a generic one, so the future still fails
                    // instead of leaving get to time out.
                    printed.completeExceptionally(ex != null ? ex : new Exception("print error"));
                }

                @Override
                public void done(Report report, PrinterJob printerJob) {
                    if (++done[0] == 2) {
                        printed.complete(done[0]);
                    }
                }
            };
            new CardPaymentReport(id, data).printReport("jpos:CardReceipt", listener);
            // The second receipt is a payment summary for the same id and requested amount, with
            // no cash in or out and PayModel.Card.
            new CashPaymentReport(id, getAmtRequested(), 0, 0, null, PayModel.Card, null).printReport("jpos:CardReceipt", listener);
            // result is completed while printing may still be running, which is why the test waits
            // on printed separately.
            result.complete(data);
        }

        @Override
        public void onCardFailure(CardTerminalTransactionData data) {
            // A failed card payment closes as Cancelled and prints nothing.
            transaction.closeByTerminalPayment(data, TransactionClose.Cancelled, 100);
            result.complete(data);
        }

        @Override
        public void onLogEvent(String event) {
            Label status = find(page, "labStatus");
            // Produces entries such as "<status> +cancel" while the cancel button shows; find
            // returns null if either component is missing, so the page must name them labStatus
            // and btnCancel.
            statuses.add(status.getText() + (find(page, "btnCancel").isVisible() ? " +cancel" : ""));
        }
    }

    static CardSale show(CardTerminalType type, int amount) throws Exception {
        useTerminal(type);
        CardSale sale = new CardSale(amount);
        TrxCardPaymentPage page = new TrxCardPaymentPage(sale);
        sale.page = page;
        // The switch runs on the event thread, and the terminal's work continues after it returns;
        // the callers then wait on the futures.
        onEdt(() -> screen().switchToPage(page));
        return sale;
    }

    @Test
    void acceptedSaleIsPaidAndPrinted() throws Exception {
        CardSale sale = show(CardTerminalType.EMULATOR, 1234);
        assertEquals(PayModel.Card, sale.model);
        // By the time the page is shown, it has already started the payment as Card and made this
        // sale's transaction current.
        assertEquals(sale.transaction, TransactionContext.getCurrentTransaction());

        CardTerminalTransactionData data = sale.result.get(15, TimeUnit.SECONDS);
        assertEquals(CardTerminalPaymentResult.ACCEPTED, data.getPaymentResult());
        // The cancel button is shown while connecting and while waiting for the card, and hidden
        // once authorization starts.
        assertEquals(List.of("Łączenie z terminalem... +cancel", "Zbliż, włóż lub przeciągnij kartę +cancel",
                "Autoryzacja płatności..."), sale.statuses);
        assertEquals(2, sale.printed.get(15, TimeUnit.SECONDS));
        assertEquals(2, receipts.toFile().list().length);

        long id = sale.transaction.getTransactionId();
        Record row = DB.getDB().select("Transaction", id);
        // A paid card sale records the whole 1234 as card income and leaves nothing reported as
        // unpaid cash.
        assertEquals(1234, row.getInteger("CardIn"));
        assertEquals(0, row.getInteger("CashReported"));
        assertEquals("Normal", row.getValue("Close"));
        assertEquals("Card", row.getValue("PayModel"));
        assertTrue(row.getValue("TerminalData").contains(data.getAuthCode()));
        assertNotNull(row.getValue("Terminated"));
        // the cash snapshot is closed with the card payment
        assertNotNull(DB.getDB().select("TransactionCash", "Transaction", id).getValue("Done"));
        // Closing the card payment clears the current transaction.
        assertNull(TransactionContext.getCurrentTransaction());
    }

    @Test
    void onlyAnAuthCodeCountsAsPaid() throws Exception {
        BaseTransaction noAuthCode = new BaseTransaction(500, null);
        // An ACCEPTED result with a sum but no auth code must not be recorded as paid.
        CardTerminalTransactionData accepted = new CardTerminalTransactionData(CardTerminalPaymentResult.ACCEPTED);
        accepted.setTransactionSum(500);
        noAuthCode.closeByTerminalPayment(accepted, TransactionClose.Normal, 10);
        BaseTransaction nothing = new BaseTransaction(700, null);
        // Null terminal data is accepted and still closes the transaction.
        nothing.closeByTerminalPayment(null, TransactionClose.Cancelled, 0);

        Record row = DB.getDB().select("Transaction", noAuthCode.getTransactionId());
        // Without an auth code the full 500 stays reported and no card income is written.
        assertEquals(500, row.getInteger("CashReported"));
        assertNull(row.getValue("CardIn"));
        row = DB.getDB().select("Transaction", nothing.getTransactionId());
        assertEquals(700, row.getInteger("CashReported"));
        assertEquals("Cancelled", row.getValue("Close"));
        assertEquals("Card", row.getValue("PayModel"));
    }

    @Test
    void refusedCancelledAndLeftSalesFail() throws Exception {
        CardSale refused = show(CardTerminalType.DISABLED, 100);
        assertEquals(CardTerminalPaymentResult.REJECTED, refused.result.get(15, TimeUnit.SECONDS).getPaymentResult());

        CardSale cancelled = show(CardTerminalType.EMULATOR, 200);
        // Cancelling after the second status means the page is waiting for a card when the cancel
        // arrives.
        waitFor(() -> cancelled.statuses.size() == 2);
        Button cancel = find(cancelled.page, "btnCancel");
        onEdt(cancel::click);
        // Clicking cancel hides the button at once.
        assertFalse(cancel.isVisible());
        assertEquals(CardTerminalPaymentResult.CANCELLED, cancelled.result.get(15, TimeUnit.SECONDS).getPaymentResult());

        CardSale left = show(CardTerminalType.EMULATOR, 300);
        waitFor(() -> left.statuses.size() == 1);
        // Leaving the page after the first status cancels the payment and clears the current
        // transaction.
        onEdt(() -> screen().switchToPage(new RaspuiPage()));
        assertNull(TransactionContext.getCurrentTransaction());
        assertEquals(CardTerminalPaymentResult.CANCELLED, left.result.get(15, TimeUnit.SECONDS).getPaymentResult());

        CardSale service = show(CardTerminalType.EMULATOR, 400);
        // Tapping the hidden field leads to the service sign-in page, which also cancels the
        // running payment.
        tap(find(service.page, "hiddenField1"));
        waitFor(() -> screen().getSelectedPage() instanceof ServiceSignInPage);
        assertEquals(CardTerminalPaymentResult.CANCELLED, service.result.get(15, TimeUnit.SECONDS).getPaymentResult());
        // The abandoned sale keeps its full 300 reported, returned as text by getValue.
        assertEquals("300", DB.getDB().select("Transaction", left.transaction.getTransactionId()).getValue("CashReported"));
    }
}
