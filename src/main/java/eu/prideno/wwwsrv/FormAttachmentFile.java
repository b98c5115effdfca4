/*
 * Immutable record of one uploaded file: where it was saved on disk, which form field carried it,
 * and the file name and content type given with it. The constructor sets all four values once, and
 * afterwards they are only read.
 */
package eu.prideno.wwwsrv;

import java.io.File;

/** A file uploaded with a form and saved on disk */
public class FormAttachmentFile {

    private final File fileOnDisk;
    private final String fieldName;
    private final String fileName;
    private final String contentType;

    public FormAttachmentFile(File fileOnDisk, String fieldName, String fileName, String contentType) {
        this.fileOnDisk = fileOnDisk;
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public File getFileOnDisk() {
        return fileOnDisk;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
