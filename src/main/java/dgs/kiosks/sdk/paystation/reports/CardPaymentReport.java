/*
 * Builds a printable receipt for a single card-terminal transaction, set out as absolutely
 * positioned bands of labels. The constructor first records the transaction id and lays out every
 * band and label through initComponents. It then overwrites the placeholder texts with the seller
 * details from the DB configuration properties and the fields of the CardTerminalTransactionData.
 * Two switches turn the transaction type and the final-state code into Polish captions. The
 * exchange band is removed when there is no foreign amount, and main renders a sample report from
 * a JSON file.
 */
package dgs.kiosks.sdk.paystation.reports;

import com.google.gson.Gson;

import dgs.cterm.data.CardTerminalTransactionData;
import dgs.kiosks.sdk.paystation.data.Formats;

import eu.prideno.common.version.Version;
import eu.prideno.db.DB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Report form for one card payment; all content is fixed once the constructor returns, and there
 * are no setters to refresh it later.
 */
public class CardPaymentReport extends dgs.kiosks.sdk.paystation.basis.PreBaseReport
{

    /**
     * Creates new form CardPaymentReport
     *
     * @param transactionid
     * @param termDto
     */
    public CardPaymentReport(long transactionid, CardTerminalTransactionData termDto)
    {
        // Stores the transaction id in the PreBaseReport base; it is also printed below in the
        // "IdLt: " label.
        setAssociatedTransactionId(transactionid);
        // Creates all bands and labels with their placeholder texts, so it must run before any of
        // the setText calls below, which would otherwise hit null fields.
        initComponents();

        // A null DTO is replaced by an empty instance so the getters below run on an object
        // instead of a null reference; the report then shows whatever defaults that class holds.
        if (termDto == null)
        {
            termDto = new CardTerminalTransactionData();
        }

        try
        {
            // The logo is read from a path relative to the working directory; any exception while
            // loading is swallowed, so the report is still built, just with an empty image.
            this.reportImage1.setImage(new javax.swing.ImageIcon(eu.prideno.common.utils.ImageUtils.loadFromFile("gfx/logo-bw.png")));
        }
        catch (Exception ex)
        {
        }

        // The date and time text is shown exactly as the terminal data holds it, with no parsing
        // or formatting.
        this.repTime.setText(termDto.getTransactionDateTime());
        this.repTran.setText("IdLt: " + transactionid);
        // Seller header lines come from the configuration store through DB.getDB().getPropertyStr,
        // one key per value; lines two and three join two properties with a single space.
        this.repDane1.setText(DB.getDB().getPropertyStr("config.wsBillerName"));
        this.repDane2.setText(DB.getDB().getPropertyStr("config.wsBillerStreet") + " " + DB.getDB().getPropertyStr("config.wsBillerBuildingNo"));
        this.repDane3.setText(DB.getDB().getPropertyStr("config.wsBillerPostalCode") + " " + DB.getDB().getPropertyStr("config.wsBillerCity"));
        // Terminal label combines the configured terminal id with Version.BUILD, joined by a dash.
        this.repTerminal.setText("IdPt: " + DB.getDB().getPropertyStr("config.wsTerminalId") + "-" + Version.BUILD);
        // String concatenation turns a null getter result into the text "null", so for example a
        // missing MID prints as "MID: null".
        this.tcMid.setText("MID: " + termDto.getMid());
        this.tcTid.setText("TID: " + termDto.getTid());
        this.tcFinal.setText("FS: " + termDto.getFinalState());
        this.tcStan.setText("SN: " + termDto.getStanNo());

        // Starts from the sale caption, so any transaction type not listed in the switch below
        // keeps it; only a null type is treated as an error.
        String trans = "Sprzedaż";
        if (termDto.getTransactionType() != null)
        {
            // Maps each listed transaction-type constant to its printed caption; each case breaks,
            // so exactly one assignment wins.
            switch (termDto.getTransactionType())
            {
                case CLOSING_DAY:
                    trans = "Zamknięcie dnia";
                    break;
                case INVALIDATION:
                    trans = "Uwolnienie kwoty";
                    break;
                case CLOSING_DAY_REPORT:
                    trans = "Raport dzienny";
                    break;
                case PREAUTHORIZATION:
                    trans = "Preautoryzacja";
                    break;
                case PREAUTHORIZATION_COMPLETION:
                    trans = "Autoryzacja";
                    break;
                case READING_CARD_DATA:
                    trans = "Odczyt danych";
                    break;
                case RETURN:
                    trans = "Zwrot";
                    break;
                case SALE:
                    trans = "Sprzedaż";
                    break;
                case SALE_WITH_CASH_PAYMENT:
                    trans = "Sprzedaż z wypłatą";
                    break;
                case TRANSACTION_REPORT:
                    trans = "Raport transakcji";
                    break;
            }
        }
        else
        {
            // A null transaction type usually means the terminal returned no usable result, so the
            // caption reports a transaction error instead of a sale.
            trans = "Błąd transakcji";
        }
        this.tcType.setText(trans);
        // The transaction sum is printed through the shared currency formatter in Formats.
        this.tcSum.setText(Formats.formatCurrency(termDto.getTransactionSum()));
        //========================================================================================
        String res = "Błąd - inny";
        if (termDto.getFinalState() != null)
        {
            // Final-state codes are matched as two-character strings; "00" is the only code that
            // yields the success text.
            switch (termDto.getFinalState())
            {
                case "00":
                    res = "Zakonczono poprawnie";
                    break;
                case "01":
                    res = "Odrzucono przez host autoryzacyjny";
                    break;
                case "02":
                    res = "Odrzucono - inna przyczyna";
                    break;
                case "03":
                    res = "Brak obsługi sprzedazy z wypłata gotówki";
                    break;
                case "05":
                    res = "Brak pobrania raportu zamknięcia dnia";
                    break;
                case "06":
                    res = "Niepoprawny pin";
                    break;
                case "07":
                    res = "Odrzucono - karta FleetCor";
                    break;
                case "99":
                    res = "Zły komunikat z systemu kasowego";
                    break;
            }
        }
        // The raw code is already printed in tcFinal with the "FS: " prefix; this label holds the
        // readable text and sits in an auto-height band so that long messages can wrap.
        this.repResult.setText(res);

        //========================================================================================
        this.tcAuth.setText("AUTH: " + termDto.getAuthCode());
        String way = "";
        // The authorization type is optional; when it is null the label stays empty, otherwise it
        // shows the enum constant name as it is declared.
        if (termDto.getAuthorizationType() != null)
        {
            way = termDto.getAuthorizationType().name();
        }
        this.tcAWay.setText(way);
        this.tcCard.setText(termDto.getCardNo());
        this.tcBrand.setText(termDto.getCardName());

        //========================================================================================
        if (termDto.getTransactionAmountInForeignCurrency() > 0)
        {
            // the foreign amount is given in minor units; scale it by the number of decimal places
            double denominator = 1d;

            // Builds 10 to the power of the decimal count, for example 2 places gives 100; with
            // zero or a negative count the loop does not run and the denominator stays 1.
            for (int i = 0; i < termDto.getDecimalPlaceInForeignCurrency(); i++)
            {
                denominator *= 10d;
            }

            // Worked example: an amount of 30000 with 2 decimal places becomes 30000 / 100 =
            // 300.0.
            double realValue = termDto.getTransactionAmountInForeignCurrency() / denominator;

            this.tcSumForeign.setText(Formats.getDecimalFormat().format(realValue));
            this.tcSymbolForeign.setText(termDto.getForeignCurrencySymbol());
            // The fee is formatted as stored, with no decimal-place scaling, unlike the foreign
            // amount above.
            this.tcFee.setText(Formats.getDecimalFormat().format(termDto.getFeeForCurrencyTransaction()));
            // The exchange rate uses the separate fine decimal format from Formats, not the one
            // used for the amounts.
            this.tcRate.setText(Formats.getDecimalFineFormat().format(termDto.getExchangeRate()));
            this.tcRateDate.setText(termDto.getEchangeRateDate());
        }
        else
        {
            // Takes the whole exchange band, with its captions and values, out of the report, so
            // it is neither laid out nor printed.
            remove(bandExchange);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        reportStaticBand1 = new dgs.kiosks.sdk.ui.reports.ReportStaticBand();
        repTran = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        repTitle = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        repTime = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        repDane2 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        repTerminal = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        repDane1 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        repDane3 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        reportImage1 = new dgs.kiosks.sdk.ui.reports.ReportImage();
        reportStaticBand3 = new dgs.kiosks.sdk.ui.reports.ReportStaticBand();
        tcMid = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcFinal = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcStan = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcTid = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcType = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcSum = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        reportAutoHeightBand2 = new dgs.kiosks.sdk.ui.reports.ReportAutoHeightBand();
        repResult = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        reportStaticBand2 = new dgs.kiosks.sdk.ui.reports.ReportStaticBand();
        tcAuth = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcAWay = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcCard = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcBrand = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        bandExchange = new dgs.kiosks.sdk.ui.reports.ReportStaticBand();
        tcSumForeign = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcSymbolForeign = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcFee = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcRateDate = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcSumForeign1 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcRate = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcBrand2 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcExchangeRate2 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        tcExchangeRate3 = new dgs.kiosks.sdk.ui.reports.ReportLabel();
        reportStaticBand4 = new dgs.kiosks.sdk.ui.reports.ReportStaticBand();
        reportRectangle2 = new dgs.kiosks.sdk.ui.reports.ReportRectangle();

        // Report width is set in the units used by the PreBaseReport base; the pixel bounds below
        // are absolute because the layout manager is null.
        setReportWidth(8.0F);
        // With a null layout, every band and label keeps exactly the bounds passed to setBounds
        // and nothing is resized automatically.
        setLayout(null);

        // Placeholder texts such as this one are always replaced in the constructor before
        // printing.
        repTran.setText("SPId: 1");
        reportStaticBand1.add(repTran);
        repTran.setBounds(40, 104, 96, 16);

        repTitle.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.CenterSingleLine);
        repTitle.setBold(true);
        repTitle.setText("Raport z transakcji bezgotówkowej");
        reportStaticBand1.add(repTitle);
        repTitle.setBounds(40, 144, 304, 16);

        repTime.setText("YYYY-MM-DD HH:MM:SS");
        reportStaticBand1.add(repTime);
        repTime.setBounds(40, 120, 170, 16);

        repDane2.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        repDane2.setText("Dane 2");
        reportStaticBand1.add(repDane2);
        repDane2.setBounds(40, 88, 304, 16);

        repTerminal.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        repTerminal.setText("Terminal");
        reportStaticBand1.add(repTerminal);
        repTerminal.setBounds(208, 120, 136, 16);

        repDane1.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        repDane1.setBold(true);
        repDane1.setText("Dane 1");
        reportStaticBand1.add(repDane1);
        repDane1.setBounds(40, 72, 304, 16);

        repDane3.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        repDane3.setText("Dane 3");
        reportStaticBand1.add(repDane3);
        repDane3.setBounds(144, 104, 200, 16);
        // The logo image sits at the top of the first band, above the seller lines that start at y
        // 72.
        reportStaticBand1.add(reportImage1);
        reportImage1.setBounds(100, 10, 154, 49);

        // Band bounds are given relative to the report, while label bounds are relative to the
        // band that holds them.
        add(reportStaticBand1);
        reportStaticBand1.setBounds(0, 32, 480, 168);

        tcMid.setText("MID");
        reportStaticBand3.add(tcMid);
        tcMid.setBounds(40, 0, 168, 16);

        tcFinal.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcFinal.setText("FINAL");
        reportStaticBand3.add(tcFinal);
        tcFinal.setBounds(208, 0, 136, 16);

        tcStan.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcStan.setText("STAN");
        reportStaticBand3.add(tcStan);
        tcStan.setBounds(208, 16, 136, 16);

        tcTid.setText("TID");
        reportStaticBand3.add(tcTid);
        tcTid.setBounds(40, 16, 168, 16);

        tcType.setText("TYPE");
        reportStaticBand3.add(tcType);
        tcType.setBounds(40, 40, 168, 16);

        tcSum.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcSum.setText("SUM");
        reportStaticBand3.add(tcSum);
        tcSum.setBounds(208, 40, 136, 16);

        add(reportStaticBand3);
        reportStaticBand3.setBounds(0, 200, 462, 64);

        // Word-break alignment lets the result message wrap across several lines inside the
        // 304-pixel-wide label.
        repResult.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.LeftWordBreak);
        repResult.setBold(true);
        repResult.setText("Potwierdzenie wpłaty za sakdjhf askjf haskjfh askjdhaskdjh askd");
        reportAutoHeightBand2.add(repResult);
        repResult.setBounds(40, 8, 304, 88);

        // This band is an auto-height band, unlike the static ones, so its height can follow the
        // wrapped result text.
        add(reportAutoHeightBand2);
        reportAutoHeightBand2.setBounds(0, 142, 462, 104);

        tcAuth.setText("AUTH");
        reportStaticBand2.add(tcAuth);
        tcAuth.setBounds(40, 8, 160, 16);

        tcAWay.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcAWay.setText("AWAY");
        reportStaticBand2.add(tcAWay);
        tcAWay.setBounds(200, 8, 144, 16);

        tcCard.setText("CARD");
        reportStaticBand2.add(tcCard);
        tcCard.setBounds(40, 24, 160, 16);

        tcBrand.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcBrand.setText("BRAND");
        reportStaticBand2.add(tcBrand);
        tcBrand.setBounds(200, 24, 144, 16);

        add(reportStaticBand2);
        reportStaticBand2.setBounds(0, 368, 462, 48);

        // Every label in bandExchange is added only to that band, which is why one remove call in
        // the constructor hides the whole currency section.
        tcSumForeign.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcSumForeign.setText("SUM");
        bandExchange.add(tcSumForeign);
        tcSumForeign.setBounds(40, 24, 128, 16);

        tcSymbolForeign.setText("CURRENCY");
        bandExchange.add(tcSymbolForeign);
        tcSymbolForeign.setBounds(176, 24, 168, 16);

        tcFee.setText("FEE");
        bandExchange.add(tcFee);
        tcFee.setBounds(176, 40, 168, 16);

        tcRateDate.setText("RATE DATE");
        bandExchange.add(tcRateDate);
        tcRateDate.setBounds(176, 72, 168, 16);

        // Static heading and caption labels in the exchange band keep their designer texts; only
        // the value labels next to them are filled in the constructor.
        tcSumForeign1.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.CenterSingleLine);
        tcSumForeign1.setBold(true);
        tcSumForeign1.setText("Przeliczenie waluty");
        bandExchange.add(tcSumForeign1);
        tcSumForeign1.setBounds(40, 0, 304, 16);

        tcRate.setText("RATE");
        bandExchange.add(tcRate);
        tcRate.setBounds(176, 56, 168, 16);

        tcBrand2.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcBrand2.setText("Opłata / fee");
        bandExchange.add(tcBrand2);
        tcBrand2.setBounds(40, 40, 128, 16);

        tcExchangeRate2.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcExchangeRate2.setText("Kurs / Exg. rate");
        bandExchange.add(tcExchangeRate2);
        tcExchangeRate2.setBounds(40, 56, 128, 16);

        tcExchangeRate3.setAlignment(dgs.kiosks.sdk.ui.reports.grid.ReportCellTextAlignment.RightSingleLine);
        tcExchangeRate3.setText("Data / conv. date");
        bandExchange.add(tcExchangeRate3);
        tcExchangeRate3.setBounds(40, 72, 128, 16);

        add(bandExchange);
        bandExchange.setBounds(0, 366, 462, 96);
        // The last band holds only a rectangle drawn near the end of the report.
        reportStaticBand4.add(reportRectangle2);
        reportRectangle2.setBounds(40, 56, 304, 8);

        add(reportStaticBand4);
        reportStaticBand4.setBounds(0, 512, 462, 64);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private dgs.kiosks.sdk.ui.reports.ReportStaticBand bandExchange;
    /**
     * The three seller lines; their texts come from the configuration store, not from the terminal
     * data.
     */
    private dgs.kiosks.sdk.ui.reports.ReportLabel repDane1;
    private dgs.kiosks.sdk.ui.reports.ReportLabel repDane2;
    private dgs.kiosks.sdk.ui.reports.ReportLabel repDane3;
    /**
     * Receives the readable final-state message chosen by the second switch in the constructor.
     */
    private dgs.kiosks.sdk.ui.reports.ReportLabel repResult;
    private dgs.kiosks.sdk.ui.reports.ReportLabel repTerminal;
    private dgs.kiosks.sdk.ui.reports.ReportLabel repTime;
    private dgs.kiosks.sdk.ui.reports.ReportLabel repTitle;
    private dgs.kiosks.sdk.ui.reports.ReportLabel repTran;
    private dgs.kiosks.sdk.ui.reports.ReportAutoHeightBand reportAutoHeightBand2;
    private dgs.kiosks.sdk.ui.reports.ReportImage reportImage1;
    private dgs.kiosks.sdk.ui.reports.ReportRectangle reportRectangle2;
    private dgs.kiosks.sdk.ui.reports.ReportStaticBand reportStaticBand1;
    private dgs.kiosks.sdk.ui.reports.ReportStaticBand reportStaticBand2;
    private dgs.kiosks.sdk.ui.reports.ReportStaticBand reportStaticBand3;
    private dgs.kiosks.sdk.ui.reports.ReportStaticBand reportStaticBand4;
    /**
     * Holds the authorization type name, or an empty string when the terminal sent none.
     */
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcAWay;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcAuth;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcBrand;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcBrand2;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcCard;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcExchangeRate2;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcExchangeRate3;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcFee;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcFinal;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcMid;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcRate;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcRateDate;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcStan;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcSum;
    /**
     * Value labels of the exchange band; they stay at their placeholder texts when the band is
     * removed.
     */
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcSumForeign;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcSumForeign1;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcSymbolForeign;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcTid;
    private dgs.kiosks.sdk.ui.reports.ReportLabel tcType;
    // End of variables declaration//GEN-END:variables

    static Gson GSON = new Gson();

    /**
     * Renders a demo report from the JSON file under debug with transaction id 1334, sending the
     * output to the "screen" target of printReport.
     */
    public static void main(String... args)
    {
        try
        {
            // Reads the file as UTF-8 from a path relative to the working directory; a missing
            // file raises IOException, which is logged below.
            String debugData = new String(Files.readAllBytes(
                    (new File("debug/card-terminal-ok-300PLN.json")).toPath()), StandardCharsets.UTF_8);
            // Gson maps the JSON fields onto CardTerminalTransactionData; empty input gives null,
            // which the constructor then replaces with an empty instance.
            CardTerminalTransactionData terminalTransactionDataDTO
                    = GSON.fromJson(debugData, CardTerminalTransactionData.class);

            CardPaymentReport demoReport = new CardPaymentReport(1334, terminalTransactionDataDTO);
            demoReport.printReport("screen", null);
        }
        catch (IOException ex)
        {
            // Only IOException is caught and logged; unchecked errors such as malformed JSON
            // propagate out of main.
            Logger.getLogger(CardPaymentReport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
