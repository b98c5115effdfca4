/*
 * Collects the lines of a basket for a voucher-create request. add builds a BasketItemDTO and
 * appends it through getItems, which creates the list on first use, so callers never get null and
 * a new basket reads as empty.
 */
package dgs.sdk.dgman.dto;

import java.util.ArrayList;
import java.util.List;

public class BasketDTO {
    private List<BasketItemDTO> items;

    public List<BasketItemDTO> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }

        return items;
    }

    public BasketItemDTO add(String productGuid, int count) {
        BasketItemDTO item = new BasketItemDTO();
        item.setProductGuid(productGuid);
        item.setCount(count);

        getItems().add(item);
        return item;
    }
}
