/*
 * Holds up to two reports to print again, one for the transaction and one for the card, each null
 * when absent; hasAnyReport is true when at least one is set.
 */
package dgs.kiosks.sdk.data;

import dgs.kiosks.sdk.paystation.basis.PreBaseReport;

public class ReportsToReprint
{
    private PreBaseReport reportTransaction = null;
    private PreBaseReport reportCard        = null;

    public PreBaseReport getReportTransaction()
    {
        return reportTransaction;
    }
    public void setReportTransaction(PreBaseReport reportTransaction)
    {
        this.reportTransaction = reportTransaction;
    }
    public PreBaseReport getReportCard()
    {
        return reportCard;
    }
    public void setReportCard(PreBaseReport reportCard)
    {
        this.reportCard = reportCard;
    }
    public boolean hasAnyReport()
    {
        return reportCard != null || reportTransaction != null;
    }
}
