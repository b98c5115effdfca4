// Stands in for the card terminal library (dgs.cterm): serial port lookup for PeP terminals.
package dgs.cterm.pep;

import java.util.Arrays;
import java.util.List;
import jssc.SerialPortList;

public class PepCardTerminalConfigHelper {

    public static List<String> listSerialPorts() {
        return Arrays.asList(SerialPortList.getPortNames());
    }
}
