/*
 * Bundles everything a device sends in one sync: seventeen record lists, from transactions and
 * cash flow to alerts, service data, reports and product menus, plus a sync status, on top of the
 * identity and forced flag inherited from DeviceBaseRequestDTO. Each list is a public field with a
 * plain getter and setter, so a record type can be filled or read either way. Unlike BasketDTO, no
 * getter creates an empty list, so any category the sender leaves out reads back as null and must
 * be checked before iterating.
 */
package dgs.sdk.dgman.dto;

import java.util.List;

/**
 * Extending DeviceBaseRequestDTO lets a sync body carry the device identity and forced flag
 * without repeating those fields.
 */
public class DeviceSyncDTO extends DeviceBaseRequestDTO {
    /**
     * Each list holds one record type; the setters store the caller's list reference as given, so
     * later changes to that list show through this object.
     */
    public List<DeviceTransactionDTO> transactions;
    public List<DeviceTransactionChangeDTO> transactionChanges;
    public List<DeviceCashFlowDTO> cashFlow;
    public List<DeviceTransactionCashDTO> transactionCash;
    public List<DeviceServiceCashDTO> serviceCash;
    public List<DeviceAlertDTO> alerts;
    public List<DeviceStateChangeDTO> stateChanges;
    public List<DeviceServiceDTO> services;
    public List<DeviceServiceOpDTO> serviceOps;
    public List<DeviceCashContainerDTO> cashContainers;
    public List<DeviceCashSnapshotDTO> cashSnapshots;
    public List<DeviceReportDTO> reports;
    public List<DeviceProductMenuDTO> productMenus;
    public List<DevicePropertyChangeDTO> propertyChanges;
    public List<DeviceOperatorChangeDTO> operatorChanges;
    public List<DeviceTransactionEventDTO> transactionEvents;
    public List<DeviceTransactionProductDTO> transactionProducts;

    /**
     * A nested status object rather than a record list; it stays null unless set.
     */
    public DeviceSyncStatusDTO syncStatus;

    public DeviceSyncStatusDTO getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(DeviceSyncStatusDTO syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Returns the stored reference, which may be null.
     */
    public List<DeviceTransactionDTO> getTransactions() {
        return transactions;
    }

    public List<DeviceCashFlowDTO> getCashFlow() {
        return cashFlow;
    }

    public List<DeviceAlertDTO> getAlerts() {
        return alerts;
    }

    public List<DeviceStateChangeDTO> getStateChanges() {
        return stateChanges;
    }

    public List<DeviceServiceDTO> getServices() {
        return services;
    }

    public List<DeviceServiceOpDTO> getServiceOps() {
        return serviceOps;
    }

    public List<DeviceCashContainerDTO> getCashContainers() {
        return cashContainers;
    }

    public List<DeviceCashSnapshotDTO> getCashSnapshots() {
        return cashSnapshots;
    }

    public List<DeviceReportDTO> getReports() {
        return reports;
    }


    public List<DevicePropertyChangeDTO> getPropertyChanges() {
        return propertyChanges;
    }

    public List<DeviceOperatorChangeDTO> getOperatorChanges() {
        return operatorChanges;
    }

    public List<DeviceTransactionCashDTO> getTransactionCash() {
        return transactionCash;
    }

    public void setTransactions(List<DeviceTransactionDTO> transactions) {
        this.transactions = transactions;
    }

    public void setCashFlow(List<DeviceCashFlowDTO> cashFlow) {
        this.cashFlow = cashFlow;
    }

    public void setAlerts(List<DeviceAlertDTO> alerts) {
        this.alerts = alerts;
    }

    public void setStateChanges(List<DeviceStateChangeDTO> stateChanges) {
        this.stateChanges = stateChanges;
    }

    public void setServices(List<DeviceServiceDTO> services) {
        this.services = services;
    }

    public void setServiceOps(List<DeviceServiceOpDTO> serviceOps) {
        this.serviceOps = serviceOps;
    }

    public void setCashContainers(List<DeviceCashContainerDTO> cashContainers) {
        this.cashContainers = cashContainers;
    }

    public void setCashSnapshots(List<DeviceCashSnapshotDTO> cashSnapshots) {
        this.cashSnapshots = cashSnapshots;
    }

    public void setReports(List<DeviceReportDTO> reports) {
        this.reports = reports;
    }

    /**
     * Same plain get and set pattern as the other lists, only written on single lines.
     */
    public List<DeviceProductMenuDTO> getProductMenus() {return productMenus; }

    public void setProductMenus(List<DeviceProductMenuDTO> productMenus) {this.productMenus = productMenus; }

    public void setPropertyChanges(List<DevicePropertyChangeDTO> propertyChanges) {
        this.propertyChanges = propertyChanges;
    }

    public void setOperatorChanges(List<DeviceOperatorChangeDTO> operatorChanges) {
        this.operatorChanges = operatorChanges;
    }

    public void setTransactionCash(List<DeviceTransactionCashDTO> transactionCash) {
        this.transactionCash = transactionCash;
    }

    /**
     * transactionEvents and transactionProducts have no dedicated counterpart to the other lists;
     * they follow the same null-until-set rule.
     */
    public List<DeviceTransactionEventDTO> getTransactionEvents() {
        return transactionEvents;
    }

    public void setTransactionEvents(List<DeviceTransactionEventDTO> transactionEvents) {
        this.transactionEvents = transactionEvents;
    }

    public List<DeviceTransactionChangeDTO> getTransactionChanges() {
        return transactionChanges;
    }

    public void setTransactionChanges(List<DeviceTransactionChangeDTO> transactionChanges) {
        this.transactionChanges = transactionChanges;
    }

    public List<DeviceServiceCashDTO> getServiceCash() {
        return serviceCash;
    }

    public void setServiceCash(List<DeviceServiceCashDTO> serviceCash) {
        this.serviceCash = serviceCash;
    }

    public List<DeviceTransactionProductDTO> getTransactionProducts() {
        return transactionProducts;
    }

    public void setTransactionProducts(List<DeviceTransactionProductDTO> transactionProducts) {
        this.transactionProducts = transactionProducts;
    }
}
