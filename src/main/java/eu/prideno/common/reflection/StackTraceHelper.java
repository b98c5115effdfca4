package eu.prideno.common.reflection;

public class StackTraceHelper {

    /** The outermost frame of the current thread (on the main thread: the main method). */
    public static StackTraceElement getBaseElement() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The last element is the bottom of the stack, the frame the thread started in.
        return trace[trace.length - 1];
    }
}
