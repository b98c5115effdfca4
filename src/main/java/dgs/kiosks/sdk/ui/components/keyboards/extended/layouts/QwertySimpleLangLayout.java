package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * Uklad klawiatury "SimpleLang".
 * <p>Uzywany gdy potrzebna jest klawiatura prosta (tylko znaki alfabetu lacinskiego,
 * cyfry i znaki podstawowe, zadnych wyszukanych glupot), ale w wariancie jez. polskiego.
 */
public class QwertySimpleLangLayout extends BaseKeyboardLayout {
    /**
     * Column widths in each row add up to 13, the second constructor argument; for example, row 4
     * is 1+1+1+2+1+1+4+1+1.
     */
    public QwertySimpleLangLayout() {
        super(4, 13);
        {   // row 1:
            // This row keeps only Backspace at the right edge: 11 columns of gap plus a key 2
            // wide.
            addGap(11);
            addKey("Kasuj", FocusControlCode.Backspace, 2);
        }
        {   // row 2:
            nextRow();
            addGap(2);     // tab
            // Gaps keep each Polish letter above its Latin base key position in the SimpleNormal
            // grid.
            addKey("ę");
            addGap(5);
            addKey("ó");        // qwerty traci to
            addGap(2);
            // Returns to the Latin view. The view name must match a layout registered under
            // "SimpleNormal".
            addKey("aec…", (b,k) -> k.setView("SimpleNormal"), 2);
        }
        {   // row 3:
            nextRow();
            addKey("ą");
            addKey("ś");
            addGap(6);
            addKey("ł");
            addGap(2);
            // Shift goes to the uppercase Polish view, whose own shift key returns here.
            addKey("↑Aa", (b,k)-> k.setView("SimpleLangShift"), 2);

        }
        {   // row 4:
            nextRow();
            addKey("ż");
            addKey("ź");
            addKey("ć");
            addGap(2);
            addKey("ń");
            addGap();
            addKey(" ",4);
            addKey( "←", FocusControlCode.Left);
            addKey( "→", FocusControlCode.Right);
        }
    }
}
