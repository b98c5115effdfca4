package dgs.kiosks.sdk.ui.components;

/**
 * A component drawn in its designer look until useInRuntime switches it to the themed runtime look.
 */
public interface IRaspuiDesigntimeComponent {

    /**
     * RaspuiPage calls this on every such component, nested ones too, when the page goes live.
     */
    void useInRuntime();

}
