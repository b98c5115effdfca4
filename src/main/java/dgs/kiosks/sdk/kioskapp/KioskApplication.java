/*
 * Singleton that KioskApplicationBuilder configures and starts. The builder calls init, then
 * optional steps (loadDatabase, loadLanguageSupport, startInternalWwwServer, startDebugApiServer,
 * loadModules, setGraphicsTheme), then setPageClasses, and finally start. start passes everything
 * collected so far (theme, services, debug modules, page classes) to a RaspuiApplication and runs
 * it, while device startup and onStart are queued on the AWT event thread. When a database is
 * loaded, each run is recorded as a KioskAppRun row: a timer refreshes it every five minutes and a
 * shutdown hook stamps it at exit. Modules, services and web extensions are kept in static lists.
 */
package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.debug.RaspuiStatus;
import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;
import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.paystation.pages.service.ServiceSignInPage;
import dgs.kiosks.sdk.paystation.reports.Reports;
import dgs.kiosks.sdk.paystation.services.HardwareMonitorService;
import dgs.kiosks.sdk.ui.components.GraphicsThemeIntf;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.components.lang.Language;
import dgs.kiosks.sdk.web.WebServer;
import dgs.kiosks.sdk.web.WebServerExtension;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.ConsoleLog;
import eu.prideno.common.logging.ConsoleLogDestination;
import eu.prideno.common.logging.ConsoleLogRollup;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.services.ContinuousService;
import eu.prideno.common.version.Version;
import eu.prideno.db.DB;
import eu.prideno.db.DatabaseRunnable;
import eu.prideno.log.LogScanner;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class KioskApplication {

    /**
     * Set by the no-arg constructor and never cleared here, so a second construction in the same
     * process throws.
     */
    public static KioskApplication instance;

    public static KioskApplication getInstance() {
        return instance;
    }

    /**
     * Static lists: services that modules register through registerService are read by start, so
     * modules must load before start.
     */
    private static final List<KioskModule> modules = new ArrayList<>();
    private static final List<Class<? extends ContinuousService>> services = new ArrayList<>();
    private static final List<WebServerExtension> webServerExtensions = new ArrayList<>();

    /**
     * Fixed value; the builder has no setter for it.
     */
    private final Class<? extends PreBasePage> serviceSignInPage = ServiceSignInPage.class;
    private Class<? extends GraphicsThemeIntf> graphicsTheme;
    private Class<? extends PreBasePage> startPageClass;
    private Class<? extends PreBasePage> messagePageClass;
    private Class<? extends PreBasePage> notYetReadyPageClass;

    /**
     * Set only at the end of loadDatabase; the shutdown hook writes to the database only when this
     * is true.
     */
    private boolean closeDatabaseOnShutDown;
    /**
     * Zero until makeDatabaseManifest inserts the run row; the shutdown hook skips its update
     * while this is zero.
     */
    private long kioskAppRunId;
    /**
     * Null unless the builder enabled the debug API; start opens the debug server only when this
     * is non-null.
     */
    private List<Consumer<BasicJsonApiServer>> debugApiModules;
    /**
     * TreeMap keeps sections sorted by name; registering the same name again replaces the earlier
     * supplier.
     */
    private final Map<String, Supplier<RaspuiPage>> serviceSections = new TreeMap<>();

    private Runnable onStart;
    private Runnable onLoaded;

    /**
     * onLoaded runs at the end of start(), before the window opens; onStart on the event thread
     * once the devices are started.
     */
    KioskApplication(Runnable onStart, Runnable onLoaded) {
        // Delegates to the no-arg constructor first, so the singleton check runs before any field
        // is set.
        this();
        this.onStart = onStart;
        this.onLoaded = onLoaded;
    }

    public static KioskApplicationBuilder build() {
        return new KioskApplicationBuilder();
    }

    /**
     * A failed run still leaves instance set, so a retry in the same process also throws.
     */
    KioskApplication() {
        if (instance != null) {
            throw new RuntimeException("Only one Kiosk application allowed at a time");
        }
        instance = this;

    }

    void init() {
        // Binding the console log first sends every later startup message to daily-rolled files in
        // the logs subfolder.
        ConsoleLog.bind(ConsoleLogDestination.LogsSubfolder, ConsoleLogRollup.Daily);
        LogScanner.start();
        Log.important("Kiosk application init " + Version.FULL_INFO);
    }

    void start() {
        Log.info("Kiosk application start");

        // Registered first, so the shutdown stamp is attempted on any later exit once a database
        // has loaded.
        defineShutdownHook();

        Log.info("Creating Raspui application");
        final var rapp = RaspuiApplication.create("toypays", Version.DESIGN_MODE);

        Log.info("Registering graphics theme");
        // Uses the default theme when the builder set none.
        if (graphicsTheme == null) {
            graphicsTheme = KioskApplicationDefaultGraphicsTheme.class;
        }
        rapp.registerGraphicsTheme(graphicsTheme);

        Log.info("Starting database connection");
        rapp.registerDatabase(DB.getDB());

        Log.info("Starting print adapter");
        Reports.setup();

        Log.info("Registering services");
        // HardwareMonitorService is registered ahead of any services added by modules.
        rapp.registerService(HardwareMonitorService.class);
        for (var service : services) {
            rapp.registerService(service);
        }
        
        if (debugApiModules != null) {
            Log.info("Starting debug server");
            // The generator builds a raw Consumer array, because Java cannot create an array of
            // the generic type.
            rapp.openDebugServer(debugApiModules.toArray(t -> new Consumer[t]));
        }

        Log.info("Registering template pages");
        // These come straight from setPageClasses and are null when the builder left a page unset.
        rapp.registerStartPage(startPageClass);
        rapp.registerServicePage(serviceSignInPage);
        rapp.registerNotReadyPage(notYetReadyPageClass);
        rapp.registerMessagePage(messagePageClass);

        RaspuiStatus.getInstance().setBarcodesAccepted(true);

        Log.info("Opening message queue");
        // Queued on the AWT event thread, so device init and onStart run asynchronously. They may
        // run before, during or after onLoaded below; Switches also dispatches its listeners on
        // this thread.
        EventQueue.invokeLater(() -> {
            Log.info("Starting devices...");
            Devices.initDevices();

            // Records the version and startup time as "ui" state, which needs DBHelper to have
            // been initialised by the database schema.
            DBHelper.setState("version", "ui", Version.FULL_INFO);
            DBHelper.setState("startup", "ui", DateTime.getDateTimeToString(false));

            if (onStart != null) {
                onStart.run();
            }
        });

        // Runs on the calling thread before rapp.run().
        if (onLoaded != null) {
            onLoaded.run();
        }

        Log.info("Starting application");
        rapp.run();

    }

    void startDebugApiServer(List<Consumer<BasicJsonApiServer>> debugApiModules) {
        this.debugApiModules = debugApiModules;
    }

    /**
     * KioskApplicationDatabaseSchema always runs first, then any extra schemas in array order. A
     * null array means no extra schemas.
     */
    void loadDatabase(String databaseDefaultName, Class<? extends DatabaseRunnable> databaseSchemas[]) throws IOException {
        Log.info("Kiosk application loading database");
        DB.startDatabase(
                databaseDefaultName,
                SdbManagementSystem.Postgres,
                KioskApplicationDatabaseSchema.class
        );
        // Must follow startDatabase, because the KioskAppRun table it inserts into is declared by
        // KioskApplicationDatabaseSchema.
        makeDatabaseManifest();

        // give the database to raspui
        RaspuiApplication.replaceDb(DB.getDB());

        if (databaseSchemas != null) {
            for (var databaseSchema : databaseSchemas) {
                DB.runSchema(databaseSchema);
            }
        }

        // Set only after every schema has run; if one throws, the exception propagates and the
        // shutdown hook will not stamp the run row.
        closeDatabaseOnShutDown = true;

    }

    /**
     * Inserts one KioskAppRun row and keeps its id. The timer then rewrites LastCheck every five
     * minutes after a five-minute delay, so while running, LastCheck is at most about five minutes
     * old.
     */
    private void makeDatabaseManifest() throws IOException {
        Log.info("Writing database manifest");
        kioskAppRunId = DB.getDB().insert("KioskAppRun")
                .addValue("Name", Version.PRODUCT)
                .addValue("Version", Version.VERSION)
                .executeAndGetId();

        KioskApplicationTimer.scheduleAtFixedRate(false,
                () -> {
                    try {
                        DB.getDB().update("KioskAppRun", kioskAppRunId).addValue("LastCheck", DateTime.now()).execute();
                    } catch (IOException ex) {
                        Log.error("Error while writing the application manifest to the database", ex);
                    }
                },
                5L, 5L, TimeUnit.MINUTES);
    }

    void loadLanguageSupport() {
        Log.info("Loading language files");
        // Language files are read from the "language" directory, resolved against the working
        // directory.
        Language.start(new File("language"), true);
    }

    void setPageClasses(Class<? extends PreBasePage> startPageClass, Class<? extends PreBasePage> messagePageClass, Class<? extends PreBasePage> notYetReadyPageClass) {
        this.startPageClass = startPageClass;
        this.messagePageClass = messagePageClass;
        this.notYetReadyPageClass = notYetReadyPageClass;
    }

    /**
     * Null extension classes are skipped, and ones that fail to construct are logged and left out;
     * the server starts on HTTP port 803 in either case.
     */
    void startInternalWwwServer(List<Class<? extends WebServerExtension>> internalWwwExtensions) throws IOException {
        Log.info("Starting internal www server on http port 803");

        if (internalWwwExtensions != null) {
            for (Class<? extends WebServerExtension> extensionClass : internalWwwExtensions) {

                if (extensionClass == null) {
                    continue;
                }

                try {
                    // Each extension needs a public no-arg constructor.
                    WebServerExtension extension = extensionClass.getConstructor().newInstance();
                    webServerExtensions.add(extension);
                } catch (Exception ex) {
                    Log.error("Error while loading module " + extensionClass.getCanonicalName(), ex);
                }
            }
        }

        var webServer = new WebServer(WebServer.class.getPackage(), webServerExtensions);
        webServer.startHttp(803);
        // The default database comes from DB.getDB(), so the builder loads the database before
        // this runs.
        webServer.setDefaultDb(DB.getDB());
    }

    /**
     * Each non-null schema is created through its no-arg constructor and run against the current
     * database. A failure is logged and the remaining schemas still run.
     */
    void loadAdditionalDBSchemas(Class<PaystationDatabaseSchema>[] schemas) {
        if (schemas == null) {
            return;
        }

        for (var schema : schemas) {
            if (schema == null) {
                continue;
            }
            try {
                DatabaseRunnable dr = schema.getConstructor().newInstance();
                dr.run(DB.getDB());
            } catch (Exception ex) {
                Log.error("Error while executing additional schema " + schema.getCanonicalName(), ex);
            }
        }
    }

    /**
     * Modules are created and loaded in list order and share one loader. A constructor failure is
     * logged and the module skipped, but if load throws, the module has already been added to
     * modules.
     */
    void loadModules(List<Class<? extends KioskModule>> moduleClasses) {
        if (moduleClasses == null) {
            return;
        }

        KioskApplicationModuleLoader moduleLoader = new KioskApplicationModuleLoader(this);

        for (Class<? extends KioskModule> moduleClass : moduleClasses) {

            if (moduleClass == null) {
                continue;
            }

            try {
                KioskModule kioskModule = moduleClass.getConstructor().newInstance();
                modules.add(kioskModule);
                kioskModule.load(moduleLoader);
            } catch (Exception ex) {
                Log.error("Error while loading module " + moduleClass.getCanonicalName(), ex);
            }

        }

    }

    void setGraphicsTheme(Class<? extends GraphicsThemeIntf> graphicsTheme) {
        this.graphicsTheme = graphicsTheme;
    }

    /**
     * Appends to the static list that start reads, so a call made after start has no effect on
     * registration.
     */
    void registerService(Class<? extends ContinuousService> serviceClass) {
        services.add(serviceClass);
    }

    private void defineShutdownHook() {
        // Runs at JVM exit and writes the same timestamp to LastCheck and Shutdown, so the two
        // match after a normal shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (closeDatabaseOnShutDown) {
                if (kioskAppRunId != 0) {
                    try {
                        final var now = DateTime.now();
                        DB.getDB().update("KioskAppRun", kioskAppRunId).addValue("LastCheck", now).addValue("Shutdown", now).execute();
                    } catch (IOException ex) {
                        Log.error("Error while writing the application manifest to the database", ex);
                    }
                }
            }
        }));
    }

    void registerServiceSection(String name, Supplier<RaspuiPage> page) {
        serviceSections.put(name, page);
    }

    /**
     * Returns the live map, not a copy, so callers see later registrations and can change it.
     */
    public Map<String, Supplier<RaspuiPage>> getServiceSections() {
        return serviceSections;
    }

}
