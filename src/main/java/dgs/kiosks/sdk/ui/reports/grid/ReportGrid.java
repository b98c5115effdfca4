/*
 * A report component that draws a table of rows and cells, both on screen and into a printed
 * report. Rows come from a ReportGridLayout, which is built once, on first use, by calling the
 * grid listener; the listener is also called with each cell just before that cell is drawn.
 * calculateSizes turns each cell's relative width into a pixel rectangle. Painting and printing
 * then go over each row twice, first measuring the tallest cell and then drawing borders and text,
 * and printToReport returns the y coordinate just below the last printed row.
 */
package dgs.kiosks.sdk.ui.reports.grid;

import dgs.kiosks.sdk.ui.reports.Report;
import dgs.kiosks.sdk.ui.reports.ReportCommonDraw;
import dgs.kiosks.sdk.ui.reports.ReportControl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.text.BreakIterator;

import javax.swing.JComponent;

public class ReportGrid extends JComponent implements ReportControl {

    /**
     * Starts as the demo adapter, and setGridListener replaces it.
     */
    ReportGridListener gridAdapter;
    ReportGridLayout gridLayout;
    /**
     * Set by build; until then setBounds and paintComponent build the layout on demand.
     */
    boolean built;

    public ReportGrid() {
        gridAdapter = new ReportGridDemoAdapter();
        gridLayout = new ReportGridLayout(this);

        this.built = false;
        // Small starting size; the real height is set in setBounds from the measured rows.
        this.setPreferredSize(new Dimension(64, 64));
    }

    /**
     * The requested height is ignored, and the component is made as tall as the last measured rows
     * plus one pixel. While the component has no Graphics, the previous drawHeight is kept, which
     * is 0 before any measuring and gives a height of 1.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        if (!built) {
            build();
        }
        Graphics2D gd = ((Graphics2D) this.getGraphics());
        if (gd != null) {
            calculateSizes(gd, width, 17, 0, 0);
        }
        super.setBounds(x, y, width, drawHeight + 1);

    }

    /**
     * Changing the listener after the first build does not rebuild the rows; the new listener then
     * only receives the drawCell calls.
     */
    public void setGridListener(ReportGridListener gridAdapter) {
        this.gridAdapter = gridAdapter;
    }

    /**
     * Total height of all rows from the latest calculateSizes call.
     */
    int drawHeight = 0;

    /**
     * Cell widths are relative units sharing the row's width, and pixel edges come from scaling
     * the running total; with row.width 10, cells of 3 and 7, and rowWidth 200, the edges are 0,
     * 60 and 200. Each row is as tall as its tallest cell, and rows stack downward from offsetY.
     */
    void calculateSizes(Graphics2D gd, int rowWidth, int rowHeight, int offsetX, int offsetY) {
        drawHeight = 0;
        int dy = offsetY;
        for (int y = 0; y < this.gridLayout.rows.size(); y++) {
            ReportGridRow row = this.gridLayout.rows.get(y);
            int dx = 0;
            int dh = 0;
            for (int x = 0; x < row.cells.size(); x++) {
                ReportGridCell cell = row.cells.get(x);
                int dx0 = Math.round(rowWidth * dx / row.width);
                dx += cell.width;
                // Clamps the running width so the last cell ends at the end of the row.
                if (dx > row.width) {
                    dx = row.width;
                }
                int dx1 = Math.round(rowWidth * dx / row.width);
                // Single-line and empty cells report rowHeight, while wrapped cells report the
                // height of their wrapped text at this pixel width.
                int cellHeight = cell.getTextHeight(gd, dx1 - dx0, rowHeight);
                if (cellHeight > dh) {
                    dh = cellHeight;
                }
                cell.drawRect.setBounds(dx0 + offsetX, dy, dx1 - dx0, dh);
            }
            dy += dh;
            drawHeight += dh;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D gd = ((Graphics2D) g);
        gd.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A dashed, one-third opaque red outline marks the component's bounds on screen;
        // printToReport does not draw it.
        g.setColor(new Color(1, 0, 0, .33f));
        float[] dash = {5.0f, 5.0f};
        gd.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f));
        g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);

        gd.setStroke(new BasicStroke(1.0f));
        if (!built) {
            build();
        }
        // The screen layout uses the width minus one pixel and a 17-pixel default row height.
        calculateSizes(gd, getWidth() - 1, 17, 0, 0);
        g.setColor(ReportCommonDraw.SCREEN_COLOR);
        for (int y = 0; y < this.gridLayout.rows.size(); y++) {
            ReportGridRow row = this.gridLayout.rows.get(y);
            int rowHeight = 0;
            for (int x = 0; x < row.cells.size(); x++) {
                ReportGridCell cell = row.cells.get(x);
                this.gridAdapter.drawCell(cell);
                // The first pass only measures, to find the row's tallest cell; the second pass
                // draws borders and text.
                int h = drawCell(g, row, cell, false, true);
                if (h > rowHeight) {
                    rowHeight = h;
                }
            }
            // Stores the measured height on the row; on screen the cells are still drawn with the
            // heights from calculateSizes.
            row.effectiveHeight = rowHeight;
            for (int x = 0; x < row.cells.size(); x++) {
                ReportGridCell cell = row.cells.get(x);
                this.gridAdapter.drawCell(cell);
                drawCell(g, row, cell, false, false);
            }
        }
    }

    @Override
    public int printToReport(Report report, Graphics2D g, int x, int y, int w, int h) {
        // Lays out with two pixels less than the given width and a row height scaled by
        // Report.getPrintScale, starting at the given x and y.
        calculateSizes(g, w - 2, Report.getPrintScale(17), x, y);
        int dy = y;

        g.setColor(ReportCommonDraw.SCREEN_COLOR);

        for (int iy = 0; iy < this.gridLayout.rows.size(); iy++) {
            ReportGridRow row = this.gridLayout.rows.get(iy);
            int rowHeight = 0;
            for (int ix = 0; ix < row.cells.size(); ix++) {
                ReportGridCell cell = row.cells.get(ix);
                // Moves the cell to the running y, which advances by the row heights measured in
                // this pass rather than by those from calculateSizes.
                cell.drawRect.y = dy;
                this.gridAdapter.drawCell(cell);
                int rh = drawCell(g, row, cell, true, true);
                if (rh > rowHeight) {
                    rowHeight = rh;
                }
            }
            row.effectiveHeight = rowHeight;
            for (int ix = 0; ix < row.cells.size(); ix++) {
                ReportGridCell cell = row.cells.get(ix);
                // Gives every cell in the row the same height, so the bottom borders of
                // neighbouring cells line up.
                cell.drawRect.height = rowHeight;
                this.gridAdapter.drawCell(cell);
                drawCell(g, row, cell, true, false);
            }
            dy += rowHeight;
            debugMark(g, dy);

        }

        return dy;
    }

    private void debugMark(Graphics2D g, int dy) {
    }

    /**
     * Lets the layout create its rows through the current listener, then marks the grid built so
     * later setBounds and paint calls skip this step.
     */
    public void build() {
        this.gridLayout.build(gridAdapter);
        built = true;
    }

    /**
     * With measure true nothing is drawn and only the height is returned; with print true the
     * scaled print fonts and spacings are used. The result is the cell's content height: one
     * estimated line for single-line text, or the sum of the wrapped lines.
     */
    private int drawCell(Graphics g, ReportGridRow row, ReportGridCell cell, boolean print, boolean measure) {
        g.setColor(ReportCommonDraw.SCREEN_COLOR);
        // Draw border
        if (!measure) {
            // Each border is drawn once for every offset in the ReportCommonDraw line index range,
            // shifted by that offset, so the range sets the line's thickness. Right and bottom
            // borders lie at x+width and y+height, where the next cell's left or top border also
            // falls.
            for (int i = ReportCommonDraw.getLineLowIndex(false); i <= ReportCommonDraw.getLineHighIndex(false); i++) {
                if (cell.isBorderLeft()) {
                    g.drawLine(cell.drawRect.x + i, cell.drawRect.y, cell.drawRect.x + i, cell.drawRect.y + cell.drawRect.height);
                }
                if (cell.isBorderRight()) {
                    g.drawLine(cell.drawRect.width + cell.drawRect.x + i, cell.drawRect.y, cell.drawRect.x + cell.drawRect.width + i, cell.drawRect.y + cell.drawRect.height);
                }
                if (cell.isBorderTop()) {
                    g.drawLine(cell.drawRect.x, cell.drawRect.y + i, cell.drawRect.x + cell.drawRect.width, cell.drawRect.y + i);
                }
                if (cell.isBorderBottom()) {
                    g.drawLine(cell.drawRect.x, cell.drawRect.y + cell.drawRect.height + i, cell.drawRect.x + cell.drawRect.width, cell.drawRect.y + cell.drawRect.height + i);
                }
            }
        }
        // Установим шрифт
        Font font = ReportCommonDraw.getFont(print, cell.isBold(), cell.isItalic(), cell.isMonospace());
        // The font has to be set here, before the metrics are taken and the text layouts are
        // built, because both read it from g.
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // Screen values are fixed pixels: a baseline of 13 inside a 17-pixel line, and a 3-pixel
        // indent; for print the same numbers go through Report.getPrintScale.
        int baseline = (print ? Report.getPrintScale(13) : 13);
        int estLineHeight = (print ? Report.getPrintScale(17) : 17);
        int indent = (print ? Report.getPrintScale(3) : 3);
        String text = cell.getText();
        Graphics2D gd = ((Graphics2D) g);

        int h;
        // Non-wrapping alignments, null text and empty text all take the single-line path; an
        // empty text with a word-break alignment matches no case below, so nothing is drawn, but
        // it still takes one line height.
        if (!cell.getTextAlignment().isBreaking() || text == null || text.length() <= 0) {
            // Text in single line
            h = estLineHeight;
            if (!measure && text != null) {
                switch (cell.getTextAlignment()) {
                    case LeftSingleLine:
                        g.drawString(text, cell.drawRect.x + indent, cell.drawRect.y + baseline);
                        break;
                    case CenterSingleLine:
                        // Centering subtracts half the text width from the middle of the cell.
                        g.drawString(text, cell.drawRect.x + cell.drawRect.width / 2 - fm.stringWidth(text) / 2, cell.drawRect.y + baseline);
                        break;
                    case RightSingleLine:
                        g.drawString(text, cell.drawRect.x + cell.drawRect.width - fm.stringWidth(text) - indent, cell.drawRect.y + baseline);
                        break;
                }
            }
        } else {
            // Text in multiple lines
            h = 0;
            FontRenderContext frc = gd.getFontRenderContext();
            AttributedString as = new AttributedString(text);
            as.addAttribute(TextAttribute.FONT, g.getFont());
            // A line break iterator is used here, so lines wrap between words.
            BreakIterator wordInstance = BreakIterator.getLineInstance();

            {
                LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), wordInstance, frc);
                float wrappingWidth = cell.drawRect.width - 1;
                while (lbm.getPosition() < text.length()) {
                    TextLayout layout = lbm.nextLayout(wrappingWidth);
                    // Each line adds its ascent to h before drawing, so h is that line's baseline,
                    // and adds its descent plus leading afterwards; the compound assignment
                    // truncates to int, e.g. ascent 12.4, descent 3.1 and leading 0.5 give 12 and
                    // then 15.
                    h += (int) layout.getAscent();
                    if (!measure) {
                        switch (cell.getTextAlignment()) {
                            case LeftWordBreak:
                                layout.draw(gd, cell.drawRect.x + indent, cell.drawRect.y + h);
                                break;
                            case CenterWordBreak:
                                // Centered and right-aligned lines are placed using the visual
                                // bounds of the laid-out line, not its advance width.
                                layout.draw(gd, cell.drawRect.x + (cell.drawRect.width - (int) layout.getBounds().getWidth()) / 2, cell.drawRect.y + h);
                                break;
                            case RightWordBreak:
                                layout.draw(gd, cell.drawRect.x + cell.drawRect.width - (int) layout.getBounds().getWidth() - indent, cell.drawRect.y + h);
                                break;
                        }
                    }
                    h += (layout.getDescent() + layout.getLeading());
                }
            }
        }
        return h;
    }

}
