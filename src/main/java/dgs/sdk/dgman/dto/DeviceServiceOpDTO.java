/*
 * Records one operation within a service session: its own id, the serviceId of its session, an
 * operation name as free text, and a creation time. serviceId is a plain int with no link enforced
 * to any DeviceServiceDTO.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

public class DeviceServiceOpDTO {
    int serviceOpId;
    int serviceId;
    String operation;
    DateTime created;

    public int getServiceOpId() {
        return serviceOpId;
    }

    public void setServiceOpId(int serviceOpId) {
        this.serviceOpId = serviceOpId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }
}
