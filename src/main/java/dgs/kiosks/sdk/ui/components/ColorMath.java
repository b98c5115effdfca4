package dgs.kiosks.sdk.ui.components;

import java.awt.Color;

public class ColorMath {

    /**
     * The same colour with the given alpha (0-255); null stays null.
     */
    public static Color replaceAlpha(Color c, int alpha) {
        if (c == null) {
            return null;
        }
        // An alpha outside 0-255 makes the Color constructor throw IllegalArgumentException.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

}
