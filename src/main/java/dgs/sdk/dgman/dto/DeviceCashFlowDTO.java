/*
 * Records one cash-flow entry from a device: its own id, the cash container by number and by name,
 * an integer value, the transaction and service it belongs to, a change figure and a creation
 * time. All fields are package-private behind plain accessors with no validation.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

public class DeviceCashFlowDTO {
    int cashFlowId;
    /**
     * The container number and cashContainerName are set separately, and nothing here keeps them
     * consistent.
     */
    int cashContainer;
    String cashContainerName;
    /**
     * value and change are bare ints with no currency or unit in this class, and their sign is not
     * checked.
     */
    int value;
    /**
     * Primitive ints default to 0, so an entry never linked to a transaction or service reads 0
     * here rather than null.
     */
    int transaction;
    int service;
    int change;
    DateTime created;

    public String getCashContainerName() {
        return cashContainerName;
    }

    public void setCashContainerName(String cashContainerName) {
        this.cashContainerName = cashContainerName;
    }

    public int getCashFlowId() {
        return cashFlowId;
    }

    public void setCashFlowId(int cashFlowId) {
        this.cashFlowId = cashFlowId;
    }

    public int getCashContainer() {
        return cashContainer;
    }

    public void setCashContainer(int cashContainer) {
        this.cashContainer = cashContainer;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getTransaction() {
        return transaction;
    }

    public void setTransaction(int transaction) {
        this.transaction = transaction;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public int getChange() {
        return change;
    }

    public void setChange(int change) {
        this.change = change;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

}
