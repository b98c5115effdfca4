package dgs.kiosks.sdk.ui.components;

/**
 * Ticked by the TouchScreen timer; redrawOnTimer runs only while isDrawable is true.
 */
public interface RedrawTimerListener {

    void redrawOnTimer();

    boolean isDrawable();

}
