package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

import java.util.List;

/**
 * A voucher with its items; voucherGuid and voucherCode have the names of VoucherCreateResponseDTO,
 * so either answer to a create request reads into this class.
 */
public class VoucherDTO {
    public int voucherId;
    public String voucherGuid;
    public String voucherCode;
    public int transactionId;
    public DateTime created;
    public boolean completed;
    /**
     * Null rather than empty when the JSON lacks the list, since Gson leaves absent fields unset.
     */
    public List<VoucherItemDTO> items;
    public List<VoucherDispenseEventDTO> dispenseEvents;
}
