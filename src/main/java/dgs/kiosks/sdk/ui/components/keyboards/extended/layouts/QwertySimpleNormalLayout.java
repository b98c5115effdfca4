/*
 * Builds the plain lowercase keyboard view named SimpleNormal. It has four rows of digits, Latin
 * letters and a few symbols, plus Backspace, space and the two arrow keys. Two two-unit keys
 * switch the view, one to SimpleLang for the Polish letters and one to SimpleShift.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * Uklad klawiatury "SimpleNormal".
 * <p>Uzywany gdy potrzebna jest klawiatura prosta (tylko znaki alfabetu lacinskiego,
 * cyfry i znaki podstawowe, zadnych wyszukanych glupot).
 */
public class QwertySimpleNormalLayout extends BaseKeyboardLayout {
    public QwertySimpleNormalLayout() {
        // Each row below adds up to 13 units, so the arguments match 4 rows of 13 units; for
        // example, row 1 is eleven single keys plus the two-unit Kasuj key.
        super(4, 13);
        {   // row 1:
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
            addKey("Kasuj", FocusControlCode.Backspace, 2);
        }

        {   // row 2:
            nextRow();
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
            // The lambda ignores its first argument and only asks the keyboard to show another
            // view by name.
            addKey("ąęć…", (b,k) -> k.setView("SimpleLang"), 2);
        }
        {   // row 3:
            nextRow();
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
            addKey("↑Aa", (b,k)-> k.setView("SimpleShift"), 2);
        }
        {   // row 4:
            nextRow();
            addKey("z");
            addKey("x");
            addKey("c");
            addKey("v");
            addKey("b");
            addKey("n");
            addKey("m");
            // The four-unit space key fills row 4 to 13 units: seven letters, 4 for space and one
            // unit each for the two arrow keys.
            addKey(" ",4);
            addKey( "←", FocusControlCode.Left);
            addKey( "→", FocusControlCode.Right);
        }
    }
}
