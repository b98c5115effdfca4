/*
 * Declares an empty Swing component with no state, painting or behavior of its own.
 */
package dgs.kiosks.sdk.ui.components.webplayer;

import javax.swing.JComponent;

public class WebPlayer extends JComponent {
}
