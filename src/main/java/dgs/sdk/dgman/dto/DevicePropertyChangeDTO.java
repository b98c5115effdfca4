package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/**
 * A change of a device property (table PropertyChange); from the server, newKey gets newValue.
 */
public class DevicePropertyChangeDTO {
    public int propertyChangeId;
    public int property;
    public String oldKey;
    /**
     * Old key and value are kept beside the new ones. From the server, only newKey and newValue
     * are applied.
     */
    public String newKey;
    public String oldValue;
    public String newValue;
    public DateTime created;
}
