package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/**
 * A product menu the device offered (table ProductMenu); a transaction names it by id.
 */
public class DeviceProductMenuDTO {
    public int productMenuId;
    public String name;
    /**
     * A plain string; nothing here parses or checks it.
     */
    public String data;
    public DateTime created;
}
