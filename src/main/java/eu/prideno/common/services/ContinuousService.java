package eu.prideno.common.services;

import java.util.HashMap;

/**
 * A service that ContinuousServices runs on its own thread: an initial delay, then execute() and a sleep,
 * over and over.
 */
public abstract class ContinuousService
{
    /**
     * Called once per iteration on the service thread; an exception is logged and the loop goes on
     * after the sleep.
     */
    protected abstract void execute() throws Exception;

    /**
     * Called once, before the thread starts; the name set here also names the thread.
     */
    protected abstract void setUp(ContinuousServiceSetup setup);

    /**
     * Hands the service the instances registered through ContinuousServices.provisionInstance.
     */
    protected void provision(HashMap<Class, Object> provisionedObjects)
    {
    }

    public static class ContinuousServiceSetup
    {
        String name;
        /**
         * Both delays are milliseconds for Thread.sleep; left unset they are 0, so iterations run
         * back to back.
         */
        int initialDelay;
        int sleepBetweenIterations;

        public void setName(String name)
        {
            this.name = name;
        }

        public void setInitialDelay(int initialDelay)
        {
            this.initialDelay = initialDelay;
        }

        public void setSleepBetweenIterations(int sleepBetweenIterations)
        {
            this.sleepBetweenIterations = sleepBetweenIterations;
        }
    }
}
