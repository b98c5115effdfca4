package dgs.kiosks.sdk.ui.testable;

/**
 * A component the debug server can list and click.
 */
public interface IRaspuiTestable {

    /**
     * The position, size and values the debug lister reports for this component.
     */
    PageElementSnapshot getSnapshot();

    /**
     * Performs a click at (x, y) for the debug server.
     */
    void debugClick(int x, int y);

}
