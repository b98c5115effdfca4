/*
 * Callbacks told of each stacked bill or coin: device index, container name, value.
 */
package dgs.kiosks.sdk.devices;

import eu.prideno.sdk.common.Currency;

public interface CashAcceptListerner {

    void billStacked(int index, String container, int value, Currency currency);

    void coinStacked(int index, String hopper, int value, Currency currency);
    
}
