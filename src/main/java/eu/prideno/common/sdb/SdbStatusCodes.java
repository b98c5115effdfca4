package eu.prideno.common.sdb;

/**
 * Status names as the database server reports them.
 */
public class SdbStatusCodes {

    /**
     * SdbClientPostgresImpl returns only Ok or NotExisting.
     */
    public enum DatabaseStatus {
        Ok,
        NotExisting,
        Inaccessible
    }

    public enum TableStatus {
        Ok,
        NotExisting
    }
}
