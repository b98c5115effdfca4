package examplekiosk;

import dgs.kiosks.sdk.RaspuiApplication;

/**
 * Shown instead of the start page while the property com.ready is not true. An operator can still
 * sign in.
 */
public class NotReadyPage extends ExamplePage {

    public NotReadyPage() {
        label("labTitle", "Out of order", 1, 40, 120, 560, 40);
        label("labText", "This pay station is not ready yet.", 0, 40, 180, 560, 60);
        // Same position and size as the Service button on the start page.
        button("btnService", "Service", 500, 440, 120, 50, () -> RaspuiApplication.getApplication().serviceSignIn());
    }
}
