package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/**
 * This class represents a WebSocket conversation that runs continuously while the underlying connection is kept.
 * Use the close() method to close the underlying http exchange!
 */
public class WebSocketConversation implements AutoCloseable {
    private final BaseHttpExchange httpExchange;
    private final Socket socket;
    private final BaseSession session;
    private final DataOutputStream outputStream;
    private final DataInputStream inputStream;

    public BaseHttpExchange getHttpExchange() {
        return httpExchange;
    }

    public Socket getSocket() {
        return socket;
    }

    public BaseSession getSession() {
        return session;
    }

    public WebSocketConversation(BaseHttpExchange httpExchange, Socket socket, BaseSession session) throws IOException {
        this.httpExchange = httpExchange;
        this.socket = socket;
        this.session = session;
        outputStream = new DataOutputStream(socket.getOutputStream());
        inputStream = new DataInputStream(socket.getInputStream());
        // A 60 second read timeout lets intRead wake up on an idle connection and send a
        // keep-alive text frame.
        socket.setSoTimeout(60000);
    }

    @Override
    public void close() {
        httpExchange.close();
    }

    /** Set this boolean value to true if you want to activate server -> client masking.
     * Attention: only activate it if it has been discussed between server and client to have it allowed.
     * Otherwise, incorrect functionality will be observed.
     */
    private boolean useServerToClientMasking = false;

    public boolean isUseServerToClientMasking() {
        return useServerToClientMasking;
    }

    public void setUseServerToClientMasking(boolean useServerToClientMasking) {
        this.useServerToClientMasking = useServerToClientMasking;
    }

    /**
     * Sends a text message to the underlying client
     * @param text text to be sent
     * @throws IOException
     */
    public void send(String text) throws IOException {
        send(true, false, false, false, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a binary array to the underlying client
     * @param data binary data to be sent
     * @throws IOException
     */
    public void send(byte[] data) throws IOException {
        send(true, false, false, false, 0x2, data);
    }

    /**
     * Sends already encoded data as a text message to the underlying client
     * @param data binary data to be sent
     * @throws IOException
     */
    public void sendCached(byte[] data) throws IOException {
        send(true, false, false, false, 0x1, data);
    }

    /**
     * Sends a single frame to the underlying client
     * @param data binary data to be sent
     * @param opcode operational code of the frame
     *                0x0: continuation frame
     *                0x1: text frame
     *                0x2: binary frame
     *                0x3 - 0x7: defined for non-control frames
     *                0x8: close connection
     *                0x9: ping
     *                0xA: pong
     *                0xB - 0xF: defined for control frames
     * @throws IOException
     */
    public void send(boolean fin, boolean rsv1, boolean rsv2, boolean rsv3, int opcode, byte[] data) throws IOException {
        // First byte
        int header = 0;
        header |= (fin ? 1 : 0) << 7;
        header |= (rsv1 ? 1 : 0) << 6;
        header |= (rsv2 ? 1 : 0) << 5;
        header |= (rsv3 ? 1 : 0) << 4;
        // Only the low 4 bits of opcode are kept; larger values are silently truncated.
        header |= opcode & 0xF;
        outputStream.write(header);

        // Second byte
        header = 0;
        header |= (useServerToClientMasking ? 1 : 0) << 7;
        // Lengths 0..125 fit in the 7 low bits; 126 and 127 are markers for the extended 16-bit
        // and 64-bit length forms.
        if (data.length < 126) {
            header |= data.length;
            outputStream.write(header);
        } else if (data.length < 0x10000) {
            header |= 0x7E;
            outputStream.write(header);
            outputStream.writeShort(data.length);
        } else {
            header |= 0x7F;
            outputStream.write(header);
            // A Java array length is at most Integer.MAX_VALUE, so the 8-byte length field always
            // has its top bit clear.
            outputStream.writeLong(data.length);
        }

        if (useServerToClientMasking) {
            int maskingKey = ThreadLocalRandom.current().nextInt();
            outputStream.writeInt(maskingKey);
            // Masking XORs the caller's array in place, so the data passed in is changed after
            // sending.
            processMask(data, maskingKey);
        }

        outputStream.write(data);
    }

    /**
     * Receives a string from the underlying client.
     * Note that the read call can block the execution until a data is received!
     * @return received string
     * @throws IOException if an I/O error occurs
     */
    public String recvString() throws IOException {
        return new String(recvBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Receives a string from the underlying client.
     * Note that the read call can block the execution until a data is received!
     * @param maxBytes max number of bytes to be received 
     * @return received string
     * @throws IOException if an I/O error occurs
     */
    public String recvString(long maxBytes) throws IOException {
        return  new String(recvBytes(maxBytes), StandardCharsets.UTF_8);
    }

    /**
     * Receives an array of bytes from the underlying client.
     * Note that the read call can block the execution until data is available!
     * @return received binary data
     * @throws IOException if an I/O error occurs
     */
    public byte[] recvBytes() throws IOException {
        return intRead(Long.MAX_VALUE);
    }

    /**
     * Receives an array of bytes from the underlying client.
     * Note that the read call can block the execution until data is available!
     * @param maxBytes max number of bytes to be received
     * @return received binary data
     * @throws IOException if an I/O error occurs
     */
    public byte[] recvBytes(long maxBytes) throws IOException {
        return intRead(maxBytes);
    }

    public static class WebSocketTerminatedException extends RuntimeException {
        public WebSocketTerminatedException() {
            super("Connection terminated");
        }
    }

    /**
     * Internal read function that supports reading of messages which have been split into multiple frames
     * @return received payload, empty if the message was empty
     * @throws IOException
     */
    private byte[] intRead(long maxLength) throws IOException {
        boolean moreToFollow = false;
        long totalLength = 0;
        ByteArrayOutputStream multiFrameBuffer = null;
        try {
            byte[] payload;
            int opcode;
            do {
                payload = null;
                // Sentinel outside the range of read(); a read timeout keeps it and sends a keep-alive
                int current = -21634;
                while (current == -21634) {
                    try {
                        current = inputStream.read();
                    }
                    catch (SocketTimeoutException ste) {
                        // Locks on this while sending; other senders must use the same monitor, or
                        // frames can interleave on the stream.
                        synchronized (this) {
                            send("afreeze");
                        }
                    }
                }
                if (current == -1)
                    throw new EOFException("Connection closed");

                boolean finFlag = (current & 0x80) > 0;
                boolean rs1Flag = (current & 0x40) > 0;
                boolean rs2Flag = (current & 0x20) > 0;
                boolean rs3Flag = (current & 0x10) > 0;
                opcode = current & 0x0F;
                current = inputStream.read();
                if (current == -1)
                    throw new EOFException("Connection closed");

                boolean maskFlag = (current & 0x80) > 0;
                long length = current & 0x7F;
                if (length == 126) {
                    // Two separate read() calls; a -1 at end of stream is not checked here and
                    // yields a wrong length.
                    length = inputStream.read() << 8;
                    length |= inputStream.read();
                }
                else if (length == 127) {
                    length = inputStream.readLong();
                }
                int mask = 0;
                if (maskFlag)
                    mask = inputStream.readInt();

                // Checks the running total against maxLength across fragments. The bound below
                // Integer.MAX_VALUE leaves room for the int cast and array allocation. A negative
                // value comes from a 64-bit length with the top bit set.
                if (length < 0 || length > maxLength - totalLength || length > Integer.MAX_VALUE - 8)
                    throw new RuntimeException("WebSocket payload too large");
                totalLength += length;

                if (length > 0) {
                    payload = readPayload((int)length);
                    if (maskFlag)
                        processMask(payload, mask);
                }
                // A close frame ends the read with an unchecked exception, not a return value.
                if (opcode == 0x8)
                    throw new WebSocketTerminatedException();
                else if (opcode == 0x9)
                    send(true, false, false, false, 0xA, new byte[0]);   // send pong

                // Frames are read until the final one, empty fragments included.
                moreToFollow = !finFlag;
                if (moreToFollow && multiFrameBuffer == null)
                    multiFrameBuffer = new ByteArrayOutputStream();
                if (multiFrameBuffer != null && payload != null)
                    multiFrameBuffer.write(payload);
            }
            while (opcode == 0x9 || moreToFollow); // Loop while ping or until not finished reading

            // Returns an empty array when the final frame was empty and there was no earlier fragment.
            if (multiFrameBuffer != null)
                payload = multiFrameBuffer.toByteArray();
            return (payload != null) ? payload : new byte[0];
        }
        finally {
            if (multiFrameBuffer != null)
                multiFrameBuffer.close();
        }
    }

    private byte[] readPayload(int length) throws IOException {
        // Reads in chunks of at most 64 KiB, so a forged large length only allocates memory as
        // bytes actually arrive.
        byte[] chunk = new byte[Math.min(length, 65536)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int count = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0)
                throw new EOFException("Connection closed");
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    private void processMask(byte[] payload, int mask) {
        // Widening to unsigned long keeps the right shifts free of sign bits.
        long maskL = Integer.toUnsignedLong(mask);
        for (int i = 0; i < payload.length; i++) {
            // Mask bytes go most significant first: byte 0 uses bits 31..24, and byte 4 wraps back
            // to them.
            int byteIndex = 3 - i % 4;
            long value = payload[i];
            // Maps a signed byte into 0..255 before the XOR. The cast back keeps only the low 8
            // bits either way.
            if (value < 0)
                value = 256 + value;
            value ^= (maskL >> (byteIndex * 8)) & 0xFF;
            payload[i] = (byte)value;
        }
    }
}
