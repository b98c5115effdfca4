// Stands in for the card terminal library (dgs.cterm): the config of a PeP terminal on a serial port.
package dgs.cterm.pep;

import dgs.cterm.CardTerminalConfig;

public class PepCardTerminalConfig extends CardTerminalConfig {

    private String portName;

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }
}
