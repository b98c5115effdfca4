/*
 * Renders and prints reports without a window. It samples DemoReport's image at known pixels to
 * check its layout at print scale. It checks that printing to a jpos receipt target writes a PNG
 * and calls the static image logger. It also checks that failures reach the print listener. The
 * logger is static, so it is cleared after each test. listener turns each print outcome into a
 * CompletableFuture, so a test can wait for the result with a timeout.
 */
package dgs.kiosks.sdk.ui.reports;

import static org.junit.jupiter.api.Assertions.*;

import dgs.kiosks.sdk.paystation.reports.DemoReport;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

    @AfterEach
    void noLogger() {
        Report.setImageLogger(null);
    }

    /**
     * Reads the pixel's low (blue) byte, which equals the grey level for the grey, black and white
     * pixels sampled here.
     */
    static int gray(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xff;
    }

    /**
     * True when any pixel in the half-open box x0..x1, y0..y1 is darker than 100; used to detect
     * text without depending on glyph shapes.
     */
    static boolean anyDark(BufferedImage img, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (gray(img, x, y) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void demoReportDrawsItsControlsAtPrintScale() {
        BufferedImage img = new DemoReport().prepareReportImage();
        // 7.6 cm at 203 dpi less both non-printable strips; bands 90 and 70 screen px, 8 grid
        // rows of 34 print px, 10 px slack.
        assertEquals(576, img.getWidth());
        // Each screen px becomes two print px, so 90 becomes 180 and 70 becomes 140, for a total
        // of 180 + 272 + 140 + 10 = 602.
        assertEquals(180 + 8 * 34 + 140 + 10, img.getHeight());
        // image at screen (40,10) 64x60 -> print (0,20) 128x120
        assertEquals(192, gray(img, 0, 20));
        // The image covers x 0..127 and y 20..139, so its last pixel is grey, and x 129 is already
        // white background.
        assertEquals(192, gray(img, 127, 139));
        assertEquals(255, gray(img, 129, 80));
        // left label at print (140,20), right-aligned label at (140,60) 420 wide
        assertTrue(anyDark(img, 140, 20, 220, 52));
        assertTrue(anyDark(img, 480, 60, 560, 92));
        // The right-aligned label leaves the left part of its 420 px box blank.
        assertFalse(anyDark(img, 140, 60, 460, 92));
        // rectangle at print (0,160) 560x20, 2 px outline
        assertEquals(0, gray(img, 280, 160));
        assertEquals(0, gray(img, 280, 161));
        // With a 2 px outline, rows 160 and 161 are black and row 170 inside is white; x 559 is
        // the last column of the 560 px width.
        assertEquals(255, gray(img, 280, 170));
        assertEquals(0, gray(img, 559, 170));
        // grid from y 180: top border and the line below the first row
        assertEquals(0, gray(img, 300, 180));
        // Grid lines are 34 px apart: 180 + 34 = 214.
        assertEquals(0, gray(img, 300, 214));
        assertTrue(anyDark(img, 200, 185, 400, 210));
        // last band: rectangle then the centred label
        assertEquals(0, gray(img, 280, 452 + 20));
        assertTrue(anyDark(img, 200, 532, 380, 564));
        // The centred label leaves the band's left strip blank.
        assertFalse(anyDark(img, 0, 532, 150, 564));
    }

    @Test
    void jposPrintWritesPngAndLogsImage(@TempDir Path dir) throws Exception {
        // Receipt output goes to the JUnit temp dir through this system property, so the written
        // PNG can be found and read back.
        System.setProperty("jpos.printer.Receipt.dir", dir.toString());
        List<Object[]> logged = new ArrayList<>();
        // Records the printer name, the image and the printed-out flag for the checks below.
        Report.setImageLogger((report, printer, image, printedOut, error) -> logged.add(new Object[]{printer, image, printedOut}));
        CompletableFuture<Report> done = new CompletableFuture<>();

        new DemoReport().printReport("jpos:Receipt", listener(done));

        assertTrue(done.get(10, TimeUnit.SECONDS) instanceof DemoReport);
        assertEquals(1, logged.size());
        // The logger gets the name without the "jpos:" prefix, and the PNG written has the same
        // size as the logged image.
        assertEquals("Receipt", logged.get(0)[0]);
        assertEquals(true, logged.get(0)[2]);
        BufferedImage image = (BufferedImage) logged.get(0)[1];
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(DemoReport.class.getName()));
        BufferedImage printed = ImageIO.read(files[0]);
        assertEquals(image.getWidth(), printed.getWidth());
        assertEquals(image.getHeight(), printed.getHeight());
    }

    @Test
    void printFailuresReachTheListener() throws Exception {
        CompletableFuture<Report> unconfigured = new CompletableFuture<>();
        // These tests set a directory only for Receipt, and "jpos:NotSet" must fail. An unknown
        // plain printer name fails with a "was not found" message, which get wraps as the cause.
        new DemoReport().printReport("jpos:NotSet", listener(unconfigured));
        assertThrows(Exception.class, () -> unconfigured.get(10, TimeUnit.SECONDS));

        CompletableFuture<Report> unknown = new CompletableFuture<>();
        new DemoReport().printReport("No such printer", listener(unknown));
        Exception ex = assertThrows(Exception.class, () -> unknown.get(10, TimeUnit.SECONDS));
        assertTrue(ex.getCause().getMessage().contains("was not found"));

        // Adding a plain Swing label straight to a report is rejected.
        assertThrows(ReportError.class, () -> new Report().add(new JLabel()));

        // a report whose width was never set has no image to print
        CompletableFuture<Report> noWidth = new CompletableFuture<>();
        new Report().printReport("jpos:Receipt", listener(noWidth));
        // This is checked without waiting, so this failure is reported before printReport returns.
        assertTrue(noWidth.isCompletedExceptionally());
    }

    @Test
    void autoHeightBandLeavesHiddenControlsOut() {
        Report report = new Report();
        report.setReportWidth(8);
        ReportAutoHeightBand band = new ReportAutoHeightBand();
        report.add(band);
        ReportRectangle shown = new ReportRectangle();
        ReportRectangle hidden = new ReportRectangle();
        band.add(shown);
        band.add(hidden);
        shown.setBounds(Report.MARGIN + 10, 20, 50, 10);
        hidden.setBounds(Report.MARGIN + 10, 30, 50, 10);
        // The hidden rectangle lies lower, ending at y 40, and must not count toward the band's
        // height.
        hidden.setVisible(false);
        // the shown rectangle alone: 20 print px and 10 px slack
        assertEquals(30, report.prepareReportImage().getHeight());
    }

    /**
     * Completes the future with the report on done, and exceptionally on error. A generic
     * exception is used when none is given, so an error never completes the future normally.
     */
    static Report.ReportPrintListener listener(CompletableFuture<Report> result) {
        return new Report.ReportPrintListener() {
            @Override
            public void error(Report report, PrinterJob printerJob, Exception ex) {
                result.completeExceptionally(ex != null ? ex : new Exception("print error"));
            }

            @Override
            public void done(Report report, PrinterJob printerJob) {
                result.complete(report);
            }
        };
    }
}
