/*
 * Movie subclass usable as a design-time component; useInRuntime sets the runtime flag once, and
 * later calls return at once.
 */
package dgs.kiosks.sdk.ui.components.external;

import dgs.kiosks.sdk.ui.components.IRaspuiDesigntimeComponent;

import eu.prideno.temp.movie.Movie;

public class VlcVideoPlayer extends Movie implements IRaspuiDesigntimeComponent {
    boolean runtimeUse = false;

    @Override
    public void useInRuntime() {
        if (runtimeUse) return;
        runtimeUse = true;

    }    
}
