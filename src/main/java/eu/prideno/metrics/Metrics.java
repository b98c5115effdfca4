/*
 * Forwards counters to GraphiteMetricsLog, connecting and starting it lazily on the first addSum,
 * once per process.
 */
package eu.prideno.metrics;

import eu.prideno.config.ConfigFile;
import eu.prideno.config.JsonConfigRepository;
import eu.prideno.metrics.graphite.GraphiteMetricsConnection;
import eu.prideno.metrics.graphite.GraphiteMetricsLog;

/**
 * Application metrics, sent to carbon through GraphiteMetricsLog. The carbon server comes from
 * config/metrics.json; without a host there, metrics are dropped.
 */
public class Metrics {

    @ConfigFile("metrics")
    static class Config {
        String host;
        /**
         * These defaults stay when metrics.json leaves the fields out or is missing.
         */
        int port = 2003;
        String machinePrefix = "dgs.dev.unset.";
        String servicePrefix = "unset.";
    }

    /**
     * Null until the first check; after that it is fixed, so later edits to the config file have
     * no effect.
     */
    private static Boolean enabled;

    private static synchronized boolean isEnabled() {
        if (enabled == null) {
            Config config = JsonConfigRepository.get(Config.class);
            // Only a configured host enables sending; otherwise every addSum does nothing.
            enabled = config.host != null;
            if (enabled) {
                GraphiteMetricsLog.setConnection(new GraphiteMetricsConnection(config.host, config.port));
                GraphiteMetricsLog.start(config.machinePrefix, config.servicePrefix);
            }
        }
        return enabled;
    }

    public static void addSum(String name, long value) {
        if (isEnabled()) {
            GraphiteMetricsLog.addSum(name, value);
        }
    }
}
