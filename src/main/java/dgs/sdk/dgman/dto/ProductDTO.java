package dgs.sdk.dgman.dto;

/**
 * A product of the retail catalogue; a basket line names it by guid, a voucher item by productId.
 */
public class ProductDTO {
    public int productId;
    public String guid;
    public String name;
    /**
     * A whole number; read it together with currency.
     */
    public int price;
    public String currency;
}
