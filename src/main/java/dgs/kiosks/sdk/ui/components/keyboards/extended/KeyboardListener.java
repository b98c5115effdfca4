/*
 * Called when a key is pressed, with the key and its keyboard.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

public interface KeyboardListener {

    void keyPressed(KeyboardKey key, KeyboardIntf keyboard);

}
