/*
 * Serves the debug call log pages under the debug-call-log route behind basic authentication.
 * Bundled resources are rendered through LocalGxResourceHelper, and credentials are checked
 * against a users map loaded from the call-log config file.
 */
package eu.prideno.wwwsrv.handlers;

import eu.prideno.config.ConfigFile;
import eu.prideno.config.JsonConfigRepository;
import eu.prideno.wwwsrv.BasicAuthenticatedAPI;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Route;

import java.io.IOException;
import java.util.Map;

/** This bundle returns local resources */
@Route("debug-call-log")
public class CallLogResource extends BasicAuthenticatedAPI {
    @SuppressWarnings("unused")
    @Action("/{file}")
    public void get(String file) {
        LocalGxResourceHelper.serve(this, file);
    }

    @SuppressWarnings("unused")
    @Action("/")
    public void getIndex() {
        LocalGxResourceHelper.serve(this, "call-log.html");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @ConfigFile("call-log")
    class Config {
        Map<String, String> users;
    }

    @Override
    protected boolean checkCredentials(String username, String password) throws IOException {
        Config config = JsonConfigRepository.get(Config.class);

        // An unknown user gives a null known key, and a null password is rejected before equals is
        // called, so both cases return false.
        String knownKey = config.users.get(username);
        return password != null && password.equals(knownKey);
    }
}
