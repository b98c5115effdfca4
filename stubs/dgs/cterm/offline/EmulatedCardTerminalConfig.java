// Stands in for the card terminal library (dgs.cterm): the config of the emulated terminal.
package dgs.cterm.offline;

import dgs.cterm.CardTerminalConfig;

public class EmulatedCardTerminalConfig extends CardTerminalConfig {
}
