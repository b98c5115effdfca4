/*
 * Renders a bundled classpath resource through a GxProcessor and sends the result as the handler's
 * response. serve builds the processor from the handler's session and exchange with the shared
 * database, and attaches a stream provider. It then sanitizes the file name, loads the resource
 * from the handlers data resources folder, and processes it into an output list. The output is
 * sent with status 200 and a MIME type derived from the name.
 */
package eu.prideno.wwwsrv.handlers;

import eu.prideno.common.files.StringList;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.db.DB;
import eu.prideno.utils.MimeTypes;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.BaseDynamicFileHandler;
import eu.prideno.wwwsrv.DataValues;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.GxProcessor;

import java.io.InputStream;
import java.util.List;

public class LocalGxResourceHelper {
    /** Embeds the specified resource */
    static void serve(BaseCodeHandler handler, String fileName) {
        GxProcessor gx = new GxProcessor(new DataValues(handler.getSession(), handler.getHttpExchange()), handler.getHttpExchange(), handler.getSession(), fileName, true);
        gx.setDatabase(DB.getDB());
        // Every stream or compile request made through this provider ends in an exception, so the
        // processor cannot load other files through it.
        gx.setStreamProvider(new BaseDynamicFileHandler("api/debug-call-log") {
            @Override
            public InputStream getSrcStream(String innerPath) {
                throw new RuntimeException("Not supported yet.");
            }

            @Override
            public InputStream getPubStream(String innerPath) {
                throw new RuntimeException("Not supported yet.");
            }

            @Override
            public InputStream getCompiledStream(String innerPath) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public List<String> compileList(String resource) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        // The name is sanitized only here, before it is joined to the resource path, while the
        // processor above was built with the name as passed in.
        fileName = StringUtils.sanitizeToAlfanumeric(fileName, '.', '-');
        // A missing resource is reported as a 404 error, any other failure as a 501 error.
        try (InputStream stream = LocalGxResourceHelper.class.getResourceAsStream("/eu/prideno/wwwsrv/handlers/data/resources/" + fileName)) {
            if (stream == null)
                throw new ErrorResult(404, "Not found");
            StringList source = new StringList();
            StringList output = new StringList();
            source.loadFromStream(stream);
            gx.process(source, output);
            String mimeType = MimeTypes.getMimeType(fileName);
            // When MimeTypes returns no type for the name, the output is sent as text/html.
            if (mimeType == null)
                mimeType = "text/html";
            handler.sendResponse(200, "OK", mimeType, output.getText());
        }
        catch (ErrorResult ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ErrorResult(501, "Processing error", ex);
        }
    }
}
