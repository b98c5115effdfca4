/*
 * Runs the cash payment page against an emulated change giver and bill acceptor on a test
 * database, with two hoppers and a note box. startDevices registers the devices and their
 * containers and then initialises them on the event thread. Each Process creates a transaction,
 * shows a new page for it on its own touch screen, and completes result with "success" or
 * "failure" plus cash/cashIn/cashOut when the page finishes. Tests feed notes and coins through
 * the emulators or the debug API, wait on result, and then check the transaction and snapshot rows
 * through row.
 */
package dgs.kiosks.sdk.paystation.pages.payment;

import static dgs.kiosks.sdk.devices.CashTestSupport.container;
import static dgs.kiosks.sdk.devices.CashTestSupport.count;
import static dgs.kiosks.sdk.devices.CashTestSupport.device;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dgs.cterm.data.CardTerminalTransactionData;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.debug.RaspuiDebugServer;
import dgs.kiosks.sdk.debug.RaspuiStatus;
import dgs.kiosks.sdk.devices.CashTestSupport;
import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.paystation.PaymentProcess;
import dgs.kiosks.sdk.paystation.data.BaseTransaction;
import dgs.kiosks.sdk.paystation.data.ClientDataDTO;
import dgs.kiosks.sdk.paystation.data.OnlineTransactionResult;
import dgs.kiosks.sdk.paystation.data.PayModel;
import dgs.kiosks.sdk.paystation.data.TransactionClose;
import dgs.kiosks.sdk.paystation.reports.CashPaymentReport;
import dgs.kiosks.sdk.ui.components.TouchScreen;
import dgs.kiosks.sdk.ui.components.UiTestSupport;
import dgs.kiosks.sdk.ui.reports.Report;
import dgs.kiosks.sdk.ui.reports.grid.ReportGrid;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridCell;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.db.DB;
import eu.prideno.sdk.common.cash.BillAcceptor;
import eu.prideno.sdk.common.cash.ChangeGiver;
import eu.prideno.sdk.common.cash.EmulatedBillAcceptor;
import eu.prideno.sdk.common.cash.EmulatedChangeGiver;
import eu.prideno.wwwsrv.WebTestSupport;

import java.awt.print.PrinterJob;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("devices")
class TrxCashPaymentPageTest {

    /**
     * Device ids returned by device; they are passed to container and to the emulators' get.
     */
    static int changeGiver, acceptor;

    @BeforeAll
    static void startDevices() throws Exception {
        CashTestSupport.startDatabase("test_cash_payment");
        changeGiver = device(ChangeGiver.class, EmulatedChangeGiver.class, true);
        acceptor = device(BillAcceptor.class, EmulatedBillAcceptor.class, true);
        // The containers give the tests' change of 300 as one 200 from Hopper.1 and one 100 from
        // Hopper.2, and take 1000 notes into billbox.1000.
        container(changeGiver, "Hopper.1", 200, 20, 1);
        container(changeGiver, "Hopper.2", 100, 20, 2);
        container(acceptor, "billbox.1000", 1000, 0, 1);
        // Emulation starts off; the debug API test turns it on and turns it off again in its
        // finally block.
        RaspuiStatus.getInstance().setEmulationAllowed(false);
        SwingUtilities.invokeAndWait(Devices::initDevices);
    }

    /**
     * The app's side: its transaction, and what the page reports at the end.
     */
    static class Process implements PaymentProcess {
        final BaseTransaction transaction;
        /**
         * Completed once with "success " or "failure " followed by cash/cashIn/cashOut, for
         * example "success 0/1000/300".
         */
        final CompletableFuture<String> result = new CompletableFuture<>();
        /**
         * Appended from page callbacks while tests poll its size, so a thread-safe list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        TrxCashPaymentPage page;

        Process(int amount) throws Exception {
            transaction = new BaseTransaction(amount, new ClientDataDTO());
            // The page is built and shown on the event thread, and the constructor waits for that
            // to finish; each Process gets a new touch screen of its own.
            SwingUtilities.invokeAndWait(() -> {
                page = new TrxCashPaymentPage(this);
                TouchScreen screen = new TouchScreen();
                screen.setRuntimeUse(true);
                screen.switchToPage(page);
            });
        }

        String await(int seconds) throws Exception {
            return result.get(seconds, TimeUnit.SECONDS);
        }

        long id() {
            return transaction.getTransactionId();
        }

        @Override
        public int getAmtRequested() {
            return transaction.getCashRequested();
        }

        @Override
        public void onPaymentStart(PayModel payModel) {
        }

        @Override
        public void onCashSuccess(int cash, int cashIn, int cashOut) {
            result.complete("success " + cash + "/" + cashIn + "/" + cashOut);
        }

        @Override
        public void onCashFailure(int cash, int cashIn, int cashOut) {
            result.complete("failure " + cash + "/" + cashIn + "/" + cashOut);
        }

        @Override
        public void onCardSuccess(CardTerminalTransactionData data) {
        }

        @Override
        public void onCardFailure(CardTerminalTransactionData data) {
        }

        @Override
        public void onLogEvent(String event) {
            events.add(event);
            // Events also go to the transaction's log, as well as to the list the tests poll.
            transaction.logEvent(event);
        }
    }

    /**
     * Joins the named fields' values with single spaces in the given order; the field list must
     * also be separated by single spaces, and a null value shows as "null".
     */
    static String row(Recordset r, String fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields.split(" ")) {
            text.append(text.length() > 0 ? " " : "").append(r.getValue(field));
        }
        return text.toString();
    }

    @Test
    void cashPaidWithChangeIsClosedWithItsCashSnapshotAndReceipt() throws Exception {
        // Read before paying, so the expected after count can be derived from it.
        int hopper = count("Hopper.1");
        Process process = new Process(700);
        EmulatedBillAcceptor.get(acceptor).insertNote(1000);
        // A 1000 note on 700 leaves 0 owed, with 1000 in and 300 given back.
        assertEquals("success 0/1000/300", process.await(15));
        process.transaction.closeByCashPayment(1000, 300, TransactionClose.Normal, 2000);

        assertTrue(process.transaction.isClosed());
        assertEquals("1000 300 0 Normal Cash", row(DB.getDB().select("Transaction", process.id()), "CashIn CashOut CashReported Close PayModel"));
        // The note box snapshot went from 0 to 1 note, adding 1000.
        assertEquals("0 1 1 1000 1000", row(DB.getDB().select("TransactionCash", "Transaction, Name", process.id(), "billbox.1000"),
                "CountBefore CountChange CountAfter SumAdded SumAfter"));
        Recordset hopperCash = DB.getDB().select("TransactionCash", "Transaction, Name", process.id(), "Hopper.1");
        // Hopper.1 gave back one 200 coin, so its count falls by exactly one.
        assertEquals(hopper + " -1 " + (hopper - 1) + " 200", row(hopperCash, "CountBefore CountChange CountAfter SumGivenBack"));
        assertNotNull(hopperCash.getValue("Done"));

        File receipts = Files.createTempDirectory("receipts").toFile();
        // Receipt output goes to a new temp directory, where exactly one .png is expected.
        System.setProperty("jpos.printer.Receipt.dir", receipts.getPath());
        CompletableFuture<Boolean> printed = new CompletableFuture<>();
        new CashPaymentReport(process.id(), 700, 1000, 300, OnlineTransactionResult.dummySuccess("" + process.id(), 700), PayModel.Cash, new ClientDataDTO())
                .printReport("jpos:Receipt", new Report.ReportPrintListener() {
                    @Override
                    public void error(Report report, PrinterJob printerJob, Exception ex) {
                        printed.complete(false);
                    }

                    @Override
                    public void done(Report report, PrinterJob printerJob) {
                        printed.complete(true);
                    }
                });
        assertTrue(printed.get(15, TimeUnit.SECONDS));
        File[] printedFiles = receipts.listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, printedFiles.length);
        printedFiles[0].delete();
        receipts.delete();
    }

    @Test
    void cancelStopsAcceptingAndPaysBackOnlyWithPayOnCancel() throws Exception {
        // With pay-on-cancel off, a cancelled page accepts nothing: a coin inserted after the
        // cancel does not count, and the result reports the 1000 still owed with no cash in or
        // out.
        DB.getDB().setProperty("com.pays.payoncancel", false);
        Process kept = new Process(1000);
        SwingUtilities.invokeAndWait(kept.page::cancel);
        long cancelled = System.currentTimeMillis();
        EmulatedChangeGiver.get(changeGiver).insertCoin(200);
        assertEquals("failure 1000/0/0", kept.await(15));
        // The failure arrives no sooner than about five seconds after the cancel.
        assertTrue(System.currentTimeMillis() - cancelled >= 4900);

        DB.getDB().setProperty("com.pays.payoncancel", true);
        Process paidBack = new Process(1000);
        EmulatedChangeGiver.get(changeGiver).insertCoin(200);
        // Waits for the page to log an event after the coin, so the cancel comes after the 200 has
        // been taken in.
        CashTestSupport.waitFor(() -> paidBack.events.size() == 1);
        SwingUtilities.invokeAndWait(paidBack.page::cancel);
        // With pay-on-cancel on, the 200 taken in is paid back in full.
        assertEquals("failure 0/200/200", paidBack.await(15));
        // An abandoned transaction closes as Interrupted.
        paidBack.transaction.closeAbandoned();

        assertTrue(paidBack.transaction.isClosed());
        assertEquals("Interrupted", DB.getDB().select("Transaction", paidBack.id()).getValue("Close"));
        // The coin went into Hopper.1 and was paid back from it, so the count change is 0 while
        // both sums are 200.
        assertEquals("0 200 200", row(DB.getDB().select("TransactionCash", "Transaction, Name", paidBack.id(), "Hopper.1"),
                "CountChange SumAdded SumGivenBack"));

        // a note stacked just after the cancel is paid back as well
        Process late = new Process(1000);
        // The acceptor's state before the note; a change in this state means the note has been
        // stacked.
        String accepted = DBHelper.getState("dev.bill.accepted", "bill");
        // Inserting, waiting and cancelling all run in one event-thread task, so the page cannot
        // handle any event between the note being stacked and the cancel.
        SwingUtilities.invokeAndWait(() -> {
            EmulatedBillAcceptor.get(acceptor).insertNote(1000);
            try {
                CashTestSupport.waitFor(() -> !Objects.equals(accepted, DBHelper.getState("dev.bill.accepted", "bill")));
            } catch (InterruptedException ex) {
                // The lambda cannot throw a checked exception, so the interruption is wrapped.
                throw new IllegalStateException(ex);
            }
            late.page.cancel();
        });
        assertEquals("failure 0/1000/1000", late.await(15));
    }

    static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // named field must be declared there.
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    @Test
    void theReceiptAddressLeavesOutAMissingFlatNumber() throws Exception {
        ClientDataDTO client = new ClientDataDTO();
        client.setStreet("Polna");
        client.setBuildingNo("5");
        // The report is searched as a component tree, and the first ReportGrid is taken.
        ReportGrid grid = UiTestSupport.all(new CashPaymentReport(1, 700, 700, 0, null, PayModel.Cash, client), ReportGrid.class, g -> true).get(0);
        List<String> texts = new ArrayList<>();
        // Cell texts are read through the grid's private gridLayout rows, since the test has no
        // other access to them.
        for (Object row : (List<?>) field(field(grid, "gridLayout"), "rows")) {
            for (Object cell : (List<?>) field(row, "cells")) {
                texts.add(((ReportGridCell) cell).getText());
            }
        }
        // With no flat number set, the address is street and building number only.
        assertTrue(texts.contains("Polna 5"), texts.toString());
    }

    @Test
    void aNegativeAmountIsPaidOut() throws Exception {
        Process payout = new Process(-500);
        // For a requested amount of -500 the page pays 500 out and takes nothing in.
        assertEquals("success 0/0/500", payout.await(15));
    }

    static int debugApi(String call, String json) throws Exception {
        // Posts the JSON body to the given path on the local debug server and returns only the
        // HTTP status.
        return WebTestSupport.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RaspuiDebugServer.PORT + "/" + call))
                .POST(HttpRequest.BodyPublishers.ofString(json))).statusCode();
    }

    @Test
    void theDebugApiInsertsAndPaysOutOnAShownPageWhenEmulated() throws Exception {
        // The emulation property and the open debug server let the cash calls reach the shown
        // page.
        DB.getDB().setProperty("com.emulation", true);
        RaspuiApplication.getApplication().openDebugServer();
        try {
            int billbox = count("billbox.1000");
            Process process = new Process(700);
            assertEquals(200, debugApi("cash", "{\"container\":\"billbox\",\"value\":1000,\"change\":1,\"currency\":\"PLN\"}"));
            // 300 is what is still owed back after the 1000 note on 700.
            CashTestSupport.waitFor(() -> RaspuiStatus.getInstance().getCashRequested() == 300);
            // Paying out 200 from Hopper.1 and 100 from Hopper.2 covers the 300; cash/done then
            // ends the payment.
            debugApi("cash", "{\"container\":\"Hopper.1\",\"value\":200,\"change\":-1,\"currency\":\"PLN\"}");
            debugApi("cash", "{\"container\":\"Hopper.2\",\"value\":100,\"change\":-1,\"currency\":\"PLN\"}");
            assertEquals(200, debugApi("cash/done", ""));
            assertEquals("success 0/1000/300", process.await(15));
            // The note from the debug call is counted in the note box.
            assertEquals(billbox + 1, count("billbox.1000"));
        } finally {
            // Turns emulation back off even when an assertion fails.
            RaspuiStatus.getInstance().setEmulationAllowed(false);
        }
    }
}
