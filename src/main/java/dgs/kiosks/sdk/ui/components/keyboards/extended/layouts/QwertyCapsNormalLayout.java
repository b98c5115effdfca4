/*
 * Fills a four-row, thirteen-column key grid with capital letters, digits and symbols, moving to
 * the next row at each nextRow. With no shift or view key, typing stays in capitals.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * Uklad klawiatury "CapsNormal": capital letters only, no view keys.
 */
public class QwertyCapsNormalLayout extends BaseKeyboardLayout {

    public QwertyCapsNormalLayout() {
        super(4, 13);
        addKey("1");
        addKey("2");
        addKey("3");
        addKey("4");
        addKey("5");
        addKey("6");
        addKey("7");
        addKey("8");
        addKey("9");
        addKey("0");
        addKey("-");
        // With a plain key as one column and the last argument as a width, this row comes to 13:
        // eleven keys plus Kasuj two columns wide.
        addKey("Kasuj", FocusControlCode.Backspace, 2);
        nextRow();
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
        // A two-column gap pads the row to 13 where SimpleShift puts its view keys.
        addGap(2);
        nextRow();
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
        addGap(2);
        nextRow();
        addKey("Z");
        addKey("X");
        addKey("C");
        addKey("V");
        addKey("B");
        addKey("N");
        addKey("M");
        // The space key spans four columns, so seven letters, the space and two arrows make 13.
        addKey(" ", 4);
        addKey("←", FocusControlCode.Left);
        addKey("→", FocusControlCode.Right);
    }
}
