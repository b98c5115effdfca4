/*
 * Settings loaded through JsonConfigRepository under the name dgrc. The field initializers give
 * the starting values, and only the two refresh-interval bounds have setters.
 */
package eu.prideno.rc.commons.config;

import eu.prideno.common.logging.Log;
import eu.prideno.config.ConfigFile;
import eu.prideno.config.JsonConfigRepository;

@ConfigFile("dgrc")
public class DgrcConfig {
    int port = 14676;
    int maxRefreshers=100;
    int minRefreshIntervalSeconds=60;
    int maxRefreshIntervalSeconds=120;
    int maxConnectionsForDevice=32;
    int refreshHistoryLength=50;

    static {
        // Runs once when the class is initialized; it only logs a reminder and changes no setting.
        Log.important("Increase agent timeout to 10 minutes and decrease max connections to 7 once all agents are deployed");
    }

    public int getPort() {
        return port;
    }

    public int getMaxRefreshers() {
        return maxRefreshers;
    }

    public int getMinRefreshIntervalSeconds() {
        return minRefreshIntervalSeconds;
    }

    public void setMinRefreshIntervalSeconds(int minRefreshIntervalSeconds) {
        this.minRefreshIntervalSeconds = minRefreshIntervalSeconds;
    }

    public int getMaxRefreshIntervalSeconds() {
        return maxRefreshIntervalSeconds;
    }

    public void setMaxRefreshIntervalSeconds(int maxRefreshIntervalSeconds) {
        this.maxRefreshIntervalSeconds = maxRefreshIntervalSeconds;
    }

    public int getMaxConnectionsForDevice() {
        return maxConnectionsForDevice;
    }

    public int getRefreshHistoryLength() {
        return refreshHistoryLength;
    }

    /**
     * Returns whatever instance JsonConfigRepository supplies for this class.
     */
    public static DgrcConfig get() {
        return JsonConfigRepository.get(DgrcConfig.class);
    }
}
