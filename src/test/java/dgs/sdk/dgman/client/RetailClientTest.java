/*
 * Runs a retail client against an in-process management server seeded with one product. The test
 * lists products, creates a voucher for a basket, reads the voucher back and uses its item until
 * it is completed. It also checks that an unknown code gives a 404 and that using an item after
 * completion gives a 409.
 */
package dgs.sdk.dgman.client;

import dgs.sdk.dgman.dto.BasketDTO;
import dgs.sdk.dgman.dto.ProductDTO;
import dgs.sdk.dgman.dto.VoucherDTO;
import dgs.sdk.dgman.dto.VoucherItemDTO;
import dgs.sdk.dgman.dto.VoucherUseResponseDTO;
import dgs.sdk.dgman.server.ManagementServer;
import eu.prideno.api.ApiError;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RetailClientTest {

    @Test
    void listsProductsAndCreatesReadsAndUsesAVoucher() throws Exception {
        ManagementServer.Data data = new ManagementServer.Data();
        ProductDTO coffee = new ProductDTO();
        coffee.productId = 7;
        coffee.guid = "p-coffee";
        coffee.name = "Coffee";
        data.products.add(coffee);
        // Port 0 is passed at start and getPort is read afterwards, so the client connects to
        // whatever port the server reports.
        ManagementServer server = new ManagementServer(0, data);
        try {
            RetailClient client = new RetailClient("http://127.0.0.1:" + server.getPort());
            assertEquals("Coffee", client.getProducts().get(0).name);

            BasketDTO basket = new BasketDTO();
            // Two units of the product with guid "p-coffee" make up the voucher item, so the item
            // can be used twice.
            basket.add("p-coffee", 2);
            VoucherDTO created = client.createVoucher(basket, 41, "device-1");
            VoucherDTO read = client.getVoucher(created.voucherCode);
            assertEquals(created.voucherGuid, read.voucherGuid);
            assertEquals(41, read.transactionId);
            VoucherItemDTO item = read.items.get(0);
            // The item refers to the product by its numeric productId 7, not by the guid the
            // basket used.
            assertEquals(7, item.getProduct());

            VoucherUseResponseDTO use = client.useVoucher(item.getGuid(), "device-1");
            // One use out of the two units leaves a remaining count of 1, and the voucher stays
            // open.
            assertEquals(1, use.getRemainingCount());
            assertFalse(use.isVoucherCompleted());
            assertEquals(1, client.getVoucher(created.voucherCode).items.get(0).getUsedCount());
            assertTrue(client.useVoucher(item.getGuid(), "device-1").isVoucherCompleted());

            ApiError unknown = assertThrows(ApiError.class, () -> client.getVoucher("no-such-code"));
            assertEquals(404, unknown.getStatusCode());
            // A third use of the exhausted item gives status 409.
            assertEquals(409, assertThrows(ApiError.class, () -> client.useVoucher(item.getGuid(), "device-1")).getStatusCode());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }
}
