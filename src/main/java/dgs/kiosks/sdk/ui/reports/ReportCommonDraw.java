package dgs.kiosks.sdk.ui.reports;

import java.awt.Color;
import java.awt.Font;

/**
 * Colour, line thickness and fonts shared by the report controls. Print sizes are the screen
 * sizes times two, as one screen pixel is two print pixels.
 */
public class ReportCommonDraw {

    public static final Color SCREEN_COLOR = Color.black;

    static final int SCREEN_FONT_SIZE = 12;

    /**
     * First offset drawn for a border line.
     */
    public static int getLineLowIndex(boolean print) {
        // The print flag is unused here. Lines start at offset 0 on screen and in print.
        return 0;
    }

    /**
     * Last offset drawn for a border line, so a line is 1 pixel on screen and 2 in print.
     */
    public static int getLineHighIndex(boolean print) {
        // The loop runs low to high inclusive: 0..0 is one pass on screen, 0..1 is two passes in
        // print.
        return print ? 1 : 0;
    }

    public static Font getFont(boolean print, boolean bold, boolean italic, boolean monospace) {
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        // With the doubling the class describes, the print size is 24.
        int size = print ? Report.getPrintScale(SCREEN_FONT_SIZE) : SCREEN_FONT_SIZE;
        return new Font(monospace ? Font.MONOSPACED : Font.SANS_SERIF, style, size);
    }
}
