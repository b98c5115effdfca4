package dgs.kiosks.sdk.ui.testable;

/**
 * A container that tells the debug lister whether to list its children.
 */
public interface IRaspuiTestableParent {

    /**
     * False keeps this container's children out of the debug listing.
     */
    boolean listChildrenDebug();

}
