package eu.prideno.common.sdb;

/**
 * Represents error while data are invalid or cannot be read.
 * <br> RecordsetField not found, Data are missing, Required value is null etc.<br>
 *
 */
public class DataError extends RuntimeException {
    /**
     * Unchecked, so callers are not forced to catch data lookup failures.
     */
    public DataError(String msg) {
        super(msg);
    }
}
