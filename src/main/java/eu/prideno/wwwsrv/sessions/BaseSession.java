package eu.prideno.wwwsrv.sessions;

import java.util.Map;
import java.util.TreeMap;

/**
 * A web session; applications subclass it. It lives in the {@link SessionStore} under the id its
 * session cookie carries until it is forgotten.
 */
public class BaseSession {

    private String id;
    private final TreeMap<String, String> persistentValues = new TreeMap<>();
    private String messageTitle;
    private String message;
    private String messageIcon;

    public String getId() {
        return id;
    }

    /**
     * Package-private, so only SessionStore assigns ids.
     */
    void setId(String id) {
        this.id = id;
    }

    /** Removes the session from the store, so its cookie no longer finds it */
    public void forget() {
        SessionStore.remove(this);
    }

    /** A message shown by the next page (the page receives it as message:title, message:text, message:icon) */
    public void setMessageDialog(String title, String msg, String icon) {
        this.messageTitle = title;
        this.message = msg;
        this.messageIcon = icon;
    }

    /** Hands the pending message to the data map and clears it */
    public synchronized void takeMessageDialog(Map<String, String> target) {
        // Only the text decides whether a message is pending; a missing title or icon is sent as
        // an empty string.
        if (message != null) {
            target.put("message:title", messageTitle == null ? "" : messageTitle);
            target.put("message:text", message);
            target.put("message:icon", messageIcon == null ? "" : messageIcon);
            // Clearing only the text is enough, since setMessageDialog sets all three fields.
            message = null;
        }
    }

    public boolean hasPermission(String path) {
        return hasPermission(path, null);
    }

    /** Sessions grant nothing by themselves; application sessions override this */
    public boolean hasPermission(String path, String args) {
        // By default every path is denied.
        return false;
    }

    /** Stores a value of a page (scope is the page file, or ":global") */
    public synchronized void updatePersistentValue(String scope, String key, String value) {
        // Scope and key share one map key joined by a newline, such as ":global\nlang".
        persistentValues.put(scope + "\n" + key, value);
    }

    public synchronized String getPersistentValue(String scope, String key) {
        return persistentValues.get(scope + "\n" + key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + id;
    }
}
