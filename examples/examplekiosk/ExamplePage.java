package examplekiosk;

import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

/**
 * Base of the example's pages: components at half-size bounds (640x512 of the 1280x1024 screen)
 * and never busy, so the debug API's busy call answers false while one of them is shown.
 */
public class ExamplePage extends PreBasePage {

    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * fontAspect picks the theme's font size, which ExampleTheme clamps to 0..4. Word break is
     * always on, so long text wraps inside the width.
     */
    protected Label label(String name, String text, int fontAspect, int x, int y, int width, int height) {
        Label label = new Label(text);
        label.setName(name);
        label.setThemeFontAspect(fontAspect);
        label.setWordBreak(true);
        add(label);
        label.setBounds(x, y, width, height);
        return label;
    }

    protected Button button(String name, String text, int x, int y, int width, int height, Runnable action) {
        Button button = new Button();
        button.setName(name);
        button.setText(text);
        // The event is dropped, so actions are plain Runnables.
        button.addActionListener(evt -> action.run());
        add(button);
        button.setBounds(x, y, width, height);
        return button;
    }
}
