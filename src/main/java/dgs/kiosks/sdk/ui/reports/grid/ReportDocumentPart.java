/*
 * Tells which part of a report document a grid cell belongs to: header, data or footer.
 */
package dgs.kiosks.sdk.ui.reports.grid;

public enum ReportDocumentPart {

    Header, Data, Footer

}
