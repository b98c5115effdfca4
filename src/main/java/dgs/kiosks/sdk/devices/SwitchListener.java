/*
 * Callback for a named switch turning on or off; Switches delivers it on the AWT event thread.
 */
package dgs.kiosks.sdk.devices;

public interface SwitchListener {

    void switchedOn(String switchId);

    void switchedOff(String switchId);

}
