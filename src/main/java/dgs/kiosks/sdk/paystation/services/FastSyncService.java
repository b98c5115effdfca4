/*
 * Configures the fast primary sync run by BaseSyncService, with a short initial delay and a pause
 * of 15 between iterations, sharing the sync property prefix with SyncService.
 */
package dgs.kiosks.sdk.paystation.services;

import eu.prideno.common.services.ContinuousService;

public class FastSyncService extends BaseSyncService
{
    public static String PROPERY_PREFIX = "sync";
    public static boolean REPORT_FAILURES = true;

    @Override
    protected void setUp(ContinuousService.ContinuousServiceSetup setup)
    {
        setup.setName("FastPrimarySync");
        setup.setInitialDelay(10);
        setup.setSleepBetweenIterations(15);
        
        this.propertyNamePrefix = PROPERY_PREFIX;
        this.reportFailures = REPORT_FAILURES;
    }
}
