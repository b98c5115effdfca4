package eu.prideno.common.files;

public class RepeatableActionUtils {

    /** An action that may throw any exception. */
    @FunctionalInterface
    public interface RuntimeRunnable {
        /**
         * Unlike Runnable, lets a lambda throw checked exceptions without wrapping them.
         */
        void run() throws Exception;
    }
}
