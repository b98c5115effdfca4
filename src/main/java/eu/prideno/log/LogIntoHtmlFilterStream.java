/*
 * Wraps a text stream and serves it back as HTML bytes. It first hands out a fixed header with
 * styles for the log-ansi colour classes, then, each time the buffer is used up, reads one more
 * text line, escapes it, converts ANSI escapes through Log and wraps it in a paragraph. Both read
 * methods share the buffer, position and end flag, so they can be mixed.
 */
package eu.prideno.log;

import eu.prideno.common.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Adds html formatting to log records
 *
 */
public class LogIntoHtmlFilterStream extends InputStream {

    private final BufferedReader wrapped;
    /**
     * Starts out holding the header so the first reads return it; later each formatted line
     * replaces it. Both getBytes and the InputStreamReader use the platform default charset.
     */
    private byte[] line = ("<html>"
            + "<style> "
            + "body, html { font-family: monospace; } "
            + "p { margin: 2px; } "
            + "span.log-ansi-red { color: #f33; } "
            + "span.log-ansi-maroon { color: #c33; } "
            + "span.log-ansi-green { color: #3c3; } "
            + "span.log-ansi-blue { color: #33c; } "
            + "span.log-ansi-magenta { color: #c3c; } "
            + "span.log-ansi-violet { color: #8000FF; } "
            + "span.log-ansi-cyan { color: #00B7EB; } "
            + "span.log-ansi-yellow { color: #aa3; }  "
            + "</style>"
            + "<body>").getBytes();
    private int linePosition;
    private boolean eof = false;

    public LogIntoHtmlFilterStream(InputStream wrapped) {
        this.wrapped = new BufferedReader(new InputStreamReader(wrapped));
    }

    @Override
    public int read() throws IOException {
        // The buffer is refilled only when it is used up; end of stream is reported once the
        // wrapped input is exhausted.
        if (linePosition >= line.length) {
            getNewLine();
        }
        // When input ends, getNewLine leaves the old, used-up buffer in place, so this flag must
        // be checked before indexing.
        if (eof) {
            return -1;
        }
        // Masking with 0xFF keeps bytes above 127 positive, for example (byte) 0xE9 becomes 233
        // instead of -23, because negative results mean end of stream.
        return line[linePosition++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (linePosition >= line.length) {
            getNewLine();
        }
        if (eof) {
            return -1;
        }
        // Copies at most what is left of the current line, so one call never spans two lines; with
        // 5 bytes left and len 100 it returns 5.
        int toSend = len;
        int maxLength = line.length - linePosition;
        if (toSend > maxLength) {
            toSend = maxLength;
        }
        System.arraycopy(line, linePosition, b, off, toSend);
        linePosition += toSend;
        return toSend;
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    /**
     * When the input is exhausted, readLine gives null and the stream is marked ended.
     */
    private void getNewLine() throws IOException {
        String text = wrapped.readLine();
        if (text == null) {
            eof = true;
            return;
        }
        // Escaping runs before the ANSI conversion so the tags that conversion inserts stay
        // intact; for example "a<b" becomes "<p>a&lt;b</p>".
        String lineStr = "<p>"
                + Log.replaceAnsiEscapeToHtml(escapeHtml(text))
                + "</p>";
        line = lineStr.getBytes();
        linePosition = 0;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
