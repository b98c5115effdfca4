/*
 * Keyboard side given to key listeners, letting them switch views.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

public interface KeyboardIntf {

    void setView(String view);

}
