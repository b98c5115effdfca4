/*
 * Fluent builder that collects a kiosk application's settings and, in run, creates the
 * KioskApplication and applies them in a fixed order: init, database, language files, internal web
 * server, debug API, modules, theme, page classes, then start. Optional steps run only when their
 * with-method was called, except language support, which is on by default. Any exception from
 * these steps, including the singleton check, is rethrown wrapped in a RuntimeException.
 */
package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.ui.components.GraphicsThemeIntf;
import dgs.kiosks.sdk.web.WebServerExtension;

import eu.prideno.db.DatabaseRunnable;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class KioskApplicationBuilder {

    /**
     * Null means no database is started; withDatabase rejects null or blank names.
     */
    private String databaseDefaultName;
    /**
     * Varargs array from withDatabase, which is empty when no extra schemas are given.
     */
    private Class<? extends DatabaseRunnable> databaseSchemas[];
    private Runnable onStart;
    private Runnable onLoaded;
    /**
     * On by default; withLanguageSupport(false) turns it off.
     */
    private boolean useLanguageSupport = true;
    private boolean useDebugApi = false;
    /**
     * Never null, but it reaches the application only when useDebugApi is true.
     */
    private List<Consumer<BasicJsonApiServer>> debugApiModules = new ArrayList<>();

    private boolean useInternalWww = false;
    private Class<? extends PreBasePage> startPageClass;
    private Class<? extends PreBasePage> notYetReadyPage;
    private Class<? extends PreBasePage> messagePage;
    private List<Class<? extends KioskModule>> moduleClasses;
    private List<Class<? extends WebServerExtension>> internalWwwExtensions;
    private Class<? extends GraphicsThemeIntf> graphicsTheme;

    /**
     * Package-private; callers get a builder through KioskApplication.build().
     */
    KioskApplicationBuilder() {
    }

    /**
     * Throws at once for a null or blank name, e.g. "  ". The given schemas run after the built-in
     * kiosk schema, in the order given.
     */
    public KioskApplicationBuilder withDatabase(String databaseDefaultName, Class<? extends DatabaseRunnable>... schemas) {
        if (databaseDefaultName == null || databaseDefaultName.isBlank()) {
            throw new RuntimeException("Database name must not be null or empty");
        }
        this.databaseDefaultName = databaseDefaultName;
        this.databaseSchemas = schemas;
        return this;
    }

    /**
     * onStart runs on the AWT event thread after Devices.initDevices.
     */
    public KioskApplicationBuilder whenStarted(Runnable onStart) {
        this.onStart = onStart;
        return this;
    }

    public KioskApplicationBuilder whenLoaded(Runnable onLoaded) {
        this.onLoaded = onLoaded;
        return this;
    }

    /**
     * Works once per process: a second call fails in the KioskApplication constructor, because the
     * singleton stays set even after a failed run.
     */
    public KioskApplication run() {
        try {

            KioskApplication app = new KioskApplication(onStart, onLoaded);
            app.init();

            if (databaseDefaultName != null) {
                app.loadDatabase(databaseDefaultName, databaseSchemas);
            }
            if (useLanguageSupport) {
                app.loadLanguageSupport();
            }
            // Runs after the database step, because the web server takes DB.getDB() as its default
            // database.
            if (this.useInternalWww) {
                app.startInternalWwwServer(internalWwwExtensions);
            }
            if (useDebugApi) {
                app.startDebugApiServer(debugApiModules);
                
            }

            // loadModules also accepts null; this check only avoids creating a loader when there
            // is nothing to load.
            if (moduleClasses != null && !moduleClasses.isEmpty()) {
                app.loadModules(moduleClasses);
            }

            if (graphicsTheme != null) {
                app.setGraphicsTheme(graphicsTheme);
            }
            // Always called, so any page left unset is passed on as null.
            app.setPageClasses(startPageClass, messagePage, notYetReadyPage);

            app.start();
            return app;

        } catch (Exception ex) {
            // Also wraps the checked IOExceptions from database and web server startup.
            throw new RuntimeException("Failed to run Kiosk application", ex);
        }

    }

    public KioskApplicationBuilder withLanguageSupport(boolean enabled) {
        this.useLanguageSupport = enabled;
        return this;
    }

    /**
     * The server starts with no extensions, since a null extension list is accepted.
     */
    public KioskApplicationBuilder withInternalWwwServer() {
        this.useInternalWww = true;
        return this;
    }

    /**
     * Each call appends one extension; a null class is accepted here and skipped at startup.
     */
    public KioskApplicationBuilder withInternalWwwServer(Class<? extends WebServerExtension> extension) {
        this.useInternalWww = true;
        if (internalWwwExtensions == null) {
            internalWwwExtensions = new ArrayList<>();
        }
        this.internalWwwExtensions.add(extension);
        return this;
    }

    /**
     * Each call appends a module, and all of them are handed together to one debug server.
     */
    public KioskApplicationBuilder withDebugApiServer(Consumer<BasicJsonApiServer> module) {
        this.useDebugApi = true;
        this.debugApiModules.add(module);
        return this;
    }

    public KioskApplicationBuilder withStartPage(Class<? extends PreBasePage> startPageClass) {
        this.startPageClass = startPageClass;
        return this;
    }

    public KioskApplicationBuilder withNotYetReadyPage(Class<? extends PreBasePage> notYetReadyPage) {
        this.notYetReadyPage = notYetReadyPage;
        return this;
    }

    public KioskApplicationBuilder withMessagePage(Class<? extends PreBasePage> messagePage) {
        this.messagePage = messagePage;
        return this;
    }

    public KioskApplicationBuilder withGraphicsTheme(Class<? extends GraphicsThemeIntf> graphicsTheme) {
        this.graphicsTheme = graphicsTheme;
        return this;
    }

    /**
     * Modules load in the order added; the same class added twice is created and loaded twice.
     */
    public KioskApplicationBuilder withModule(Class<? extends KioskModule> moduleClass) {
        if (this.moduleClasses == null) {
            this.moduleClasses = new ArrayList<>();
        }

        this.moduleClasses.add(moduleClass);
        return this;
    }

}
