/*
 * Names the four sides of a cell border, in left, top, right, bottom order.
 */
package dgs.kiosks.sdk.ui.reports.grid;

public enum ReportBorderEdge {
    Left, Top, Right, Bottom
}
