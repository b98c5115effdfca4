/*
 * Describes one scanned log source: a plain file, an entry inside a zip file, or an error text for
 * a source that could not be read, and each constructor fills exactly one of these. Every
 * constructor ends by deriving a display string and a link key from that source, and the
 * repository and web handler use the link to find the reference again.
 */
package eu.prideno.log;

import eu.prideno.common.utils.StringUtils;

import java.io.File;

/**
 * Object that represents data of the log file that was scanned
 *
 */
class LogFileReference {

    private final long modified;
    private final long length;
    /**
     * Non-null only for references built from an error text, which is all isErroneous tests.
     */
    private String erroneousSource;
    private File zipFile;
    private String zipEntry;
    private File file;
    private String link;
    private String browserString;

    public LogFileReference(long modified, long length, String erroneousSource) {
        this.modified = modified;
        this.length = length;
        this.erroneousSource = erroneousSource;
        makeBrowserStringAndLink();
    }

    public LogFileReference(long modified, long length, File file) {
        this.modified = modified;
        this.length = length;
        this.file = file;
        makeBrowserStringAndLink();
    }

    public LogFileReference(long modified, long length, File zipFile, String zipEntry) {
        this.modified = modified;
        this.length = length;
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        makeBrowserStringAndLink();
    }

    public long getLength() {
        return length;
    }

    public File getFile() {
        return file;
    }

    public long getModified() {
        return modified;
    }

    public String getZipEntry() {
        return zipEntry;
    }

    public File getZipFile() {
        return zipFile;
    }

    public boolean isZip() {
        return zipFile != null;
    }

    public boolean isFile() {
        return file != null;
    }

    public boolean isErroneous() {
        return erroneousSource != null;
    }

    public String getErroneousSource() {
        return erroneousSource;
    }

    public String getBrowserString() {
        return browserString;
    }

    public String getLink() {
        return link;
    }

    /**
     * Tests file before zip before error text, so the first match sets the label; for example the
     * file /logs/app.log gives "File /logs/app.log". The link is StringUtils.calculateMD5 of that
     * label, so the same path yields the same link on every scan.
     */
    private void makeBrowserStringAndLink() {
        if (isFile()) {
            browserString = "File " + getFile().getAbsolutePath();
        } else if (isZip()) {
            browserString = "Zipped " + zipFile.getAbsolutePath()
                    + " -> " + zipEntry;
        } else {
            browserString = "Erroneous " + erroneousSource;
        }
        link = StringUtils.calculateMD5(getBrowserString());
    }

}
