/*
 * Reads one server reply from the socket and checks it. The first character of the status line is
 * the status and the rest is the message. When that status is '*', the recordset that follows on
 * the same stream is read at once, in the constructor.
 */
package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.SocketIO;
import eu.prideno.common.sdb.Recordset;

import java.io.IOException;

/**
 * Reply of the command server: a status string "+message" (done), "*message" (a recordset
 * follows) or "-message" (error).
 */
public class CommandResponse {

    private final char status;
    private final String message;
    private final Recordset recordset;

    CommandResponse(SocketIO io) throws IOException {
        String line = io.readString();
        // An empty line counts as an error, so checkIfValidResponse throws "Command failed: Empty
        // response".
        status = line.isEmpty() ? '-' : line.charAt(0);
        message = line.isEmpty() ? "Empty response" : line.substring(1);
        recordset = status == '*' ? io.readRecordset() : null;
    }

    public void checkIfValidResponse() throws IOException {
        if (status == '-')
            throw new IOException("Command failed: " + message);
    }

    public void checkIfValidRecordsetResponse() throws IOException {
        checkIfValidResponse();
        // A '+' reply passes the first check but carries no recordset, so it fails here.
        if (recordset == null)
            throw new IOException("Recordset expected: " + message);
    }

    public String getMessage() {
        return message;
    }

    public Recordset getRecordset() {
        return recordset;
    }
}
