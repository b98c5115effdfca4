/*
 * Extends Animation with start, layout and frame overrides that receive the outgoing and incoming
 * pages and perform no work.
 */
package dgs.kiosks.sdk.ui.components.animations;

import dgs.kiosks.sdk.ui.components.Animation;
import dgs.kiosks.sdk.ui.components.RaspuiPage;

public class RollbackAnimation extends Animation {

    @Override
    protected void start(RaspuiPage lastPage, RaspuiPage selectedPage) {

    }

    @Override
    protected void layout() {

    }

    @Override
    protected void frame() {

    }
}
