/*
 * Builds an embeddable Swing form that owns an instance of a page class. The constructor
 * instantiates the page reflectively and subscribes to its embedded show and hide callbacks. It
 * then mounts itself, on the event thread, inside the first LibraryFormClient found among the
 * page's direct children. Subclasses navigate through switchPage and goBack, which go through the
 * page when it is a PreBasePage and through the main frame's touch screen otherwise.
 */
package dgs.kiosks.sdk.paystation.basis;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.ui.components.RaspuiPage;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JPanel;

public class LibraryForm extends JPanel {

    protected RaspuiPage page;
    protected Class<? extends RaspuiPage> pageClass;

    protected SdbClientConnection db;

    public LibraryForm(Class<? extends RaspuiPage> containingPageClass) {
        try {
            pageClass = containingPageClass;
            // Needs a public no-argument constructor; if one is missing, the error is logged and
            // page stays null, so build() later returns null.
            page = containingPageClass.getConstructor().newInstance();
            page.setOnEmbeddedPanelShow(this::justBeforeShown);
            page.setOnEmbeddedPanelHide(this::justHidden);
            db = RaspuiApplication.getDb();

            // Attempt to add this library form to the client component (if it exists)
            LibraryFormClient formClient = null;
            // Only the page's top-level components are scanned, and the first LibraryFormClient
            // wins.
            for (Component component : page.getComponents()) {
                if (component instanceof LibraryFormClient) {
                    formClient = (LibraryFormClient) component;
                    break;
                }
            }
            LibraryFormClient finalClient = formClient;
            if (formClient != null) {
                // Mounting is deferred to the event dispatch thread, so the form is not yet inside
                // the client when the constructor returns.
                EventQueue.invokeLater(() -> {
                    if (finalClient!=null) {
                        finalClient.add(this);
                        finalClient.invalidate();
                        finalClient.validate();
                        finalClient.repaint();
                    }
                });
            }
        } catch (NoSuchMethodException ex) {
            Log.error("No default constructor found for "+containingPageClass.getName());
        } catch (Exception ex) {
            Log.error("Exception when trying to instanciate "+containingPageClass.getName(),ex);
        }
    }


    public RaspuiPage build() {
        return page;
    }

    protected void switchPage(RaspuiPage newPage) {
        if (page instanceof PreBasePage) {
            PreBasePage pbp = (PreBasePage)page;
            pbp.switchToPage(newPage);
        } else {
            EventQueue.invokeLater(() -> RaspuiApplication.getMainFrame().getTouchScreen().switchToPage(newPage));
        }
    }

    protected void goBack() {
        goBack(1);
    }

    protected void goBack(int steps) {
        if (page instanceof PreBasePage) {
            PreBasePage pbp = (PreBasePage)page;
            pbp.goBack(steps);
        } else {
            EventQueue.invokeLater(() -> RaspuiApplication.getMainFrame().getTouchScreen().goBack(steps));
        }
    }


    protected void justHidden() {
    }

    protected void justShown() {
    }

    /**
     * Hooked to the page's embedded-show callback; the page is switched into runtime use
     * asynchronously, while justShown() runs immediately, before that queued switch takes effect.
     */
    private void justBeforeShown() {
        EventQueue.invokeLater(() -> page.useInRuntime(true));
        justShown();
    }

}
