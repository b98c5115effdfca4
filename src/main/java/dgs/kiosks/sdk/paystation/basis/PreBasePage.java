/*
 * Base page for the paystation UI, tying each page to the application's shared TouchScreen for
 * navigation, visibility and sizing. Navigation calls are forwarded to that screen, and page
 * switches are marshalled onto the Swing event thread. Input hints are driven through
 * getNextHintedComponent, which validates the page's direct children and reports the outcome
 * through the validationFailed and validationPassed hooks. It also draws the build version string
 * in a translucent, outlined style.
 */
package dgs.kiosks.sdk.paystation.basis;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.ui.components.Animation;
import dgs.kiosks.sdk.ui.components.GraphicsThemeIntf;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.components.TouchScreen;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiHintedComponent;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiHintedPage;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiValidatedComponent;
import dgs.kiosks.sdk.ui.components.hints.ValidationError;
import dgs.kiosks.sdk.ui.components.hints.Validator;

import eu.prideno.common.version.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;

public class PreBasePage extends RaspuiPage implements IRaspuiHintedPage {

    /**
     * Stays null when the page is created without a running application, such as in a designer.
     */
    TouchScreen screen;

    public PreBasePage() {
        RaspuiApplication application = RaspuiApplication.getApplication();
        if (application!=null) {
            screen = application.getTouchScreen();
        }
    }

    protected void cancelTransaction() {
    }

    private Font versionStringFont = new Font("Dialog",Font.PLAIN,8);
    private Color versionFontA = new Color(0f,0f,0f,0.333f);
    private Color versionFontB = new Color(1f,1f,1f,0.333f);

    /**
     * Draws the string nine times in light translucent colour, offset by up to one pixel in each
     * direction, then once in dark on top. This gives an outline that stays readable on any
     * background. With the 8-point font and a height of 1280, the baseline sits at y=1272.
     */
    protected void imprintVersionInfo(Graphics g) {
        g.setFont(versionStringFont);
        g.setColor(versionFontB);
        for (int x=-1; x<=1; x++)
            for (int y=-1; y<=1; y++)
                g.drawString(eu.prideno.common.version.Version.FULL_INFO,8+x,getHeight()-versionStringFont.getSize()+y);
        g.setColor(versionFontA);
        g.drawString(Version.FULL_INFO,8,getHeight()-versionStringFont.getSize());
    }

    public void clearPageHistory() {
        screen.clearPageHistory();
    }

    public boolean isBusy() {
        return true;
    }

    public void goBack() {
        screen.goBack(1);
    }

    public void goBack(int steps) {
        screen.goBack(steps);
    }

    public Boolean canGoBack() {
        return screen.canGoBack(1);
    }

    @Override
    public boolean isVisible() {
        // While the static designVisible flag is true, ordinary Swing visibility applies; once it
        // is false, the page also counts as visible only when it is the screen's selected page.
        if (designVisible)
            return super.isVisible();
        return super.isVisible() && screen.getSelectedPage()==this;
    }

    public void switchToPage(RaspuiPage page, Animation animation) {
        // Calls the screen directly on the event thread and otherwise queues the call there, so
        // callers on any thread can use it.
        if (EventQueue.isDispatchThread())
            screen.switchToPage(page, animation);
        else
            EventQueue.invokeLater(() -> screen.switchToPage(page, animation));
    }

    public void switchToPage(RaspuiPage page) {
        if (EventQueue.isDispatchThread())
            screen.switchToPage(page);
        else
            EventQueue.invokeLater(() -> screen.switchToPage(page));
    }

    public static boolean designVisible = true;

    @Override
    protected Dimension createDimension() {
        GraphicsThemeIntf graphicsTheme = RaspuiApplication.getGraphicsTheme();
        if (graphicsTheme!=null) {
            return new Dimension(graphicsTheme.getScreenWidth(), graphicsTheme.getScreenHeight());
        } else {
            // Fallback size used when no graphics theme is available.
            return new Dimension(1280,1280);
        }
    }

    /**
     * Walks the direct children in order, considering only visible, enabled ones that are both
     * hinted and validated. The first one the default validator rejects triggers validationFailed
     * and is returned at once. Otherwise, a focused child with an empty value is remembered, with
     * a later match replacing an earlier one. Once validation passes, that empty child is
     * preferred over setUpFinalHint(). With no default validator, every child counts as valid.
     */
    @Override
    public IRaspuiHintedComponent getNextHintedComponent() {
        IRaspuiHintedComponent emptyHintComponent = null;
        for (int i=0; i<this.getComponentCount(); i++) {
            Component c = this.getComponent(i);
            if (c.isVisible() && c.isEnabled() && c instanceof IRaspuiHintedComponent && c instanceof IRaspuiValidatedComponent) {
                IRaspuiHintedComponent irhc = (IRaspuiHintedComponent)c;
                IRaspuiValidatedComponent irvc = (IRaspuiValidatedComponent)c;
                Validator validator = Validator.getDefaultValidator();
                ValidationError error =
                        validator!=null ?
                                validator.validateComponent(irvc) :
                                null;
                if (error!=null) {
                    validationFailed();
                    return irhc;
                } else {
                    if (c.hasFocus())
                        if (irvc.getValue().isEmpty())
                            emptyHintComponent = irhc;
                }
            }
        }
        validationPassed();
        if (emptyHintComponent!=null)
            return emptyHintComponent;
        return setUpFinalHint();
    }


    @Override
    public IRaspuiHintedComponent setUpInitialHint() {
        return null;
    }

    public IRaspuiHintedComponent setUpFinalHint() {
        return null;
    }

    protected void validationFailed() {
    }

    protected void validationPassed() {
    }
}
