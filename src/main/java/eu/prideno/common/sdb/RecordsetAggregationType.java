/*
 * Chooses which result RecordsetAggregation.get returns for a column.
 */
package eu.prideno.common.sdb;

public enum RecordsetAggregationType {
    Average,
    Maximum,
    Minimum,
    Sum
}
