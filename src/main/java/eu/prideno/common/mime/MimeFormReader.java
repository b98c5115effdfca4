/*
 * Splits a multipart/form-data stream on its boundary without buffering whole parts. forEach skips
 * the preamble, then reads each part's header lines up to an empty one and takes the name,
 * filename and content type from them. It passes the action a PartStream that ends at the next
 * delimiter, and drains whatever the action leaves unread so that the next part starts at its
 * header. All reads share one buffered input, so the parts can only be handled in order.
 */
package eu.prideno.common.mime;

import eu.prideno.wwwsrv.MimeHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Reads a multipart/form-data body part by part, streaming each part's content.
 */
public class MimeFormReader {

    private final InputStream input;
    private final byte[] delimiter;

    public MimeFormReader(InputStream input, String boundary) {
        // The leading line break lets the first boundary match the same delimiter as the others
        this.input = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.US_ASCII)), input));
        // The delimiter is CRLF, two dashes and the boundary; e.g. the boundary "xyz" gives the 7
        // bytes "\r\n--xyz".
        this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
    }

    /** Hands each part to the action; a part's stream is valid only during that call */
    public void forEach(Consumer<Part> action) throws IOException {
        // Discards everything before the first delimiter (the preamble) and consumes the delimiter
        // itself.
        new PartStream().transferTo(OutputStream.nullOutputStream());
        while (true) {
            // Reads the two bytes after a delimiter: "--" marks the closing delimiter, and
            // otherwise they are the CRLF that ends the delimiter line and are dropped.
            int a = input.read(), b = input.read();
            if (a < 0 || (a == '-' && b == '-')) {
                return;
            }
            Part part = new Part();
            String header;
            while (!(header = readLine()).isEmpty()) {
                int colon = header.indexOf(':');
                // A line with no colon, or one that starts with a colon, has no header name and is
                // skipped.
                if (colon <= 0) {
                    continue;
                }
                String name = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) {
                    MimeHeader disposition = new MimeHeader(value);
                    part.name = disposition.getProperty("name");
                    part.fileName = disposition.getProperty("filename");
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    part.type = value;
                }
            }
            part.stream = new PartStream();
            action.accept(part);
            // Drains the rest of the part, so input sits just after the next delimiter even if the
            // action read nothing.
            part.stream.transferTo(OutputStream.nullOutputStream());
        }
    }

    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = input.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        // Bytes were appended one per char, as in ISO-8859-1; encoding back and decoding as UTF-8
        // restores multi-byte header values such as non-ASCII file names.
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** One part of the form */
    public static class Part {

        private String name;
        private String fileName;
        /**
         * Used when the part has no Content-Type header.
         */
        private String type = "text/plain";
        private InputStream stream;

        public String getName() {
            return name;
        }

        /** The uploaded file's name, or null when the part is not a file */
        public String getFileName() {
            return fileName;
        }

        public String getType() {
            return type;
        }

        public InputStream getStream() {
            return stream;
        }

        public String getContent() throws IOException {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The content up to the next delimiter, which it consumes */
    private class PartStream extends InputStream {

        /**
         * A ring buffer as long as the delimiter; a byte is handed out only once the next
         * delimiter-length bytes are known not to be the delimiter.
         */
        private final byte[] window = new byte[delimiter.length];
        private int start = 0;
        private int filled = 0;
        private boolean ended = false;

        @Override
        public int read() throws IOException {
            if (ended) {
                return -1;
            }
            while (filled < window.length) {
                int c = input.read();
                if (c < 0) {
                    break;
                }
                window[(start + filled++) % window.length] = (byte) c;
            }
            // The stream ends at input end with nothing buffered, or when the window holds exactly
            // the delimiter, which is then consumed and never returned.
            if (filled == 0 || isDelimiter()) {
                ended = true;
                return -1;
            }
            int c = window[start] & 0xFF;
            start = (start + 1) % window.length;
            filled--;
            return c;
        }

        private boolean isDelimiter() {
            if (filled < window.length) {
                return false;
            }
            for (int i = 0; i < window.length; i++) {
                if (window[(start + i) % window.length] != delimiter[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Does nothing, so closing a part's stream inside the action leaves the shared input open.
         */
        @Override
        public void close() {
        }
    }
}
