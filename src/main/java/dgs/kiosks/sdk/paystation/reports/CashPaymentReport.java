/*
 * Builds and prints a payment confirmation receipt for cash or card payments, laid out as a report
 * with a header band, a data grid, a footer band and an optional text band. The constructor fills
 * every label from its arguments and from database properties read through db(). It then registers
 * a grid listener whose callbacks add the rows for the products or the client, add the settlement
 * footer and style each cell. reportGrid1.build() runs last, so it must follow the listener setup.
 * printCopy relabels the same instance as a copy before printing it again.
 */
package dgs.kiosks.sdk.paystation.reports;

import dgs.kiosks.sdk.KioskCommonConfig;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.kioskapp.KioskApplicationDatabaseSchema;
import dgs.kiosks.sdk.paystation.basis.PreBaseReport;
import dgs.kiosks.sdk.paystation.data.ClientDataDTO;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.OnlineTransactionResult;
import dgs.kiosks.sdk.paystation.data.PayModel;
import dgs.kiosks.sdk.paystation.data.ProductData;
import dgs.kiosks.sdk.paystation.data.ProductForm;
import dgs.kiosks.sdk.paystation.data.ProductParameter;
import dgs.kiosks.sdk.ui.reports.Report;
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

import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.XML;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.utils.ImageUtils;
import eu.prideno.common.version.Version;
import eu.prideno.db.DB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;

/**
 * <b>Report potwierdzenia wpłaty.</b><br>
 */
public class CashPaymentReport extends PreBaseReport {
    
    /**
     * Takes client data before the online result and a single product, and forwards them in the
     * main constructor's argument order.
     */
    @Deprecated
    public CashPaymentReport(long idLt, int cashToPay, int cashInput, int cashOutput, ClientDataDTO clientDataDTO, OnlineTransactionResult onlineTransactionResult, PayModel payModel, ProductData productData) {
        this(idLt, cashToPay, cashInput, cashOutput, onlineTransactionResult, payModel, clientDataDTO, productData);
    }

    /**
     * Tworzenie raportu.
     */
    public CashPaymentReport(long idLt, int cashToPay, int cashInput, int cashOutput, OnlineTransactionResult onlineTransactionResult, PayModel payModel, ClientDataDTO clientData, ProductData... productDataItems) {
        // Each label assignment below needs initComponents to have created the fields first, since
        // they are null until then.
        setAssociatedTransactionId(idLt);
        initComponents();
        loadGdprIfExists();
        // The original marker is set first and then cleared unless the printCopyCashReport
        // property is true, so receipts show it only when copies are configured.
        repOrigin.setText("O R Y G I N A \u0141");
        repTitle.setText("Potwierdzenie wp\u0142aty - got\u00f3wka");
        // The title defaults to the cash wording, and only PayModel.Card replaces it.
        if (payModel == PayModel.Card) {
            repTitle.setText("Potwierdzenie wp\u0142aty - karta");
        }
        if (
                !db().getPropertyBool("config.printCopyCashReport")
                ) {
            repOrigin.setText("");
        }
        loadLogo();
        // Keeps the first 16 characters. With the YYYY-MM-DD HH:MM:SS layout of the placeholder
        // text, this drops the seconds. A shorter string would throw.
        repTime.setText(DateTime.getDateTimeToString(false).substring(0, 16));
        repTran.setText("IdLt: " + idLt);
        repDane1.setText(getProperty("config.wsBillerName"));
        repDane2.setText(getProperty("config.wsBillerStreet") + " " + getProperty("config.wsBillerBuildingNo"));
        repDane3.setText(getProperty("config.wsBillerPostalCode") + " " + getProperty("config.wsBillerCity"));
        // Combines the highest PropertyChangeId with the first five characters of the kiosk
        // identity. An identity shorter than five characters makes substring throw.
        repStateProperty.setText("Db: " + db().executeQueryString("select max(PropertyChangeId) from PropertyChange") + "-" + KioskCommonConfig.getIdentityString().substring(0, 5));
        // With no online result, the hash and online labels keep their defaults from
        // initComponents and no result line is shown.
        if (onlineTransactionResult != null) {
            repHash.setText("Trx hash: " + onlineTransactionResult.getHash());
            repOnline.setText(onlineTransactionResult.isSuccess() ? "online" : "");
            // A failed online result empties the online label and prints the unsettled-transaction
            // notice.
            if (!onlineTransactionResult.isSuccess()) {
                repResult.setText("Transakcja nierozliczona");
            }
        }
        repTerminal.setText("IdPt: " + getProperty("config.wsTerminalId") + "-" + Version.BUILD);
        reportGrid1.setGridListener(new ReportGridAdapter() {
            @Override
            public void onBuildData(ReportGridLayout layout) {
                // Without products, only the constructor's clientData is listed and no amount rows
                // are added. With products, that argument is not used, and each product's own
                // client data is shown instead.
                if (productDataItems == null || productDataItems.length == 0) {
                    addClientData(layout, clientData);
                } else {
                    // Non-breaking-space rows act as separators: drawCell gives them a bottom
                    // border, so one comes before the first product and one after each product.
                    layout.addKeyValue("\u00a0", "\u00a0");
                    for (ProductData productData : productDataItems) {
                        // Null entries in the varargs array are skipped without a separator.
                        if (productData != null) {
                            layout.addKeyValue("Dane wpłacającego", productData.getCustomData());
                            layout.addKeyValue("Tytuł płatności", productData.getCustomTitle());
                            // When addKeyValue reports false for the custom account number, the
                            // product's iban parameter is tried under the same key.
                            if (!layout.addKeyValue("Numer rachunku", productData.getCustomNrb())) {
                                layout.addKeyValue("Numer rachunku", productData.getParameter("iban"));
                            }
                            addClientData(layout, productData.getClientData());
                            layout.addKeyValue("Uwagi", productData.getParameter("paymentTitle2"));
                            layout.addKeyValue("Nazwa firmy", productData.getParameter("companyName"));
                            layout.addKeyValue("Adres", productData.getParameter("companyAddress"));
                            layout.addKeyValue("Kwota pozycji", Formats.formatCurrency(productData.getFinalAmt()));
                            layout.addKeyValue("\u00a0", "\u00a0");
                        }
                    }
                    // The totals follow the products. They appear only in this branch, so a
                    // client-only receipt has no paid or change rows.
                    layout.addKeyValue("Kwota płatności", Formats.formatCurrency(cashToPay));
                    layout.addSpacer();
                    layout.addKeyValue("Wpłacono", Formats.formatCurrency(cashInput));
                    layout.addKeyValue("Reszta", Formats.formatCurrency(cashOutput));
                }
            }
    
            // A null client adds no rows. The address line is built only when a street is present,
            // with the building and flat numbers that are set, and keys with empty values are left
            // to addKeyValue.
            public void addClientData(ReportGridLayout layout, ClientDataDTO clientData) {
                if (clientData != null) {
                    String streetAddress = null;
                    if (clientData.getStreet() != null) {
                        streetAddress = clientData.getStreet() + (clientData.getBuildingNo() != null ? " " + clientData.getBuildingNo() : "")
                                + (clientData.getFlatNo() != null ? "/" + clientData.getFlatNo() : "");
                    }
    
                    layout.addKeyValue("Imi\u0119", clientData.getFirstName());
                    layout.addKeyValue("Nazwisko", clientData.getLastName());
                    layout.addKeyValue("Adres", streetAddress);
                    layout.addKeyValue("Kod pocztowy", clientData.getPostalCode());
                    layout.addKeyValue("Miejscowo\u015b\u0107", clientData.getCity());
                    // a 10-character identifier is a tax number, otherwise a personal id number
                    layout.addKeyValue(
                            key -> key.length() == 10 ? "NIP" : "PESEL",
                            clientData.getId()
                    );
                    layout.addKeyValue("Dokument", clientData.getDocument());
    
                    Integer originalAmt = clientData.getOriginalAmt();
                    if (originalAmt != null) {
                        layout.addKeyValue("Kwota dokumentu", Formats.formatCurrency(originalAmt));
                    }
                }
            }
            
            @Override
            public void onBuildFooter(ReportGridLayout layout) {
                layout.addRow();
                // Compares the amount due with the net amount kept (input minus change). Demo
                // values 1234, 1240, 6 give 1240 − 6 = 1234, which matches, so the receipt reads
                // paid in full.
                if (cashToPay == cashInput - cashOutput) {
                    layout.addLine("Opłacono w całości");
                } else if (cashToPay - cashInput + cashOutput > 0) {
                    layout.addKeyValue("Pozostało do zapłaty", Formats.formatCurrency(cashToPay - cashInput + cashOutput));
                } else {
                    layout.addKeyValue("Reszta do zwrotu", Formats.formatCurrency(cashInput - cashToPay - cashOutput));
                }
                layout.addRow();
            }
            @Override
            public void drawCell(ReportGridCell cell) {
                // Borders are cleared on every cell, so separator rows are the only lines drawn
                // inside the grid.
                cell.setBorder(false);
                if (cell.getText().equals("\u00a0")) {
                    cell.setBorderBottom(true);
                }
                // Bold is set in both branches because cells get the style from this call. Footer
                // cells are bold, and data cells are explicitly not.
                if (cell.getDocumentPart() == ReportDocumentPart.Footer) {
                    cell.setBold(true);
                } else {
                    cell.setBold(false);
                }
            }
        });
        reportGrid1.build();
    }
    
    /**
     * The path is relative to the working directory. A missing file leaves the image empty, and a
     * load failure is only logged, so the receipt still prints without a logo.
     */
    public final void loadLogo() {
        File file = new File("gfx/logo-bw.png");
        if (file.isFile()) {
            try {
                reportImage1.setImage(new ImageIcon(ImageUtils.loadFromFile("gfx/logo-bw.png")));
            } catch (Exception ex) {
                Log.error("Error while loading the report logotype", ex);
            }
        }
    }
    
    
    /**
     * Reads the whole file as UTF-8 into the bottom text band. A missing file blanks the label. On
     * an IOException the exception is dropped and the label keeps the placeholder text set by
     * initComponents.
     */
    private void loadGdprIfExists() {
        File gdprFile = new File("gfx/gdpr.txt");
        if (gdprFile.isFile()) {
            try {
                byte[] encoded = Files.readAllBytes(gdprFile.toPath());
                String gdpr = new String(encoded, StandardCharsets.UTF_8);
                repRODO.setText(gdpr);
            } catch (IOException ignored) {
            }
        } else {
            repRODO.setText("");
        }
    }
    
    /**
     * Every lookup calls DB.getDB() again, so it reads whatever connection is current at that
     * moment, including one swapped in by RaspuiApplication.replaceDb.
     */
    private static String getProperty(String key) {
        return db().getPropertyStr(key);
    }

    private static SdbClientConnection db() {
        return DB.getDB();
    }
    
    /**
     * Wykonywanie kopii raportu.
     */
    public void printCopy(String printer, Report.ReportPrintListener listener) {
        // Only the origin label changes. The remaining content stays as the constructor built it,
        // and the copy marker stays for any later printReport call on this instance.
        repOrigin.setText("K O P I A");
        printReport(printer, listener);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any is configured or added, so the bands can hold
        // references to their children.
        reportStaticBand1 = new ReportStaticBand();
        reportImage1 = new ReportImage();
        repDane1 = new ReportLabel();
        repDane2 = new ReportLabel();
        repDane3 = new ReportLabel();
        repTran = new ReportLabel();
        repTime = new ReportLabel();
        repTerminal = new ReportLabel();
        repTitle = new ReportLabel();
        repOrigin = new ReportLabel();
        repResult = new ReportLabel();
        reportAutoHeightBand1 = new ReportAutoHeightBand();
        reportGrid1 = new ReportGrid();
        reportStaticBand2 = new ReportStaticBand();
        repStateProperty = new ReportLabel();
        reportRectangle2 = new ReportRectangle();
        repHash = new ReportLabel();
        repOnline = new ReportLabel();
        reportAutoHeightBand2 = new ReportAutoHeightBand();
        repRODO = new ReportLabel();

        setReportWidth(8.0F);
        // A null layout means each component is placed only by the absolute setBounds values
        // below.
        setLayout(null);

        reportStaticBand1.add(reportImage1);
        reportImage1.setBounds(112, 0, 154, 49);

        repDane1.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repDane1.setBold(true);
        repDane1.setText("Dane 1");
        reportStaticBand1.add(repDane1);
        repDane1.setBounds(40, 56, 304, 16);

        repDane2.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repDane2.setText("Dane 2");
        reportStaticBand1.add(repDane2);
        repDane2.setBounds(40, 72, 304, 16);

        repDane3.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repDane3.setText("Dane 3");
        reportStaticBand1.add(repDane3);
        repDane3.setBounds(144, 88, 200, 16);

        repTran.setText("SPId: 1");
        reportStaticBand1.add(repTran);
        repTran.setBounds(40, 88, 96, 16);

        repTime.setText("YYYY-MM-DD HH:MM:SS");
        reportStaticBand1.add(repTime);
        repTime.setBounds(40, 104, 170, 16);

        repTerminal.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repTerminal.setText("Terminal");
        reportStaticBand1.add(repTerminal);
        repTerminal.setBounds(208, 104, 136, 16);

        repTitle.setAlignment(ReportCellTextAlignment.CenterSingleLine);
        repTitle.setBold(true);
        repTitle.setText("Potwierdzenie wpłaty");
        reportStaticBand1.add(repTitle);
        repTitle.setBounds(40, 128, 304, 16);

        repOrigin.setAlignment(ReportCellTextAlignment.CenterSingleLine);
        repOrigin.setBold(true);
        repOrigin.setText("");
        reportStaticBand1.add(repOrigin);
        // The origin marker sits below the result line (y 170 vs 152), even though it is declared
        // first.
        repOrigin.setBounds(40, 170, 304, 16);

        repResult.setAlignment(ReportCellTextAlignment.CenterSingleLine);
        repResult.setBold(true);
        repResult.setText("");
        reportStaticBand1.add(repResult);
        repResult.setBounds(40, 152, 304, 16);

        add(reportStaticBand1);
        // The negative y shifts the header band up by 30 units, and its height of 190 still covers
        // the origin label at 170.
        reportStaticBand1.setBounds(0, -30, 480, 190);

        reportAutoHeightBand1.add(reportGrid1);
        reportGrid1.setBounds(40, 0, 304, 100);

        add(reportAutoHeightBand1);
        // The grid band's auto height lets the product and client rows extend beyond the nominal
        // 50 units.
        reportAutoHeightBand1.setBounds(0, 32, 464, 50);

        repStateProperty.setAlignment(ReportCellTextAlignment.RightSingleLine);
        repStateProperty.setText("SPId: 1");
        reportStaticBand2.add(repStateProperty);
        repStateProperty.setBounds(190, 40, 150, 16);
        reportStaticBand2.add(reportRectangle2);
        reportRectangle2.setBounds(40, 10, 304, 10);

        repHash.setText("Trx hash was not provided");
        reportStaticBand2.add(repHash);
        repHash.setBounds(40, 20, 300, 16);

        repOnline.setText("offline");
        reportStaticBand2.add(repOnline);
        repOnline.setBounds(40, 40, 150, 16);

        add(reportStaticBand2);
        // The footer band holds the hash, online status and database/identity labels set by the
        // constructor.
        reportStaticBand2.setBounds(0, 302, 64, 60);

        repRODO.setAlignment(ReportCellTextAlignment.CenterWordBreak);
        repRODO.setText("RODO");
        reportAutoHeightBand2.add(repRODO);
        repRODO.setBounds(48, 8, 288, 220);

        add(reportAutoHeightBand2);
        // The text band's auto height lets the file text loaded by loadGdprIfExists wrap across as
        // many lines as it needs.
        reportAutoHeightBand2.setBounds(0, 440, 360, 240);
    }// </editor-fold>//GEN-END:initComponents
    
    
    //demo
    
    public static void main(String[] args) throws IOException {
        // The demo needs a Postgres database named test and installs it as the application
        // database before any property is read.
        DB.startDatabase("test", SdbManagementSystem.Postgres, KioskApplicationDatabaseSchema.class);
        RaspuiApplication.replaceDb(DB.getDB());
        // The currency symbol property is set before the report is built, so the formatted amounts
        // can use it.
        DB.getDB().setProperty("com.currency.symbol", "zł");

        ClientDataDTO clientData = new ClientDataDTO();
        clientData.setFirstName("Anna");
        clientData.setLastName("Nowak");
        OnlineTransactionResult onlineTransactionResult = new OnlineTransactionResult("123", 123);
        onlineTransactionResult.setHash("adsfdsfdg");
        onlineTransactionResult.setSuccess(true);
        onlineTransactionResult = null;

        ProductData productData = new ProductData("1234");
        ProductForm form = productData.addForm("Basic", "Basic form");

        XML xml = new XML();
        Element doc = xml.newDocument("form");
        // A single parameter object is stored under both paymentTitle2 and companyName, so both
        // rows show the same text.
        ProductParameter element = new ProductParameter(doc);
        element.setValue("Dupa sdfhgsjdgfsjhfgkjg fauaygwe oufysgd fdsjhfj sdhfgsdj hfskf jsfh gsajkdf 333");
        form.getParameters().put("paymentTitle2", element);
        form.getParameters().put("companyName", element);

        clientData.setDocument("111 sdkfuhsd kjsdhf sjdfhks dj hfskdj hfskdjhlskdugsh dlukh saldku hkl222");
        // Uses the older argument order with one product, so the grid follows the product branch
        // and the footer works out as paid in full.
        CashPaymentReport demo = new CashPaymentReport(123, 1234, 1240, 6, clientData, onlineTransactionResult, PayModel.Card, productData);
        demo.printReport("screen", null);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ReportLabel repDane1;
    private ReportLabel repDane2;
    private ReportLabel repDane3;
    private ReportLabel repHash;
    private ReportLabel repOnline;
    private ReportLabel repOrigin;
    private ReportLabel repRODO;
    private ReportLabel repResult;
    private ReportLabel repStateProperty;
    private ReportLabel repTerminal;
    private ReportLabel repTime;
    private ReportLabel repTitle;
    private ReportLabel repTran;
    private ReportAutoHeightBand reportAutoHeightBand1;
    private ReportAutoHeightBand reportAutoHeightBand2;
    /**
     * Filled only through the listener set in the constructor, and only when build() is called.
     */
    private ReportGrid reportGrid1;
    private ReportImage reportImage1;
    private ReportRectangle reportRectangle2;
    private ReportStaticBand reportStaticBand1;
    private ReportStaticBand reportStaticBand2;
    // End of variables declaration//GEN-END:variables
}
