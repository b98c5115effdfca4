package examplekiosk;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.kioskapp.KioskApplication;
import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;
import dgs.kiosks.sdk.paystation.data.Service;

/**
 * The example pay station: a kiosk on the database "example_kiosk" (or -Dkiosk.db=NAME) with its own
 * start, message and not-ready pages, cash and card payment, the debug API on 127.0.0.1:49089 and the
 * internal www server on port 803. Run it in the folder examples/run (see README.md).
 */
public class ExampleKiosk {

    public static void main(String[] args) {
        // -Dkiosk.db switches the database without a rebuild. The debug module is applied after
        // the SDK's own DebugHandler is added, so the example routes sit beside status, busy and
        // the emulation calls.
        KioskApplication.build()
                .withDatabase(System.getProperty("kiosk.db", "example_kiosk"), PaystationDatabaseSchema.class)
                .withStartPage(StartPage.class)
                .withMessagePage(MessagePage.class)
                .withNotYetReadyPage(NotReadyPage.class)
                .withGraphicsTheme(ExampleTheme.class)
                .withInternalWwwServer(ExampleWwwExtension.class)
                .withDebugApiServer(server -> server.addHandlers(ExampleDebugHandler.class))
                .withModule(ExampleModule.class)
                .run();
        // Back on the start page (an operator's Close, a message's OK) the service session ends.
        RaspuiApplication.getApplication().addOnReset(Service::reset);
    }
}
