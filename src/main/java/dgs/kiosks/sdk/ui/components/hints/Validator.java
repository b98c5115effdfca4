package dgs.kiosks.sdk.ui.components.hints;

public abstract class Validator {
    /**
     * Shared by HintDispatch; while it is null, no validation errors are shown.
     */
    static Validator defaultValidator = null;

    public static Validator getDefaultValidator() {
        return defaultValidator;
    }

    /**
     * The last instance to call this replaces any earlier default.
     */
    public void setDefault() {
        defaultValidator = this;
    }

    // validates single component
    // if validation error is found, returns it, else returns null
    public abstract ValidationError validateComponent(IRaspuiValidatedComponent c);
    
    // validates page
    public Iterable<ValidationError> validatePage(IRaspuiHintedPage page)
    {
        return null;
    }
}
