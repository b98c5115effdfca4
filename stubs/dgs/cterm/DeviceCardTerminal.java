// Stands in for the card terminal library (dgs.cterm): the real payment devices (PeP over UDP or a
// serial port, Fiserv over TCP) and the disabled terminal. The stand-in does not speak the device
// protocols: it tries the configured address or port and reports that no terminal can be reached.
package dgs.cterm;

import dgs.cterm.data.CardTerminalPaymentResult;
import dgs.cterm.data.CardTerminalTransactionData;
import dgs.cterm.data.CardTerminalTransactionStatus;
import dgs.cterm.pep.PepCardTerminalConfig;
import dgs.cterm.pep.PepCardTerminalConfigHelper;
import dgs.cterm.utils.CardTerminalConnectionLogger;
import eu.prideno.common.intf.CancellationSemaphore;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import jssc.SerialPort;
import jssc.SerialPortException;

public class DeviceCardTerminal implements CardTerminal {

    /** Used when the config file names no address (the type page writes none). */
    static final String DEFAULT_PEP_UDP_ADDRESS = "127.0.0.1:6000";
    static final String DEFAULT_FISERV_TCP_ADDRESS = "127.0.0.1:6001";
    private static final int TIMEOUT_MILLIS = 2000;

    private final CardTerminalConfig config;

    public DeviceCardTerminal(CardTerminalConfig config) {
        this.config = config;
    }

    @Override
    public void sell(int amount, Consumer<CardTerminalTransactionData> onResult,
            Consumer<CardTerminalTransactionStatus> onStatus, CancellationSemaphore semaphore) {
        if (config.getType() == CardTerminalType.DISABLED) {
            CardTerminalConnectionLogger.log("sale refused, the card terminal is disabled");
            onResult.accept(new CardTerminalTransactionData(CardTerminalPaymentResult.REJECTED));
            return;
        }
        start(() -> {
            onStatus.accept(CardTerminalTransactionStatus.CONNECTING);
            CardTerminalConnectionLogger.log(probe(getAddress()));
            onResult.accept(new CardTerminalTransactionData(CardTerminalPaymentResult.ERROR));
        });
    }

    @Override
    public void autoConfigure(Runnable onSuccess, Consumer<Exception> onError, Consumer<String> onStatus,
            CancellationSemaphore semaphore) {
        if (config.getType() == CardTerminalType.DISABLED) {
            onError.accept(new Exception("The card terminal is disabled"));
            return;
        }
        start(() -> {
            List<String> targets = config.getType() == CardTerminalType.PEP_SERIAL
                    ? PepCardTerminalConfigHelper.listSerialPorts() : Collections.singletonList(getAddress());
            for (String target : targets) {
                if (semaphore.isCancelled()) {
                    onError.accept(new Exception("Configuration cancelled"));
                    return;
                }
                onStatus.accept("Checking " + target + "...");
                CardTerminalConnectionLogger.log(probe(target));
            }
            onError.accept(new Exception("No card terminal found"
                    + (targets.isEmpty() ? ", there is no serial port" : " at " + String.join(", ", targets))));
        });
    }

    @Override
    public String getType() {
        return config.getType().name();
    }

    @Override
    public String getAddress() {
        switch (config.getType()) {
            case PEP_SERIAL:
                return ((PepCardTerminalConfig) config).getPortName();
            case PEP_UDP:
                return config.getAddress() != null ? config.getAddress() : DEFAULT_PEP_UDP_ADDRESS;
            case FISERV_TCP:
                return config.getAddress() != null ? config.getAddress() : DEFAULT_FISERV_TCP_ADDRESS;
            default:
                return "none";
        }
    }

    @Override
    public boolean isConfigured() {
        return config.isConfigured();
    }

    /** Tries the port or host:port and tells what was found. */
    private String probe(String target) {
        if (target == null) {
            return "no serial port is configured";
        }
        if (config.getType() == CardTerminalType.PEP_SERIAL) {
            SerialPort port = new SerialPort(target);
            try {
                port.openPort();
                port.closePort();
                return target + " opens, but no PeP terminal protocol is spoken by this stand-in";
            } catch (SerialPortException ex) {
                return "serial port " + target + " cannot be opened: " + ex.getExceptionType();
            }
        }
        int colon = target.lastIndexOf(':');
        InetSocketAddress address = new InetSocketAddress(target.substring(0, colon),
                Integer.parseInt(target.substring(colon + 1)));
        if (config.getType() == CardTerminalType.FISERV_TCP) {
            try (Socket socket = new Socket()) {
                socket.connect(address, TIMEOUT_MILLIS);
                return target + " accepts connections, but no Fiserv terminal protocol is spoken by this stand-in";
            } catch (IOException ex) {
                return "the Fiserv terminal at " + target + " cannot be reached: " + ex.getMessage();
            }
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            socket.send(new DatagramPacket(new byte[0], 0, address));
            socket.receive(new DatagramPacket(new byte[512], 512));
            return target + " answers, but no PeP terminal protocol is spoken by this stand-in";
        } catch (IOException ex) {
            return "the PeP terminal at " + target + " cannot be reached: " + ex.getMessage();
        }
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "card-terminal");
        thread.setDaemon(true);
        thread.start();
    }
}
