/*
 * Callbacks for a payout: each bill or coin dispensed, then completion, either as requested total
 * and unpaid remainder or per-container dispense counts.
 */
package dgs.kiosks.sdk.devices;

import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.cash.DispenseCount;

import java.util.Map;

public interface CashPayoutListener {

    void payoutComplete(int requested, int remaining);
   
    void billDispensed(int index, String container, int value, Currency currency);

    void coinDispensed(int index, String container, int value, int count, Currency currency);
    
    void payoutComplete(Map<String,DispenseCount> values);
    
}
