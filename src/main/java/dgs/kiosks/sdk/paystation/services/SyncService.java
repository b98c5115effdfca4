/*
 * Configures the primary sync run by BaseSyncService under the sync property prefix, which
 * FastSyncService also uses. It pauses 60000 between iterations in debug mode and 360000
 * otherwise.
 */
package dgs.kiosks.sdk.paystation.services;

import dgs.kiosks.sdk.RaspuiApplication;

import eu.prideno.common.services.ContinuousService;

public class SyncService extends BaseSyncService
{
    public static String PROPERY_PREFIX = "sync";
    public static boolean REPORT_FAILURES = true;

    @Override
    protected void setUp(ContinuousService.ContinuousServiceSetup setup)
    {
        setup.setName("PrimarySync");
        setup.setInitialDelay(10);
        setup.setSleepBetweenIterations((RaspuiApplication.isDebugMode() ? 60 : 360) * 1000);
        
        this.propertyNamePrefix = PROPERY_PREFIX;
        this.reportFailures = REPORT_FAILURES;
    }
}
