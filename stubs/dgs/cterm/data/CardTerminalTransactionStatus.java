// Stands in for the card terminal library (dgs.cterm): the stages of a terminal transaction.
package dgs.cterm.data;

public enum CardTerminalTransactionStatus {
    ANALYZE("Łączenie z terminalem...", "analysing the request"),
    CONNECTING("Łączenie z terminalem...", "connecting to the terminal"),
    WAIT_FOR_CARD("Zbliż, włóż lub przeciągnij kartę", "waiting for a card"),
    AUTHORIZING("Autoryzacja płatności...", "authorizing the payment");

    private final String defaultCustomerMessage;
    private final String message;

    CardTerminalTransactionStatus(String defaultCustomerMessage, String message) {
        this.defaultCustomerMessage = defaultCustomerMessage;
        this.message = message;
    }

    public String getDefaultCustomerMessage() {
        return defaultCustomerMessage;
    }

    public String getMessage() {
        return message;
    }
}
