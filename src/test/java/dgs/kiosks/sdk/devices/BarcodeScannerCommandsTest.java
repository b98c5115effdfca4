/*
 * Plays the scanner service on the loopback port the commands use, and checks the exact ASCII
 * bytes each command writes, one connection per command.
 */
package dgs.kiosks.sdk.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BarcodeScannerCommandsTest {

    /**
     * The command runs first, and its connection then waits in the backlog until it is accepted.
     * readAllBytes returns only once the command closes its side.
     */
    static String received(ServerSocket scanner, Runnable command) throws Exception {
        command.run();
        try (Socket connection = scanner.accept()) {
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    void commandsSendTheirBytesToTheScannerService() throws Exception {
        try (ServerSocket scanner = new ServerSocket(BarcodeScannerCommands.PORT, 5, InetAddress.getLoopbackAddress())) {
            // Each accept waits at most 10 seconds, so a command that never connects fails the
            // test instead of hanging it.
            scanner.setSoTimeout(10000);
            assertEquals("J", received(scanner, BarcodeScannerCommands::enable));
            assertEquals("K", received(scanner, BarcodeScannerCommands::disable));
            assertEquals("J>Q", received(scanner, BarcodeScannerCommands::askForOCR));
            assertEquals("J=?Q", received(scanner, () -> BarcodeScannerCommands.askForOCR(true, false, true)));
        }
    }
}
