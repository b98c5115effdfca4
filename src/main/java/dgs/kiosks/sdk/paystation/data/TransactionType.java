/*
 * Kinds of transaction the pay station handles: payments, products, vouchers, donations and online
 * payments.
 */
package dgs.kiosks.sdk.paystation.data;

public enum TransactionType {
    Payment, Product, Voucher, Donation, OnLinePayment
}
