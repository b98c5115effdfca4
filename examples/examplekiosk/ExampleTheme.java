package examplekiosk;

import dgs.kiosks.sdk.ui.components.BaseGraphicsTheme;

import java.awt.Font;

/**
 * The default look on a 1280x1024 screen (the service pages are laid out for its height), with
 * larger fonts: aspect 1 for titles, 2 for amounts, 4 for small print.
 */
public class ExampleTheme extends BaseGraphicsTheme {

    private static final int[] FONT_SIZES = {22, 36, 30, 22, 16};

    @Override
    public Font getDefaultFont(int fontAspect) {
        // Aspects outside 0..4 clamp to the nearest end: -1 uses 22, 9 uses 16. Only aspect 1 is
        // bold.
        return new Font("Dialog", fontAspect == 1 ? Font.BOLD : Font.PLAIN,
                FONT_SIZES[Math.max(0, Math.min(fontAspect, FONT_SIZES.length - 1))]);
    }

    @Override
    public int getScreenHeight() {
        return 1024;
    }
}
