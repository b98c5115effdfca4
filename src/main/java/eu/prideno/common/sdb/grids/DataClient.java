package eu.prideno.common.sdb.grids;

/**
 * Told when the data or the columns of a grid data source change.
 */
public interface DataClient {

    /**
     * Row data changed, as opposed to modelChanged, which reports a change of the columns.
     */
    void dataChanged();

    void modelChanged();
}
