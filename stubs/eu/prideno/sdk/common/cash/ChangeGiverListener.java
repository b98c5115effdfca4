/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.Currency;

/**
 * Events of a change giver; index is the device id.
 */
public interface ChangeGiverListener {

    void itemAdded(int index, int value, Currency currency, boolean recyclable, String targetHopperName);

    void itemRetreived(int index, int value, int count, Currency currency, String sourceHopperName);

    void itemRejected(int index);

    void disengagedByError(int index, String message);

    void payoutComplete(int index, String container, int count, int countRemaining, int value, int valueRemaining);
}
