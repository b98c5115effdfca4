/*
 * Describes one service session on a device: its id, the operator, a convoy flag, and the created
 * and terminated times. terminated is a reference that stays null until set, while the int and
 * boolean fields default to 0 and false.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

public class DeviceServiceDTO {
    int serviceId;
    String operator;
    boolean convoy;
    DateTime created;
    DateTime terminated;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

    public DateTime getTerminated() {
        return terminated;
    }

    public void setTerminated(DateTime terminated) {
        this.terminated = terminated;
    }

    public boolean isConvoy() {
        return convoy;
    }

    public void setConvoy(boolean convoy) {
        this.convoy = convoy;
    }
}
