package eu.prideno.wwwsrv.sessions;

import eu.prideno.wwwsrv.BaseHttpExchange;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live sessions by id. A handler opens one with {@link #add} and sends the id with
 * sendSessionCookie; requests bring it back in the cookie session_id_&lt;local port&gt;.
 */
public class SessionStore {

    /**
     * Static, so one store per JVM is shared by all servers and request threads.
     */
    private static final ConcurrentHashMap<String, BaseSession> SESSIONS = new ConcurrentHashMap<>();

    /** Stores the session under a new id and returns the id */
    public static String add(BaseSession session) {
        // Each call makes a fresh random id, so adding the same session again gives a new id while
        // the old one still finds it.
        String id = UUID.randomUUID().toString();
        session.setId(id);
        SESSIONS.put(id, session);
        return id;
    }

    public static BaseSession get(String id) {
        // Answered before the lookup, since ConcurrentHashMap rejects null keys.
        return id == null ? null : SESSIONS.get(id);
    }

    static void remove(BaseSession session) {
        if (session.getId() != null) {
            SESSIONS.remove(session.getId());
        }
    }

    /** The session named by the request's session cookie, or null */
    public static BaseSession find(BaseHttpExchange he) {
        String cookies = he.getRequestHeaders().getCookie();
        if (cookies == null) {
            return null;
        }
        // The name carries the local port, such as session_id_8080, so servers on different ports
        // keep separate sessions.
        String name = "session_id_" + he.getLocalAddress().getPort();
        for (String cookie : cookies.split(";")) {
            String[] keyValue = cookie.trim().split("=", 2);
            // The name is compared with case, and only the first matching cookie counts.
            if (keyValue.length == 2 && keyValue[0].equals(name)) {
                return get(keyValue[1]);
            }
        }
        return null;
    }
}
