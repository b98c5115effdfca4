package eu.prideno.wwwsrv;

/**
 * An HTTP answer thrown by handlers and the dispatcher: its code and status text are sent to the
 * client.
 */
public class ErrorResult extends RuntimeException {

    private final int code;
    private final String status;

    public ErrorResult(int code, String status) {
        // The status text doubles as the exception message, so getMessage returns it too.
        super(status);
        this.code = code;
        this.status = status;
    }

    /** The flag tells whether the result is an error worth logging (false for redirects) */
    public ErrorResult(int code, String status, boolean error) {
        this(code, status);
    }

    public ErrorResult(int code, String status, Throwable cause) {
        // Same as above, keeping the cause for the stack trace.
        super(status, cause);
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }
}
