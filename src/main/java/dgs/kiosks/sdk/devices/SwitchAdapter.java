/*
 * No-op SwitchListener, so a subclass can override only the event it needs.
 */
package dgs.kiosks.sdk.devices;

public class SwitchAdapter implements SwitchListener {

    @Override
    public void switchedOn(String switchId) {
    }

    @Override
    public void switchedOff(String switchId) {
    }

}
