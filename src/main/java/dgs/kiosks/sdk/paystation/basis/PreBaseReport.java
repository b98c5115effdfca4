/*
 * Report base for the paystation, currently adding nothing to Report.
 */
package dgs.kiosks.sdk.paystation.basis;

import dgs.kiosks.sdk.ui.reports.Report;

public class PreBaseReport extends Report {
}
