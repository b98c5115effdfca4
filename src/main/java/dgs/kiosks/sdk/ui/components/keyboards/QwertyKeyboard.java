/*
 * Builds an 11-by-4 on-screen keyboard. prepareButton turns each cell into either a character key
 * taken from KEYS or one of four control keys. Three of them send Backspace, Left or Right to the
 * shared FocusControl, and the fourth toggles shift. Shift relabels the existing buttons and does
 * not rebuild them.
 */
package dgs.kiosks.sdk.ui.components.keyboards;

import dgs.kiosks.sdk.ui.components.FocusControl;
import dgs.kiosks.sdk.ui.components.FocusControlCode;

import java.awt.Component;

/**
 * An 11x4 QWERTY keyboard: digits and Kasuj, letters, a shift key, space and caret keys.
 */
public class QwertyKeyboard extends Keyboard {

    /**
     * Row 0 has only ten characters because its eleventh cell is Kasuj; in row 3 the shift key
     * covers index 0, index 8 is the space key, and cells 9 and 10 are arrows.
     */
    static final String[] KEYS = {"1234567890", "qwertyuiop@", "asdfghjkl-.", " zxcvbnm "};

    boolean shift = false;

    public QwertyKeyboard() {
        super(11, 4);
        recreateControls();
    }

    @Override
    protected int prepareButton(KeyButton kb) {
        // Each control cell is checked before the KEYS lookup, which would run past the end of the
        // shorter rows.
        if (kb.posY == 0 && kb.posX == 10) {
            return controlKey(kb, "Kasuj", FocusControlCode.Backspace);
        }
        if (kb.posY == 3 && kb.posX == 0) {
            kb.setText("↑Aa");
            kb.addActionListener(e -> shift());
            return 1;
        }
        if (kb.posY == 3 && kb.posX == 9) {
            return controlKey(kb, "←", FocusControlCode.Left);
        }
        if (kb.posY == 3 && kb.posX == 10) {
            return controlKey(kb, "→", FocusControlCode.Right);
        }
        kb.setText(KEYS[kb.posY].substring(kb.posX, kb.posX + 1));
        // The key sends its current text, which the shift key switches between cases.
        kb.addActionListener(e -> FocusControl.getFocusControl(null).playCtrlCode(FocusControlCode.Key, e.getActionCommand()));
        return 1;
    }

    private int controlKey(KeyButton kb, String text, FocusControlCode code) {
        kb.setText(text);
        kb.addActionListener(e -> FocusControl.getFocusControl(null).playCtrlCode(code, ""));
        return 1;
    }

    private void shift() {
        shift = !shift;
        // Every child is cast to KeyButton, so the keyboard may hold no other components.
        for (Component c : getComponents()) {
            KeyButton kb = (KeyButton) c;
            String text = kb.getText();
            // Only single-character labels change case, which leaves digits, punctuation, space
            // and the arrows as they are; the shift key is found by its Aa suffix.
            if (text.length() == 1) {
                kb.setText(shift ? text.toUpperCase() : text.toLowerCase());
            } else if (text.endsWith("Aa")) {
                kb.setText(shift ? "↓Aa" : "↑Aa");
            }
        }
    }

}
