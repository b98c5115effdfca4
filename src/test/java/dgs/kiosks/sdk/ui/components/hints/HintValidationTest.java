/*
 * Checks that a hinted page shown on a TouchScreen gets a hint bubble stacked above it, and that
 * the bubble switches between the edit's general hint and the default Validator's message as the
 * text changes. The default validator is static, so the test installs it before building the
 * screen and page, switches pages on the event thread, and only then types.
 */
package dgs.kiosks.sdk.ui.components.hints;

import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.RaspuiPage;
import dgs.kiosks.sdk.ui.components.TouchScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HintValidationTest {

    /**
     * A page with one edit whose hint sits to its right; both hint hooks return that edit, so
     * focus never moves to another hinted component.
     */
    static class HintedPage extends RaspuiPage implements IRaspuiHintedPage {
        final Edit edit = new Edit();

        HintedPage() {
            edit.setHintGeneral("Type at least 3 letters");
            edit.setHintDirection(HintDirection.Right);
            add(edit);
            edit.setBounds(20, 20, 150, 30);
        }

        @Override
        public IRaspuiHintedComponent setUpInitialHint() {
            return edit;
        }

        @Override
        public IRaspuiHintedComponent getNextHintedComponent() {
            return edit;
        }
    }

    @AfterEach
    void noValidator() {
        // The default validator is static and shared, so leaving it set would make later tests
        // validate against the three-letter rule.
        Validator.defaultValidator = null;
    }

    @Test
    void showsTheHintOfTheFocusedComponentAndTheValidationError() throws Exception {
        new Validator() {
            @Override
            public ValidationError validateComponent(IRaspuiValidatedComponent c) {
                return c.getValue().length() < 3 ? new ValidationError("Too short") : null;
            }
        }.setDefault();
        TouchScreen screen = new TouchScreen();
        screen.setRuntimeUse(true);
        HintedPage page = new HintedPage();
        onEdt(() -> screen.switchToPage(page));

        // the hint lies above the page (Swing paints index 0 on top), right of the edit
        HintComponent hint = (HintComponent) screen.getComponent(0);
        assertSame(page, screen.getComponent(1));
        assertEquals("Type at least 3 letters", hint.getText());
        // With HintDirection.Right the bubble's left edge equals the edit's right edge: 20 + 150 =
        // 170.
        assertEquals(page.edit.getX() + page.edit.getWidth(), hint.getX());
        assertTrue(hint.getHeight() > 0);

        onEdt(() -> page.edit.setRaspuiFocused(true));
        // One character is under the three-letter limit, so the validator's error replaces the
        // general hint.
        onEdt(() -> page.edit.addChar("a"));
        assertEquals("Too short", hint.getText());
        onEdt(() -> {
            page.edit.addChar("b");
            page.edit.addChar("c");
        });
        // At "abc" the validator returns null and the general hint comes back.
        assertEquals("Type at least 3 letters", hint.getText());

        // a plain page after it shows no bubble
        RaspuiPage plain = new RaspuiPage();
        onEdt(() -> screen.switchToPage(plain));
        assertEquals(1, screen.getComponentCount());
        assertSame(plain, screen.getComponent(0));
    }

}
