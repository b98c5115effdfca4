/*
 * Holds the message HintDispatch shows in place of a general hint.
 */
package dgs.kiosks.sdk.ui.components.hints;

public class ValidationError {
    String message;

    public ValidationError(String message) {
        this.message = message;
    }
}
