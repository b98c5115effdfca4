package examplekiosk;

import dgs.kiosks.sdk.kioskapp.KioskApplicationModuleLoader;
import dgs.kiosks.sdk.kioskapp.KioskModule;
import dgs.kiosks.sdk.paystation.pages.service.ServiceDevicesSetupPage;

/**
 * Adds the device setup (serial port detection of the cash devices) to the service menu as the
 * section "Devices".
 */
public class ExampleModule implements KioskModule {

    @Override
    public void load(KioskApplicationModuleLoader loader) {
        // The loader forwards the name and the supplier to the application; the name is the button
        // text on the service start page.
        loader.registerServiceSection("Devices", ServiceDevicesSetupPage::new);
    }
}
