package examplekiosk;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Label;

/**
 * Shows RaspuiApplication.showMessage and error texts. OK goes back to the page before while an
 * operator is signed in, otherwise to the start page.
 */
public class MessagePage extends ExamplePage {

    public MessagePage(String header, String message) {
        Label labHeader = label("labHeader", header, 1, 40, 120, 560, 40);
        Label labMessage = label("labMessage", message, 0, 40, 180, 560, 120);
        // Header and message come from the caller and are shown as given, without translation.
        labHeader.setTranslate(false);
        labMessage.setTranslate(false);
        button("btnOK", "OK", 240, 400, 160, 70, () -> {
            // An open service session means an operator was working; otherwise reset shows the
            // start page.
            if (Service.getCurrentServiceId() != null) {
                goBack();
            } else {
                RaspuiApplication.getApplication().reset();
            }
        });
    }
}
