package eu.prideno.common.net;

/**
 * The TLS setup a secure web server listens with.
 */
public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    public SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public javax.net.ssl.SSLContext getContext() {
        return context;
    }
}
