/*
 * Holds the cash figures of one denomination or container line within a service session: the
 * container, its own id and the service id, a name, a face value with currency, and paired sum and
 * count figures before, during and after the service. Every field is a package-private int or
 * String behind plain accessors, with no validation or computed values.
 */
package dgs.sdk.dgman.dto;

public class DeviceServiceCashDTO {
    /**
     * Three separate keys: the container, this record, and the service session it belongs to,
     * which is the same kind of id carried by DeviceServiceDTO and DeviceServiceOpDTO.
     */
    int cashContainerId;
    int serviceCashId;
    int serviceId;
    String name;
    /**
     * value is held apart from the sums and counts, and nothing in this class multiplies it by any
     * count or checks it against a sum.
     */
    int value;
    String currency;
    /**
     * Nothing here ties the five sum fields together; any rule such as after equalling before plus
     * change must be kept by whoever fills them.
     */
    int sumBefore;
    int sumChange;
    int sumAdded;
    int sumGivenBack;
    int sumAfter;
    /**
     * The count fields mirror the sum fields one to one; like them, they are independent ints that
     * default to 0 when unset.
     */
    int countBefore;
    int countChange;
    int countAdded;
    int countGivenBack;
    int countAfter;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getSumBefore() {
        return sumBefore;
    }

    public void setSumBefore(int sumBefore) {
        this.sumBefore = sumBefore;
    }

    public int getSumChange() {
        return sumChange;
    }

    public void setSumChange(int sumChange) {
        this.sumChange = sumChange;
    }

    public int getSumAfter() {
        return sumAfter;
    }

    public void setSumAfter(int sumAfter) {
        this.sumAfter = sumAfter;
    }

    public int getCountBefore() {
        return countBefore;
    }

    public void setCountBefore(int countBefore) {
        this.countBefore = countBefore;
    }

    public int getCountChange() {
        return countChange;
    }

    public void setCountChange(int countChange) {
        this.countChange = countChange;
    }

    public int getCountAfter() {
        return countAfter;
    }

    public void setCountAfter(int countAfter) {
        this.countAfter = countAfter;
    }

    public int getServiceCashId() {
        return serviceCashId;
    }

    public void setServiceCashId(int serviceCashId) {
        this.serviceCashId = serviceCashId;
    }

    public int getSumAdded() {
        return sumAdded;
    }

    public void setSumAdded(int sumAdded) {
        this.sumAdded = sumAdded;
    }

    public int getSumGivenBack() {
        return sumGivenBack;
    }

    public void setSumGivenBack(int sumGivenBack) {
        this.sumGivenBack = sumGivenBack;
    }

    public int getCountAdded() {
        return countAdded;
    }

    public void setCountAdded(int countAdded) {
        this.countAdded = countAdded;
    }

    public int getCountGivenBack() {
        return countGivenBack;
    }

    public void setCountGivenBack(int countGivenBack) {
        this.countGivenBack = countGivenBack;
    }

    public int getCashContainerId() {
        return cashContainerId;
    }

    public void setCashContainerId(int cashContainerId) {
        this.cashContainerId = cashContainerId;
    }

}
