/*
 * Presses the on-screen keyboards' buttons by their labels and checks the text and caret of an
 * edit. No edit is passed to a keyboard, so each test first focuses its edit on the event thread,
 * and the keys type into it.
 */
package dgs.kiosks.sdk.ui.components.keyboards;

import static dgs.kiosks.sdk.ui.components.UiTestSupport.button;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.flush;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.PasswordEdit;
import dgs.kiosks.sdk.ui.components.keyboards.extended.ExtendedKeyboard;

import org.junit.jupiter.api.Test;

class KeyboardTypingTest {

    static void focus(Edit edit) throws Exception {
        onEdt(() -> edit.setRaspuiFocused(true));
    }

    @Test
    void qwertyTypesWithShiftCaretMovesAndBackspace() throws Exception {
        QwertyKeyboard keyboard = new QwertyKeyboard();
        Edit edit = new Edit();
        focus(edit);
        // Trace: "abc" with caret 3, two lefts put the caret at 1, Kasuj removes the "a" before it
        // giving "bc" at 0, right moves to 1, shifted X gives "bXc", and unshifted space and 7
        // give "bX 7c" with caret 4.
        press(keyboard, "a", "b", "c", "←", "←", "Kasuj", "→", "↑Aa", "X", "↓Aa", " ", "7");
        assertEquals("bX 7c", edit.getText());
        assertEquals(4, edit.getCaretPosition());
    }

    @Test
    void numpadTypesFractionsIntoAPasswordEditShownMasked() throws Exception {
        NumpadKeyboard keyboard = new NumpadKeyboard();
        PasswordEdit edit = new PasswordEdit() {
            @Override
            public String toString() {
                return getDisplayableText();
            }
        };
        focus(edit);
        // Kasuj removes the 5, leaving "1.9"; the overridden toString shows the masked form, one
        // bullet per character.
        press(keyboard, "1", ".", "5", "Kasuj", "9");
        assertEquals("1.9", edit.getText());
        assertEquals("\u2022\u2022\u2022", edit.toString());

        onEdt(() -> keyboard.setAllowFractions(false));
        // With fractions off there is no "." button, so the lookup helper fails with an
        // AssertionError, while "0" is still found.
        assertThrows(AssertionError.class, () -> button(keyboard, "."));
        button(keyboard, "0");
    }

    @Test
    void numpadFillsAnEditMaskAndTheMaskCanBeRemoved() throws Exception {
        NumpadKeyboard keyboard = new NumpadKeyboard();
        Edit edit = new Edit();
        edit.setMask("99-99");
        focus(edit);
        // The mask "99-99" holds four digits, so the fifth key is dropped; once the mask is
        // removed, the same key is appended.
        press(keyboard, "1", "2", "3", "4", "5");
        assertEquals("12-34", edit.getText());
        onEdt(() -> edit.setMask(null));
        press(keyboard, "5");
        assertEquals("12-345", edit.getText());
    }

    @Test
    void extendedKeyboardSwitchesViewsAndTypes() throws Exception {
        ExtendedKeyboard keyboard = new ExtendedKeyboard();
        Edit edit = new Edit();
        focus(edit);
        flush();
        // Each group of keys ends on one that changes the view; flush runs before the next group,
        // so its buttons are looked up in the new view.
        press(keyboard, "q", "↑Aa");
        flush();
        press(keyboard, "W", "ĄĘĆ…");
        flush();
        press(keyboard, "Ę", "↓Aa");
        flush();
        press(keyboard, "ą", "aec…");
        flush();
        // Before these keys the text is "qWĘąe" with caret 5; the left arrow moves the caret in
        // front of "e", and Kasuj removes "ą", leaving caret 3.
        press(keyboard, "e", "←", "Kasuj");
        assertEquals("qWĘe", edit.getText());
        assertEquals(3, edit.getCaretPosition());
    }

}
