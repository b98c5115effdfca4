/*
 * Answers a sync status request with one int per record category, a String lastUpdate, and the
 * property and operator change lists. Most int names match a list in DeviceSyncDTO by category,
 * such as lastAlert with alerts and lastCashFlow with cashFlow, while lastDeviceSnapshot and
 * lastFinanceSnapshot have no list of that name there, and DeviceSyncDTO's cashContainers has no
 * matching int here. All accessors are plain, with no checks or derived values.
 */
package dgs.sdk.dgman.dto;

import java.util.List;

public class DeviceSyncStatusResponseDTO {
    /**
     * Kept as a String rather than the library's DateTime used elsewhere, so callers parse it
     * themselves; it is null when unset.
     */
    String lastUpdate;
    /**
     * Primitive ints default to 0, so a category never set reads as 0 and cannot be told apart
     * from an explicit 0.
     */
    int lastAlert;
    int lastStateChange;
    int lastTransaction;
    int lastTransactionChange;
    int lastCashSnapshot;
    int lastCashFlow;
    int lastDeviceSnapshot;
    int lastFinanceSnapshot;
    int lastService;
    int lastServiceOp;
    int lastReport;
    int lastProductMenu;
    int lastPropertyChange;
    int lastOperatorChange;
    int lastServiceCash;
    int lastTransactionCash;
    int lastTransactionEvent;
    int lastTransactionProduct;

    /**
     * The only record lists in the response, and public fields like those in DeviceSyncDTO; each
     * stays null unless set, so check before iterating.
     */
    public List<DevicePropertyChangeDTO> propertyChanges;
    public List<DeviceOperatorChangeDTO> operatorChanges;

    /**
     * Single-line accessors that store and return the list reference as given, with no copying.
     */
    public List<DevicePropertyChangeDTO> getPropertyChanges() { return propertyChanges; }

    public void setPropertyChanges(List<DevicePropertyChangeDTO> propertyChanges) { this.propertyChanges = propertyChanges; }

    public List<DeviceOperatorChangeDTO> getOperatorChanges() { return operatorChanges; }

    public void setOperatorChanges(List<DeviceOperatorChangeDTO> operatorChanges) { this.operatorChanges = operatorChanges; }

    public int getLastReport() {
        return lastReport;
    }

    public void setLastReport(int lastReport) {
        this.lastReport = lastReport;
    }

    public int getLastService() {
        return lastService;
    }

    public void setLastService(int lastService) {
        this.lastService = lastService;
    }

    public int getLastServiceOp() {
        return lastServiceOp;
    }

    public void setLastServiceOp(int lastServiceOp) {
        this.lastServiceOp = lastServiceOp;
    }

    public int getLastCashFlow() {
        return lastCashFlow;
    }

    public void setLastCashFlow(int lastCashFlow) {
        this.lastCashFlow = lastCashFlow;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getLastAlert() {
        return lastAlert;
    }

    public void setLastAlert(int lastAlert) {
        this.lastAlert = lastAlert;
    }

    public int getLastStateChange() {
        return lastStateChange;
    }

    public void setLastStateChange(int lastStateChange) {
        this.lastStateChange = lastStateChange;
    }

    public int getLastTransaction() {
        return lastTransaction;
    }

    public void setLastTransaction(int lastTransaction) {
        this.lastTransaction = lastTransaction;
    }

    public int getLastDeviceSnapshot() {
        return lastDeviceSnapshot;
    }

    public void setLastDeviceSnapshot(int lastDeviceSnapshot) {
        this.lastDeviceSnapshot = lastDeviceSnapshot;
    }

    public int getLastFinanceSnapshot() {
        return lastFinanceSnapshot;
    }

    public void setLastFinanceSnapshot(int lastFinanceSnapshot) {
        this.lastFinanceSnapshot = lastFinanceSnapshot;
    }

    public int getLastPropertyChange() {
        return lastPropertyChange;
    }

    public void setLastPropertyChange(int lastPropertyChange) {
        this.lastPropertyChange = lastPropertyChange;
    }

    public int getLastOperatorChange() {
        return lastOperatorChange;
    }

    public void setLastOperatorChange(int lastOperatorChange) {
        this.lastOperatorChange = lastOperatorChange;
    }

    public int getLastCashSnapshot() {
        return lastCashSnapshot;
    }

    public void setLastCashSnapshot(int lastCashSnapshot) {
        this.lastCashSnapshot = lastCashSnapshot;
    }

    public int getLastTransactionCash() {
        return lastTransactionCash;
    }

    public void setLastTransactionCash(int lastTransactionCash) {
        this.lastTransactionCash = lastTransactionCash;
    }

    public int getLastTransactionEvent() {
        return lastTransactionEvent;
    }

    public void setLastTransactionEvent(int lastTransactionEvent) {
        this.lastTransactionEvent = lastTransactionEvent;
    }

    public int getLastTransactionChange() {
        return lastTransactionChange;
    }

    public void setLastTransactionChange(int lastTransactionChange) {
        this.lastTransactionChange = lastTransactionChange;
    }

    public int getLastServiceCash() {
        return lastServiceCash;
    }

    public void setLastServiceCash(int lastServiceCash) {
        this.lastServiceCash = lastServiceCash;
    }
    /**
     * Reads through this explicitly but behaves like the other getters.
     */
    public int getLastProductMenu() { return this.lastProductMenu; }

    public void setLastProductMenu(int lastProductMenu) { this.lastProductMenu = lastProductMenu ; }


    /**
     * Matches the transactionProducts list in DeviceSyncDTO by name; like every marker here it
     * defaults to 0.
     */
    public int getLastTransactionProduct() {
        return lastTransactionProduct;
    }

    public void setLastTransactionProduct(int lastTransactionProduct) {
        this.lastTransactionProduct = lastTransactionProduct;
    }
}
