package eu.prideno.common.sdb;

/**
 * Open transaction; close without commit rolls back.
 */
public interface DatabaseTransaction extends AutoCloseable {

    void commit();

    /**
     * Without a prior commit, close rolls back. Overriding drops the checked exception of
     * AutoCloseable.
     */
    @Override
    void close();
}
