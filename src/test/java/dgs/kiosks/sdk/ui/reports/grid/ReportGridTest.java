/*
 * Builds ReportGrid content through a ReportGridListener and checks the rows it creates, the row
 * indexes counted within each part, and the styling applied in drawCell. It also checks the layout
 * that printToReport draws on an image. build runs the build callbacks once. printToReport then
 * calls drawCell while measuring and again while drawing each cell, and returns the y where the
 * grid ends.
 */
package dgs.kiosks.sdk.ui.reports.grid;

import static org.junit.jupiter.api.Assertions.*;

import dgs.kiosks.sdk.ui.reports.Report;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportGridTest {

    @Test
    void listenerBuildsPartsAndStylesEachCell() {
        List<Boolean> added = new ArrayList<>();
        List<String> drawn = new ArrayList<>();
        // The counter is held in an array so the anonymous listener can increment it.
        int[] builds = {0};
        ReportGrid grid = new ReportGrid();
        grid.setGridListener(new ReportGridListener() {
            @Override
            public void onBuildHeader(ReportGridLayout layout) {
                builds[0]++;
                layout.addRow().addCell(1, "Head").addCell(1, null);
            }

            @Override
            public void onBuildData(ReportGridLayout layout) {
                // addKeyValue adds no row for an empty or null value and returns false; it returns
                // true when it adds the row.
                added.add(layout.addKeyValue("Empty", ""));
                added.add(layout.addKeyValue("Null", null));
                added.add(layout.addKeyValue("Name", "Jan"));
                // The key can depend on the value: ten characters give "NIP".
                added.add(layout.addKeyValue(v -> v.length() == 10 ? "NIP" : "PESEL", "1234567890"));
                layout.addLine("Line");
                layout.addSpacer();
            }

            @Override
            public void onBuildFooter(ReportGridLayout layout) {
                layout.addRow().addCell(1, "Foot");
            }

            @Override
            public void drawCell(ReportGridCell cell) {
                drawn.add(cell.getDocumentPart() + ":" + cell.getGridRow().getRowIndex() + ":" + cell.getText());
                cell.setBorder(cell.getDocumentPart() == ReportDocumentPart.Header);
            }
        });
        grid.build();
        // built once: neither setBounds nor a paint runs the listener again
        grid.setBounds(0, 0, 200, 50);
        BufferedImage screen = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        grid.paint(screen.createGraphics());
        assertEquals(1, builds[0]);

        assertEquals(List.of(false, false, true, true), added);
        List<ReportGridRow> rows = grid.gridLayout.rows;
        // The six rows are header, Name, NIP, Line, spacer and footer; the empty and null pairs
        // added none.
        assertEquals(6, rows.size());
        assertEquals("NIP", rows.get(2).cells.get(0).getText());
        assertEquals(ReportDocumentPart.Data, rows.get(4).cells.get(0).getDocumentPart());
        assertEquals(3, rows.get(4).getRowIndex());
        assertEquals(0, rows.get(5).getRowIndex());

        BufferedImage img = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.fillRect(0, 0, 400, 600);
        // Clearing drawn first means the count below covers only the calls made by printToReport.
        drawn.clear();
        int end = grid.printToReport(new Report(), g, 0, 10, 400, 0);
        // every cell of every row is styled twice (measure and draw)
        assertEquals(2 * 9, drawn.size());
        assertTrue(drawn.contains("Data:1:NIP"));
        assertTrue(drawn.contains("Footer:0:Foot"));
        // three single-line rows of 34 px and three wrapped rows of one line
        assertTrue(end > 10 + 3 * 34 + 3 * 20 && end < 10 + 6 * 34, "end " + end);
        // the header has borders, the data rows none
        assertEquals(0, img.getRGB(100, 10) & 0xff);
        // x 0 at y 20 lies on the header's left border.
        assertEquals(0, img.getRGB(0, 20) & 0xff);
        // The second row starts at 10 + 34 = 44; five px into it, x 0 is still white because data
        // rows have no border.
        assertEquals(255, img.getRGB(0, 10 + 34 + 5) & 0xff);
    }

    @Test
    void cellsShareTheRowAndWrapBetweenWords() {
        ReportGrid grid = new ReportGrid();
        grid.setGridListener(new ReportGridAdapter() {
            @Override
            public void onBuildData(ReportGridLayout layout) {
                layout.addRow().addCell(1, "a").addCell(1, "b").addCell(1, "c");
            }

            @Override
            public void drawCell(ReportGridCell cell) {
                // The middle cell's text is nulled in drawCell, and the assertions below show that
                // its width stays the same.
                cell.setText(cell.getCellIndex() == 1 ? null : cell.getText());
            }
        });
        grid.build();
        Graphics2D g = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
        grid.printToReport(new Report(), g, 0, 0, 302, 0);
        List<ReportGridCell> cells = grid.gridLayout.rows.get(0).cells;
        // 302 px shared by three weight-1 cells gives each 100 px, at x 0, 100 and 200.
        assertEquals(List.of(0, 100, 200), cells.stream().map(c -> c.drawRect.x).toList());
        assertEquals(List.of(100, 100, 100), cells.stream().map(c -> c.drawRect.width).toList());

        // one word per line, not a line cut inside "bbbbbb"
        ReportGridCell cell = grid.gridLayout.addRow().addCell(1, "aaaaaa").cells.get(0);
        cell.setTextAlignment(ReportCellTextAlignment.LeftWordBreak);
        // The width fits "aaaaaa bbbbb" but not "aaaaaa bbbbbb", so word breaking moves "bbbbbb"
        // whole to the next line.
        int width = g.getFontMetrics().stringWidth("aaaaaa bbbbb");
        int oneLine = cell.getTextHeight(g, width, 17);
        cell.setText("aaaaaa bbbbbb cccccc");
        assertEquals(3 * oneLine, cell.getTextHeight(g, width, 17));
    }
}
