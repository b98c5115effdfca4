/*
 * Starts a continuous service whose first run throws and whose later runs succeed. A latch counts
 * the runs, so reaching three shows the service keeps iterating after an exception.
 */
package eu.prideno.common.services;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ContinuousServicesTest {

    /**
     * Three runs are needed: the failing one and two after it.
     */
    static final CountDownLatch RUNS = new CountDownLatch(3);

    public static class FailingFirstService extends ContinuousService {
        /**
         * Set on the first run, so only that run throws.
         */
        boolean failed;

        @Override
        protected void execute() throws Exception {
            RUNS.countDown();
            if (!failed) {
                failed = true;
                throw new IllegalStateException("first run fails");
            }
        }

        @Override
        protected void setUp(ContinuousServiceSetup setup) {
            setup.setName("test");
            setup.setInitialDelay(10);
            // The short delays let three runs fit well within the test's 5-second wait.
            setup.setSleepBetweenIterations(10);
        }
    }

    @Test
    void runsRepeatedlyAndSurvivesAnException() throws Exception {
        ContinuousServices.start(FailingFirstService.class);
        assertTrue(RUNS.await(5, TimeUnit.SECONDS));
    }
}
