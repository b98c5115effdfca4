package eu.prideno.api;

import java.io.IOException;

/** A failed call of a remote API: its address, HTTP status and answer */
public class ApiError extends IOException {

    private final String address;
    private final int statusCode;

    public ApiError(String address, int statusCode, String message) {
        // The message reads "status answer (address)", e.g. "404 Not Found (/items)"; being an
        // IOException, any IOException handler catches it.
        super(statusCode + " " + message + " (" + address + ")");
        this.address = address;
        this.statusCode = statusCode;
    }

    public String getAddress() {
        return address;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
