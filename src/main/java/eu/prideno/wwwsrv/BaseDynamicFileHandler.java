package eu.prideno.wwwsrv;

/**
 * Serves a document tree of Gx pages and files.
 * Only what compiling the present callers needs is here (its use as a stream provider); serving
 * the tree comes with the Gx page step.
 */
public abstract class BaseDynamicFileHandler extends BaseHttpHandler implements DocumentStreamProvider {

    public BaseDynamicFileHandler(String httpContext) {
        super(httpContext);
    }

    @Override
    public DocumentStreamProvider getCompatibleStreamProvider(String address) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void handle(BaseHttpExchange he) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
