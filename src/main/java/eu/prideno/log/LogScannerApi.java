/*
 * Serves the local log viewer under the "logs" route. The index action refreshes the list of known
 * log sources, publishes it as a recordset and sends the index page; the file action looks a
 * source up by link and streams it as HTML through LogIntoHtmlFilterStream. Both reach the
 * repository through the LogScanner singleton, and a link resolves only after a listing has
 * recorded it.
 */
package eu.prideno.log;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Route;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * API handler for the local log viewer
 */
@Route("logs")
class LogScannerApi extends BaseCodeHandler {

    @Action("/")
    public void index() throws Exception {
        // Listing also records every current link in the repository, which is what lets later
        // /file/{link} requests resolve.
        listLogFiles();
        sendGxResource("www/index.html");
    }

    @Action("/file/{link}")
    public void file(String link) throws Exception {
        LogFileReference ref = LogScanner.getInstance().getFileByLink(link);
        // Unknown links give 404; references that stand for a read error give 403 because they
        // have no content.
        if (ref == null) {
            throw new ErrorResult(404, "File link is not valid");
        }
        if (ref.isErroneous()) {
            throw new ErrorResult(403, "File link is erroneous");
        }
        if (ref.isZip()) {
            returnZipEntry(ref);
        } else {
            returnFileEntry(ref);
        }
    }

    private void listLogFiles() {
        DynamicRecordset dr = new DynamicRecordset();
        dr.addField("name")
                .addField("Class")
                .addField("Length")
                .addField("Modified")
                .addField("Link");
        // One row per reference, newest first as the repository sorts them; the Class column is
        // "error", "zip" or "file" in that order of precedence.
        LogScanner.getInstance().listLogFiles().forEach(ref ->
                dr.addRow()
                        .addCell(ref.getBrowserString())
                        .addCell(ref.isErroneous() ? "error" : ref.isZip() ? "zip" : "file")
                        .addCell(ref.getLength())
                        .addCell(new DateTime(ref.getModified()))
                        .addCell(ref.getLink())
        );
        provideRecordsetData(dr, "file");
    }

    private void returnZipEntry(LogFileReference ref) {
        boolean started = false;
        try (ZipFile zip = new ZipFile(ref.getZipFile())) {
            ZipEntry entry = zip.getEntry(ref.getZipEntry());
            if (entry == null) {
                throw new ErrorResult(404, "Compressed log entry not found");
            }
            try (InputStream stream = new LogIntoHtmlFilterStream(zip.getInputStream(entry))) {
                started = true;
                // The HTML output is longer than the entry, so its length is unknown (0): the
                // stream is sent to its end.
                sendResponse(200, "OK", "text/html", 0, stream, false);
            }
        } catch (ErrorResult ex) {
            // Rethrown unchanged so a missing entry stays a 404 and does not become the generic
            // 501 below.
            throw ex;
        } catch (Exception ex) {
            // Before the stream is handed over, a failure becomes a 501; after that a response is
            // already under way, so the failure is only logged.
            if (!started) {
                throw new ErrorResult(501, "Compressed log file read error");
            }
            Log.warning("Broken compressed log file delivery " + ref.getBrowserString(), ex);
        }
    }

    private void returnFileEntry(LogFileReference ref) {
        if (!ref.isFile()) {
            throw new ErrorResult(404, "Log file not found");
        }
        boolean started = false;
        try (
                InputStream stream = new LogIntoHtmlFilterStream(new LogContinousFileStream(ref.getFile()))
        ) {
            started = true;
            // Passes 1024 * 1024 * 1024 = 1073741824 as the length, because the continuous file
            // stream never reports end of file.
            sendResponse(200, "OK", "text/html", 1024 * 1024 * 1024, stream, false);
        } catch (Exception ex) {
            if (!started) {
                throw new ErrorResult(501, "Compressed log file read error");
            }
            Log.warning("Broken log file delivery " + ref.getBrowserString(), ex);
        }
    }
}
