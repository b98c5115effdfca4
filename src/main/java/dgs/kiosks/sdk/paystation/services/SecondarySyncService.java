/*
 * Configures the secondary sync run by BaseSyncService. It uses its own secsync property prefix,
 * which keeps its settings apart from the primary sync. It pauses 60 * 1000 between iterations in
 * debug mode and 360 * 1000 otherwise.
 */
package dgs.kiosks.sdk.paystation.services;

import dgs.kiosks.sdk.RaspuiApplication;

import eu.prideno.common.services.ContinuousService;

public class SecondarySyncService extends BaseSyncService
{
    public static String PROPERY_PREFIX = "secsync";
    public static boolean REPORT_FAILURES = true;

    @Override
    protected void setUp(ContinuousService.ContinuousServiceSetup setup)
    {
        setup.setName("SecondarySync");
        setup.setInitialDelay(10);
        setup.setSleepBetweenIterations((RaspuiApplication.isDebugMode() ? 60 : 360) * 1000);
        
        this.propertyNamePrefix = PROPERY_PREFIX;
        this.reportFailures = REPORT_FAILURES;
    }
}
