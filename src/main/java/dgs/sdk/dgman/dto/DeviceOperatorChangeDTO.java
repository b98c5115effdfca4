package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/**
 * A change of an operator (table OperatorChange); from the server, the operator of that name takes
 * these values. The secret is stored as it comes: lower-case name, ':' and the password hash.
 */
public class DeviceOperatorChangeDTO {
    public int operatorChangeId;
    /**
     * An int id. Per the class comment, a change from the server is matched by name rather than by
     * this id.
     */
    public int operator;
    public String name;
    public String displayName;
    public String secret;
    public String role;
    public DateTime deleted;
    public DateTime created;
}
