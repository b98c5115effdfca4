// Stands in for the card terminal library (dgs.cterm): the record of one terminal transaction,
// stored as JSON with the transaction.
package dgs.cterm.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CardTerminalTransactionData {

    public enum TransactionType {
        SALE, RETURN, PREAUTHORIZATION, PREAUTHORIZATION_COMPLETION, INVALIDATION, CLOSING_DAY,
        CLOSING_DAY_REPORT, TRANSACTION_REPORT, READING_CARD_DATA, SALE_WITH_CASH_PAYMENT
    }

    public enum AuthorizationType {
        CHIP_PIN, CONTACTLESS, MAGNETIC_STRIPE
    }

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private CardTerminalPaymentResult paymentResult;
    private TransactionType transactionType;
    private AuthorizationType authorizationType;
    private int transactionSum;
    private String authCode;
    private String transactionDateTime;
    private String mid;
    private String tid;
    private String finalState;
    private String stanNo;
    private String cardNo;
    private String cardName;
    private long transactionAmountInForeignCurrency;
    private int decimalPlaceInForeignCurrency;
    private String foreignCurrencySymbol;
    private double feeForCurrencyTransaction;
    private double exchangeRate;
    private String echangeRateDate;

    public CardTerminalTransactionData() {
    }

    /** A sale record stamped now with the given result; nothing paid until the terminal fills it in. */
    public CardTerminalTransactionData(CardTerminalPaymentResult paymentResult) {
        this.paymentResult = paymentResult;
        this.transactionType = TransactionType.SALE;
        this.transactionDateTime = LocalDateTime.now().format(DATE_TIME);
    }

    /** Fills in an authorized sale as the terminal reports it. */
    public void authorized(int sum, String authCode, String mid, String tid, String stanNo,
            AuthorizationType authorizationType, String cardNo, String cardName) {
        this.transactionSum = sum;
        this.authCode = authCode;
        this.mid = mid;
        this.tid = tid;
        this.stanNo = stanNo;
        this.authorizationType = authorizationType;
        this.cardNo = cardNo;
        this.cardName = cardName;
        this.finalState = "00";
    }

    public CardTerminalPaymentResult getPaymentResult() {
        return paymentResult;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public AuthorizationType getAuthorizationType() {
        return authorizationType;
    }

    public int getTransactionSum() {
        return transactionSum;
    }

    public void setTransactionSum(int transactionSum) {
        this.transactionSum = transactionSum;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    public String getMid() {
        return mid;
    }

    public String getTid() {
        return tid;
    }

    public String getFinalState() {
        return finalState;
    }

    public String getStanNo() {
        return stanNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardName() {
        return cardName;
    }

    public long getTransactionAmountInForeignCurrency() {
        return transactionAmountInForeignCurrency;
    }

    public int getDecimalPlaceInForeignCurrency() {
        return decimalPlaceInForeignCurrency;
    }

    public String getForeignCurrencySymbol() {
        return foreignCurrencySymbol;
    }

    public double getFeeForCurrencyTransaction() {
        return feeForCurrencyTransaction;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public String getEchangeRateDate() {
        return echangeRateDate;
    }
}
