/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

import eu.prideno.common.logging.Log;

/**
 * A state listener that logs every report; subclasses add their own handling and call super.
 */
public class LoggingHardwareStateListener implements HardwareStateListener {

    @Override
    public void counterChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, Counter counter, int value) {
        Log.info(deviceHandlerClass.getSimpleName() + " " + deviceId + " counter " + counter.getIdent() + " = " + value);
    }

    @Override
    public void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value) {
        Log.info(deviceHandlerClass.getSimpleName() + " " + deviceId + " state " + register.getIdent() + " = " + value);
    }
}
