/*
 * Builds the kiosk application that KioskProcess runs: TestKiosk's own pages, TestModule with a
 * service and a service section, the internal www server with ShopExtension, and a debug API with
 * TestHandler. The whenLoaded hook counts application resets in resets, and the whenStarted hook
 * stores whether it ran on the event dispatch thread. Each TestHandler call runs its UI action on
 * the event thread through onEdt and answers with the page then shown. That answer is the page's
 * simple name, with ":header/message" added for MessagePage.
 */
package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.MainFrame;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;
import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.paystation.pages.service.ServiceStartPage;
import dgs.kiosks.sdk.paystation.reports.DemoReport;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.web.ext.ShopExtension;

import eu.prideno.common.services.ContinuousService;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.Route;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

/**
 * A kiosk application for the tests, run as its own process (KioskProcess) in a folder of its own.
 * Its debug module "test" shows pages and prints on request and tells which page is shown.
 */
public class TestKiosk {

    static final String SECTION = "Test section";
    /**
     * Incremented by the reset hook registered in whenLoaded and reported by the reset call.
     */
    static int resets;

    public static void main(String[] args) {
        KioskApplication.build()
                .withDatabase(args[0], PaystationDatabaseSchema.class)
                .withStartPage(StartPage.class)
                .withMessagePage(MessagePage.class)
                .withNotYetReadyPage(NotReadyPage.class)
                .withModule(TestModule.class)
                .withInternalWwwServer(ShopExtension.class)
                .withDebugApiServer(server -> server.addHandlers(TestHandler.class))
                .whenLoaded(() -> RaspuiApplication.getApplication().addOnReset(() -> resets++))
                .whenStarted(() -> DBHelper.setState("test.started", "app", EventQueue.isDispatchThread()))
                .run();
    }

    public static class StartPage extends PreBasePage {
        @Override
        public boolean isBusy() {
            // Returning false makes the kiosk answer "busy" with false while StartPage is shown.
            return false;
        }
    }

    public static class NotReadyPage extends PreBasePage {
    }

    public static class SectionPage extends PreBasePage {
    }

    public static class MessagePage extends PreBasePage {
        /**
         * Kept as "header/message", the form onEdt adds to the answer.
         */
        final String text;

        public MessagePage(String header, String message) {
            text = header + "/" + message;
        }
    }

    public static class TestModule implements KioskModule {
        @Override
        public void load(KioskApplicationModuleLoader loader) {
            loader.registerService(TestService.class);
            // The section's button carries the SECTION text, which find() looks for.
            loader.registerServiceSection(SECTION, SectionPage::new);
        }
    }

    public static class TestService extends ContinuousService {
        @Override
        protected void execute() {
            // This state is what KioskApplicationTest polls for "ran".
            DBHelper.setState("test.module", "service", "ran");
        }

        @Override
        protected void setUp(ContinuousServiceSetup setup) {
            setup.setName("TestService");
            // First run after 100 ms, then 600000 ms (ten minutes) until the next.
            setup.setInitialDelay(100);
            setup.setSleepBetweenIterations(600000);
        }
    }

    /** Each call answers with the page shown after it, e.g. "MessagePage:Header/Text" */
    @Route("test")
    public static class TestHandler extends BaseCodeHandler {

        @JsonApiCall("page")
        public String page() throws Exception {
            // An empty action, so the call only reports the page currently shown.
            return onEdt(() -> { });
        }

        @JsonApiCall("reset")
        public String reset() throws Exception {
            // The count is read after the reset and its hook have run, for example "StartPage:2".
            return onEdt(() -> RaspuiApplication.getApplication().reset()) + ":" + resets;
        }

        @JsonApiCall("message")
        public String message() throws Exception {
            return onEdt(() -> RaspuiApplication.getApplication().showMessage("Header", "Text"));
        }

        @JsonApiCall("error")
        public String error() throws Exception {
            // Shown as MessagePage:Failure/Try later; the detail text is not part of the answer.
            return onEdt(() -> RaspuiApplication.error("Failure", "Try later", "detail"));
        }

        @JsonApiCall("signin")
        public String signIn() throws Exception {
            return onEdt(() -> RaspuiApplication.getApplication().serviceSignIn());
        }

        /** Opens the service start page and taps the module's section button */
        @JsonApiCall("section")
        public String section() throws Exception {
            return onEdt(() -> {
                ServiceStartPage page = new ServiceStartPage();
                RaspuiApplication.getMainFrame().getTouchScreen().switchToPage(page);
                find(page).click();
            });
        }

        @JsonApiCall("print")
        public String print() {
            // Runs on the calling thread, not through onEdt. The answer is "printed" whatever
            // printReport does, so the result is checked in the Report table.
            new DemoReport().printReport("jpos:Receipt", null);
            return "printed";
        }

        /**
         * Searches nested containers depth first and returns the first Button whose text is
         * SECTION, or null.
         */
        private static Button find(Container container) {
            for (Component c : container.getComponents()) {
                Button found = c instanceof Button && SECTION.equals(((Button) c).getText()) ? (Button) c
                        : c instanceof Container ? find((Container) c) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private static String onEdt(Runnable action) throws Exception {
            // A one-element array lets the lambda hand back the result. It stays "none" when there
            // is no frame or no selected page.
            String[] shown = {"none"};
            // The action and the page read run in one event-thread task, so the answer is the page
            // the action left shown.
            EventQueue.invokeAndWait(() -> {
                action.run();
                MainFrame frame = RaspuiApplication.getMainFrame();
                RaspuiPage page = frame == null ? null : frame.getTouchScreen().getSelectedPage();
                if (page != null) {
                    shown[0] = page.getClass().getSimpleName() + (page instanceof MessagePage ? ":" + ((MessagePage) page).text : "");
                }
            });
            return shown[0];
        }
    }
}
