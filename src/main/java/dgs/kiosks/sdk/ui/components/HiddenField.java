package dgs.kiosks.sdk.ui.components;

/**
 * An invisible tap area (a dashed outline in the designer) that fires its action listeners on a
 * tap.
 */
public class HiddenField extends Label {

    public HiddenField() {
        // With translation off, the text is shown as set, with no Language lookup.
        setTranslate(false);
    }

}
