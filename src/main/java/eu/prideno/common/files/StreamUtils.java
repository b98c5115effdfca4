/*
 * Static helpers that copy a stream, or read a stream into text with a cap on its length.
 */
package eu.prideno.common.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        is.transferTo(os);
    }

    /** Reads the whole stream as UTF-8 text; more than max characters is an error. */
    public static String readToStringUpTo(InputStream is, int max) throws IOException {
        return readToStringUpTo(is, StandardCharsets.UTF_8, max);
    }

    /**
     * Reads in 8192-char chunks and does not close the stream; the caller owns it.
     */
    public static String readToStringUpTo(InputStream is, Charset charset, int max) throws IOException {
        Reader reader = new InputStreamReader(is, charset);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) > 0) {
            sb.append(buf, 0, n);
            // The length is checked after each chunk, so up to one buffer past max may be read
            // before the throw; exactly max characters still pass.
            if (sb.length() > max) {
                throw new IOException("Stream longer than " + max + " characters");
            }
        }
        return sb.toString();
    }
}
