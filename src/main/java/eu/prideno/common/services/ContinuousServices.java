/*
 * Runs ContinuousService subclasses in the background. start builds an instance through its
 * no-argument constructor, hands it a snapshot of the objects registered with provisionInstance,
 * and lets setUp fill a setup record. It then starts a daemon thread named service-<name> that
 * loops on execute. The provisioned map is shared static state guarded by its own monitor, so only
 * instances registered before a start reach that service.
 */
package eu.prideno.common.services;

import eu.prideno.common.logging.Log;

import java.util.HashMap;

/**
 * Starts ContinuousService classes, each on a daemon thread of its own.
 */
public class ContinuousServices
{
    private static final HashMap<Class, Object> provisioned = new HashMap<>();

    public static void provisionInstance(Class cls, Object instance)
    {
        synchronized (provisioned)
        {
            provisioned.put(cls, instance);
        }
    }

    public static void start(Class<? extends ContinuousService> cls)
    {
        ContinuousService service;
        ContinuousService.ContinuousServiceSetup setup = new ContinuousService.ContinuousServiceSetup();
        try
        {
            service = cls.getDeclaredConstructor().newInstance();
            synchronized (provisioned)
            {
                // A copy is passed, so later registrations, or changes the service makes to its
                // map, never touch the shared map.
                service.provision(new HashMap<>(provisioned));
            }
            setup.setName(cls.getSimpleName());
            service.setUp(setup);
        }
        catch (Exception ex)
        {
            Log.error("Service " + cls.getName() + " could not be started", ex);
            return;
        }
        Thread thread = new Thread(() -> run(service, setup), "service-" + setup.name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(ContinuousService service, ContinuousService.ContinuousServiceSetup setup)
    {
        try
        {
            // Setup values that setUp leaves unset are 0, so there is no initial delay and
            // iterations run back to back.
            Thread.sleep(setup.initialDelay);
            while (true)
            {
                try
                {
                    service.execute();
                }
                catch (Exception ex)
                {
                    // An exception from one iteration is only logged; the loop sleeps and runs
                    // execute again.
                    Log.error("Service " + setup.name + " failed", ex);
                }
                Thread.sleep(setup.sleepBetweenIterations);
            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt during a sleep ends the thread.
            Log.info("Service " + setup.name + " stopped");
        }
    }
}
