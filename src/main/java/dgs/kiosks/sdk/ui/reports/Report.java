/*
 * Serves as a design surface that draws a paper strip with rulers and an optional grid, accepts
 * only ReportBand children laid out by ReportLayout, and renders them into an image for printing.
 * Screen pixels are DISPLAY_MTPL times print dots, and getPrintScale converts back when children
 * render. reportDpi and reportWidth together fix ptsPMm, the printable width in dots and the
 * on-screen paper width through updateSize. printReport runs beforePrint, builds the image, sends
 * it to a screen window, a JPOS printer or a Java print service chosen by the printer name, and
 * passes the outcome to the static image logger.
 */
package dgs.kiosks.sdk.ui.reports;

import dgs.jposprint.services.JPOSPrintError;
import dgs.jposprint.services.JPOSPrintResultListener;
import dgs.jposprint.services.JPOSPrinters;

import eu.prideno.common.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.swing.JComponent;

public class Report extends JComponent {

    /**
     * Width in screen pixels of the ruler strips on the top and left; the paper starts at this
     * offset on both axes.
     */
    public static final int MARGIN=32;
    /**
     * Screen pixels per print dot: at 0.5 the paper is shown at half its printed pixel size.
     */
    public static final float DISPLAY_MTPL = 0.5f;
    public static final float CM_PER_INCH = 2.54f;
    public static final float INCHES_PER_CM = 1 / CM_PER_INCH;
    public enum DisplayUnit {Inch, Cm, Pixel};

    Long associatedTransactionId;
    Long associatedServiceId;

    protected void beforePrint() {

    }

    public Long getAssociatedTransactionId() {
        return associatedTransactionId;
    }

    public void setAssociatedTransactionId(Long associatedTransactionId) {
        this.associatedTransactionId = associatedTransactionId;
    }

    public Long getAssociatedServiceId() {
        return associatedServiceId;
    }

    public void setAssociatedServiceId(Long associatedServiceId) {
        this.associatedServiceId = associatedServiceId;
    }

    DisplayUnit displayUnit;

    float reportDpi;

    float reportWidth;

    /**
     * Width of the rendered image in print dots: the paper width minus both non-printable strips.
     */
    int printableAreaPixels;

    boolean showGrid=true;

    /**
     * Unprinted edges in print dots, subtracted from the paper width and drawn as guide lines on
     * screen.
     */
    int leftNonPrintableArea = 16,  rightNonPrintableArea = 16;

    float ptsPMm;


    public float getPtsPMm() {
        return ptsPMm;
    }

    /**
     * Defaults to centimetre rulers at 203 dpi; layoutManager must be assigned before setLayout,
     * because setLayout installs that field.
     */
    public Report() {
        displayUnit = DisplayUnit.Cm;
        setReportDpi(203.0f);
        layoutManager = new ReportLayout(this);
        setLayout(layoutManager);
    }

    /**
     * Chains to the default constructor, so the layout exists before the given resolution and unit
     * are applied.
     */
    public Report(int reportDpi, DisplayUnit displayUnit) {
        this();
        setReportDpi(reportDpi);
        setDisplayUnit(displayUnit);
    }

    LayoutManager layoutManager;

    @Override
    public void setLayout(LayoutManager mgr) {
        // Ignores mgr and installs the stored ReportLayout, so callers cannot replace the layout.
        super.setLayout(layoutManager);
    }

    @Override
    public Component add(Component comp) {
        // Only bands may be added through this overload; anything else raises ReportError.
        if ( !(comp instanceof ReportBand) ) throw new ReportError("Only band components are accepted on the report page");

        return super.add(comp);
    }

    /**
     * Builds a gray with equal red, green and blue, from 0.0 black to 1.0 white.
     */
    private static Color getIntencity(double i) {
        return new Color((float)i, (float)i, (float)i);
    }

    private static Color
        clRulerBck = getIntencity(0.3),
        clRulerUnit = getIntencity(0.5),
        clRulerLine = getIntencity(0.5),
        clPaper = getIntencity(1.0),
        clGridBig = getIntencity(0.94),
        clGridPrintables = getIntencity(0.4),
        clGridSmall = getIntencity(0.97);

    private static Font ftRuler= new Font("Dialog", Font.PLAIN, 10);

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(clRulerBck);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(clPaper);
        int pw = getPaperWidthPix();
        int ax= MARGIN;
        int ay= MARGIN;
        int bx=ax+pw;
        // The paper runs from the top margin to the bottom of the component.
        g.fillRect(ax, ay, pw, getHeight()-ay);


        g.setColor(clRulerLine);
        g.drawLine(ax, ay, getWidth(), ay);
        g.drawLine(ax, ay, ax, getHeight());

        g.setColor(clRulerUnit);

        int intU = -1;

        g.setFont(ftRuler);
        FontMetrics fm = g.getFontMetrics();

        g.drawString(displayUnit.name(), 2, 16);
        // The loop covers the longer side so the same offset n drives both the top and the left
        // ruler.
        int nMax = getWidth();
        if ( getHeight() > nMax ) nMax = getHeight();

        for (int n = MARGIN; n< nMax; n++) {
            float u = n-MARGIN;
            // u is the offset in tenths of the display unit: screen pixels are divided by
            // DISPLAY_MTPL to get dots, then by dpi to get inches, then scaled. At 203 dpi in Cm
            // one millimetre is about 4 screen pixels, so a labelled centimetre comes about every
            // 40 pixels; Pixel mode counts tens of screen pixels.
            switch(displayUnit) {
                case Cm:u=u/reportDpi * CM_PER_INCH / DISPLAY_MTPL * 10; break;
                case Inch:u=u/reportDpi / DISPLAY_MTPL * 10;break;
                case Pixel:u/=10;break;
                default:;break;
            }
            int lastIntU = intU;
            intU = (int)u;
            // A tick is drawn only when the truncated unit changes, so each tenth gets one tick
            // however many pixels it spans.
            if ( lastIntU != intU ) {
                // DRAW UNIT!
                g.setColor(clRulerUnit);

                // Every tenth step is a whole unit: a long tick with its number on both rulers,
                // the left labels right-aligned at x 20.
                if ( (intU % 10)==0 ) {
                    String td = String.valueOf(intU/10);
                    if ( n < getWidth() ) {
                        g.drawLine(n, ay-8, n, ay-1);
                        g.drawString(td, n-fm.stringWidth(td)/2, 16);
                    }
                    if ( n < getHeight() ) {
                        g.drawLine(ay-8, n, ax-1, n);
                        g.drawString(td, 20-fm.stringWidth(td), n+ftRuler.getSize()/2-1);
                    }
                    g.setColor(clGridBig);
                }
                else {
                    // Short ticks and the light grid appear only with showGrid on; the color set
                    // in each branch is the one the grid line below uses.
                    if ( showGrid ) {
                        if ( n < getWidth() ) g.drawLine(n, ay-3, n, ay-1);
                        if ( n < getHeight() ) g.drawLine(ax-3, n, ax-1, n);
                        g.setColor(clGridSmall);
                    }
                }
                // Vertical grid lines stop at the paper's right edge; horizontal ones span the
                // paper inside its border.
                if ( n > MARGIN && showGrid ) {
                    if ( n < getWidth() && n < pw+MARGIN ) g.drawLine(n, ay+1, n, getHeight());
                    if ( n < getHeight() ) g.drawLine(ax+1, n, bx-1, n);
                }
            }
        }

        g.setColor(clGridPrintables);
        // Marks the non-printable strips inside the paper edges, e.g. 16 dots become 8 screen
        // pixels.
        int leftNPA = ax+Math.round(leftNonPrintableArea*DISPLAY_MTPL);
        int rightNPA = bx-Math.round(rightNonPrintableArea*DISPLAY_MTPL);
        g.drawLine(leftNPA, ay, leftNPA, getHeight());
        g.drawLine(rightNPA, ay, rightNPA, getHeight());
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // width always constraint
        width=getPaperWidthPix() + MARGIN + 128;

        // Whatever width is requested, the component is sized to the paper plus the left margin
        // and 128 extra pixels; only the height comes from the caller.
        super.setBounds(x, y, width, height);
    }

    public float getReportDpi() {
        return reportDpi;
    }

    public void setReportDpi(float reportDpi) {
        this.reportDpi = reportDpi;
        updateSize();
        repaint();
    }

    private void updateSize() {
        // 8 dots per millimetre at 203 dpi, scaled linearly, so 300 dpi gives about 11.8.
        ptsPMm = reportDpi / 203.0f * 8.0f;
        // reportWidth is in centimetres: e.g. 8 cm at 203 dpi gives 640 dots, and removing 16 + 16
        // leaves 608 printable.
        printableAreaPixels = Math.round(ptsPMm*reportWidth*10)-leftNonPrintableArea-rightNonPrintableArea;
        // setSize reaches the overridden setBounds, which replaces the width passed here.
        setSize(getPaperWidthPix(), getHeight());
    }

    public DisplayUnit getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(DisplayUnit displayUnit) {
        this.displayUnit = displayUnit;
        repaint();
    }

    public float getReportWidth() {
        return reportWidth;
    }

    public void setReportWidth(float reportWidth) {
        this.reportWidth = reportWidth;
        updateSize();

        repaint();
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        repaint();
    }

    public int getLeftNonPrintableArea() {
        return leftNonPrintableArea;
    }

    public int getRightNonPrintableArea() {
        return rightNonPrintableArea;
    }

    /**
     * Receives the outcome of printReport; the printer job is null for screen and JPOS output, and
     * for JPOS errors the exception is null too.
     */
    public interface ReportPrintListener {
        void error(Report report, PrinterJob printerJob, Exception ex);
        void done(Report report, PrinterJob printerJob);
    }

    public int getPrintableAreaPixels() {
        return printableAreaPixels;
    }

    public int getPaperWidthPix() {
        // Converts the full paper width in dots to screen pixels, e.g. (608 + 32) × 0.5 = 320.
        return Math.round((printableAreaPixels+leftNonPrintableArea+rightNonPrintableArea)* DISPLAY_MTPL);
    }

    public BufferedImage prepareReportImage() {
        // The working canvas is the printable width and 100 cm tall in dots (7992 at 203 dpi),
        // filled white, with antialiasing off so shapes and text have hard edges.
        BufferedImage img = new BufferedImage(printableAreaPixels, Math.round(100*reportDpi / CM_PER_INCH), BufferedImage.TYPE_4BYTE_ABGR_PRE);
        Graphics2D imgg = img.createGraphics();
        imgg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        imgg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        imgg.setColor(Color.white);
        imgg.fillRect(0, 0, img.getWidth(), img.getHeight());

        int currentY=0;


        // ReportControl children print in component order, each receiving the Y where the previous
        // one ended and returning the next; their height is scaled from screen pixels to dots.
        for(int i=0; i<getComponentCount(); i++) {
            Component c = getComponent(i);
            if ( c instanceof ReportControl) {
                ReportControl rc = (ReportControl) c;
                currentY = rc.printToReport(this, imgg, 0, currentY, img.getWidth(), Report.getPrintScale(c.getHeight()));
            }
        }
        // Copies only the used rows, plus 10 spare, into the returned image.
        BufferedImage img2 = new BufferedImage(img.getWidth(), currentY+10, BufferedImage.TYPE_4BYTE_ABGR_PRE);
        Graphics2D img2g = img2.createGraphics();
        img2g.drawImage(img, 0, 0, null);
        return img2;
    }


    public interface ReportImageLogger {
        void logImage(Report report, String printer, BufferedImage image, boolean printedOut, Exception printError);
    }

    /**
     * Shared by all reports; while it is null, logImage does nothing.
     */
    static ReportImageLogger imageLogger;

    public static void setImageLogger(ReportImageLogger imageLogger) {
        Report.imageLogger = imageLogger;
    }

    private void logImage(String printer, BufferedImage image, boolean printedOut, Exception printError) {
        if ( imageLogger != null ) {
            imageLogger.logImage(this, printer, image, printedOut, printError);
        }
    }

    /**
     * Prints the prepared image as a single page.
     */
    private class ReportPrinter implements Printable {
        BufferedImage image;

        private ReportPrinter(BufferedImage image) {
            this.image = image;
        }

        @Override
        public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
            try {
                if (pageIndex > 0) return Printable.NO_SUCH_PAGE;
                Graphics2D g2d = (Graphics2D) g;
                // Replaces the page transform with identity so the image is drawn in device units
                // at the page origin.
                g2d.setTransform(new AffineTransform());
                g.drawImage(image, 0, 0, null);
                return Printable.PAGE_EXISTS;
            }
            catch(Exception ex) {
                Log.error(ex);
                // The cause is logged in full; the rethrown exception carries only a generic
                // message.
                throw new PrinterException("Error while printing...");
            }
        }

        ReportPrintListener listener;

        private void start(String prefferedPrinter, ReportPrintListener listener) {
            Log.info("Printing " + Report.this.getClass().getName() + " on "+(prefferedPrinter == null?"default system printer":"\""+prefferedPrinter+"\""));
            this.listener = listener;

            PrinterJob printerJob = null;

            try {
                printerJob = PrinterJob.getPrinterJob();

                // A named printer is matched case-insensitively against the installed print
                // services, first match wins; with no name the job keeps the system default.
                if ( prefferedPrinter != null && !prefferedPrinter.isEmpty() ) {
                    PrintService[] services = PrinterJob.lookupPrintServices();
                    PrintService service = null;
                    ArrayList<String> names = new ArrayList<>();

                    for(PrintService ps:services) {
                        String svcName = ps.getName();
                        names.add(svcName);
                        if ( svcName.equalsIgnoreCase(prefferedPrinter) ) {
                            service = ps;
                            break;
                        }
                    }

                    // An unknown name is thrown with all available printer names and lands in the
                    // catch below.
                    if ( service == null ) {
                        throw new RuntimeException("Printer " + prefferedPrinter + " was not found! Available printers: " + String.join(", ", names));
                    }
                    else {
                        printerJob.setPrintService(service);
                    }
                }


                PageFormat pageFormat = printerJob.defaultPage();
                Paper paper = pageFormat.getPaper();
                // The imageable area is widened to the whole sheet so the image can start at its
                // top-left corner.
                paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
                pageFormat.setPaper(paper);

                printerJob.setPrintable(this, pageFormat);
                printerJob.print();
                if ( listener != null ) listener.done(Report.this, printerJob);
                Log.info("printed");
            }
            catch(Exception ex) {
                Log.info("print error");
                Log.error(ex);
                // Errors are handed to the listener here and not rethrown, so printReport's own
                // catch does not see them.
                if ( listener != null ) listener.error(Report.this, printerJob, ex);
            }

        }
    }

    public void printReport(String prefferedPrinter, ReportPrintListener listener) {
        // Subclass hook run before the image is built, so it can adjust the bands first.
        beforePrint();
        boolean printedOut = false;
        BufferedImage image=null;
        Exception error = null;
        try {
            image = prepareReportImage();

            // "screen" in any letter case shows the image in a window instead of printing.
            if ( "screen".equalsIgnoreCase(prefferedPrinter) ) {
                ReportScreenOutputFrame.showReport(image, getClass().getSimpleName());
                if (listener != null) listener.done(Report.this, null);
            }
            else
            if ( prefferedPrinter != null && prefferedPrinter.startsWith("jpos:") ) {
                // A case-sensitive "jpos:" prefix is stripped, e.g. "jpos:Receipt" targets
                // "Receipt"; the stripped name is also what gets logged.
                prefferedPrinter = prefferedPrinter.substring(5);

                JPOSPrinters.getOrConnect(prefferedPrinter).print( getClass().getName(), image,
                    new JPOSPrintResultListener() {
                        @Override
                        public void printPresented() {
                            Log.info("Report presented for "+Report.this.getName());
                        }

                        @Override
                        public void printError(JPOSPrintError errorType) {
                            Log.error("Report error " + errorType + " for "+Report.this.getName());
                            // The listener gets neither a printer job nor an exception here; only
                            // the log line carries errorType.
                            if (listener != null) listener.error(Report.this, null, null);
                        }

                        @Override
                        public void printDone() {
                            Log.info("Report printing done for "+Report.this.getClass().getSimpleName());
                            if (listener != null) listener.done(Report.this, null);
                        }
                    }
                );
            }
            else {
                // Any other value, null included, goes to the Java print service path.
                ReportPrinter reportPrinter = new ReportPrinter(image);
                reportPrinter.start(prefferedPrinter, listener);
            }

            // Set once the chosen output call returns without throwing; it does not reflect later
            // JPOS callbacks or errors already handled inside ReportPrinter.
            printedOut = true;
        }
        catch(Exception ex) {
            error = ex;
            if (listener != null) listener.error(Report.this, null, ex);
        }
        // Logged in every case, with a null image if preparation failed.
        logImage(prefferedPrinter, image, printedOut, error);
    }

    /**
     * Screen pixels to print dots, e.g. 25 gives 50 and 7 gives 14.
     */
    public static int getPrintScale(int screenPoint) {
        return Math.round(screenPoint / DISPLAY_MTPL);
    }


}
