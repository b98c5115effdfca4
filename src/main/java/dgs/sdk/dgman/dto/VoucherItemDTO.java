/*
 * Read-only voucher item with an original count and a used count; its fields are package-private
 * and it has getters only.
 */
package dgs.sdk.dgman.dto;

public class VoucherItemDTO {
    int voucherItemId;
    int voucher;
    int product;
    int originalCount;
    /**
     * Nothing here compares usedCount with originalCount or works out what is left.
     */
    int usedCount;
    String guid;


    public int getVoucherItemId() {
        return voucherItemId;
    }

    public int getVoucher() {
        return voucher;
    }

    public int getProduct() {
        return product;
    }

    public int getOriginalCount() {
        return originalCount;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public String getGuid() {
        return guid;
    }
}
