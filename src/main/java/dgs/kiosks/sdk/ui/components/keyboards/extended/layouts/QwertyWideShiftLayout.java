/*
 * Builds the upper-case wide keyboard view as three rows of keys added left to right, with
 * nextRow() closing each row; letters, punctuation and a digit block fill the rows, and two keys
 * switch the keyboard to other views by name.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * Uklad klawiatury "WideShift": upper-case twin of "WideNormal".
 */
public class QwertyWideShiftLayout extends BaseKeyboardLayout {

    public QwertyWideShiftLayout() {
        // The widths in every row add up to 17, the second argument here: row one is 2 plus 15
        // single keys, and row three is 2 + 7 letters + 2 for space + 2 arrows + 4 digits.
        super(3, 17);
        addVerticalSeparator(2, 4);
        addVerticalSeparator(13, 4);
        addKey("Kasuj", FocusControlCode.Backspace, 2);
        addKey("Q");
        addKey("W");
        addKey("E");
        addKey("R");
        addKey("T");
        addKey("Y");
        addKey("U");
        addKey("I");
        addKey("O");
        addKey("P");
        addKey("@");
        addKey("-");
        addKey("7");
        addKey("8");
        addKey("9");
        nextRow();
        addKey("ĄĘĆ…", (b, k) -> k.setView("WideLangShift"), 2);
        addKey("A");
        addKey("S");
        addKey("D");
        addKey("F");
        addKey("G");
        addKey("H");
        addKey("J");
        addKey("K");
        addKey("L");
        addKey(".");
        addKey("/");
        addKey("+");
        addKey("4");
        addKey("5");
        addKey("6");
        nextRow();
        addKey("↓Aa", (b, k) -> k.setView("WideNormal"), 2);
        addKey("Z");
        addKey("X");
        addKey("C");
        addKey("V");
        addKey("B");
        addKey("N");
        addKey("M");
        addKey(" ", 2);
        addKey("←", FocusControlCode.Left);
        addKey("→", FocusControlCode.Right);
        addKey("0");
        addKey("1");
        addKey("2");
        addKey("3");
    }
}
