/*
 * Builds a printable report of how the cash in each container changed since an earlier snapshot,
 * and can also save it as a PNG image or as an XML file. The constructor first calls checkChanges,
 * which pairs every container's current count and sum with the former values looked up by
 * container id. It stores one Change per container and accumulates the totals. makeGrid then
 * installs a listener whose callbacks read those Changes and totals while grid.build() lays out
 * three rows per shown container and a footer with the totals. The header labels are filled from
 * DB properties and Service.
 */
package dgs.kiosks.sdk.paystation.reports;

import dgs.kiosks.sdk.paystation.basis.PreBaseReport;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.reports.ReportAutoHeightBand;
import dgs.kiosks.sdk.ui.reports.ReportImage;
import dgs.kiosks.sdk.ui.reports.ReportLabel;
import dgs.kiosks.sdk.ui.reports.ReportStaticBand;
import dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment;
import dgs.kiosks.sdk.ui.reports.grid.ReportDocumentPart;
import dgs.kiosks.sdk.ui.reports.grid.ReportGrid;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridAdapter;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridCell;
import dgs.kiosks.sdk.ui.reports.grid.ReportGridLayout;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.ImageUtils;
import eu.prideno.common.version.Version;
import eu.prideno.db.DB;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class CashReport extends PreBaseReport {

    /**
     * Used both as the printed title and as the XML Name element.
     */
    private final String operationName;
    /**
     * Set once by checkChanges: true if any container's count differs from its former count, or if
     * its id is in the forced set.
     */
    private boolean changed;
    /**
     * Ids of containers listed in the grid even when their sum did not change; null means none are
     * forced.
     */
    private Set<String> containersToForceReplace;

    /**
     * Puts one sign in front of the text of the value: if the text contains '-', every hyphen is
     * removed and a single '-' is put in front, otherwise '+' is added. For example, 12 gives
     * "+12", -40 gives "-40" and 0 gives "+0".
     */
    private String chgValue(Object value) {
        String valueStr = value.toString();
        if (valueStr.contains("-")) {
            return "-" + valueStr.replace("-", "");
        } else {
            return "+" + valueStr;
        }
    }

    /**
     * Must run after checkChanges, because build() invokes the listener callbacks, which read
     * changes and the three sums.
     */
    public void makeGrid() {

        grid.setGridListener(new ReportGridAdapter() {
            @Override
            public void onBuildHeader(ReportGridLayout layout) {

                // Three header rows mirror the three rows written per container: name and
                // denomination, then counts before/change/after, then values before/change/after.
                // Each row's widths add up to 320 (200+100+20, 10+100+100+100+10, 20+100+100+100),
                // so the columns line up.
                layout.addRow().
                        addCell(200, "Kontener").
                        addCell(100, "Nominał").
                        addCell(20, "");

                layout.addRow().
                        addCell(10, "").
                        addCell(100, "Ilość przed").
                        addCell(100, "Ilość zmiana").
                        addCell(100, "Ilość po").
                        addCell(10, "");

                layout.addRow().
                        addCell(20, "").
                        addCell(100, "Wartość przed").
                        addCell(100, "Wartość zm.").
                        addCell(100, "Wartość po");
            }

            @Override
            public void onBuildFooter(ReportGridLayout layout) {
                // Totals from checkChanges; each row is 20+120+180 = 320 wide, like the header and
                // data rows.
                layout.addRow().
                        addCell(20, "").
                        addCell(120, "Środki kiosku przed").
                        addCell(180, Formats.formatCurrency(sumBefore));

                layout.addRow().
                        addCell(20, "").
                        addCell(120, "Zmiana").
                        addCell(180, chgValue(Formats.formatCurrency(sumChange)));

                layout.addRow().
                        addCell(20, "").
                        addCell(120, "Środki kiosku po").
                        addCell(180, Formats.formatCurrency(sumAfter));

            }

            @Override
            public void onBuildData(ReportGridLayout layout) {
                for (Change c : changes) {
                    // A container is skipped when its former and new sums are equal, unless its id
                    // is forced. This test compares sums, while the changed flag compares counts,
                    // so the two can disagree.
                    if (c.formerSum == c.newSum && (containersToForceReplace == null || !containersToForceReplace.contains(c.cc.getCashContainerId()))) {
                        continue;
                    }

                    layout.addRow().
                            addCell(200, c.cc.getName()).
                            addCell(100, c.cc.getValue() == 0 ? "" : Formats.formatCurrency(c.cc.getValue())).
                            addCell(20, "");

                    layout.addRow().
                            addCell(10, "").
                            addCell(100, c.formerState + " szt.").
                            addCell(100, chgValue(c.newState - c.formerState) + " szt.").
                            addCell(100, c.newState + " szt.").
                            addCell(10, "");

                    layout.addRow().
                            addCell(20, "").
                            addCell(100, Formats.formatCurrency(c.formerSum)).
                            addCell(100, chgValue(Formats.formatCurrency((c.newSum - c.formerSum)))).
                            addCell(100, Formats.formatCurrency(c.newSum));

                }
            }

            @Override
            public void drawCell(ReportGridCell cell) {

                // Data cells and any cell with empty text are drawn without a border; the steps
                // below then add back selected top borders.
                if (cell.getDocumentPart() == ReportDocumentPart.Data || cell.getText().isEmpty()) {
                    cell.setBorder(false);
                }

                // Footer cells keep only a top rule. The amount cell (index 2) is monospaced and
                // right-aligned so the three totals line up.
                if (cell.getDocumentPart() == ReportDocumentPart.Footer) {
                    cell.setBorder(false);
                    cell.setBorderTop(true);
                    if (cell.getCellIndex() == 2) {
                        cell.setMonospace(true);
                        cell.setTextAlignment(ReportCellTextAlignment.RightSingleLine);
                    }
                }

                if (cell.getDocumentPart() == ReportDocumentPart.Data) {
                    // Each container adds three rows, so rows 0, 3, 6 and so on (counting data
                    // rows from zero) are the name rows. They are left-aligned with a top border
                    // that separates one container from the next. All other data rows are
                    // right-aligned.
                    if (cell.getGridRow().getRowIndex() % 3 == 0) {
                        cell.setTextAlignment(ReportCellTextAlignment.LeftSingleLine);
                        cell.setBorderTop(true);
                    } else {
                        cell.setTextAlignment(ReportCellTextAlignment.RightSingleLine);
                    }
                }

            }

        });

        grid.build();

    }

    /**
     * Reports the flag computed during construction; it does not recheck the containers.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Snapshot of one container: its count and sum before and after.
     */
    class Change {

        CashContainer cc;
        int formerState;
        int newState;
        int formerSum;
        int newSum;

    }

    /**
     * One entry per input container, in input order, including unchanged ones. The grid filters
     * them, while saveXmlToFile writes all of them.
     */
    ArrayList<Change> changes = new ArrayList<>();

    public CashReport(String operationName, List<CashContainer> cashContainers, Map<String, Integer> cashFormerCount, Map<String, Integer> cashFormerSum) {
        this(operationName, cashContainers, cashFormerCount, cashFormerSum, null);
    }

    /**
     * The forced set is stored in the field before makeGrid runs because onBuildData reads the
     * field, not the parameter. initComponents must come first because it creates every label and
     * the grid that are used below.
     */
    public CashReport(String operationName, List<CashContainer> cashContainers,
            Map<String, Integer> cashFormerCount, Map<String, Integer> cashFormerSum,
            Set<String> containersToForceReplace) {

        initComponents();

        // The logo is loaded from the relative file path gfx/logo-bw.png rather than from the
        // classpath.
        reportImage1.setImage(new ImageIcon(ImageUtils.loadFromFile("gfx/logo-bw.png")));

        this.containersToForceReplace = containersToForceReplace;
        checkChanges(changes, cashContainers, cashFormerCount, cashFormerSum, containersToForceReplace);

        this.operationName = operationName;

        makeGrid();

        // The placeholder texts set in initComponents are replaced here with the current time,
        // service, biller, terminal and user data.
        repTime.setText(DateTime.getDateTimeToString(false));
        repTran.setText("IdLs: "
                + Service.getCurrentServiceId());

        repDane1.setText(DB.getDB().getPropertyStr("config.wsBillerName"));
        repDane2.setText(DB.getDB().getPropertyStr("config.wsBillerStreet") + " " + DB.getDB().getPropertyStr("config.wsBillerBuildingNo"));
        repDane3.setText(DB.getDB().getPropertyStr("config.wsBillerPostalCode") + " " + DB.getDB().getPropertyStr("config.wsBillerCity"));

        // The terminal id property is joined to the application build with '-'.
        repTerminal.setText("IdPt: "
                + DB.getDB().getPropertyStr("config.wsTerminalId")
                + "-" + Version.BUILD);

        repTitle.setText(operationName);

        labUid.setText(Service.getUserId());
        labUser.setText(Service.getUserName());

    }

// <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        reportStaticBand1 = new ReportStaticBand();
        reportImage1 = new ReportImage();
        repDane1 = new ReportLabel();
        repDane2 = new ReportLabel();
        repDane3 = new ReportLabel();
        repTime = new ReportLabel();
        repTran = new ReportLabel();
        repTerminal = new ReportLabel();
        repTitle = new ReportLabel();
        reportAutoHeightBand1 = new ReportAutoHeightBand();
        grid = new ReportGrid();
        reportStaticBand2 = new ReportStaticBand();
        labUid = new ReportLabel();
        labUser = new ReportLabel();
        labRSR = new ReportLabel();
        setReportWidth(8.0F);
        setLayout(null);

        reportStaticBand1.add(reportImage1);
        reportImage1.setBounds(112, 0, 154, 49);

        repDane1.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repDane1.setBold(true);
        repDane1.setText("Dane 1");
        reportStaticBand1.add(repDane1);
        repDane1.setBounds(40, 50, 304, 16);

        repDane2.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repDane2.setText("Dane 2");
        reportStaticBand1.add(repDane2);
        repDane2.setBounds(40, 64, 304, 16);

        repDane3.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repDane3.setText("Dane 3");
        reportStaticBand1.add(repDane3);
        repDane3.setBounds(136, 80, 208, 16);

        repTime.setText("YYYY-MM-DD HH:MM:SS");
        reportStaticBand1.add(repTime);
        repTime.setBounds(40, 96, 176, 16);

        repTran.setText("SPId: 1");
        reportStaticBand1.add(repTran);
        repTran.setBounds(40, 80, 96, 16);

        repTerminal.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repTerminal.setText("Terminal");
        reportStaticBand1.add(repTerminal);
        repTerminal.setBounds(216, 96, 128, 16);

        repTitle.setAlignment(ReportCellTextAlignment.CenterSingleLine);
        repTitle.setBold(true);
        repTitle.setText("Raport operacji serwisowej");
        reportStaticBand1.add(repTitle);
        repTitle.setBounds(40, 120, 304, 16);

        add(reportStaticBand1);
        reportStaticBand1.setBounds(0, 32, 479, 144);

        reportAutoHeightBand1.add(grid);
        grid.setBounds(40, 8, 304, 16);

        add(reportAutoHeightBand1);
        reportAutoHeightBand1.setBounds(0, 176, 64, 184);

        labUid.setAlignment(ReportCellTextAlignment.RightSingleLine);
        labUid.setText("UID: 1234");
        reportStaticBand2.add(labUid);
        labUid.setBounds(208, 16, 136, 16);

        labUser.setText("John Smith");
        reportStaticBand2.add(labUser);
        labUser.setBounds(40, 16, 170, 16);

        labRSR.setAlignment(ReportCellTextAlignment.RightSingleLine);
        labRSR.setText("RSR: A62BE791");
        reportStaticBand2.add(labRSR);
        labRSR.setBounds(160, 32, 184, 16);

        add(reportStaticBand2);
        reportStaticBand2.setBounds(0, 280, 479, 60);

    }// </editor-fold>

    /**
     * Manual run: initialises the device config, takes containers 1–3 (so at least four must
     * exist) and shifts each container's count and sum by matching amounts. For example, +12
     * pieces adds 12 times the denomination. It then runs Reports.setup and Service.checkCash.
     */
    public static void main(String[] args) {
        try {

            DeviceDbConfig.initialise(DB.getDB());

            Service.pushCash();

            List<CashContainer> ccs = DeviceDbConfig.getInstance(true).getCashContainers();

            ccs.get(1).increaseState(12, 12 * ccs.get(1).getValue());
            ccs.get(2).increaseState(-40, -40 * ccs.get(2).getValue());
            ccs.get(3).increaseState(-10, -10 * ccs.get(3).getValue());

            Reports.setup();

            Service.checkCash("Testing!!!", null);

        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    /**
     * Renders the report through prepareReportImage and writes it in PNG format whatever extension
     * fileName has.
     */
    public void printToFile(String fileName) throws IOException {
        BufferedImage img = prepareReportImage();
        ImageIO.write(img, "png", new File(fileName));
    }

    /**
     * The same charset names the encoding in the XML declaration and encodes the bytes, so the two
     * always agree.
     */
    public static final java.nio.charset.Charset xmlCharset = Charset.forName("utf-8");

    // Escapes XML markup characters in text content; null is written as "null" like StringBuilder does
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each of the five XML markup characters becomes its entity and any other character is
            // copied, so "a<b & c" becomes "a&lt;b &amp; c".
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Builds the whole document in memory as one line (the indent spaces are kept but there are no
     * newlines) and then writes it, replacing any existing file. The operation name, user name,
     * container id and container name are escaped. The role, service id, time and numbers are
     * appended as they are.
     */
    public void saveXmlToFile(String fileName) throws FileNotFoundException, IOException {

        StringBuilder sb = new StringBuilder();
        // For UTF-8, displayName() yields "UTF-8", which is the name written in the declaration.
        sb.append("<?xml version=\"1.0\" encoding=\"").
                append(xmlCharset.displayName()).
                append("\"?>");

        sb.append("<Report>");

        //Report info
        sb.append("  <Info>");
        sb.append("    <Name>").append(escapeXml(operationName)).append("</Name>");
        sb.append("    <TemplateSource>").append(getClass().getCanonicalName()).append("</TemplateSource>");
        sb.append("    <UserRole>").append(Service.getRole().toString()).append("</UserRole>");
        sb.append("    <UserName>").append(escapeXml(Service.getUserName())).append("</UserName>");
        sb.append("    <ServiceId>").append(Service.getCurrentServiceId()).append("</ServiceId>");
        sb.append("    <GenTime>").append(DateTime.getDateTimeToString(true)).append("</GenTime>");
        sb.append("  </Info>");

        sb.append("  <CashChanges>");
        // Every Change is written, including containers the grid skips because their sum is
        // unchanged.
        for (int i = 0; i < changes.size(); i++) {
            sb.append("    <CashChange>");
            sb.append("       <ContainerId>").append(escapeXml(changes.get(i).cc.getCashContainerId())).append("</ContainerId>");
            sb.append("       <ContainerName>").append(escapeXml(changes.get(i).cc.getName())).append("</ContainerName>");
            sb.append("       <Value>").append(changes.get(i).cc.getValue()).append("</Value>");
            sb.append("       <FormerCount>").append(changes.get(i).formerState).append("</FormerCount>");
            sb.append("       <NewCount>").append(changes.get(i).newState).append("</NewCount>");
            sb.append("       <FormerSum>").append(changes.get(i).formerSum).append("</FormerSum>");
            sb.append("       <NewSum>").append(changes.get(i).newSum).append("</NewSum>");
            sb.append("    </CashChange>");
        }
        sb.append("  </CashChanges>");
        sb.append("</Report>");

        // try-with-resources closes the stream even if the write throws; the IOException still
        // propagates to the caller.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            fos.write(sb.toString().getBytes(xmlCharset));
        }
    }

    /**
     * Totals in the same units as the container sums; they are filled only by checkChanges and
     * read by the grid footer.
     */
    int sumBefore = 0;
    int sumAfter = 0;
    int sumChange = 0;

    /**
     * Every container id must be present in both maps; a missing key unboxes null and throws
     * NullPointerException. The count flag and the sums are computed over all containers, forced
     * or not.
     */
    private void checkChanges(ArrayList<Change> changes,
            List<CashContainer> cashContainers,
            Map<String, Integer> cashFormerCount,
            Map<String, Integer> cashFormerSum, Set<String> containersToForceReplace) {

        boolean anyChange = false;

        for (CashContainer cc : cashContainers) {

            int formerState = cashFormerCount.get(cc.getCashContainerId());
            int newState = cc.getCount();

            int formerSum = cashFormerSum.get(cc.getCashContainerId());
            int newSum = cc.getSum();

            // |= keeps the flag true once any container has differed or been forced.
            anyChange |= (formerState != newState) || (containersToForceReplace != null
                    && containersToForceReplace.contains(cc.getCashContainerId()));

            Change c = new Change();
            c.cc = cc;
            c.formerState = formerState;
            c.newState = newState;
            c.formerSum = formerSum;
            c.newSum = newSum;
            changes.add(c);
        }

        // Example: two containers with former sums 1000 and 500 and new sums 1600 and 500 give
        // sumBefore 1500 and sumAfter 2100.
        changes.forEach((change) -> {
            sumBefore += change.formerSum;
            sumAfter += change.newSum;
        });

        // The field starts at 0 and this method runs once per instance, so the result is sumAfter
        // minus sumBefore: 600 in the example above.
        sumChange += sumAfter - sumBefore;

        changed = anyChange;

    }

    // Variables declaration - do not modify
    private ReportGrid grid;
    private ReportLabel labRSR;
    private ReportLabel labUid;
    private ReportLabel labUser;
    private ReportLabel repDane1;
    private ReportLabel repDane2;
    private ReportLabel repDane3;
    private ReportLabel repTerminal;
    private ReportLabel repTime;
    private ReportLabel repTitle;
    private ReportLabel repTran;
    private ReportAutoHeightBand reportAutoHeightBand1;
    private ReportImage reportImage1;
    private ReportStaticBand reportStaticBand1;
    private ReportStaticBand reportStaticBand2;
    // End of variables declaration//GEN-END:variables
}
