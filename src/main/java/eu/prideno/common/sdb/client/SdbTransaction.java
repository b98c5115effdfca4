/*
 * Abstract DatabaseTransaction whose subclasses supply commit and close; the protected constructor
 * leaves creation to subclasses.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.DatabaseTransaction;

public abstract class SdbTransaction implements DatabaseTransaction {

    protected SdbTransaction() {
    }

    @Override
    public abstract void commit();

    @Override
    public abstract void close();
}
