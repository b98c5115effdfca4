/*
 * Holds one device status reading: which hardware device, which state register, and that
 * register's boolean value, set and read through plain accessors with no checks.
 */
package dgs.kiosks.sdk.debug.dto;

import eu.prideno.sdk.common.HardwareType;
import eu.prideno.sdk.common.StateRegister;

public class DeviceStatusDTO
{
    HardwareType device;
    StateRegister register;
    /**
     * Stays false until setValue is called.
     */
    boolean value;

    public HardwareType getDevice() { return device; }
    public void setDevice(HardwareType device)
    {
        this.device = device;
    }

    public StateRegister getRegister()
    {
        return register;
    }
    public void setRegister(StateRegister register)
    {
        this.register = register;
    }

    public boolean isValue() { return value; }
    public void setValue(boolean value)
    {
        this.value = value;
    }
}
