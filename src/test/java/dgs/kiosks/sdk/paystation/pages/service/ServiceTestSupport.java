/*
 * Builds the world the service page tests run in and the helpers they drive it with. start drops
 * and recreates a Postgres database, seeds operators, device hubs and cash containers, then builds
 * the kiosk application, registers its pages and starts the devices on the event thread. The other
 * methods find components on the page currently shown, press buttons, read and set container
 * counts, count printed reports by their files and poll for conditions. All lookups go through
 * page(), so they always act on whatever page the touch screen is showing at that moment.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import static dgs.kiosks.sdk.ui.components.UiTestSupport.all;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.flush;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.kioskapp.KioskApplication;
import dgs.kiosks.sdk.kioskapp.KioskApplicationDatabaseSchema;
import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;
import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.components.TouchScreen;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import eu.prideno.common.utils.PasswordUtils;
import eu.prideno.db.DB;
import eu.prideno.sdk.common.cash.BillRecycler;
import eu.prideno.sdk.common.cash.ChangeGiver;
import eu.prideno.sdk.common.cash.EmulatedBillRecycler;
import eu.prideno.sdk.common.cash.EmulatedChangeGiver;
import eu.prideno.sdk.common.gpio.EmulatedGPIO;
import eu.prideno.sdk.common.gpio.IntegratedGPIO;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JLabel;

/**
 * A fresh database with operators (password 1234test) and the containers of an emulated bill
 * recycler (device 1), change giver (device 2) and GPIO board (device 3, hubs alike); the
 * application's touch screen in runtime use; reports printed to jpos:Service, a temporary folder.
 * The cash devices are static: the classes using this are tagged "devices" (a JVM each).
 */
class ServiceTestSupport {

    /**
     * The password every seeded operator gets.
     */
    static final String PASSWORD = "1234test";
    /**
     * The folder the printer writes report files to; prints counts its files.
     */
    static final File PRINTS;
    static TouchScreen screen;

    static {
        try {
            // A temporary folder made once per JVM; a failure here aborts class loading.
            PRINTS = Files.createTempDirectory("service-prints").toFile();
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static class StartPage extends PreBasePage {
    }

    /**
     * Registered as the message page; keeps only the header, which tests compare.
     */
    public static class MessagePage extends PreBasePage {
        final String header;

        public MessagePage(String header, String message) {
            this.header = header;
        }
    }

    /**
     * Must run before any other helper, since they all use the database and screen it sets up.
     */
    static void start(String database) throws Exception {
        SdbManagementSystem pg = SdbManagementSystem.Postgres;
        // Dropped first so each run starts from an empty database of this name.
        TestDatabases.drop(database);
        DB.startDatabase(database, pg, KioskApplicationDatabaseSchema.class, PaystationDatabaseSchema.class);
        SdbClientConnection db = DB.getDB();
        db.setProperty("com.ready", true);
        db.setProperty("com.printer.reports", "jpos:Service");
        System.setProperty("jpos.printer.Service.dir", PRINTS.getPath());
        for (Object[] o : new Object[][]{{"Admin", Role.Admin}, {"kasjer", Role.Cashier}, {"Supervisor", Role.Supervisor},
                {"Escort", Role.Convoy}, {"Public", Role.Public}, {"Gone", Role.Admin}}) {
            // The secret is the lowercase name, a colon and the password hash; Gone is marked
            // deleted so it cannot sign in.
            db.insert("Operator").addValue("Name", (String) o[0]).addValue("DisplayName", o[0] + " operator").addValue("Role", (Role) o[1])
                    .addValue("Secret", ((String) o[0]).toLowerCase() + ":" + PasswordUtils.getPasswordHash(PASSWORD))
                    .addValue("Deleted", o[0].equals("Gone") ? DateTime.now() : null).execute();
        }
        // Hubs and devices are inserted in this order, so in the fresh database the recycler, the
        // change giver and the GPIO board get ids 1, 2 and 3.
        Class<?>[][] devices = {{BillRecycler.class, EmulatedBillRecycler.class}, {ChangeGiver.class, EmulatedChangeGiver.class},
                {IntegratedGPIO.class, EmulatedGPIO.class}};
        for (Class<?>[] d : devices) {
            long hub = db.insert("DeviceHub").addValue("Name", d[0].getSimpleName()).addValue("Enabled", true).executeAndGetId();
            db.insert("Device").addValue("DeviceHub", hub).addValue("Name", d[0].getSimpleName())
                    .addValue("Type", d[0].getName()).addValue("Implementation", d[1].getName()).execute();
        }
        // name, device, value, count, capacity, replacement zone, replacement count
        for (Object[] c : new Object[][]{{"Recycler.1", 1, 1000, 5, 50, null, 0}, {"Billbox", 1, 0, 0, 500, "Billbox", 0},
                {"billbox.1000", 1, 1000, 3, 0, null, 0}, {"Hopper.1", 2, 200, 90, 100, "Hopper1x", 50},
                {"Hopper.2", 2, 500, 50, 100, "Hopper2x", 40}, {"Cashbox", 2, 0, 0, 1000, "Cashbox", 0},
                {"cashbox.200", 2, 200, 4, 0, null, 0}}) {
            // Sum is value times count, for example Hopper.1 holds 90 pieces of 200, so 18000.
            db.insert("CashContainer").addValue("Name", (String) c[0]).addValue("Description", c[0] + " box")
                    .addValue("Device", (int) c[1]).addValue("Value", (int) c[2]).addValue("Count", (int) c[3])
                    .addValue("Sum", (int) c[2] * (int) c[3]).addValue("Capacity", (int) c[4]).addValue("ReplacementZone", (String) c[5])
                    .addValue("ReplacementCount", (int) c[6]).addValue("Currency", "PLN").execute();
        }
        // Passing true reloads the container configuration so the devices see the rows just
        // written.
        DeviceDbConfig.getInstance(true);

        // the application whose service sections the start page lists, as the builder makes it
        Constructor<KioskApplication> constructor = KioskApplication.class.getDeclaredConstructor();
        // The constructor is not public, so it is called through reflection; afterwards
        // getApplication returns the application.
        constructor.setAccessible(true);
        constructor.newInstance();
        RaspuiApplication app = RaspuiApplication.getApplication();
        app.registerDatabase(db);
        app.registerStartPage(StartPage.class);
        app.registerNotReadyPage(StartPage.class);
        app.registerMessagePage(MessagePage.class);
        app.registerServicePage(ServiceSignInPage.class);
        screen = app.getTouchScreen();
        // Puts the screen in runtime use before the devices start.
        screen.setRuntimeUse(true);
        onEdt(Devices::initDevices);
    }

    static RaspuiPage page() {
        return screen.getSelectedPage();
    }

    static <T> T page(Class<T> type) {
        // Fails the test unless the shown page is of this type, and returns it as that type.
        return assertInstanceOf(type, page());
    }

    /**
     * Signs in through the sign-in page as the operator would, and lands on the page it leads to.
     */
    static void signIn(String name, String password) throws Exception {
        // Each call starts from the service sign-in, whatever page is shown.
        onEdt(() -> RaspuiApplication.getApplication().serviceSignIn());
        onEdt(() -> {
            named(Edit.class, "edit1").setText(name);
            named(Edit.class, "passwordEdit1").setText(password);
        });
        click("Sign in");
    }

    static <T extends Component> T named(Class<T> type, String name) {
        // Matches on the component name set in code, not on its text.
        return find(page(), type, c -> name.equals(c.getName()));
    }

    static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which) {
        List<T> found = all(in, type, which);
        // Fails unless exactly one component matches, so a lookup can never pick one of several by
        // chance.
        assertEquals(1, found.size(), "one " + type.getSimpleName() + " in " + in.getClass().getSimpleName());
        return found.get(0);
    }

    /**
     * Presses the visible button of the shown page with this text.
     */
    static void click(String text) throws Exception {
        // Hidden buttons are left out, so a page may keep invisible buttons with the same text.
        Button button = find(page(), Button.class, b -> b.isVisible() && text.equals(b.getText()));
        onEdt(button::click);
    }

    /**
     * Whether the shown page has a visible label or button with this text.
     */
    static boolean shows(String text) {
        return !all(page(), JLabel.class, l -> l.isVisible() && text.equals(l.getText())).isEmpty();
    }

    static int count(String container) throws Exception {
        // Reads the Count column straight from the database, not from a page.
        return DB.getDB().select("CashContainer", "Name", container).getInteger("Count");
    }

    static void setCount(String container, int count) throws Exception {
        // The id is looked up by name, then the value is read so Sum can be kept equal to count
        // times value.
        String id = DB.getDB().select("CashContainer", "Name", container).getValue("CashContainerId");
        int value = DB.getDB().select("CashContainer", id).getInteger("Value");
        // For example Hopper.2 set to 50 gets Sum 50 times 500, 25000.
        DB.getDB().update("CashContainer", id).addValue("Count", count).addValue("Sum", count * value).execute();
        DeviceDbConfig.getInstance(true);
    }

    /**
     * Reports of this class printed so far.
     */
    static int prints(Class<?> report) {
        // Files are named after the report class and a dash; list returns null when the folder
        // cannot be read, which counts as no prints.
        String[] names = PRINTS.list((dir, name) -> name.startsWith(report.getName() + "-"));
        return names == null ? 0 : names.length;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to ten seconds and fails with an error when the time runs out.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Lets pending UI events run between polls so the condition can change.
            flush();
        }
        // the condition may turn true halfway through an event: let it finish
        flush();
    }
}
