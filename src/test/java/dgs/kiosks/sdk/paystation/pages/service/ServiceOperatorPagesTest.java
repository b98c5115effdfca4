/*
 * Integration tests for the operator side of the service pages: sign-in, the start page per role,
 * password change, printer test, user management, the transaction log and device setup. Each test
 * signs in through ServiceTestSupport.signIn, then either reads the shown page, its labels and
 * buttons, or reads the database rows the pages write. Every sign-in goes through the
 * application's service sign-in flow again, so tests may start from whatever page the previous one
 * left. The tests share one database seeded with the support's operators, and a changed password
 * or an added operator stays in it for later tests.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.PASSWORD;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.click;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.named;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.page;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.prints;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.screen;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.shows;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.signIn;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.waitFor;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.all;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.kioskapp.KioskApplication;
import dgs.kiosks.sdk.paystation.data.BaseTransaction;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.paystation.data.TransactionClose;
import dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.MessagePage;
import dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.StartPage;
import dgs.kiosks.sdk.paystation.pages.service.ServiceUserListPage.UserEditPage;
import dgs.kiosks.sdk.paystation.reports.DemoReport;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.db.DB;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("devices")
class ServiceOperatorPagesTest {

    @BeforeAll
    static void start() throws Exception {
        // A database of its own, apart from the cash tests.
        ServiceTestSupport.start("test_service_operator");
    }

    /**
     * Counts every row of the table, used to show that a refused sign-in writes no Service row.
     */
    static int rows(String table) throws Exception {
        return DB.getDB().select(table).getRowCount();
    }

    /**
     * Arguments come as name, text pairs, all set in one event-thread task; an odd count leaves
     * the last name without a text.
     */
    static void type(String... namesAndTexts) throws Exception {
        onEdt(() -> {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                named(Edit.class, namesAndTexts[i]).setText(namesAndTexts[i + 1]);
            }
        });
    }

    @Test
    void signInOpensAServiceSessionAndRejectsTheRest() throws Exception {
        int services = rows("Service");
        // wrong password, empty fields, a deleted operator, a role that may not sign in
        for (String[] user : new String[][]{{"Admin", "wrong"}, {"", ""}, {"Gone", PASSWORD}, {"Public", PASSWORD}}) {
            signIn(user[0], user[1]);
            assertEquals("User not found", page(MessagePage.class).header);
        }
        assertEquals(services, rows("Service"));
        // Opening sign-in and cancelling must return to the start page.
        onEdt(() -> RaspuiApplication.getApplication().serviceSignIn());
        click("Cancel");
        page(StartPage.class);
        // the service row cannot be written: no session, and the sign-in page says so
        DB.getDB().executeCommand("alter table Service rename to ServiceOff");
        try {
            signIn("Admin", PASSWORD);
            assertEquals("User database could not be accessed now", page(MessagePage.class).header);
            assertEquals(Role.Public, Service.getRole());
        } finally {
            DB.getDB().executeCommand("alter table ServiceOff rename to Service");
        }

        signIn("Admin", PASSWORD);
        page(ServiceStartPage.class);
        assertEquals(Role.Admin, Service.getRole());
        // The new session's id links the Service row, its first ServiceOp row and one ServiceCash
        // row per container.
        long id = Service.getCurrentServiceId();
        assertEquals("Admin", DB.getDB().select("Service", id).getValue("OperatorName"));
        assertEquals("Service started", DB.getDB().select("ServiceOp", "Service", id).getValue("Operation"));
        // One ServiceCash row is expected for each CashContainer row.
        assertEquals(rows("CashContainer"), DB.getDB().select("ServiceCash", "Service", id).getRowCount());
    }

    @Test
    void startPageShowsTheButtonsOfTheRoleAndCloseResets() throws Exception {
        // The buttons only some roles see; each operator below is signed in in turn.
        String all = "Cash management, Transaction log, User management, Replace cashboxes";
        for (String[] user : new String[][]{{"kasjer", "Cash management, Transaction log"}, {"Escort", "Replace cashboxes"}, {"Admin", all}}) {
            signIn(user[0], PASSWORD);
            // Only visible buttons whose parent is the page itself count, and they are sorted so
            // the order on screen does not matter.
            Set<String> shown = all(page(), Button.class, b -> b.isVisible() && b.getParent() == page()).stream()
                    .map(Button::getText).collect(Collectors.toCollection(TreeSet::new));
            // The four buttons every role sees, plus the ones of that role; the operator's name is
            // the failure message.
            Set<String> expected = new TreeSet<>(Set.of(("Change password, Printer test, Card terminal, Close, " + user[1]).split(", ")));
            assertEquals(expected, shown, user[0]);
        }
        click("Close");
        page(StartPage.class);
    }

    @Test
    void passwordChangeKeepsTheStrengthRulesAndTheNewPasswordSignsIn() throws Exception {
        signIn("Supervisor", PASSWORD);
        click("Change password");
        // repeat differs, too weak, wrong old password
        for (String[] entry : new String[][]{{PASSWORD, "Secret123", "Secret124"}, {PASSWORD, "secret123", "secret123"}, {"wrong", "Secret123", "Secret123"}}) {
            type("eOld", entry[0], "eNew", entry[1], "eNew2", entry[2]);
            click("OK");
            page(MessagePage.class);
            // Returns from the message to the password page for the next try.
            onEdt(() -> screen.goBack(1));
        }
        type("eOld", PASSWORD, "eNew", "Secret123", "eNew2", "Secret123");
        click("OK");
        page(ServiceStartPage.class);

        // After the change the old password is refused and the new one signs in.
        signIn("Supervisor", PASSWORD);
        page(MessagePage.class);
        signIn("Supervisor", "Secret123");
        page(ServiceStartPage.class);
    }

    @Test
    void printerTestPrintsTheDemoReport() throws Exception {
        signIn("kasjer", PASSWORD);
        // Baseline of DemoReport files, so exactly one new print is expected.
        int before = prints(DemoReport.class);
        click("Printer test");
        waitFor(() -> prints(DemoReport.class) == before + 1);
        page(ServiceStartPage.class);
    }

    @Test
    void userManagementAddsEditsAndDeletesOperators() throws Exception {
        signIn("Admin", PASSWORD);
        click("User management");
        assertTrue(shows("kasjer  kasjer operator  (Cashier)"));
        assertFalse(shows("Gone  Gone operator  (Admin)"));
        click("Add user");
        // The first save uses a weak password and must be refused with a message.
        type("eName", "Nowak", "eDisplayName", "Jan Nowak", "ePassword", "weak", "eRepeat", "weak");
        click("Save");
        page(MessagePage.class);
        onEdt(() -> screen.goBack(1));
        type("ePassword", "Nowak1234", "eRepeat", "Nowak1234");
        // The role the form is left on when saved shows in the list as Supervisor, and sign-in
        // below checks that role.
        click("Cashier");
        click("Save");
        page(ServiceUserListPage.class);
        click("Nowak  Jan Nowak  (Supervisor)");
        type("eDisplayName", "J. Nowak");
        click("Save");
        assertTrue(shows("Nowak  J. Nowak  (Supervisor)"));

        // The new operator can sign in with the password given at creation.
        signIn("Nowak", "Nowak1234");
        page(ServiceStartPage.class);
        assertEquals(Role.Supervisor, Service.getRole());

        signIn("Admin", PASSWORD);
        click("User management");
        click("Nowak  J. Nowak  (Supervisor)");
        page(UserEditPage.class);
        click("Delete");
        // After Delete the operator is gone from the list and can no longer sign in.
        assertFalse(shows("Nowak  J. Nowak  (Supervisor)"));
        signIn("Nowak", "Nowak1234");
        page(MessagePage.class);
    }

    @Test
    void transactionLogOpensTheDetailsOfATransaction() throws Exception {
        // Paid with 2000 in cash and closed normally; the log shows 2000 as cash in.
        BaseTransaction paid = new BaseTransaction(1500, null);
        paid.closeByCashPayment(2000, 500, TransactionClose.Normal, 10);
        BaseTransaction stopped = new BaseTransaction(700, null);
        stopped.closeByCashPayment(0, 0, TransactionClose.Stopped, 10);
        // one with no terminated time
        long open = DB.getDB().insert("Transaction").addValue("CashRequested", 300).addValueNull("Terminated").executeAndGetId();
        signIn("kasjer", PASSWORD);
        click("Transaction log");
        // Each row is id, expected status text and expected cash in.
        for (Object[] t : new Object[][]{{paid.getTransactionId(), "5 - Terminated normally", 2000},
                {stopped.getTransactionId(), "6 - Canceled due to a user action", 0}, {open, "0 - Erroneous / terminated prematurely", 0}}) {
            // The list button's text starts with the id and two spaces, so a prefix match cannot
            // pick a longer id.
            String tid = "TID: " + t[0] + "  ";
            // The button is looked up before the event-thread task, which then calls its click.
            onEdt(ServiceTestSupport.find(page(), Button.class, b -> b.getText().startsWith(tid))::click);
            assertEquals(t[1], named(Label.class, "labValueStatus").getText());
            assertEquals(Formats.formatCurrency((int) t[2]), named(Label.class, "labValueCashIn").getText());
            click("Cancel");
            page(ServiceTransactionLogPage.class);
        }
    }

    @Test
    void deviceSetupSavesThePortThatAppears() throws Exception {
        // The Devices section is not on the start page unless registered, so it is added to the
        // application's sections here.
        KioskApplication.getInstance().getServiceSections().put("Devices", ServiceDevicesSetupPage::new);
        signIn("Admin", PASSWORD);
        click("Devices");
        click("Change giver");
        ServiceDeviceInitPage init = page(ServiceDeviceInitPage.class);
        // every port present counts as newly connected against an empty last poll; the next poll
        // finds nothing new and Done still saves the port found
        onEdt(() -> {
            // The timer is stopped so the test decides when a poll runs.
            init.timer.stop();
            init.portNames = new TreeSet<>();
            // Runs the timer's first listener by hand, as one tick would.
            init.timer.getActionListeners()[0].actionPerformed(null);
        });
        String port = init.candidate;
        // The test is skipped rather than failed when the machine has no serial port.
        assumeTrue(port != null, "no serial port on this machine");
        onEdt(() -> init.timer.getActionListeners()[0].actionPerformed(null));
        click("Done");
        // The property stores the port without its COM prefix, while DeviceHub 2, the change
        // giver's hub, keeps the full name.
        assertEquals(port.replace("COM", ""), DB.getDB().getPropertyStr("ChangeGiver.Device2ComPort"));
        assertEquals("true", DB.getDB().getPropertyStr("ChangeGiver.Device2Enabled"));
        Recordset hub = DB.getDB().select("DeviceHub", 2);
        assertEquals(port, hub.getValue("CommDevice"));
    }
}
