package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.SocketIO;

import java.io.IOException;
import java.net.Socket;

/**
 * Client of the database command server. After connecting the server sends its greeting, the
 * client sends the phrase and the secret, the server answers like any command. A command is its
 * name, the argument count and the arguments, then any payload.
 */
public class CommandClient {

    @FunctionalInterface
    public interface PayloadWriter {
        void write() throws IOException;
    }

    private final String host;
    private final int port;
    private final String phrase;
    private final String secret;
    private SocketIO io;
    private String serverHelo;

    public CommandClient(String host, int port, String phrase, String secret) {
        this.host = host;
        this.port = port;
        this.phrase = phrase;
        this.secret = secret;
    }

    /**
     * Must run before any command, because io stays null until then.
     */
    public void connect() throws IOException {
        io = new SocketIO(new Socket(host, port));
        // The greeting is read first, then phrase and secret are sent, then their answer is read
        // like a command's.
        serverHelo = io.readString();
        io.writeString(phrase);
        io.writeString(secret);
        new CommandResponse(io).checkIfValidResponse();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServerHelo() {
        return serverHelo;
    }

    public SocketIO getIo() {
        return io;
    }

    public CommandResponse sendCommand(String cmd, String... args) throws IOException {
        return sendCommand(cmd, null, args);
    }

    /**
     * synchronized, so commands, arguments and payloads from several threads do not interleave on
     * the one connection. The shorter overload also runs through here.
     */
    public synchronized CommandResponse sendCommand(String cmd, PayloadWriter payloadWriter, String... args) throws IOException {
        io.writeString(cmd);
        // The argument count is sent as a decimal string; a null argument goes as length -1.
        io.writeString("" + args.length);
        for (String arg : args) {
            io.writeString(arg);
        }
        if (payloadWriter != null)
            payloadWriter.write();
        return new CommandResponse(io);
    }

    public void close() throws IOException {
        io.close();
    }
}
