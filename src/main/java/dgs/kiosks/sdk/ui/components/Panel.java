package dgs.kiosks.sdk.ui.components;

import javax.swing.JPanel;

/**
 * A transparent panel; the page switches its children to runtime with the rest of the page.
 */
public class Panel extends JPanel implements IRaspuiDesigntimeComponent {

    public Panel() {
        setOpaque(false);
    }

    /**
     * There is nothing to switch here, because RaspuiPage recurses into this panel's children
     * itself.
     */
    @Override
    public void useInRuntime() {
    }

}
