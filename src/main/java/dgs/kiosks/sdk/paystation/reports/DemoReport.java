/*
 * Sample report with fixed content that shows how a grid listener works. Its header and footer
 * each have two rows, the data has four rows, and drawCell styles cells by document part, row
 * index and cell index. Running main builds the report and passes "screen" to printReport.
 */
package dgs.kiosks.sdk.paystation.reports;

import dgs.kiosks.sdk.paystation.basis.PreBaseReport;
import dgs.kiosks.sdk.ui.reports.ReportAutoHeightBand;
import dgs.kiosks.sdk.ui.reports.ReportImage;
import dgs.kiosks.sdk.ui.reports.ReportLabel;
import dgs.kiosks.sdk.ui.reports.ReportRectangle;
import dgs.kiosks.sdk.ui.reports.ReportStaticBand;
import dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment;
import dgs.kiosks.sdk.ui.reports.grid.ReportDocumentPart;
import dgs.kiosks.sdk.ui.reports.grid.ReportGrid;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridAdapter;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridCell;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridLayout;

import javax.swing.ImageIcon;

public class DemoReport extends PreBaseReport {

    /**
     * initComponents must run first so that reportGrid1 exists before the listener is attached;
     * build() then calls the listener to lay out the grid.
     */
    public DemoReport() {

        initComponents();

        reportGrid1.setGridListener(new ReportGridAdapter() {

            @Override
            public void onBuildHeader(ReportGridLayout layout) {
                // The header uses two rows per record: id, name and a spacer, then an empty cell
                // followed by VAT and price.
                layout.addRow().
                        addCell(100, "Id").
                        addCell(700, "Name").
                        addCell(50, "");

                layout.addRow().
                        addCell(200, "").
                        addCell(300, "Vat").
                        addCell(300, "Price");

            }

            @Override
            public void onBuildData(ReportGridLayout layout) {
                // The first data row has a single 700-wide cell, unlike the three-cell row used
                // for the second record.
                layout.addRow().
                        addCell(700, "PLNN NNNN NNNN NNNN NNNN NNNN NNNN");

                layout.addRow().
                        addCell(200, "").
                        addCell(300, "20%").
                        addCell(300, "  100.00");

                layout.addRow().
                        addCell(100, "#2").
                        addCell(700, "Date record 2 dsf asd sdfa").
                        addCell(50, "");

                layout.addRow().
                        addCell(200, "").
                        addCell(300, "20%").
                        addCell(300, "  1230.00");

            }

            @Override
            public void onBuildFooter(ReportGridLayout layout) {
                layout.addRow().
                        addCell(100, " ").
                        addCell(700, "SUM").
                        addCell(50, "");

                layout.addRow().
                        addCell(200, "").
                        addCell(300, "20%").
                        addCell(300, "  1230.00");

            }

            @Override
            public void drawCell(ReportGridCell cell) {
                // The rules are applied in order, so a later rule overrides an earlier one for the
                // same cell. Header cells are bold and centered; footer cells are bold and
                // right-aligned.
                if (cell.getDocumentPart() == ReportDocumentPart.Header) {
                    cell.setBold(true);
                    cell.setTextAlignment(ReportCellTextAlignment.CenterSingleLine);
                }
                if (cell.getDocumentPart() == ReportDocumentPart.Footer) {
                    cell.setBold(true);
                    cell.setTextAlignment(ReportCellTextAlignment.RightSingleLine);
                }
                // Footer cells from index 1 onward are monospaced.
                if (cell.getDocumentPart() == ReportDocumentPart.Footer && cell.getCellIndex() >= 1) {
                    cell.setMonospace(true);
                }
                // With rows counted from zero, odd rows are the second row of each two-row record.
                // Their leading cell is an empty spacer, so it gets no border.
                if (cell.getGridRow().getRowIndex() % 2 == 1 && cell.getCellIndex() == 0) {
                    cell.setBorder(false);
                }

                // Outside the header, cells from index 2 onward are monospaced and right-aligned;
                // in the footer this repeats what was already set.
                if (cell.getCellIndex() >= 2 && cell.getDocumentPart() != ReportDocumentPart.Header) {
                    cell.setMonospace(true);
                    cell.setTextAlignment(ReportCellTextAlignment.RightSingleLine);
                }

                // The footer's first cell holds only a space and is drawn without a border.
                if (cell.getCellIndex() == 0 && cell.getDocumentPart() == ReportDocumentPart.Footer) {
                    cell.setBorder(false);
                }
            }
        });
        reportGrid1.build();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        reportStaticBand1 = new ReportStaticBand();
        reportImage1 = new ReportImage();
        reportLabel1 = new ReportLabel();
        reportRectangle1 = new ReportRectangle();
        reportLabel3 = new ReportLabel();
        reportAutoHeightBand1 = new ReportAutoHeightBand();
        reportGrid1 = new ReportGrid();
        reportStaticBand2 = new ReportStaticBand();
        reportLabel2 = new ReportLabel();
        reportRectangle2 = new ReportRectangle();
        // The DPI and width are set before any band or component is added.
        setReportDpi(203.0F);
        setReportWidth(7.6F);
        setLayout(null);

        // The icon comes from a classpath resource, so it loads whatever the working directory is.
        reportImage1.setImage(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/print_48.png")));
        reportStaticBand1.add(reportImage1);
        reportImage1.setBounds(40, 10, 64, 60);

        reportLabel1.setAlignment(ReportCellTextAlignment.RightSingleLine);
        reportLabel1.setText("Test");
        reportStaticBand1.add(reportLabel1);
        reportLabel1.setBounds(110, 30, 210, 16);
        reportStaticBand1.add(reportRectangle1);
        reportRectangle1.setBounds(40, 80, 280, 10);

        reportLabel3.setText("Test");
        reportStaticBand1.add(reportLabel3);
        reportLabel3.setBounds(110, 10, 210, 16);

        add(reportStaticBand1);
        reportStaticBand1.setBounds(0, 30, 479, 90);

        // The grid sits inside the auto-height band, while the header and footer bands hold the
        // fixed labels and rectangles.
        reportAutoHeightBand1.add(reportGrid1);
        reportGrid1.setBounds(35, 20, 290, 86);

        add(reportAutoHeightBand1);
        reportAutoHeightBand1.setBounds(0, 140, 64, 120);

        reportLabel2.setAlignment(ReportCellTextAlignment.CenterSingleLine);
        reportLabel2.setBold(true);
        reportLabel2.setItalic(true);
        reportLabel2.setText("Dziękujemy!");
        reportStaticBand2.add(reportLabel2);
        reportLabel2.setBounds(40, 40, 280, 16);
        reportStaticBand2.add(reportRectangle2);
        reportRectangle2.setBounds(40, 10, 280, 10);

        add(reportStaticBand2);
        reportStaticBand2.setBounds(0, 270, 64, 70);

    }// </editor-fold>

    /**
     * Needs no database or Service state: all content is fixed, and the report is handed straight
     * to printReport with the "screen" target.
     */
    public static void main(String[] args) {

        DemoReport demoReport = new DemoReport();

        demoReport.printReport("screen", null);
    }

    // Variables declaration - do not modify
    private ReportAutoHeightBand reportAutoHeightBand1;
    private ReportGrid reportGrid1;
    private ReportImage reportImage1;
    private ReportLabel reportLabel1;
    private ReportLabel reportLabel2;
    private ReportLabel reportLabel3;
    private ReportRectangle reportRectangle1;
    private ReportRectangle reportRectangle2;
    private ReportStaticBand reportStaticBand1;
    private ReportStaticBand reportStaticBand2;
    // End of variables declaration//GEN-END:variables
}
