/*
 * Builds a grid of touch-key buttons that fills the component: the constructor stores the grid
 * size and installs the layout adapter, recreateControls fills each row with KeyButtons through
 * newButton, and the adapter places them in proportion to the current size. The width of each key
 * in cells comes from prepareButton, which is 1 unless a subclass overrides it. The
 * defaultTextLayout flag is read when each button's useInRuntime runs, so it only affects buttons
 * created after it is set.
 */
package dgs.kiosks.sdk.ui.components.keyboards;

import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.IRaspuiDesigntimeComponent;
import dgs.kiosks.sdk.ui.components.TouchScreen;
import dgs.kiosks.sdk.ui.testable.IRaspuiTestableParent;

import eu.prideno.common.components.LayoutAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class Keyboard extends JComponent implements IRaspuiDesigntimeComponent, IRaspuiTestableParent {

    /**
     * Grid size in cells, set once by the constructor; layout and recreateControls both divide or
     * iterate by these.
     */
    int keysHoriz;
    int keysVert;

    private boolean defaultTextLayout;

    public boolean isDefaultTextLayout() {
        return defaultTextLayout;
    }

    /**
     * Only repaints; existing buttons keep their font because the flag is applied in
     * KeyButton.useInRuntime, which runs when newButton creates a button.
     */
    public void setDefaultTextLayout(boolean defaultTextLayout) {
        this.defaultTextLayout = defaultTextLayout;
        repaint();
    }

    @Override
    public boolean listChildrenDebug() {
        return false;
    }

    /**
     * Guards useInRuntime so the keyboard is marked and repainted once.
     */
    boolean runtimeUse = false;

    @Override
    public void useInRuntime() {
        // When an enclosing TouchScreen exists but is not in runtime use, return early without
        // setting the flag, so a later call can still mark the keyboard.
        TouchScreen touchScreen = TouchScreen.find(this);
        if (touchScreen != null)
            if (!touchScreen.isRuntimeUse())
                return;

        if (runtimeUse) return;
        runtimeUse = true;
        repaint();
    }

    /**
     * Button with its grid cell (posX, posY), its index within the row and its width in cells; the
     * layout adapter reads all but indexX.
     */
    protected final class KeyButton extends Button {

        public int indexX;
        public int posX;
        public int posY;
        public int span;

        public KeyButton() {
            super();
            setTranslate(false);
            setShowInLog(false);
        }

        @Override
        public void useInRuntime() {
            runtimeUse = true;
            attachTheme();
            // Applies the bold 22-point Dialog font, centered, only when the owning keyboard's
            // defaultTextLayout is set at this moment.
            if (defaultTextLayout) {
                setFont(Keyboard.FONT);
                setHorizontalAlignment(SwingConstants.CENTER);
            }
        }
    }

    private final static Font FONT = new Font("Dialog", Font.BOLD, 22);

    LayoutAdapter layoutAdapter = new LayoutAdapter() {
        @Override
        public void layoutContainer(Container parent) {
            // layout the components based on their properties & the current container size
            double dw = (double) Keyboard.this.getWidth() / Keyboard.this.keysHoriz;
            double dh = (double) Keyboard.this.getHeight() / Keyboard.this.keysVert;

            for (int i = 0; i < Keyboard.this.getComponentCount(); i++)
            {
                Component c = Keyboard.this.getComponent(i);
                if (c instanceof KeyButton)
                {
                    KeyButton kb = (KeyButton)c;
                    // Each cell is width/keysHoriz by height/keysVert pixels; e.g. width 450 with
                    // 10 keys gives dw 45, so a key at posX 2 with span 2 gets x 90 and width 90.
                    kb.setBounds((int)(kb.posX * dw), (int)(kb.posY * dh), (int)(dw * kb.span), (int)dh);
                }
            }
        }
    };

    /**
     * Returns the number of cells the key covers; recreateControls advances x by this value, so a
     * result of 2 makes the next key start two cells further on.
     */
    protected int prepareButton(KeyButton kb)
    {
        return 1;
    }

    public KeyButton newButton(int posX, int posY, int indexX)
    {
        KeyButton b = new KeyButton();
        b.posX = posX;
        b.posY = posY;
        b.indexX = indexX;
        // Span is computed after the position fields are set, so an override can choose the span
        // from posX, posY and indexX.
        b.span = prepareButton(b);
        b.setMargin(2);
        b.useInRuntime();

        return b;
    }

    public void clearControls()
    {
        while (getComponentCount() > 0)
            remove(0);
    }

    /**
     * Removes every child, then walks each row left to right, placing a key at x and stepping x by
     * that key's span; idx counts keys within the row, not cells.
     */
    public void recreateControls()
    {
        clearControls();
        for (int y = 0; y < keysVert; y++)
        {
            int idx = 0;
            KeyButton b;
            for (int x = 0; x < keysHoriz; x+= b.span)
            {
                b = newButton(x, y, idx++);
                add(b);
            }
        }

        // Re-runs the layout adapter so the new buttons get bounds at once.
        invalidate();
        validate();
        repaint();
    }

    /**
     * Creates no buttons; recreateControls must be called to fill the grid. Preferred size allows
     * 45 pixels per cell, e.g. 10 by 4 keys gives 450 by 180.
     */
    public Keyboard(int keysH, int keysV)
    {
        keysHoriz = keysH;
        keysVert = keysV;
        setPreferredSize(new Dimension(keysH * 45, keysV * 45));
        setLayout(layoutAdapter);
    }

}
