// Stands in for the card terminal library (dgs.cterm): the kinds of terminal a config file can name.
package dgs.cterm;

public enum CardTerminalType {
    DISABLED, EMULATOR, PEP_UDP, PEP_SERIAL, FISERV_TCP
}
