/*
 * Payment screen base, adding nothing beyond PreBasePage's navigation and hint behaviour.
 */
package dgs.kiosks.sdk.paystation.basis;

public class BasePaymentPage extends PreBasePage {

}
