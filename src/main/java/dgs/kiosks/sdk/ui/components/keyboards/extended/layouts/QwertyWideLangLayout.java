/*
 * Builds the three-row WideLang view, which holds only the Polish letters. Each letter sits in the
 * same cell as its Latin base letter in WideNormal, and gaps fill every other cell. Its two-unit
 * mode keys switch back to WideNormal or on to WideLangShift.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * <p>Uklad klawiatury "WideLang".
 * <p>Uzywany gdy potrzebna jest szeroka klawiatura prosta (tylko znaki alfabetu lacinskiego, cyfry i znaki podstawowe,
 * zadnych wyszukanych glupot),  w wariancie jez. polskiego.
 */
public class QwertyWideLangLayout extends BaseKeyboardLayout {
    public QwertyWideLangLayout() {
        super(3, 17);
        {   // row 1:
            addVerticalSeparator(2,4);
            addVerticalSeparator(13,4);
            addKey("Kasuj", FocusControlCode.Backspace, 2);
            addGap();
            addGap();
            // ę lands in column 4, after Kasuj (2 units) and two gaps, which is the column of e in
            // WideNormal; five more gaps put ó at column 10, under o.
            addKey("ę");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addKey("ó");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
        }
        {   // row 2:
            nextRow();
            addKey("aec…", (b,k)             -> k.setView("WideNormal"), 2);
            addKey("ą");
            addKey("ś");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addKey("ł");
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
            addGap();
        }


        {   // row 3:
            nextRow();
            addKey("↑Ąą", (b,k)            -> k.setView("WideLangShift"), 2);
            addKey("ż");
            addKey("ź");
            addKey("ć");
            addGap();
            addGap();
            // ń sits at column 7, as n does in WideNormal: mode key 2, then ż ź ć at columns 2 to
            // 4, two gaps, then ń; one gap keeps space and the arrows at WideNormal's columns 9 to
            // 12.
            addKey("ń");
            addGap();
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
