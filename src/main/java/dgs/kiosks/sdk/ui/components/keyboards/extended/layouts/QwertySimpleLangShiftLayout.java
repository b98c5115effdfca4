package dgs.kiosks.sdk.ui.components.keyboards.extended.layouts;

import dgs.kiosks.sdk.ui.components.FocusControlCode;
import dgs.kiosks.sdk.ui.components.keyboards.extended.BaseKeyboardLayout;

/**
 * Uklad klawiatury "SimpleLangShift".
 * <p>Uzywany gdy potrzebna jest klawiatura prosta (tylko znaki alfabetu lacinskiego,
 * cyfry i znaki podstawowe, zadnych wyszukanych glupot), ale w wariancie jez. polskiego.
 */
public class QwertySimpleLangShiftLayout extends BaseKeyboardLayout {
    /**
     * Mirrors QwertySimpleLangLayout cell for cell with uppercase letters, so toggling views keeps
     * every key in place.
     */
    public QwertySimpleLangShiftLayout() {
        super(4, 13);
        {   // row 1:
            // 11 + 2 = 13 columns, as in the lowercase view.
            addGap(11);
            addKey("Kasuj", FocusControlCode.Backspace, 2);
        }
        {   // row 2:
            nextRow();
            addGap(2);     // tab
            addKey("Ę");
            addGap(5);
            addKey("Ó");        // qwerty traci to
            addGap(2);
            // Goes to the uppercase Latin view, so case is kept when leaving the Polish letters.
            addKey("AEC…", (b,k) -> k.setView("SimpleShift"), 2);
        }
        {   // row 3:
            nextRow();
            addKey("Ą");
            addKey("Ś");
            addGap(6);
            addKey("Ł");
            addGap(2);
            // Unshift returns to "SimpleLang"; the two views form a pair.
            addKey("↓Aa", (b,k)-> k.setView("SimpleLang"), 2);

        }
        {   // row 4:
            nextRow();
            addKey("Ż");
            addKey("Ź");
            addKey("Ć");
            addGap(2);
            addKey("Ń");
            addGap();
            addKey(" ",4);
            addKey( "←", FocusControlCode.Left);
            addKey( "→", FocusControlCode.Right);
        }
    }
}
