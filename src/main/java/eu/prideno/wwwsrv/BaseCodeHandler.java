package eu.prideno.wwwsrv;

import eu.prideno.api.ApiError;
import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.RepeatableActionUtils;
import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.mime.MimeFormReader;
import eu.prideno.common.net.UrlEncoding;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetAggregation;
import eu.prideno.common.sdb.RecordsetAggregationType;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.utils.DatabaseDtoExchange;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base class for all code providers
 *
 */
public class BaseCodeHandler {
    
    /* === Members === */
    private String route = null;
    private DataValues data = null;
    private BaseHttpExchange he = null;
    private BaseWebServer webServer = null;
    private BaseSession session = null;
    private ExecutorService runnerService = null;
    private Form form = null;
    
    private String responseStatus = "OK";
    private int responseCode = 200;
    private boolean redirectionsSupressed = false;
    private boolean loggingCommunication = false;
    
    /* === Initialization === */
    /** Mandatory method to initialize some properties */
    void init(String route, DataValues data, BaseHttpExchange httpExchange, BaseWebServer webServer, BaseSession session) {
        // Called before any other method. Most delegation methods need the exchange set here.
        this.route = route;
        this.data = data;
        this.he = httpExchange;
        this.webServer = webServer;
        this.session = session;
    }
    
    /* === Public methods === */
    /** Returns the HTML data provider (always exists) */
    public DataValues getData() {
        needData();
        return data;
    }
    
    /** Returns the associated HTTP exchange instance */
    public BaseHttpExchange getHttpExchange() { return he; }
    
    /** Returns the associated web server instance */
    public BaseWebServer getWebServer() { return webServer; }
    
    /** Returns the assigned session instance, or null if no session */
    public BaseSession getSession() { return session; }
    
    /** Forgets about the current session */
    public void forgetSession() {
        if (session != null)
            session.forget();
    }
    
    /** Preptares and HTML data provider (if not already prepared) */
    public void needData() {
        // Built lazily from the session and exchange unless init supplied one.
        if (data == null)
            data = new DataValues(session, he);
    }
    
    /** Returns true if a session instance exists */
    public boolean isSessionPresent() { return session != null; }
    
    /** Returns true if a session instance exists and is of given type */
    public <T extends BaseSession> boolean isSessionPresent(Class<T> clazz) {
        return session != null && clazz.isAssignableFrom(session.getClass());
    }
    
    @SuppressWarnings("unchecked")
    /** Returns the session cast to given type or throws an exception */
    public <T extends BaseSession> T getSession(Class<T> clazz) {
        if (session == null)
            throw new ErrorResult(401, "No authorized session present");
        // A missing session and one of the wrong type both give 401; only the wrong type is
        // logged.
        if (clazz.isAssignableFrom(session.getClass()))
            return clazz.cast(session);
        Log.error(getLogContext()+"Existing session of type "+
                session.getClass().getSimpleName()+
                " cannot be cast to "+clazz.getSimpleName());
        throw new ErrorResult(401, "No authorized session present");
    }
    
    /** Adds boolean value to an internal HTML data provider (and prepares it when required) */
    public void addData(String key, boolean value) {
        needData();
        data.put(key, value);
    }
    
    /** Adds integer value to an internal HTML data provider (and prepares it when required) */
    public void addData(String key, int value) {
        needData();
        data.put(key, value);
    }
    
    /** Adds string to an internal HTML data provider (and prepares it when required) */
    public void addData(String key, String value) {
        needData();
        data.put(key, value);
    }
    
    /** Adds date and time data to an internal HTML data provider (and prepates it when required) */
    public void addData(String key, DateTime value) {
        needData();
        data.put(key, value.toString(false));
    }
    
    /** Returns route to this code handler */
    public String getRoute() { return route; }
    
    /** Returns HTTP status to send to client */
    public String getResponseStatus() { return responseStatus; }
    
    /** Sets HTTP status text to send to client */
    public void setResponseStatus(String responseStatus) { this.responseStatus = responseStatus; }
    
    /** Returns HTTP status code to send to client */
    public int getResponseCode() { return responseCode; }
    
    /** Set HTTP status code to send to client */
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    
    /** Override this method to implement authentication.
     *  Can throw ApiExceptions */
    protected boolean authenticate() throws Exception {
        // The default accepts every request.
        return true;
    }
    
    /** Override this method to perform tasks before handling request.
     *  Can throw ApiExceptions */
    protected void beforeRequest() {
    }
    
    /** Override this method to perform tasks after handling request.
     *  Can throw ApiExceptions */
    protected void afterRequest() {
    }
    
    /** Sets whether this delegate left the original request open */
    public void setLeaveOpen(boolean leaveOpen) {
        he.setLeaveOpen(leaveOpen);
    }
    
    /** Returns the request headers */
    public Headers getRequestHeaders() { return he.getRequestHeaders(); }
    
    /* === HTTP exchange delegation routines === */
    public Headers getResponseHeaders() {
        return he.getResponseHeaders();
    }

    public URI getRequestURI() { 
        return he.getRequestURI();
    }

    public java.io.InputStream getRequestBody() {
        return he.getRequestBody();
    }

    public OutputStream getResponseBody() {
        return he.getResponseBody();
    }

    public void sendResponse(int rCode, String message) throws java.io.IOException {
        he.sendResponse(rCode, message);
    }
    
    protected void sendResponseHeaders(int rCode, long responseLength) throws java.io.IOException {
        he.sendResponseHeaders(rCode, responseLength);
    }
    
    protected void sendResponseHeaders(int code, String status, long length) throws java.io.IOException {
        he.sendResponseHeaders(code, status, length);
    }

    public void setStatus(String status) {
        he.setStatus(status);
    }

    public void sendResponse(int rCode, String message, long length, java.io.InputStream is, boolean base64) throws java.io.IOException {
        he.sendResponse(rCode, message, null, length, is, base64);
    }
    
    public void sendResponse(int rCode, String message, String contentType, long length, java.io.InputStream is, boolean base64) throws java.io.IOException {
        he.sendResponse(rCode, message, contentType, length, is, base64);
    }

    public void sendResponse(int rCode, String message, String mime, String data) throws java.io.IOException {
        he.sendResponse(rCode, message, mime, data);
    }

    /** Copies data from result set to output list using template */
    protected void provideResultSet(ResultSet rs, StringList template, StringList output) throws SQLException {
        
        ResultSetMetaData rsmd = rs.getMetaData();
        
        while(rs.next()) {
            // The whole template is emitted once per row. Lines without '$' are copied unchanged.
            for (String line : template) {
                if (line.contains("$")) {
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        // Placeholders take the form "$COLUMN;". For example "<td>$name;</td>"
                        // with name=Ann becomes "<td>Ann</td>".
                        String colName = "$" + rsmd.getColumnName(i) +";";
                        if (line.contains(colName)) {
                            String replacement = rs.getString(i);
                            // NULL and the text "null" both print as empty.
                            if ((replacement == null) || (replacement.equals("null")))
                                replacement = "";
                            line = line.replace(colName, replacement);
                        }
                     }
                }
                output.add(line);
            }
        }
    }
    
    /** Copies data from result set to output list using template file */
    protected void provideResultSet(ResultSet rs, String templatePath, StringList output) throws SQLException, IOException {
        StringList template = new StringList();
        template.loadFromFile(templatePath);
        provideResultSet(rs, template, output);
    }

    
    /**
     * SQL NULL and the literal text "null" both become an empty string.
     */
    private String getCell(String v) {
        if (v == null)
            return "";
        if (v.equals("null"))
            return "";
        return StringEscapeUtils.escapeJson(v);
    }
    
    /** Provides JSON data based on SQL query result set */
    protected void provideResultSetJson(ResultSet rs, StringList output) throws SQLException, IOException {
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            output.add("{");
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                // Every value is emitted as a JSON string. Two rows give "{", field lines, "},",
                // "{", field lines, "}". No enclosing brackets are added.
                output.add("\t\""+rsmd.getColumnName(i)+"\": \""+
                        getCell(rs.getString(i))+"\""+
                        ((i<rsmd.getColumnCount()) ? "," : "") );
            }
            output.add("},");
        }
        // Removes the comma after the last object. With no rows, the last line already in output
        // is still trimmed if it ends with a comma.
        if (output.count() > 1) {
            String last = output.get(output.count()-1);
            if (last.endsWith(","))
                output.set(output.count()-1,
                        last.substring(0, last.length()-1));
        }
    }

    
    /** Extracts parameter from request URL */
    protected String getUrlParam(String key) {
        String query = he.getRequestURI().getRawQuery();
        if (query == null)
             return "";
        // Returns the first match only. The key must be followed by '=', so key "a" does not match
        // "ab=2", and a parameter without '=' never matches. Only the value is decoded.
        String[] params = query.split("&");
        for (String param : params)
            if (param.startsWith(key+"="))
                return UrlEncoding.decode(param.substring(key.length()+1));
        return "";
    }
    
    private byte[] buffer;
    
    /**
     * Reads one header or text line as ASCII and drops one trailing carriage return. The buffer
     * must already be allocated; only readInputMultipartForm does that.
     */
    private String readLine(InputStream input) throws IOException {
        int pos = 0, ch = 0;
        while ((pos < buffer.length) && ((ch=input.read()) != '\n') && (ch != -1)) {
            buffer[pos] = (byte) ch;
            pos++;
        }
        // Reaching this point without a line feed means the line has no terminator. End of stream
        // always throws, even before any byte, so this method never returns null. A full buffer
        // also throws, so with the 1024-byte buffer a line of 1024 bytes or more before the line
        // feed is rejected.
        if ((ch != '\n') && (ch != 0 || pos != 0))
            if (ch == -1)
                throw new RuntimeException("Header field not terminated with line-feed");
            else
                throw new RuntimeException("Header field too long");
        // Strips the CR of a CRLF pair, so "Name: x\r\n" comes back as "Name: x".
        if ((pos > 0) && (buffer[pos-1] == '\r'))
            pos--;
        return new String(buffer, 0, pos, ASCII);
    }
    
    /**
     * Reads one binary part. A positive length reads exactly that many bytes. A negative length
     * (no Content-Length header) switches to scanning for the limiter. Zero returns an empty array
     * without touching the stream.
     */
    private byte[] readBinary(InputStream input, int length, String limiter, int sizeLimit) throws IOException {
        if (length == 0)
            return new byte[0];
        // Zero from here on selects the scanning branch below. The size check that follows then
        // only applies to declared lengths.
        if (length < 0)
            length = 0;
        
        if (length > sizeLimit)
            throw new ErrorResult(413, 
                    "Payload too large");
        
        byte[] limiterData = limiter.getBytes(ASCII);
        byte[] lastData = new byte[limiterData.length];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
        int read = 0;
        
        if (length == 0) {
            int position = 0;
            while ((read = input.read()) >= 0) {
                bos.write(read);
                lastData[position % lastData.length] = (byte) read;
                // Compares the tail only when the byte just read equals the limiter's last byte.
                // This avoids copying the buffer on every byte.
                if ((byte) read == limiterData[limiterData.length-1])
                    if (bos.size() >= limiterData.length) {
                        byte[] d = bos.toByteArray();
                        byte[] tail = Arrays.copyOfRange(d, d.length-lastData.length, d.length);
                        boolean terminal = true;
                        for (int i = 0; i < limiterData.length; i++)
                            if (limiterData[i] != tail[i]) {
                                terminal = false;
                                break;
                            }
                        // The limiter is consumed from the stream but not returned. Only the bytes
                        // before it are the part's content.
                        if (terminal)
                            return Arrays.copyOfRange(bos.toByteArray(), 0, 
                                    bos.size()-limiterData.length);
                }
                position++;
                
                // In scanning mode the limit counts every byte read, limiter included.
                if (position > sizeLimit)
                    throw new ErrorResult(413, 
                            "Payload too large");
            }
            
        } else {
            
            // Stops early at end of stream, returning fewer bytes than declared. Bytes after the
            // part are left in the stream.
            int toRead = length;
            while (toRead > 0) {
                read = input.read(buffer, 0, (toRead>buffer.length) ? buffer.length : toRead);
                if (read < 0)
                    break;
                bos.write(buffer, 0, read);
                toRead -= read;
            }
        }
        
        return bos.toByteArray();
    }
    
    
    /** Reads multipart content from input stream. The result is a map containing strings (for
     *  text/* MIME types) and byte arrays (for other MIME types) indexed by the part's name
     *  given in the multipart header. The size of received data is unlimited. */
    protected HashMap<String, Object> readInputMultipartForm() throws IOException {
        return readInputMultipartForm(Integer.MAX_VALUE);
    }
    
    /** Reads multipart content from input stream. The result is a map containing strings (for
     *  text/* MIME types) and byte arrays (for other MIME types) indexed by the part's name
     *  given in the multipart header. Throws an error when the size of incoming data exceeds
     *  the allowed limit */
    protected HashMap<String, Object> readInputMultipartForm(int sizeLimit) throws IOException {
        
        HashMap<String, Object> objects = new HashMap<>();
        // A fresh 1024-byte buffer per call. It also caps the length of every header and text
        // line.
        buffer = new byte[1024];
        
        MimeHeader contentType = he.getRequestHeaders().getMimeHeader("Content-Type");
        // Compares only the MIME value; the boundary comes from its properties.
        if (!contentType.getValue().equalsIgnoreCase("multipart/form-data"))
            throw new RuntimeException("Expected a multipart content type");
        String boundary = contentType.getProperty("boundary");
        if (boundary == null)
            throw new RuntimeException("Unknown multipart message boundary");
        InputStream body = he.getRequestBody();
        String part = "";
        
        while (true) {
            
            // Reads the next line unless already positioned on a part boundary
            if (!part.equals("--"+boundary)) {
                // The closing delimiter "--boundary--" ends the form.
                if (part.equals("--"+boundary+"--"))
                    return objects;
                
                part = readLine(body);
                
                if (part == null)
                    return objects;
            }
            
            int length = -1;
            String fieldName = "";
            String fileName = "";
            String partContentType = "text/plain";
            
            while (true) {
                String header = readLine(body);
                
                if (header.isEmpty())
                    break;
                
                // Headers are split at the first ": ". Lines without it, or starting with it, are
                // ignored.
                int eqSign = header.indexOf(": ");
                if (eqSign <= 0)
                    continue;
                
                String headName = header.substring(0, eqSign);
                String headValue = header.substring(eqSign+2, header.length());
                MimeHeader partHeader = new MimeHeader(headValue);
                
                // A non-numeric Content-Length throws NumberFormatException.
                if (headName.equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(partHeader.getValue());
                else if (headName.equalsIgnoreCase("Content-Type"))
                    partContentType = partHeader.getValue();
                else if (headName.equalsIgnoreCase("Content-Disposition")) {
                    fileName = partHeader.getProperty("FileName");
                    fieldName = partHeader.getProperty("Name");
                }
            }
            
            // Parts without a Content-Type header default to text/plain and are collected as a
            // string.
            if (partContentType.startsWith("text")) {
                
                StringList lines = new StringList();
                int size = 0;
                // The boundary line that ends a text part is kept in part, so the next iteration
                // starts on it without reading again.
                while (!(part = readLine(body)).startsWith("--"+boundary)) {
                    // Counts characters without line breaks, so the limit is approximate for text
                    // parts.
                    size += part.length();
                    if (size > sizeLimit)
                        throw new ErrorResult(
                                413, 
                                "Payload too large");
                    lines.add(part);          
                }
                // A repeated field name replaces the earlier value. A part without a name is
                // stored under "".
                objects.put(fieldName, lines.getText());
                
            } else {
                
                // The limiter starts with CRLF because the line break before a boundary belongs to
                // the delimiter, not to the binary content.
                byte[] binData = readBinary(body, length, "\r\n--"+boundary, sizeLimit);
                objects.put(fieldName, binData);
                // After scanning, the stream sits just after "--boundary". The rest of that line
                // is "" or "--". Prefixing rebuilds "--boundary" or "--boundary--" for the checks
                // at the top of the loop.
                part = "--"+boundary+readLine(body);
            }
        }
    }
    
    private static final Charset ASCII = Charset.forName("ASCII");
    
    private static final File TEMP_DIR = new File("temp"); 
    private static final File FORM_TEMP_DIR = new File(TEMP_DIR,"forms"); 
    
    /** Copies whole request body to provided destination file */
    protected void requestCopy(File file) throws IOException {
        try (
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = getRequestBody();
        ) {
            StreamUtils.copyStream(is, fos);
        }
        // Replaces the exchange input with a stream over the saved file, so later readers still
        // see the full body.
        he.inputStream = new HttpInputStream(new FileInputStream(file));
    }
    
    /** Reads and returns the form data. Caches the result, so it can be called 
     * several times to receive the same object */
    protected Form getForm() throws IOException {
        // The body can be consumed only once, so repeated access must go through this cache rather
        // than readForm.
        if (form == null)
            form = readForm();
        return form;
    }
    
    /** Reads form data received, storing attachments as temporary files */
    protected Form readForm() throws IOException {
        Map<String, FormAttachmentFile> files = new TreeMap<>();
        Map<String, String> fields = readInputForm((name,fileName,type,stream) -> {
            // Random names keep uploads with equal client file names apart.
            String fileNameOnDisk = UUID.randomUUID().toString();
            // mkdirs returns true only when it created the directory, so this is logged once.
            if (FORM_TEMP_DIR.mkdirs())
                Log.info("Created temporary directory for form data \""+FORM_TEMP_DIR+"\"");
            File fileOnDisk = new File(FORM_TEMP_DIR, fileNameOnDisk);
            try (
                InputStream is = stream;
                FileOutputStream fos = new FileOutputStream(fileOnDisk);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 4*1048576);
            ) {
                StreamUtils.copyStream(is, bos);
            } catch (Exception ex) {
                // Any copy failure surfaces as an unchecked exception from readForm.
                throw new RuntimeException(ex);
            }
            // Keyed by field name, case-sensitive. A later attachment with the same field name
            // replaces the entry.
            files.put(name, new FormAttachmentFile(fileOnDisk, name, fileName, type));
        });
        return new Form(fields, files);
    }
    
    /** Reads whole request body and decodes it into a row field map. If the content
     *  is a multi-part form, uploaded files are read as plain fields */
    protected Map<String, String> readInputStrings() throws IOException {
        return readInputForm(null);
    }
    
    /** Builds context for event logging */
    public String getLogContext() {
        String sessionInfo = "no session";
        if (session != null)
            sessionInfo = session.toString();
        return "("+getHttpExchange().getPeerInfo()+", \""+getRoute()+"\", "+sessionInfo+")";
    }
    
    /** Assigns executor service */
    public void setRunnerService(ExecutorService runnerService) {
        this.runnerService = runnerService;
    }
    
    /** Reads whole request body and decodes it into a row field map. If the content
     *  is a multi-part form, uploaded files are read as plain fields */
    protected Map<String, String> readInputForm() throws IOException {
        return readInputForm(null);
    }
    
    /** Reads whole request body and decodes it into a row field map. If the content
     *  is a multi-part form, sends the attachments to the provided listener (or reads
     *  them as plain fields when no listener is given). Otherwise the body is decoded
     *  as an URL-encoded form */
    protected Map<String, String> readInputForm(AttachmentListener listener) throws IOException {
        MimeHeader contentType = new MimeHeader(he.getRequestHeaders().get("Content-type"));
        MimeHeader contentLength = new MimeHeader(he.getRequestHeaders().get("Content-length"));
        InputStream input = he.getRequestBody();
        // Field names are case-insensitive. A repeated name keeps the first spelling of the key
        // and the last value.
        Map<String, String> result = new TreeMap<>(String::compareToIgnoreCase);
        
        if (contentType.hasValue() && contentType.getValue().equalsIgnoreCase("multipart/form-data")) {
            String boundary = contentType.getProperty("boundary");
            
            MimeFormReader mimeFormReader = new MimeFormReader(input, boundary);
            mimeFormReader.forEach(elem->{
                
                // Only parts with a file name go to the listener. Without a listener they are read
                // as plain field content.
                if (elem.getFileName() != null && listener != null) {
                    
                    listener.handleAttachment(
                        elem.getName(), 
                        elem.getFileName(), 
                        elem.getType(), 
                        elem.getStream()
                    );
                    
                } else {
                    try {
                        result.put(elem.getName(), elem.getContent());
                    } catch (IOException ex) {
                        // Wrapped because the forEach lambda cannot throw a checked exception.
                        throw new RuntimeException(ex);
                    }
                }
            });
            
        } else {
            String lengthStr = contentLength.getValue();
            // Read cap for URL-encoded bodies, 16 MiB. A declared length in [0, 16 MiB) lowers it.
            // Larger or negative values keep 16 MiB. A non-numeric header throws
            // NumberFormatException.
            int max = 16*1024*1024;
            if (lengthStr != null && !lengthStr.isEmpty()) {
                int declared = Integer.parseInt(lengthStr);
                if (declared >= 0 && declared < max)
                    max = declared;
            }
            String formData = StreamUtils.readToStringUpTo(input, StandardCharsets.UTF_8, max);
            // An empty body still gives one entry with an empty name and value. Names are not
            // URL-decoded.
            String[] formFields = formData.split("&");
            for (String field : formFields) {
                String[] parts = field.split("=", 2);
                String name = parts[0];
                String value = parts.length > 1 ? parts[1] : "";
                value = StringUtils.decodeUrl(value);
                result.put(name, value);
            }
        }
        
        return result;
    }
    
    /** Converts request body stream into a single string. If the stream contains more data
     *  than allowed, returns an error */
    protected String readRequestBodyAsString(int maxSize) throws IOException {
        try (InputStream is = he.getRequestBody()) {
            return StreamUtils.readToStringUpTo(is, maxSize);
        }
    }
    
    /** Converts request body stream into a single string. If the stream contains more data
     *  than default allowed, returns an error */
    protected String readRequestBodyAsString() throws IOException {
        // The default limit is 1 MiB.
        return readRequestBodyAsString(1048576);
    }
    
    /* === Redirect handlers === */
    protected void redirectWithMessage(String location, String title, String msg, String icon) {
        // Requires a session. The message is stored before the redirect, so it is kept even while
        // redirections are suppressed.
        synchronized(session) {
            session.setMessageDialog(title, msg, icon);
        }
        redirect(location);
    }
    
    protected void redirectWithMessage(String location, String msg, String icon) {
        synchronized (session) {
            session.setMessageDialog(null, msg, icon);
        }
        redirect(location);
    }

    protected void redirectWithMessage(String location, String msg) {
        synchronized (session) {
            session.setMessageDialog(null, msg, null);
        }
        redirect(location);
    }
    
    protected void redirect(String location) {
        if (location == null)
            location = "";
        // While suppressed, the call returns normally and the caller keeps running.
        if (redirectionsSupressed)
            return;
        // Every "~/" is replaced by the server's address base, for example "~/home" becoming that
        // base followed by "home".
        location = location.replace("~/", he.getWebServer().getAddrBase());
        he.getResponseHeaders().put("Location", location);
        // Throwing aborts the rest of the handler; the server turns this into the 302 response.
        throw new ErrorResult(302, "Redirect", false);
    }
    
    protected void redirectToReferer() {
        if (redirectionsSupressed)
            return;
        he.getResponseHeaders().put("Location", he.getRequestHeaders().get("Referer"));
        throw new ErrorResult(302, "Redirect", false);
    }
    
    protected void redirectToRefererWithMessage(String title, String msg, String icon) {
        // Checked before storing the message, unlike redirectWithMessage.
        if (redirectionsSupressed)
            return;
        synchronized (session) {
            session.setMessageDialog(title, msg, icon);
        }
        redirectToReferer();
    }

    protected void redirectToRefererWithMessage(String msg, String icon) {
        if (redirectionsSupressed)
            return;
        synchronized (session) {
            session.setMessageDialog(null, msg, icon);
        }
        redirectToReferer();
    }

    protected void redirectToRefererWithMessage(String msg) {
        if (redirectionsSupressed)
            return;
        synchronized (session) {
            session.setMessageDialog(null, msg, null);
        }
        redirectToReferer();
    }

    protected void readRequestString(StringList input) throws IOException {
        try (InputStream is = he.getRequestBody()) {
            input.loadFromStream(is);
        }
    }
    
    /** Provides the request content as a string list */
    protected StringList readRequestBodyAsStringList() throws IOException {
        StringList sl = new StringList();
        try (InputStream is = he.getRequestBody()) {
            sl.loadFromStream(is);
        }
        return sl;
    }

    private Map<String, String> cookieMap = null;
    
    public Map<String, String> getCookies() {
        // Parsed once per handler; later calls return the same map.
        if (cookieMap != null)
            return cookieMap;
        
        cookieMap = new TreeMap<>();
        String cookie = getRequestHeaders().getCookie();
        if (cookie == null)
            return cookieMap;
        String[] cookies = cookie.split(";");
        for (String c : cookies) {
            c = c.trim();
            String[] keyValue = c.split("=", 2);
            String key = keyValue[0];
            // A cookie without '=' uses its name as its value, so "a=1; flag" gives {a=1,
            // flag=flag}. Values are not decoded, and a repeated name keeps the last value.
            String value = (keyValue.length > 1) ? keyValue[1] : key;
            cookieMap.put(key, value);
        }
        return cookieMap;
    }
    
    /** Sends provided session cookie to the client (port bound) */
    public void sendSessionCookie(String sessionId) {
        // The name carries the local port, so servers on different ports of one host keep separate
        // sessions. For example port 8080 gives "session_id_8080".
        he.getResponseHeaders().add("Set-Cookie", 
                "session_id_"+he.getLocalAddress().getPort()+
                "="+sessionId+"; Path=/");
    }
    
    /** Sends provided general cookie to the client */
    public void sendCookie(String name, String value) {
        // Max-Age 315360000 seconds is 3650 days.
        he.getResponseHeaders().add("Set-Cookie", 
                name+"="+value+"; Max-Age=315360000; Path=/");
    }
    
    /** Sends port-bound session cookie reset */
    public void sendSessionCookieReset() {
        // Overwrites the port-bound session cookie with the value "forgot".
        he.getResponseHeaders().add("Set-Cookie", 
                "session_id_"+he.getLocalAddress().getPort()+
                "=forgot; Path=/");
    }
    
    /** Writes current exception data to HTML data base */
    protected void provideErrorData(Exception ex) {
        
        needData();
        
        data.put("error:class", ex.getClass().getName());
        data.put("error:message", ex.getMessage());
        
        if (ex instanceof ApiError) {
            ApiError ae = (ApiError) ex;
            data.put("error:endpoint", ae.getAddress());
        }
    }
    
    /** Writes recordset to HTML data base */
    protected void provideRecordsetData(Recordset rs, String scope) {
        needData();
        provideRecordsetData(rs, scope, data);
    }
    
    /** Writes a single record with given scope to HTML data base */
    protected void provideRecordData(Record rec, String scope) {
        needData();
        provideRecordData(rec, scope, data);
    }
    
    /** Writes recordset to given HTML data base */
    public static void provideRecordsetData(Recordset rs, String scope, DataValues data) {
        data.provideRecordsetData(rs, scope, data);
    }
    
    /** Writes a single record with given scope to providen HTML data base */
    public static void provideRecordData(Record rec, String scope, DataValues data) {
        // A null record adds nothing, not even the count.
        if (rec == null)
            return;
        // Counter
        String countKey = scope + ":$$count";
        // A single record always counts as one row.
        String countValue = "1";
        data.put(countKey, countValue);
        // Fields
        for (int i = 0; i < rec.getFieldCount(); i++) {
            // Keys follow the form scope:field:rowIndex. For example scope "user", field "name",
            // row 0 gives "user:name:0".
            data.put(scope+":"+rec.getFieldName(i)+":"+String.valueOf(rec.getRowIndex()),
                    rec.getValue(i));
        }
    }
    
    /** Adds aggregation result to HTML data */
    protected void provideRecordsetAggregation(Recordset rs, String scope, RecordsetAggregationType aggregationType, String... fieldNames) {
        needData();
        for (String fieldName : fieldNames) {
            // Fields are processed in order, so entries for earlier fields remain when a later one
            // is missing.
            int fieldIndex = rs.getFieldIndex(fieldName);
            if (fieldIndex < 0)
                throw new ArrayIndexOutOfBoundsException("Field "+fieldName+" not found");
            String key = scope;
            switch (aggregationType) {
                // For example scope "t" and field "price" give "t:$$avg:price".
                case Average: key += ":$$avg:"+fieldName; break;
                case Maximum: key += ":$$max:"+fieldName; break;
                case Minimum: key += ":$$min:"+fieldName; break;
                case Sum: key += ":$$sum:"+fieldName; break;
                default:
                    throw new UnsupportedOperationException("Unsupported aggregation type");
            }
            data.put(key, RecordsetAggregation.get(aggregationType, rs, fieldIndex));
        }
    }
    
    class Counter {
        int count = 0;
    }
    
    /** Attachment listener interface that notifies the implementation
     *  about encountered attachments */
    public interface AttachmentListener {
        
        /** Function called for a single attachment */
        void handleAttachment(String name, String fileName, String type, InputStream stream);
    }
    
    /** Writes a stream of records to given scope */
    protected void provideRecordsetData(Stream<Record> rs, String scope) {
        needData();
        // A holder object, because a lambda cannot change a captured local.
        Counter counter = new Counter();
        rs.forEach((row)->{
            for (int i = 0; i < row.getFieldCount(); i++) {
                // Rows are numbered from 0 in stream order, and the stream is consumed.
                data.put(scope+":"+row.getFieldName(i)+":"+String.valueOf(counter.count),
                        row.getValue(i));
            }
            counter.count++;   
        });
        // Written after all rows. Three rows give "scope:$$count" = "3".
        data.put(scope+":"+"$$count", String.valueOf(counter.count));
    }
    
    
    /** Stores the binary content of body to file provided */
    protected void saveRequestBodyToFile(File file) throws IOException {
        try (
            FileOutputStream fos = new FileOutputStream(file)
        ) {
            try (InputStream is = he.getRequestBody()) {
                StreamUtils.copyStream(is, fos);
            }
        }
    }
    
    /** Serves any static resource as file to provided request (fakes a file name based on resource
     *  path)
     *  @param path Resource path, starting with '/' */
    protected void serveResource(String path) throws IOException {
        
        // A path without a leading '/' is resolved relative to this class's package.
        try (
            InputStream stream = getClass().getResourceAsStream(path)
        ) {
            if (stream == null)
                throw new ErrorResult(404, "Resource not found");
            
            // Used only to take the last path segment as the download name.
            File fakeResourceFile = new File(path);
            
            he.getResponseHeaders().put("Content-Disposition",
                    "attachment; filename=\""+
                    fakeResourceFile.getName()+
                    "\"");
            
            he.sendResponse(200, "OK", "application/octet-stream", 0, stream, false);
        }
        
    }
    
    /** Sends resource as GX page to provide response */
    protected void sendGxResource(String path) throws Exception {
        needData();
        StringList input = new StringList(), output = new StringList();
        try (
            InputStream stream = getClass().getResourceAsStream(path)
        ) {
            if (stream == null)
                throw new ErrorResult(404, "Resource not found");
            // The whole resource is loaded into memory before processing.
            input.loadFromStream(stream);
        }
        
        new GxProcessor(data, he, session, path, false).process(input, 
                output, CharsetRestrictions.HTML);
        
        sendResponse(200, "OK", "text/html", output.getText());
    }
    
    /** Sends resource to a provided response request */
    protected void sendResource(String path, String contentType) throws IOException {
        
        try (
            InputStream stream = getClass().getResourceAsStream(path)
        ) {
            if (stream == null)
                throw new ErrorResult(404, "Resource not found");
            
            he.sendResponse(200, "OK", contentType, 0, stream, false);
        }
        
    }

    /** Serves any file disk file to the provided request with file name kept */
    protected void serveFile(File file) throws IOException {
        if (!file.exists())
            throw new ErrorResult(404, "File not found");
        he.getResponseHeaders().put("Content-Disposition",
                "attachment; filename=\""+
                file.getName()+
                "\"");
        try (
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis, 1024*1024);
        ) {
            // The length is taken from the file, and the stream is read through a 1 MiB buffer.
            he.sendResponse(200, "OK", "application/octet-stream", file.length(), bis, false);
        }
    }
    
    /** Serves any file disk file to the provided request with file name kept but
     *  with provided content type as MIME */
    protected void serveFile(File file, String contentType) throws IOException {
        if (!file.exists())
            throw new ErrorResult(404, "File not found");
        he.getResponseHeaders().put("Content-Disposition",
                "attachment; filename=\""+
                file.getName()+
                "\"");
        try (
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis, 1024*1024);
        ) {
            he.sendResponse(200, "OK", contentType, file.length(), bis, false);
        }
    }

    /** Serves any disk file to the provided request pertending that it is another kind of file */
    protected void serveFile(File file, String name, String contentType) throws IOException {
        if (!file.exists())
            throw new ErrorResult(404, "File not found");
        he.getResponseHeaders().put("Content-Disposition",
                "attachment; filename=\""+
                name+
                "\"");
        try (
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis, 1024*1024);
        ) {
            he.sendResponse(200, "OK", contentType, file.length(), bis, false);
        }
    }
    
    /** This function sleeps until a given amount of time since a known start time in milliseconds
     *  elapses */
    protected static void flatTimeout(long start, int expectedToLast) {
        long now = System.currentTimeMillis();
        // Elapsed time in milliseconds. With start 1000 ms ago and expectedToLast 1500, this
        // sleeps 500 ms.
        int toSleep = (int) (now-start);
        if (toSleep < expectedToLast)
            ThreadUtils.sleep(expectedToLast-toSleep);
    }
    
    /** Checks whether a session exists and has the selected permission. */
    public boolean hasPermission(String permissionPath) {
        if (session == null)
            return false;
        return session.hasPermission(permissionPath);
    }

    /** Disables redirects requested inside given delegate */
    public void supressRedirections(RepeatableActionUtils.RuntimeRunnable action) {
        // Any exception from the action, checked or not, is rethrown wrapped in RuntimeException.
        try {
            redirectionsSupressed = true;
            try {
                action.run();
            } finally {
                // Reset in finally, so a nested call clears the flag when the inner call ends.
                redirectionsSupressed = false;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /** Reads the received form and converts it to a typed object */
    public <T> T getFormObject(Class<T> aClass) throws IOException {
        return DatabaseDtoExchange.toObject(getForm().getFields(), aClass);
    }
    
    /** Reads the received form field (or empty string) */
    public String getFormField(String key) throws IOException {
        return getForm().getValue(key);
    }

    /** Calls execute on runner (when assigned) in order to release this thread
     * or run on the same one it would if not assigned */
    public void executeOnRunner(boolean forceLocal, BaseHttpExchange bhe, Runnable task) {
        if ((runnerService != null) && (!forceLocal)) {
            Thread releasingThread = Thread.currentThread();
            // The exchange must stay open after this thread returns. The worker closes it once the
            // task has finished.
            he.setLeaveOpen(true);
            runnerService.submit(()->{
                try {
                    Log.info("Request execution moved from thread "+
                            releasingThread.getName() +" to "+
                            Thread.currentThread().getName());
                    task.run();
                } finally {
                    // Closes even when the task throws. Such exceptions stay in the discarded
                    // Future, and the caller never sees them.
                    he.close();
                }
            });
        } else {
            task.run();
        }
    }

    public boolean isLoggingCommunication() {
        return loggingCommunication;
    }

    public void setLoggingCommunication(boolean loggingCommunication) {
        this.loggingCommunication = loggingCommunication;
    }
}
