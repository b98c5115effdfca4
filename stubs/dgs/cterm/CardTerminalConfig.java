// Stands in for the card terminal library (dgs.cterm): the fields every terminal config file has.
package dgs.cterm;

public class CardTerminalConfig {

    private CardTerminalType type;
    private boolean configured;
    /** host:port of a network terminal (PEP_UDP, FISERV_TCP). */
    private String address;

    public CardTerminalType getType() {
        return type;
    }

    public void setType(CardTerminalType type) {
        this.type = type;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public String getAddress() {
        return address;
    }
}
