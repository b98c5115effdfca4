/*
 * Parses one HTTP request from the socket and writes one response back on it. A caller first runs
 * readRequest, which reads the request line and headers byte by byte and then wraps the rest of
 * the socket input in an HttpInputStream sized by Content-Length or marked chunked. Handlers then
 * read the request and fill responseHeaders before sending. Every send method checks the shared
 * sent flag, so only the first status line and headers reach the client, and close flushes the
 * buffered output before closing the socket.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TreeMap;

/**
 * One HTTP request and its response on a socket. The response always closes the connection, a
 * body of unknown length runs until then. Once a response is sent, further sends are ignored.
 */
public class BaseHttpExchange {

    Socket socket;
    /**
     * Set by the first sendResponseHeaders; every later send method returns at once.
     */
    boolean sent = false;
    boolean leaveOpen = false;
    URI requestUri;
    /**
     * Path of the request URI as URI.getPath gives it, percent-escapes decoded.
     */
    String document;
    /**
     * Empty until readRequest replaces it, so reading the body before then yields nothing.
     */
    InputStream inputStream = InputStream.nullInputStream();
    Headers responseHeaders = new Headers();

    private final BaseWebServer webServer;
    private final Headers requestHeaders = new Headers();
    private String requestMethod;
    private String status = null;
    private InputStream socketInput;
    private OutputStream output;
    private boolean closed = false;
    /**
     * Created on the first setViewObject; keys compare ignoring case.
     */
    private TreeMap<String, Object> viewObjects = null;

    public BaseHttpExchange(Socket socket, BaseWebServer webServer) {
        this.socket = socket;
        this.webServer = webServer;
    }

    /** Reads the request line and headers; false when the client sent nothing */
    boolean readRequest() throws IOException {
        // Buffered so that readLine's single-byte reads do not each hit the socket; this same
        // stream is later handed to HttpInputStream, so bytes already buffered past the headers
        // still reach the body.
        socketInput = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine();
        // Blank lines before the request line are skipped.
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine();
        }
        // End of stream before any request line means the client sent nothing, which is reported
        // as false, not as an error.
        if (requestLine == null) {
            return false;
        }
        // "GET /a?b=1 HTTP/1.1" splits into three parts; only the method and target are used, and
        // the version is ignored.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new ErrorResult(400, "Bad request line");
        }
        requestMethod = parts[0];
        try {
            requestUri = new URI(parts[1]);
        } catch (URISyntaxException ex) {
            throw new ErrorResult(400, "Bad request URI", ex);
        }
        document = requestUri.getPath();
        String line;
        // Headers run until the blank line or end of stream; a line with no colon, or one starting
        // with a colon, is dropped. Only the first colon splits, so "Host: x:80" gives name Host
        // and value x:80.
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                requestHeaders.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String length = requestHeaders.get("Content-Length");
        boolean chunked = "chunked".equalsIgnoreCase(requestHeaders.get("Transfer-Encoding"));
        // Without Content-Length the body length is 0.
        inputStream = new HttpInputStream(socketInput, length == null ? 0 : Long.parseLong(length.trim()), chunked);
        return true;
    }

    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads up to LF and drops every CR, so both CRLF and a bare LF end a line.
        while ((c = socketInput.read()) != '\n') {
            if (c < 0) {
                // At end of stream a partial line is still returned; null only when nothing was
                // read.
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public BaseWebServer getWebServer() {
        return webServer;
    }

    public Socket getSocket() {
        return socket;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    public URI getRequestURI() {
        return requestUri;
    }

    public String getDocument() {
        return document;
    }

    public InputStream getRequestBody() {
        return inputStream;
    }

    public OutputStream getResponseBody() {
        // Created lazily and then reused, so headers and body go through one 64 KiB buffer.
        if (output == null) {
            try {
                output = new BufferedOutputStream(socket.getOutputStream(), 65536);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return output;
    }

    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    public String getPeerInfo() {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    public void setLeaveOpen(boolean leaveOpen) {
        this.leaveOpen = leaveOpen;
    }

    /** Status text used by the sends that take none */
    public void setStatus(String status) {
        this.status = status;
    }

    public void sendResponseHeaders(int code, long length) throws IOException {
        // Default status text is the one from setStatus, otherwise "OK" below 400 and "Error" from
        // 400 up; a 404 with no setStatus sends "Error".
        sendResponseHeaders(code, status == null ? (code < 400 ? "OK" : "Error") : status, length);
    }

    /** Sends the status line and headers; length > 0 is the body length, 0 unknown, -1 no body */
    public void sendResponseHeaders(int code, String status, long length) throws IOException {
        if (sent) {
            return;
        }
        sent = true;
        // A positive length sets Content-Length and -1 sets it to 0. With 0 any Content-Length the
        // handler set is kept; without one, the body ends when the connection closes.
        if (length > 0) {
            responseHeaders.put("Content-Length", String.valueOf(length));
        } else if (length < 0) {
            responseHeaders.put("Content-Length", "0");
        }
        // A Connection header set by the handler is kept.
        if (responseHeaders.get("Connection") == null) {
            responseHeaders.put("Connection", "close");
        }
        StringBuilder sb = new StringBuilder();
        // CR and LF in the status text become spaces so that it stays on the status line;
        // String.valueOf turns a null status into "null".
        sb.append("HTTP/1.1 ").append(code).append(' ').append(String.valueOf(status).replace('\r', ' ').replace('\n', ' ')).append("\r\n");
        responseHeaders.forEach((name, value) -> sb.append(name).append(": ").append(value).append("\r\n"));
        sb.append("\r\n");
        OutputStream os = getResponseBody();
        // ISO-8859-1 writes one byte per char.
        os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Flushed so the headers reach the client even if no body follows.
        os.flush();
        if (webServer != null && webServer.isLoggingRequests()) {
            Log.info(getPeerInfo() + " " + requestMethod + " " + requestUri + " -> " + code + " " + status);
        }
    }

    public void sendResponse(int code, String status) throws IOException {
        sendResponseHeaders(code, status, -1);
    }

    public void sendResponse(int code, String status, String mime, String body) throws IOException {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A null or empty body is passed as length -1, which means Content-Length 0 and no body is
        // copied.
        sendResponse(code, status, mime, data.length == 0 ? -1 : data.length, new ByteArrayInputStream(data), false);
    }

    /**
     * Sends the stream as the body: {@code length} bytes of it, or all of it when the length is 0
     * (unknown); base64 encodes it on the way.
     */
    public void sendResponse(int code, String status, String contentType, long length, InputStream is, boolean base64) throws IOException {
        if (sent) {
            return;
        }
        if (contentType != null) {
            responseHeaders.put("Content-Type", contentType);
        }
        if (base64) {
            // The whole stream is read into memory to encode it, and the length becomes the
            // encoded size: 3 input bytes encode to 4.
            byte[] encoded = Base64.getEncoder().encode(is.readAllBytes());
            is = new ByteArrayInputStream(encoded);
            length = encoded.length == 0 ? -1 : encoded.length;
        }
        sendResponseHeaders(code, status, length);
        // With -1 only the headers are sent and the stream is never read.
        if (length < 0) {
            return;
        }
        OutputStream os = getResponseBody();
        byte[] buffer = new byte[65536];
        // Unknown length (0) copies until end of stream.
        long left = length > 0 ? length : Long.MAX_VALUE;
        int n;
        // Each read asks for at most what is left, so no more than length bytes are sent; a stream
        // that ends early stops the loop with fewer.
        while (left > 0 && (n = is.read(buffer, 0, (int) Math.min(buffer.length, left))) >= 0) {
            os.write(buffer, 0, n);
            // Flushed per chunk so data leaves the 64 KiB buffer as it is copied.
            os.flush();
            left -= n;
        }
    }

    public Object getViewObject(String key) {
        return viewObjects == null ? null : viewObjects.get(key);
    }

    public void setViewObject(String key, Object value) {
        if (viewObjects == null) {
            viewObjects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        viewObjects.put(key, value);
    }

    /** Flushes the response and closes the connection; later calls do nothing */
    public void close() {
        // Calling close again does nothing, so it can be called from several exit paths.
        if (closed) {
            return;
        }
        closed = true;
        try {
            // Output is null when nothing was ever sent.
            if (output != null) {
                output.flush();
            }
        } catch (IOException ignored) {
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
