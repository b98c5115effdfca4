package dgs.kiosks.sdk.ui.components;

/**
 * A client of FocusControl: gets and loses the single focus, blinks its caret and plays the codes
 * sent by on-screen keyboards.
 */
public interface IRaspuiFocusClient {

    void raspuiFocusGained();

    void raspuiFocusLost();

    int raspuiFocusGetPriority();

    void raspuiFocusRepaint();

    /**
     * Key sends the key text in ctrlData, and control keys here send an empty string.
     */
    void raspuiFocusPlay(FocusControlCode ctrlCode, String ctrlData);

}
