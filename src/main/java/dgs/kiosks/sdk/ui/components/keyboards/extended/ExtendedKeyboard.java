/*
 * A Swing keyboard whose keys come from a KeyboardLayout chosen by a KeyboardController for a
 * named view. Changing the view, starting view, controller or layout swaps the layout and
 * schedules a rebuild on the event queue; the rebuild asks the layout to define one KeyboardKey
 * per cell and wraps each in a KeyButtonComp. Pressing a button calls the key's KeyboardListener
 * with this keyboard, which lets a key switch views through setView. The layout adapter divides
 * the size left after separators into equal cells and offsets each key by the gaps before it.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.IRaspuiDesigntimeComponent;
import dgs.kiosks.sdk.ui.components.TouchScreen;
import dgs.kiosks.sdk.ui.testable.IRaspuiTestableParent;

import eu.prideno.common.components.LayoutAdapter;
import eu.prideno.common.logging.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public final class ExtendedKeyboard extends JComponent implements KeyboardIntf, IRaspuiDesigntimeComponent, IRaspuiTestableParent {

    @Override
    public boolean listChildrenDebug() {
        return false;
    }

    /**
     * Null until setView is called; until then getView answers the starting view's enum name.
     */
    String view = null;

    KeyboardController controller;

    KeyboardLayout keyLayout;

    private boolean defaultTextLayout;

    public boolean isDefaultTextLayout() {
        return defaultTextLayout;
    }

    public void setDefaultTextLayout(boolean defaultTextLayout) {
        this.defaultTextLayout = defaultTextLayout;
    }

    StandardKeyboardView startingView = StandardKeyboardView.SimpleNormal;

    public StandardKeyboardView getStartingView() {
        return startingView;
    }

    /**
     * The layout changes only while no explicit view was set, because getView prefers view over
     * startingView.
     */
    public void setStartingView(StandardKeyboardView startingView) {
        this.startingView = startingView;
        keyLayout = getController().getLayout(this, getView());
        recreateControls();
    }

    /**
     * True while a rebuild is queued but not yet started; recreateControls uses it to merge
     * repeated requests.
     */
    boolean controlsRecreating = false;

    public String getView() {
        if (view == null) return startingView.name();
        return view;
    }

    @Override
    public void setView(String view) {
        this.view = view;
        keyLayout = getController().getLayout(this, getView());
        recreateControls();
    }

    /**
     * Without an explicit controller, the shared StandardExtKeyboardController supplies layouts.
     */
    public KeyboardController getController() {
        if (controller == null) return StandardExtKeyboardController.getInstance();
        return controller;
    }

    public void setController(KeyboardController controller) {
        this.controller = controller;
        keyLayout = getController().getLayout(this, getView());
        recreateControls();
    }

    /**
     * Loaded on first use from the controller and current view; setters that change either refresh
     * it.
     */
    public KeyboardLayout getKeyLayout() {
        if (keyLayout == null) keyLayout = getController().getLayout(this, getView());
        return keyLayout;
    }

    public void setKeyLayout(KeyboardLayout keyLayout) {
        this.keyLayout = keyLayout;
        recreateControls();
    }

    /**
     * The button rebuild is only queued here, but the preferred size uses the layout's counts at
     * once, 45 pixels per cell.
     */
    public ExtendedKeyboard() {
        super();
        recreateControls();
        setPreferredSize(new Dimension(getColumnCount() * 45, getRowCount() * 45));
        setLayout(layoutAdapter);
    }

    public ExtendedKeyboard(KeyboardController controller) {
        super();
        this.controller = controller;
        recreateControls();
        setPreferredSize(new Dimension(getColumnCount() * 45, getRowCount() * 45));
        setLayout(layoutAdapter);
    }

    boolean runtimeUse = false;

    @Override
    public void useInRuntime() {
        TouchScreen touchScreen = TouchScreen.find(this);
        if (touchScreen != null)
            if (!touchScreen.isRuntimeUse())
                return;

        if (runtimeUse) return;

        runtimeUse = true;
        repaint();
    }

    public void clearControls() {
        while (getComponentCount() > 0)
            remove(0);
    }

    /**
     * Calls made before the queued task runs collapse into one rebuild, which reads whatever
     * layout is current when it runs. The flag is cleared first, so a request made during the
     * rebuild queues another.
     */
    private void recreateControls() {
        if (!controlsRecreating) {
            controlsRecreating = true;
            EventQueue.invokeLater(() -> {
                controlsRecreating = false;

                Log.info("Recreating extended keyboard layout for the \"" + getView() + "\" view ");

                clearControls();
                for (int y = 0; y < getRowCount(); y++) {
                    int idx = 0;
                    KeyButtonComp b;
                    int span;
                    // Steps x by the span of the key just placed, clamped to at least 1 so a zero
                    // span still advances; e.g. a key at column 0 with span 2 puts the next key at
                    // column 2.
                    for (int x = 0; x < getColumnCount(); x += span) {
                        b = newButton(y, x, idx++);
                        add(b);

                        span = b.getKey().getSpan();
                        if (span < 1) span = 1;
                    }
                }

                invalidate();
                validate();
                repaint();
            });
        }
    }

    private final static Font FONT = new Font("Dialog", Font.BOLD, 22);

    /**
     * The layout fills in the key's label, span, action and visibility; cells it leaves undefined
     * become hidden buttons.
     */
    private KeyButtonComp newButton(int row, int col, int idx) {
        KeyboardKey key = new KeyboardKey(row, col);
        getKeyLayout().defineKey(key);
        KeyButtonComp b = new KeyButtonComp(key);
        b.setMargin(2);
        b.useInRuntime();
        return b;
    }

    private int getColumnCount() {
        return getKeyLayout().getColumns();
    }

    private int getRowCount() {
        return getKeyLayout().getRows();
    }

    protected final class KeyButtonComp extends Button {

        private final KeyboardKey key;

        public KeyboardKey getKey() {
            return key;
        }

        public KeyButtonComp(KeyboardKey key) {
            super();
            setTranslate(false);
            setShowInLog(false);
            this.key = key;
            setText(key.getDisplayValue());
            setVisible(key.isVisible());
        }

        /**
         * Replaces the inherited click behavior with the key's listener, passing this keyboard; a
         * key with no action does nothing.
         */
        @Override
        public void click() { // low level override
            final KeyboardListener action = key.getAction();
            if (action != null)
                action.keyPressed(key, ExtendedKeyboard.this);
        }

        /**
         * Reads the keyboard's defaultTextLayout when called, which newButton does right after
         * creating the button.
         */
        @Override
        public void useInRuntime() {
            runtimeUse = true;
            attachTheme();
            if (defaultTextLayout) {
                setFont(ExtendedKeyboard.FONT);
                setHorizontalAlignment(SwingConstants.CENTER);
            }
        }
    }

    LayoutAdapter layoutAdapter = new LayoutAdapter() {
        @Override
        public void layoutContainer(Container parent) {
            // The empty fallback layout has zero rows and columns, so nothing is placed and no
            // division by zero occurs.
            if (getColumnCount() > 0 && getRowCount() > 0 && keyLayout != null)
            {
                final int w = ExtendedKeyboard.this.getWidth() - keyLayout.getGapVerticalTotal(getColumnCount());
                final int h = ExtendedKeyboard.this.getHeight() - keyLayout.getGapHorizontalTotal(getRowCount());
                // Both are integer divisions, so leftover pixels stay unused at the right and
                // bottom. E.g. width 460, gap total 10 and 10 columns give dw 45; a key at column
                // 3 with 10 pixels of gaps before it gets x 145.
                double dw = w / getColumnCount();
                double dh = h / getRowCount();
                for (int i = 0; i < ExtendedKeyboard.this.getComponentCount(); i++)
                {
                    Component c = ExtendedKeyboard.this.getComponent(i);
                    if (c instanceof KeyButtonComp)
                    {
                        KeyButtonComp kb = (KeyButtonComp) c;
                        KeyboardKey key = kb.getKey();
                        kb.setBounds(
                                (int) (key.getColumn() * dw + keyLayout.getGapVerticalTotal(key.getColumn())),
                                (int) (key.getRow() * dh + keyLayout.getGapHorizontalTotal(key.getRow())),
                                (int) (dw * key.getSpan()),
                                (int) (dh)
                        );
                    }
                }
            }
        }
    };

}
