/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.EscrowResponse;

import java.util.Map;

/**
 * Events of a note acceptor or recycler; index is the device id.
 */
public interface BillRecyclerListener {

    void billStacked(int index, String container, int value, Currency currency);

    void billReturned(int index, String container, int value, Currency currency);

    void billEscrow(int index, int value, Currency currency, EscrowResponse response);

    void disengagedByError(int index, String message);

    void billRejected(int index);

    void dispensingByValueDone(int index, int valueRequested, int valueRemaining, Currency currency);

    void dispensingByNumberDone(int index, Map<String, DispenseCount> values, Currency currency);

    void billRetreived(int index, String container, int value, Currency currency);
}
