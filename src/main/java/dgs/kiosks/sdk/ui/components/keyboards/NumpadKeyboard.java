/*
 * Builds a numeric on-screen keyboard of three columns by four rows. For each cell, prepareButton
 * sets a label from KEYS and adds a listener that sends that character as a Key code to the shared
 * FocusControl; the last cell sends Backspace instead.
 */
package dgs.kiosks.sdk.ui.components.keyboards;

import dgs.kiosks.sdk.ui.components.FocusControl;
import dgs.kiosks.sdk.ui.components.FocusControlCode;

/**
 * Numeric keys 7 8 9 / 4 5 6 / 1 2 3 / 0 . Kasuj; the fraction key is hidden when fractions are
 * not allowed.
 */
public class NumpadKeyboard extends Keyboard {

    static final String[] KEYS = {"789", "456", "123", "0."};

    boolean allowFractions = true;

    public NumpadKeyboard() {
        super(3, 4);
        recreateControls();
    }

    public void setAllowFractions(boolean allowFractions) {
        this.allowFractions = allowFractions;
        recreateControls();
    }

    @Override
    protected int prepareButton(KeyButton kb) {
        // KEYS[3] holds only two characters, so this cell must be handled before the lookup below.
        if (kb.posY == 3 && kb.posX == 2) {
            kb.setText("Kasuj");
            kb.addActionListener(e -> FocusControl.getFocusControl(null).playCtrlCode(FocusControlCode.Backspace, ""));
            return 1;
        }
        String key = KEYS[kb.posY].substring(kb.posX, kb.posX + 1);
        kb.setText(key);
        // When fractions are off, the '.' key is created but left invisible.
        kb.setVisible(allowFractions || !".".equals(key));
        kb.addActionListener(e -> FocusControl.getFocusControl(null).playCtrlCode(FocusControlCode.Key, key));
        return 1;
    }

}
