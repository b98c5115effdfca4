/*
 * Shows one shared HintComponent on the touch screen beside the current hinted component of the
 * active page. install registers the screen and makes this instance the static default that
 * proceed uses. setPage swaps pages, adds the bubble only for hinted pages, and points it at the
 * page's initial component. hintOn picks the text, preferring an override, then a validation
 * error, then the component's general hint. It sizes the bubble from the target's position, a
 * 360-pixel width and a 1280-pixel-wide screen with 10-pixel edges, with font and colours taken
 * from the graphics theme through two aspect indices.
 */
package dgs.kiosks.sdk.ui.components.hints;

import dgs.kiosks.sdk.ui.components.ComponentHelper;
import dgs.kiosks.sdk.ui.components.GraphicsTheme;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.components.RedrawTimerListener;
import dgs.kiosks.sdk.ui.components.TouchScreen;

import java.awt.Component;

import javax.swing.JComponent;

public class HintDispatch implements RedrawTimerListener {

    RaspuiPage selectedPage = null;
    IRaspuiHintedPage selectedPageIntf = null;
    HintComponent hint = new HintComponent();
    TouchScreen touchScreen = null;

    IRaspuiHintedComponent selectedComponent = null;

    /**
     * Override state: this text replaces the normal hint while the same component keeps the value
     * it had when override was called.
     */
    String overrideText = null;
    IRaspuiHintedComponent overrideObject = null;
    String overrideValue = null;

    private static HintDispatch defaultHintDispatch = null;

    public static HintDispatch getDefaultHintDispatch() {
        return defaultHintDispatch;
    }

    /**
     * Advances the default dispatcher to its page's next hinted component; does nothing before any
     * install.
     */
    public static void proceed() {
        if (defaultHintDispatch == null) {
            return;
        }
        defaultHintDispatch.intProceed();
    }

    /**
     * Needs install first, since touchScreen is dereferenced; removes the bubble and forgets the
     * page and its focused component.
     */
    public void clear() {
        touchScreen.remove(hint);

        selectedComponent = null;
        selectedPage = null;
        selectedPageIntf = null;
    }

    public void setPage(RaspuiPage page, IRaspuiHintedPage pageIntf) {
        clear();

        selectedPage = page;
        selectedPageIntf = pageIntf;

        // The hint is added only when the page has hints, so no old bubble stays over a plain page.
        if (selectedPageIntf != null)
            touchScreen.add(hint);

        if (selectedPageIntf != null) // null when the page has no hints
        {
            selectedComponent = selectedPageIntf.setUpInitialHint();
            if (selectedComponent != null) {
                hintOn(selectedComponent);
            }
        }

        // Revalidating and repainting makes the added or removed bubble appear or vanish at once.
        touchScreen.invalidate();
        touchScreen.validate();
        touchScreen.repaint();
    }

    @Override
    public void redrawOnTimer() {
    }

    /**
     * Reports drawable only while a hinted page is selected.
     */
    @Override
    public boolean isDrawable() {
        return selectedPageIntf != null;
    }

    public void install(TouchScreen touchScreen) {
        this.touchScreen = touchScreen;

        // The last installed instance becomes the static default used by proceed.
        defaultHintDispatch = this;
    }

    private void hintOn(IRaspuiHintedComponent hinted) {
        // Only Swing components have a position to anchor the bubble to, so other hinted objects,
        // including null, are ignored.
        if (!(hinted instanceof JComponent)) {
            return;
        }
        JComponent component = (JComponent) hinted;

        // Theme values are reapplied before every placement.
        rebindHint();

        // --------------------
        // Geometry

        // initial parameters
        HintDirection hd = hinted.getHintDirection();
        int x = 0, x2 = 0;
        int y = 0, y2 = 0;
        int w = 0, h = 0;

        // get validation error
        ValidationError err = null;
        if (hinted instanceof IRaspuiValidatedComponent) {
            IRaspuiValidatedComponent v = (IRaspuiValidatedComponent) hinted;
            Component c = (Component) hinted;

            // The override is dropped once the hint moves to another component or that component's
            // value no longer equals the value captured by override.
            if (overrideText != null) {
                if (overrideObject != hinted) {
                    overrideText = null;
                }
                if (overrideValue == null || !overrideValue.equals(v.getValue())) {
                    overrideText = null;
                }
            }

            // Validation runs only when the field has focus or is non-empty, so an untouched empty
            // field shows its general hint; with no default Validator, err stays null.
            if (c.hasFocus() || v.getValue().length() > 0) {
                Validator validator = Validator.getDefaultValidator();
                if (validator != null) {
                    err = validator.validateComponent(v);
                }
            }
        }

        // decide on text
        String text = (overrideText != null) ? (overrideText) : ((err == null) ? (hinted.getHintGeneral()) : (err.message));

        // generate
        switch (hd) {
            // The bubble is up to 360 wide and ends at the target's left edge, starting no closer
            // than 10 to the screen edge; target x 200 gives x 10 and width 190. Height is the
            // text measured at the inner width plus margins and padding, centred on the target's
            // vertical middle, which is also the pointer position.
            case Left:
                x = component.getX() - 360;
                if (x < 10) {
                    x = 10;
                }
                x2 = component.getX();
                w = x2 - x;
                h = ComponentHelper.measureStringMultiline(hint, text, w - hint.margin * 2 - hint.padding * 2) + hint.margin * 2 + hint.padding * 2;

                y = component.getY() + component.getHeight() / 2;
                hint.setHintPosition(y);
                y -= h / 2;
                y2 = y + h;

                break;
            // Mirror of Left: starts at the target's right edge and is clipped at 1270; a right
            // edge at 1100 gives width 170.
            case Right:
                x = component.getX() + component.getWidth();
                x2 = x + 360;
                if (x2 > 1280 - 10) {
                    x2 = 1280 - 10;
                }
                w = x2 - x;
                h = ComponentHelper.measureStringMultiline(hint, text, w - hint.margin * 2 - hint.padding * 2) + hint.margin * 2 + hint.padding * 2;

                y = component.getY() + component.getHeight() / 2;
                hint.setHintPosition(y);
                y -= h / 2;
                y2 = y + h;
                break;

            // A fixed 360 width centred under the target is clamped to stay between x 10 and 1270,
            // while the pointer still aims at the unclamped centre; centre 1200 becomes 1090, so
            // the bubble spans 910 to 1270.
            case Bottom:
                y = component.getY() + component.getHeight();
                x = component.getX() + component.getWidth() / 2;
                w = 360;
                hint.setHintPosition(x);
                if (x + w / 2 > 1280 - 10) {
                    x = 1280 - 10 - w / 2;
                }
                if (x - w / 2 < 10) {
                    x = 10 + w / 2;
                }
                x = x - w / 2;
                x2 = x + w;
                h = ComponentHelper.measureStringMultiline(hint, text, w - hint.margin * 2 - hint.padding * 2) + hint.margin * 2 + hint.padding * 2;
                y2 = y + h;

                break;

            // Same horizontal clamping as Bottom, but the bubble is raised by its measured height
            // so its lower edge meets the target's top.
            case Top:
                y = component.getY();
                x = component.getX() + component.getWidth() / 2;
                w = 360;
                hint.setHintPosition(x);
                if (x + w / 2 > 1280 - 10) {
                    x = 1280 - 10 - w / 2;
                }
                if (x - w / 2 < 10) {
                    x = 10 + w / 2;
                }
                x = x - w / 2;
                x2 = x + w;
                h = ComponentHelper.measureStringMultiline(hint, text, w - hint.margin * 2 - hint.padding * 2) + hint.margin * 2 + hint.padding * 2;
                y -= h;
                y2 = y + h;

                break;

        }

        // For Hook no case applies, so the bounds set below stay zero-sized at the origin.
        hint.setHintDirection(hd);
        hint.setText(text);
        hint.setBounds(x, y, w, h);
    }

    /**
     * Theme indices that choose the hint's font and colour set; the defaults are font 0 and colour
     * 1.
     */
    private int fontAspect = 0;
    private int colorAspect = 1;

    public void setFontAspect(int fontAspect) {
        this.fontAspect = fontAspect;
        rebindHint();
    }

    public void setColorAspect(int colorAspect) {
        this.colorAspect = colorAspect;
        rebindHint();
    }

    private void rebindHint() {
        if(hint == null)
            return;
        
        hint.setFont(GraphicsTheme.getGraphicsThemeIntf().getDefaultFont(fontAspect));
        // The background is one step brighter than the theme background for the colour aspect.
        hint.setBackground(GraphicsTheme.getGraphicsThemeIntf().getDefaultBackground(colorAspect).brighter());
        hint.setForeground(GraphicsTheme.getGraphicsThemeIntf().getDefaultForeground(colorAspect));
    }


    /**
     * Does nothing when no hinted page is selected; otherwise asks the page for its next component
     * and places the bubble there, and a null result leaves the bubble where it was.
     */
    private void intProceed() {
        if (selectedPageIntf == null) {
            return;
        }

        selectedComponent = selectedPageIntf.getNextHintedComponent();
        hintOn(selectedComponent);
    }

    /**
     * comp must implement both the hinted and validated interfaces, or a ClassCastException is
     * thrown; its current value is captured so the override lapses when the value changes.
     */
    public void override(Object comp, String text) {
        overrideText = text;
        overrideObject = (IRaspuiHintedComponent) comp;
        overrideValue = ((IRaspuiValidatedComponent) comp).getValue();

        hintOn((IRaspuiHintedComponent) comp);
    }

}
