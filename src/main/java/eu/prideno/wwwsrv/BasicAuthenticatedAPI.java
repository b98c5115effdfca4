/*
 * Guards a handler with HTTP Basic authentication. authenticate decodes the Authorization header
 * into user and password and asks the subclass's checkCredentials. Any failure adds a
 * WWW-Authenticate challenge that names the class as realm.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A handler reached only with HTTP Basic credentials that {@link #checkCredentials} accepts;
 * otherwise, or when it is not enabled, the request is answered 401.
 */
public abstract class BasicAuthenticatedAPI extends BaseCodeHandler {

    protected abstract boolean isEnabled();

    protected abstract boolean checkCredentials(String user, String password) throws IOException;

    @Override
    protected boolean authenticate() throws Exception {
        if (!isEnabled()) {
            return false;
        }
        String authorization = getRequestHeaders().get("Authorization");
        // The scheme match ignores case; 6 is the length of "Basic ".
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] credentials;
            try {
                // The split limit of 2 keeps colons inside the password: "u:a:b" gives user u and
                // password a:b.
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException ex) {
                // Base64 that does not decode counts as no credentials.
                credentials = new String[0];
            }
            if (credentials.length == 2 && checkCredentials(credentials[0], credentials[1])) {
                return true;
            }
        }
        // Not reached when the handler is disabled, so no challenge is sent then.
        getResponseHeaders().put("WWW-Authenticate", "Basic realm=\"" + getClass().getSimpleName() + "\"");
        return false;
    }
}
