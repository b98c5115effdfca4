/*
 * Frames strings over one socket through buffered data streams and counts the bytes sent and
 * received. writeString and writeRecordset flush after writing, while the private write only
 * buffers, so a whole recordset goes out in one flush. Recordset counts, field names and types are
 * sent as strings and the cells through the framing that allows null. readRecordset rebuilds a
 * DynamicRecordset in the same order.
 */
package eu.prideno.common.net;

import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetFieldType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Strings and recordsets over a socket. A string is a 4-byte big-endian length (-1 for null) and
 * its UTF-8 bytes; a recordset is its field count, field names and types, row count and cells.
 */
public class SocketIO {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * The counters include the 4-byte length prefixes; e.g. "hé" adds 4 + 3 = 7.
     */
    private long uploadedBytes = 0;
    private long downloadedBytes = 0;

    public SocketIO(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public Socket getSocket() {
        return socket;
    }

    private void write(String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            uploadedBytes += 4;
            return;
        }
        // The length is the UTF-8 byte count, not the char count, so the reader can readFully
        // exactly that many bytes.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        uploadedBytes += 4 + bytes.length;
    }

    private String read() throws IOException {
        int length = in.readInt();
        downloadedBytes += 4;
        // Any negative length reads as null, not only -1.
        if (length < 0)
            return null;
        byte[] bytes = new byte[length];
        // readFully blocks until all the bytes arrive and throws EOFException if the stream ends
        // first.
        in.readFully(bytes);
        downloadedBytes += length;
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void writeString(String s) throws IOException {
        write(s);
        out.flush();
    }

    /**
     * Blocks until a string arrives; the end of the stream throws EOFException.
     */
    public String readString() throws IOException {
        String s = read();
        // A null string (length -1) is also reported as EOFException.
        if (s == null)
            throw new EOFException("No string received");
        return s;
    }

    public void writeRecordset(Recordset rs) throws IOException {
        write("" + rs.getFieldCount());
        for (int f = 0; f < rs.getFieldCount(); f++) {
            write(rs.getFieldName(f));
            // The type is sent by its enum name, which valueOf matches on the reading side.
            write(rs.getField(f).getFieldType().name());
        }
        write("" + rs.getRowCount());
        for (int row = 0; row < rs.getRowCount(); row++) {
            for (int f = 0; f < rs.getFieldCount(); f++) {
                write(rs.getValue(f, row));
            }
        }
        out.flush();
    }

    public Recordset readRecordset() throws IOException {
        DynamicRecordset rs = new DynamicRecordset();
        int fields = Integer.parseInt(readString());
        for (int f = 0; f < fields; f++) {
            rs.addField(readString(), RecordsetFieldType.valueOf(readString()));
        }
        int rows = Integer.parseInt(readString());
        for (int row = 0; row < rows; row++) {
            rs.addRow();
            for (int f = 0; f < fields; f++) {
                // Cells use read rather than readString, so null cells survive the trip.
                rs.addCell(read());
            }
        }
        rs.first();
        return rs;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void resetCounters() {
        uploadedBytes = 0;
        downloadedBytes = 0;
    }

    /**
     * Closing the socket also closes the streams obtained from it.
     */
    public void close() throws IOException {
        socket.close();
    }
}
