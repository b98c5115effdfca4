/*
 * Supplies the key layout for a keyboard's named view.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

public interface KeyboardController {

    KeyboardLayout getLayout(KeyboardIntf keyboard, String view);

}
