/*
 * Builds the three-row WideLangShift view, the uppercase twin of WideLang. Ę, Ó, Ą, Ś, Ł, Ż, Ź, Ć
 * and Ń occupy the cells of their Latin base letters, and gaps fill the rest so that each row
 * totals 17 units. The mode keys lead to WideShift for uppercase Latin letters or back down to
 * WideLang.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * <p>Uklad klawiatury "WideLangShift".
 * <p>Uzywany gdy potrzebna jest szeroka klawiatura prosta (tylko znaki alfabetu lacinskiego, cyfry i znaki podstawowe,
 * zadnych wyszukanych glupot),  w wariancie jez. polskiego.
 */
public class QwertyWideLangShiftLayout extends BaseKeyboardLayout {
    public QwertyWideLangShiftLayout() {
        super(3, 17);
        {   // row 1:
            addVerticalSeparator(2,4);
            addVerticalSeparator(13,4);
            addKey("Kasuj", FocusControlCode.Backspace, 2);
            addGap();
            addGap();
            addKey("Ę");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addKey("Ó");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
        }
        {   // row 2:
            nextRow();
            // Row 2 spends 2 units on the mode key, 1 each on Ą, Ś and Ł and 12 on gaps, which
            // keeps Ł at column 10, where WideNormal has l.
            addKey("AEC…", (b,k)             -> k.setView("WideShift"), 2);
            addKey("Ą");
            addKey("Ś");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addKey("Ł");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
        }


        {   // row 3:
            nextRow();
            addKey("↓Ąą", (b,k)            -> k.setView("WideLang"), 2);
            addKey("Ż");
            addKey("Ź");
            addKey("Ć");
            addGap();
            addGap();
            addKey("Ń");
            addGap();
            // Space spans only two units, as in WideNormal, and the four trailing gaps stand where
            // WideNormal shows the digits 0 to 3.
            addKey(" ",2);
            addKey( "←", FocusControlCode.Left);
            addKey( "→", FocusControlCode.Right);
            addGap();
            addGap();
            addGap();
            addGap();

        }

    }
}
