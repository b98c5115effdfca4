/*
 * Renders the label's text through one draw method shared by screen painting and printing, which
 * differ only in the print flag that scales the font; the alignment picks between a one-line draw
 * and word wrapping, and its variant also sets the horizontal offset of each line.
 */
package dgs.kiosks.sdk.ui.reports;

import dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

import javax.swing.JComponent;

/**
 * Report text. A single-line alignment prints one line in the bounds; a WordBreak alignment
 * wraps the text to the width and takes the height the text needs (none when empty).
 */
public class ReportLabel extends JComponent implements ReportControl {

    String text = "";
    ReportCellTextAlignment alignment = ReportCellTextAlignment.LeftSingleLine;
    boolean bold;
    boolean italic;

    public ReportLabel() {
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        repaint();
    }

    public void setAlignment(ReportCellTextAlignment alignment) {
        this.alignment = alignment;
        repaint();
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        repaint();
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        draw((Graphics2D) g, 0, 0, getWidth(), getHeight(), false);
    }

    @Override
    public int printToReport(Report report, Graphics2D g, int x, int y, int w, int h) {
        return draw(g, x, y, w, h, true);
    }

    private int draw(Graphics2D g, int x, int y, int w, int h, boolean print) {
        g.setColor(ReportCommonDraw.SCREEN_COLOR);
        g.setFont(ReportCommonDraw.getFont(print, bold, italic, false));
        if (!alignment.isBreaking()) {
            FontMetrics fm = g.getFontMetrics();
            // The baseline sits one font ascent below y, so the top of the text meets the top of
            // the bounds, and the full box height h is returned whatever the text.
            g.drawString(text, alignedX(alignment, x, w, fm.stringWidth(text)), y + fm.getAscent());
            return y + h;
        }
        if (text.isEmpty()) {
            // Returning y itself means an empty wrapped label takes no height at all.
            return y;
        }
        AttributedString as = new AttributedString(text);
        as.addAttribute(TextAttribute.FONT, g.getFont());
        LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), g.getFontRenderContext());
        float dy = y;
        while (lbm.getPosition() < text.length()) {
            // Each layout holds as much text as fits in w; dy adds its ascent before drawing at
            // the baseline and its descent and leading after, so the returned value is the bottom
            // of the last line.
            TextLayout layout = lbm.nextLayout(w);
            dy += layout.getAscent();
            layout.draw(g, alignedX(alignment, x, w, (int) layout.getAdvance()), dy);
            dy += layout.getDescent() + layout.getLeading();
        }
        return Math.round(dy);
    }

    private static int alignedX(ReportCellTextAlignment alignment, int x, int w, int textWidth) {
        switch (alignment) {
            case CenterSingleLine:
            case CenterWordBreak:
                // Integer halving of the free space: w 101 and text 40 give x + 30; text wider
                // than w gives a negative offset, so the line starts left of x.
                return x + (w - textWidth) / 2;
            case RightSingleLine:
            case RightWordBreak:
                return x + w - textWidth;
            default:
                return x;
        }
    }
}
