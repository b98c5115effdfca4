/*
 * Holds one table cell: its share of the row width, its text, alignment, font style and four
 * border flags, plus links to the row, layout, grid and document part it belongs to. ReportGrid
 * writes the cell's pixel rectangle into drawRect each time it lays out the grid, and reads the
 * other fields when drawing. getTextHeight reports how tall the cell's wrapped text will be at a
 * given width.
 */
package dgs.kiosks.sdk.ui.reports.grid;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.text.BreakIterator;

public class ReportGridCell {

    /**
     * Relative units; ReportGrid.calculateSizes scales a row's cell widths together against the
     * row's total width.
     */
    int width;
    String text;
    /**
     * Has no default, and both getTextHeight and ReportGrid.drawCell call methods on it, so it has
     * to be set before the grid is measured or painted.
     */
    ReportCellTextAlignment textAlignment;
    boolean italic = false;
    boolean bold = false;
    boolean monospace = false;
    /**
     * All four borders are on until changed.
     */
    boolean borderTop = true;
    boolean borderLeft = true;
    boolean borderBottom = true;
    boolean borderRight = true;
    /**
     * Pixel rectangle that is overwritten on each layout pass; ReportGrid reads it to place
     * borders and text.
     */
    Rectangle drawRect = new Rectangle();

    int cellIndex;
    ReportDocumentPart documentPart;
    ReportGridRow gridRow;
    ReportGridLayout gridLayout;
    ReportGrid grid;

    public ReportGridCell(
            ReportDocumentPart documentPart,
            ReportGridRow gridRow,
            ReportGridLayout gridLayout,
            ReportGrid grid) {
        this.documentPart = documentPart;
        this.gridRow = gridRow;
        this.gridLayout = gridLayout;
        this.grid = grid;
    }

    public void setBorder(boolean border) {
        this.borderTop = border;
        this.borderLeft = border;
        this.borderBottom = border;
        this.borderRight = border;
    }

    /**
     * The arguments follow the left, top, right, bottom order.
     */
    public void setBorder(boolean borderLeft, boolean borderTop, boolean borderRight, boolean borderBottom) {
        this.borderTop = borderTop;
        this.borderLeft = borderLeft;
        this.borderBottom = borderBottom;
        this.borderRight = borderRight;
    }

    public boolean isBorderTop() {
        return borderTop;
    }

    public void setBorderTop(boolean borderTop) {
        this.borderTop = borderTop;
    }

    public boolean isBorderLeft() {
        return borderLeft;
    }

    public void setBorderLeft(boolean borderLeft) {
        this.borderLeft = borderLeft;
    }

    public boolean isBorderBottom() {
        return borderBottom;
    }

    public void setBorderBottom(boolean borderBottom) {
        this.borderBottom = borderBottom;
    }

    public boolean isBorderRight() {
        return borderRight;
    }

    public void setBorderRight(boolean borderRight) {
        this.borderRight = borderRight;
    }

    public ReportGrid getGrid() {
        return grid;
    }

    public void setGrid(ReportGrid grid) {
        this.grid = grid;
    }

    public ReportGridRow getGridRow() {
        return gridRow;
    }

    public ReportGridLayout getGridLayout() {
        return gridLayout;
    }

    public ReportDocumentPart getDocumentPart() {
        return documentPart;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public ReportCellTextAlignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(ReportCellTextAlignment textAlignment) {
        this.textAlignment = textAlignment;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isMonospace() {
        return monospace;
    }

    public void setMonospace(boolean monospace) {
        this.monospace = monospace;
    }

    /**
     * Includes the row's own toString, so gridRow has to be set.
     */
    @Override
    public String toString() {
        return "GridCell{"
                + "text=" + text
                + ", cellIndex=" + cellIndex
                + ", gridRow=" + gridRow.toString()
                + '}';
    }

    /**
     * Returns defaultHeight for non-wrapping alignments and for null or empty text. Otherwise it
     * wraps the text between words at the given width and adds up each line's ascent, descent and
     * leading, measuring with whatever font g currently holds.
     */
    int getTextHeight(Graphics2D g, int width, int defaultHeight) {
        if (!textAlignment.isBreaking() || text == null || text.length() <= 0) {
            return defaultHeight;
        }
        FontRenderContext frc = g.getFontRenderContext();
        AttributedString as = new AttributedString(text);
        as.addAttribute(TextAttribute.FONT, g.getFont());
        BreakIterator wordInstance = BreakIterator.getLineInstance();

        LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), wordInstance, frc);
        float wrappingWidth = width;
        int h = 0;
        while (lbm.getPosition() < text.length()) {
            TextLayout layout = lbm.nextLayout(wrappingWidth);
            // The sum is truncated once per line, e.g. 12.4 + 3.1 + 0.5 gives 16, so three such
            // lines give 48.
            h += (layout.getAscent() + layout.getDescent() + layout.getLeading());
        }
        return h;
    }
}
