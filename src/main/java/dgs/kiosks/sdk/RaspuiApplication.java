/*
 * Holds the kiosk UI's process-wide setup in static fields: one application object, the page
 * classes, the theme, the background painter, the database connection and the reset callbacks. A
 * caller makes the instance with create, registers pages, theme, background, database and
 * services, then calls run, which builds the main frame on the AWT event thread. The page getters
 * instantiate the registered classes by reflection on every call, so each switch gets a fresh
 * page. reset runs the callbacks and then picks the start or not-ready page from the database's
 * "com.ready" flag, so it needs both the database and the frame.
 */
package dgs.kiosks.sdk;

import dgs.kiosks.sdk.debug.RaspuiDebugServer;
import dgs.kiosks.sdk.debug.RaspuiStatus;
import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.ui.components.GraphicsTheme;
import dgs.kiosks.sdk.ui.components.GraphicsThemeIntf;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.components.TouchScreen;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.services.ContinuousService;
import eu.prideno.common.services.ContinuousServices;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.utils.PIDFile;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public class RaspuiApplication
{
    /**
     * Holds either the real instance from create or the designer mock from getApplication; it is
     * compared with designtimeMockApplication to tell which.
     */
    static RaspuiApplication application = null;
    static GraphicsThemeIntf graphicsTheme = null;
    static Class<? extends PreBasePage> startPage = null;
    static Class<? extends PreBasePage> servicePage = null;
    static Class<? extends PreBasePage> messagePage = null;
    static Class<? extends PreBasePage> notYetReadyPage = null;

    static boolean debugMode = false;
    static boolean deviceSupport = true;

    public interface DrawBackgroundIntf
    {
        void draw(Graphics g, Component parent);
    }

    static DrawBackgroundIntf background;
    static MainFrame mainFrame = null;

    static SdbClientConnection db = null;

    /**
     * reset runs these in insertion order; both addOnReset and reset hold the instance lock while
     * using the list.
     */
    static ArrayList<Runnable> onReset = new ArrayList<>();

    static RaspuiApplication designtimeMockApplication = null;

    /**
     * Returns the created instance, or lazily makes a mock plus a bare MainFrame so code can run
     * without create; every call while the mock is active logs a warning.
     */
    public static RaspuiApplication getApplication()
    {
        // Without create() a mock instance is used (e.g. in a GUI designer)
        if (application == null)
        {
            application = designtimeMockApplication = new RaspuiApplication();
            mainFrame = new MainFrame();
        }
        if (application == designtimeMockApplication)
            Log.warning("Using designtime mock for application. Call create() to start the application in runtime!");
        return application;
    }

    public static void error(String header, String message, String detail)
    {
        // Switches at once through the frame's touch screen, so the frame must exist and a message
        // page class must be registered.
        getMainFrame().getTouchScreen().switchToPage(getMessagePage(header, message));
    }

    private RaspuiApplication()
    {
        Log.info("Application start");
    }

    public static RaspuiApplication create(String name)
    {
        return create(name, false, true);
    }

    public static RaspuiApplication create(String name, boolean debugMode)
    {
        return create(name, debugMode, true);
    }

    public static RaspuiApplication create(String name, boolean debugMode, boolean deviceSupport)
    {
        // A mock made by getApplication may be replaced, but a second real create throws.
        if (application != null && application!=designtimeMockApplication)
            throw new RuntimeException("Application already created");

        application = new RaspuiApplication();

        // Writes the pid file into the working directory before any UI exists.
        PIDFile.create(new File("pid"));
        PIDFile.createStopScript();

        RaspuiApplication.debugMode = debugMode;
        RaspuiApplication.deviceSupport = deviceSupport;

        // Turns off design-time page visibility, since this is the runtime path.
        PreBasePage.designVisible = false;

        return application;
    }

    public void run()
    {
        // The frame is built on the AWT event thread, and background is read only when this task
        // runs, so registerBackground must come before it.
        EventQueue.invokeLater(
            () -> {
            mainFrame = new MainFrame();
            mainFrame.setBackgroundDraw(background);
            mainFrame.start();
        }
        );
    }

    public void registerGraphicsTheme(Class<? extends GraphicsThemeIntf> graphicsTheme)
    {
        try
        {
            // Needs a public no-argument constructor; any reflective failure is rethrown
            // unchecked, and the instance is stored statically and handed to GraphicsTheme.
            this.graphicsTheme = graphicsTheme.newInstance();
            GraphicsTheme.setGraphicsThemeIntf(this.graphicsTheme);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }


    public void registerService(Class<? extends ContinuousService> serviceClass)
    {
        // Starts the service at registration time rather than in run.
        ContinuousServices.start(serviceClass);
    }

   public void registerNotReadyPage(Class<? extends PreBasePage> pageClass)
   {
       notYetReadyPage = pageClass;
   }

   public void registerStartPage(Class<? extends PreBasePage> pageClass)
   {
       startPage = pageClass;
   }

   public void registerServicePage(Class<? extends PreBasePage> pageClass)
   {
       servicePage = pageClass;
   }

   public void registerMessagePage(Class<? extends PreBasePage> pageClass)
   {
       messagePage = pageClass;
   }

   /**
    * Reads "com.emulation" from db, so registerDatabase must be called first; failures are
    * rethrown unchecked.
    */
   public void openDebugServer(Consumer<BasicJsonApiServer>... serverConsumer)
   {
       try {
           RaspuiDebugServer.start(serverConsumer);
           RaspuiStatus.getInstance().setEmulationAllowed(db.getPropertyBool("com.emulation"));
       }
       catch (Exception ex)
       {
           throw new RuntimeException(ex);
       }
   }

   public static RaspuiPage getNotYetReadyPage()
   {
       try {
           // Makes a new page per call; an unregistered class causes a NullPointerException, which
           // the catch wraps like any reflection error.
           return notYetReadyPage.newInstance();
       }
       catch (Exception ex)
       {
           throw new RuntimeException(ex);
       }
   }

    public static RaspuiPage getServicePage()
    {
        try {
            return servicePage.newInstance();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static RaspuiPage getStartPage()
    {
        try {
            return startPage.newInstance();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static RaspuiPage getMessagePage(String header, String message)
    {
        try {
            // The message page class needs a public constructor taking the header and then the
            // message string.
            return messagePage.getConstructor(String.class,String.class).newInstance(header,message);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }



    public static MainFrame getMainFrame() {return mainFrame;}

    public void registerBackground(DrawBackgroundIntf dbi)
    {
        background = dbi;
    }

    public void registerDatabase(SdbClientConnection db)
    {
        RaspuiApplication.db = db;
        // Also provisions the connection to ContinuousServices under SdbClientConnection;
        // replaceDb changes only the static field.
        ContinuousServices.provisionInstance(SdbClientConnection.class, db);
    }

    public TouchScreen getTouchScreen()
    {
        // Null until run's queued task has built the frame, unless the designer mock made one.
        if (mainFrame != null)
            return mainFrame.getTouchScreen();
        else
            return null;
    }

    public static GraphicsThemeIntf getGraphicsTheme()
    {
        return graphicsTheme;
    }

    public synchronized void addOnReset(Runnable runnable)
    {
        onReset.add(runnable);
    }

    public synchronized void reset()
    {
        try
        {
            // An exception from any callback is logged and ends the loop, so the later callbacks
            // are skipped for this reset.
            onReset.forEach((task)->task.run());
        }
        catch (Exception ex)
        {
            Log.warning(ex);
        }

        if (deviceSupport) {
            // The cash-container context is reset only when device support was enabled in create.
            CashContainer.resetContext();
        }


        // A true "com.ready" property sends the screen to the start page; otherwise the missing
        // setup is logged and the not-ready page is shown.
        if(db.getPropertyBool("com.ready"))
        {
            getTouchScreen().switchToPage(RaspuiApplication.getStartPage());
        }
        else
        {
            Log.important("Database does not hold a property for the successfull setup \"com.ready\"");
            getTouchScreen().switchToPage(RaspuiApplication.getNotYetReadyPage());
        }
    }

    public static SdbClientConnection getDb() {return db;}
    public static void replaceDb(SdbClientConnection db)
    {
        RaspuiApplication.db = db;
    }

    public void showMessage(String header, String message)
    {
        getTouchScreen().switchToPage(RaspuiApplication.getMessagePage(header, message));
    }

    public void showMessage(String message)
    {
        getTouchScreen().switchToPage(RaspuiApplication.getMessagePage("", message));
    }

    public void serviceSignIn()
    {
        getTouchScreen().switchToPage(RaspuiApplication.getServicePage());
    }

    public static boolean isDebugMode()
    {
        return debugMode;
    }
}
