/*
 * Pairs a product GUID with a count to form one basket line; count is a plain int with no check,
 * so zero or negative values pass through unchanged.
 */
package dgs.sdk.dgman.dto;

public class BasketItemDTO {
    private String productGuid;
    private int count;

    public String getProductGuid() {
        return productGuid;
    }

    public void setProductGuid(String productGuid) {
        this.productGuid = productGuid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
