/*
 * Sends Graphite plaintext lines ("name value seconds") over one TCP socket that is reused between
 * sends. Each send first calls makeSocket, which reconnects when the socket is missing or
 * unusable. On any IOException the socket is closed and false is returned, so the next send starts
 * with a fresh connection.
 */
package eu.prideno.metrics.graphite;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GraphiteMetricsConnection {

	String host;
	int port;
	Socket socket;
	OutputStream outputStream;

	public GraphiteMetricsConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	boolean send(String name, int value) {
		// Carbon timestamps are whole Unix seconds, hence the division of milliseconds by 1000.
		String line = name + " " + value + " " + (System.currentTimeMillis() / 1000);
		return send(line);
	}

	boolean send(String name, int value, long carbonTime) {
		String line = name + " " + value + " " + carbonTime;
		return send(line);
	}

	boolean send(String line) {

		try {
			makeSocket();

			if (GraphiteMetricsLog.debug) {
				Log.debug(Log.CYAN + "Sending: \"" + line + "\"" + Log.RESET);
			}

			outputStream.write(line.getBytes(StandardCharsets.US_ASCII));
			// Byte 10 is the newline that ends each plaintext line.
			outputStream.write(10);

			return true;
		}
		catch (IOException ex) {
			// The connection is dropped so the next send reconnects instead of reusing a broken
			// stream.
			closeSocket();
			return false;
		}

	}

	private void makeSocket() throws IOException {

		// A new socket is opened only when the current one cannot be written to, so a healthy
		// connection stays open across calls.
		if (socket == null || socket.isClosed() || !socket.isConnected() || outputStream == null || socket.isInputShutdown() || socket.isOutputShutdown()) {
			closeSocket();

			socket = new Socket(host, port);
			outputStream = socket.getOutputStream();
		}

	}

	private void closeSocket() {

		try {
			if (socket != null) {
				socket.close();
			}
		}
		catch (Exception ex) {}

		try {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		catch (Exception ex) {}

	}

}
