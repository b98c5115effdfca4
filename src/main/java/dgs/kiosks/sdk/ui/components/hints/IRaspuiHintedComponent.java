package dgs.kiosks.sdk.ui.components.hints;

public interface IRaspuiHintedComponent {
    /**
     * Shown when there is no override and no validation error.
     */
    String getHintGeneral(); // text to show when component is in focus
    /**
     * Hook gives no placement branch in HintDispatch, so the bounds stay at 0.
     */
    HintDirection getHintDirection();
}
