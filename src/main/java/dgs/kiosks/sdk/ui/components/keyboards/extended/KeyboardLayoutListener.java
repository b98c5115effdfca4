/*
 * Callback that fills in the definition of one keyboard key.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

public interface KeyboardLayoutListener {

    void defineKey(KeyboardKey key);

}
