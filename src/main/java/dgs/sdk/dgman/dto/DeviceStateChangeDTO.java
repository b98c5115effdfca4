/*
 * Captures one change of device state: its own id, the stateId it affects, the state class and
 * component, the new and old values, a visibility flag and a creation time. Values are stored as
 * Strings whatever their underlying type, so callers compare or parse them themselves.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

public class DeviceStateChangeDTO {
    int stateChangeId;
    int stateId;
    String stateClass;
    String component;
    /**
     * newValue and oldValue are independent; equal strings are not rejected, and either may be
     * null when unset.
     */
    String newValue;
    String oldValue;
    /**
     * A boolean defaulting to false, so a change whose visibility was never set reads as not
     * visible.
     */
    boolean visible;
    DateTime created;


    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getStateChangeId() {
        return stateChangeId;
    }

    public void setStateChangeId(int stateChangeId) {
        this.stateChangeId = stateChangeId;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public String getStateClass() {
        return stateClass;
    }

    public void setStateClass(String stateClass) {
        this.stateClass = stateClass;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }
}
