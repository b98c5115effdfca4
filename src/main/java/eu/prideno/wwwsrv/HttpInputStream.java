package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request body. Over a connection it ends at Content-Length or at the last chunk, and closing it
 * leaves the connection open; over any other stream it is that stream.
 */
public class HttpInputStream extends InputStream {

    private final InputStream in;
    private final boolean connection;
    private final boolean chunked;
    private long remaining;

    public HttpInputStream(InputStream in) {
        this.in = in;
        this.connection = false;
        this.chunked = false;
        // Long.MAX_VALUE marks an unbounded body; read never counts it down.
        this.remaining = Long.MAX_VALUE;
    }

    /** A body on a connection: {@code length} bytes, or chunked when {@code chunked} */
    HttpInputStream(InputStream in, long length, boolean chunked) {
        this.in = in;
        this.connection = true;
        this.chunked = chunked;
        // A chunked body starts at 0 so the first read fetches the first chunk size.
        this.remaining = chunked ? 0 : length;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Between chunks remaining is 0; the size line starts the next chunk, or gives -1 at the
        // last chunk and the body ends.
        if (remaining == 0 && chunked) {
            remaining = nextChunkSize();
        }
        // Negative after the last chunk or after the stream ended; 0 once a fixed length is used
        // up, and for an empty body.
        if (remaining <= 0) {
            return -1;
        }
        // Never reads past the chunk or Content-Length, so the next request on the connection
        // stays unread.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            remaining = -1;
            return -1;
        }
        if (remaining != Long.MAX_VALUE) {
            remaining -= n;
        }
        // Consumes the line break that ends each chunk's data.
        if (remaining == 0 && chunked) {
            readLine();
        }
        return n;
    }

    /** Size of the next chunk; -1 after the last one (its trailers are read) */
    private long nextChunkSize() throws IOException {
        String line = readLine();
        int semicolon = line.indexOf(';');
        // Extensions after ';' are ignored; the size is hex, so "1a" is 26 bytes.
        long size = Long.parseLong((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
        if (size == 0) {
            while (!readLine().isEmpty()) {
                // trailers are dropped
            }
            return -1;
        }
        return size;
    }

    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Stops at LF or end of stream and drops CR, so both CRLF and bare LF end a line.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        // Over a connection the socket stream stays open for the response.
        if (!connection) {
            in.close();
        }
    }
}
