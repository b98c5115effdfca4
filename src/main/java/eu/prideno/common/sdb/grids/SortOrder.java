/*
 * Direction passed to GridDataSource.sort when ordering rows by a column.
 */
package eu.prideno.common.sdb.grids;

public enum SortOrder {
    Ascending,
    Descending
}
