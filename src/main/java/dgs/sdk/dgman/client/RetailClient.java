/*
 * Wraps an ApiClient bound to one base URL and exposes four calls against a remote product and
 * voucher API: list products, create a voucher from a basket, fetch a voucher by code, and record
 * the use of a voucher item. Each method builds a path and an optional request object, passes the
 * expected response class so ApiClient maps the reply, and lets any IOException reach the caller.
 * The create and use calls each generate a new random UUID on the client, so every call sends a
 * fresh identifier, even a retry of the same basket.
 */
package dgs.sdk.dgman.client;

import dgs.sdk.dgman.dto.BasketDTO;
import dgs.sdk.dgman.dto.ProductDTO;
import dgs.sdk.dgman.dto.VoucherCreateRequestDTO;
import dgs.sdk.dgman.dto.VoucherDTO;
import dgs.sdk.dgman.dto.VoucherUseRequestDTO;
import dgs.sdk.dgman.dto.VoucherUseResponseDTO;

import eu.prideno.api.ApiClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RetailClient {
    private final ApiClient apiClient;

    public RetailClient(String baseUrl) {
        this.apiClient = new ApiClient(baseUrl);
    }

    public List<ProductDTO> getProducts() throws IOException {
        ProductDTO[] arr = apiClient.processApiRequest("/api/products/list", null, ProductDTO[].class);
        // Arrays.asList returns a fixed-size list backed by the returned array, so callers can
        // replace elements but cannot add or remove them.
        return Arrays.asList(arr);
    }

    public VoucherDTO createVoucher(BasketDTO basket, int transactionId, String deviceIdentityString) throws IOException{
        String guid = UUID.randomUUID().toString();
        VoucherCreateRequestDTO request = new VoucherCreateRequestDTO();
        request.setVoucherGuid(guid);
        request.setDeviceIdentityString(deviceIdentityString);
        request.setTransactionId(transactionId);
        request.setBasket(basket);

        return apiClient.processApiRequest("/api/voucher/create", request, VoucherDTO.class);
    }

    public VoucherDTO getVoucher(String voucherCode) throws IOException {
        // The code is appended straight after "?" with no parameter name or encoding, so "ABC"
        // yields "/api/voucher/get?ABC".
        return apiClient.processApiRequest("/api/voucher/get?" + voucherCode, null, VoucherDTO.class);
    }

    public VoucherUseResponseDTO useVoucher(String voucherItemGuid, String deviceIdentityString) throws IOException {
        String guid = UUID.randomUUID().toString();
        VoucherUseRequestDTO request = new VoucherUseRequestDTO();
        request.setDeviceIdentityString(deviceIdentityString);
        request.setVoucherDispenseEventGuid(guid);
        request.setVoucherItemGuid(voucherItemGuid);

        return apiClient.processApiRequest("/api/voucher/use", request, VoucherUseResponseDTO.class);
    }
}
