/*
 * Reports which payment methods and amounts are permitted. Only cash enablement reads a setting,
 * the com.payment.cash.enabled database property; every other check returns false for any amount.
 */
package dgs.kiosks.sdk.paystation.data;

import dgs.kiosks.sdk.RaspuiApplication;

import eu.prideno.common.sdb.client.SdbClientConnection;

public class TransactionLimits {
	
	public static boolean isCashEnabled() {
		return getDb().getPropertyBool("com.payment.cash.enabled");
	}
	
	public static boolean isCashAllowed(int amt) {
		return false;
	}
	
	public static boolean isCardEnabled() {
		return false;
	}
	
	public static boolean isCardAllowed(int amt) {
		return false;
	}

	public static boolean isAmtAllowed(int amt) {
		return false;
	}
	
	private static SdbClientConnection getDb() {
		return RaspuiApplication.getDb();
	}
	
}
