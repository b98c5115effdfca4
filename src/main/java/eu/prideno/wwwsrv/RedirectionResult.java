package eu.prideno.wwwsrv;

/** A result that sends the client to another location */
public class RedirectionResult extends ErrorResult {

    private final String location;

    /**
     * Being an ErrorResult, a redirect is thrown and caught like an error; the caller chooses the
     * code.
     */
    public RedirectionResult(int code, String status, String location) {
        super(code, status, false);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
