package eu.prideno.wwwsrv;

/**
 * Kinds of handler methods. Actions and JSON calls own their connection, so it is answered and
 * closed when they are done; data and fragment handlers run inside a page render on its thread.
 */
public enum HandlerType {
    /**
     * For every constant shown, the two flags are opposite: actions and JSON calls terminate the
     * connection, data and fragment handlers stay on the render thread.
     */
    ActionHandler(true, false),
    JsonApiHandler(true, false),
    DataHandler(false, true),
    FragmentHandler(false, true);

    private final boolean needingConnectionTermination;
    private final boolean alwaysLocalThread;

    HandlerType(boolean needingConnectionTermination, boolean alwaysLocalThread) {
        this.needingConnectionTermination = needingConnectionTermination;
        this.alwaysLocalThread = alwaysLocalThread;
    }

    public boolean isNeedingConnectionTermination() {
        return needingConnectionTermination;
    }

    public boolean isAlwaysLocalThread() {
        return alwaysLocalThread;
    }
}
