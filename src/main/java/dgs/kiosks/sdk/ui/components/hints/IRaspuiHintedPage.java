package dgs.kiosks.sdk.ui.components.hints;

public interface IRaspuiHintedPage {
    /**
     * A null return shows no initial hint.
     */
    IRaspuiHintedComponent setUpInitialHint(); // for hinted page returns first hinted component to focus;
    IRaspuiHintedComponent getNextHintedComponent(); // for hinted page returns next hinted component to focus;
}
