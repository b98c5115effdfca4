/*
 * A mutable holder with one getter and one setter per field and no logic of its own. Every field
 * is null until its setter runs, and nothing here ties the hash to the code or the key, so callers
 * must set them consistently.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

/** A stored @sact action of a Gx page: its SQL code and message, reached by its hash */
public class CachedAction {

    /**
     * Message and code are kept as lists of lines.
     */
    private StringList message;
    private String path;
    private String scope;
    private StringList code;
    private String key;
    private String hash;

    public StringList getMessage() {
        return message;
    }

    public void setMessage(StringList message) {
        this.message = message;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public StringList getCode() {
        return code;
    }

    public void setCode(StringList code) {
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
