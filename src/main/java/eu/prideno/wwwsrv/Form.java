package eu.prideno.wwwsrv;

import java.util.Map;

/** A received form: its fields and the attachments saved to disk */
public class Form {

    /**
     * The maps are kept as given, so later changes to them show through the getters.
     */
    private final Map<String, String> fields;
    private final Map<String, FormAttachmentFile> files;

    public Form(Map<String, String> fields, Map<String, FormAttachmentFile> files) {
        this.fields = fields;
        this.files = files;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, FormAttachmentFile> getFiles() {
        return files;
    }

    /** The field value, or "" when the form has no such field */
    public String getValue(String key) {
        // An absent field and an empty one look the same here; getFields tells them apart.
        String value = fields.get(key);
        return value == null ? "" : value;
    }
}
