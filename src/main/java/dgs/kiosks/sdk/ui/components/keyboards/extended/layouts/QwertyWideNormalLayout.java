/*
 * Builds the three-row WideNormal view, 17 units wide. Lowercase Latin letters fill the middle and
 * a numeric block sits on the right. Two-unit keys on the left give Backspace and switch to the
 * Polish view WideLang or to WideShift.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * Uklad klawiatury "WideNormal".
 * <p>Uzywany gdy potrzebna jest szeroka klawiatura prosta (tylko znaki alfabetu lacinskiego, cyfry i znaki podstawowe,
 * zadnych wyszukanych glupot).
 */
public class QwertyWideNormalLayout extends BaseKeyboardLayout {
    public QwertyWideNormalLayout() {
        // Row 1 totals 17 units: Kasuj 2, ten letters, then @, - and 7 8 9; rows 2 and 3 also
        // reach 17, and WideLang and WideLangShift mirror these cells one for one.
        super(3, 17);
        {   // row 1:
            // Column 2 is where the letters start in every row, right after the two-unit key at
            // the left edge.
            addVerticalSeparator(2,4);
            addVerticalSeparator(13,4);
            addKey("Kasuj", FocusControlCode.Backspace, 2);
            addKey("q");
            addKey("w");
            addKey("e");
            addKey("r");
            addKey("t");
            addKey("y");
            addKey("u");
            addKey("i");
            addKey("o");
            addKey("p");
            addKey("@");
            addKey("-");
            addKey("7");
            addKey("8");
            addKey("9");
        }
        {   // row 2:
            nextRow();
            addKey("ąęć…", (b,k)             -> k.setView("WideLang"), 2);
            addKey("a");
            addKey("s");
            addKey("d");
            addKey("f");
            addKey("g");
            addKey("h");
            addKey("j");
            addKey("k");
            addKey("l");
            addKey(".");
            addKey("/");
            addKey("+");
            addKey("4");
            addKey("5");
            addKey("6");
        }
        {   // row 3:
            nextRow();
            addKey("↑Aa", (b,k)            -> k.setView("WideShift"), 2);
            addKey("z");
            addKey("x");
            addKey("c");
            addKey("v");
            addKey("b");
            addKey("n");
            addKey("m");
            addKey(" ",2);
            addKey( "←", FocusControlCode.Left);
            addKey( "→", FocusControlCode.Right);
            addKey("0");
            addKey("1");
            addKey("2");
            addKey("3");

        }
    }
}
