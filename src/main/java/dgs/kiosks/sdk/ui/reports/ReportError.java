package dgs.kiosks.sdk.ui.reports;

/**
 * Thrown when a report is put together in a way it does not accept.
 */
public class ReportError extends RuntimeException {

    /**
     * Unchecked, so it passes through code that declares no throws clause.
     */
    public ReportError(String message) {
        super(message);
    }
}
