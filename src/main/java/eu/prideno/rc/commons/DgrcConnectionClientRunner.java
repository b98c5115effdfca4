package eu.prideno.rc.commons;

import eu.prideno.common.net.SocketIO;

import java.io.IOException;

/**
 * Runs the server's command session on a connection the server has acquired. The client closes the
 * connection when run returns; each read times out after 35 seconds.
 */
public interface DgrcConnectionClientRunner {
    /**
     * A pause of over 35 seconds between reads ends the session with a timeout.
     */
    void run(SocketIO io, String name) throws IOException;
}
