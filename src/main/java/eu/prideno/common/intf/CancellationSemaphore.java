package eu.prideno.common.intf;

/**
 * Tells a long-running operation to stop: cancelled by cancel() or once the timeout since creation has passed.
 */
public class CancellationSemaphore {
    private final long deadline;
    /**
     * volatile, so a cancel() on one thread is seen by another.
     */
    private volatile boolean cancelled = false;

    public CancellationSemaphore(long timeoutMillis) {
        // The deadline is fixed here on the wall clock; a timeout of 0 is cancelled at once.
        this.deadline = System.currentTimeMillis() + timeoutMillis;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled || System.currentTimeMillis() >= deadline;
    }
}
