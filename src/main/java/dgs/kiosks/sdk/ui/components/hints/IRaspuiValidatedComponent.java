package dgs.kiosks.sdk.ui.components.hints;

public interface IRaspuiValidatedComponent {
    String getValidationRequirements();
    
    /**
     * Must not return null; HintDispatch calls length() on it.
     */
    String getValue(); // returns value as string
    
}
