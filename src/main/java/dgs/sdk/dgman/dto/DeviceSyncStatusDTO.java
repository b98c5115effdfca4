/*
 * Carries a sync status as a behind flag and an interval in seconds; both are primitives, so an
 * unset status reads as not behind with interval 0.
 */
package dgs.sdk.dgman.dto;

public class DeviceSyncStatusDTO {
    boolean behind;
    int intervalSeconds;

    public boolean isBehind() {
        return behind;
    }

    public void setBehind(boolean behind) {
        this.behind = behind;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }
}
