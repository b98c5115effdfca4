/*
 * Unchecked exception that carries only a message, for a money operation that is not allowed.
 */
package eu.prideno.common.data;

public class InvalidMoneyOperationException extends RuntimeException {
    public InvalidMoneyOperationException(String message) {
        super(message);
    }
}
