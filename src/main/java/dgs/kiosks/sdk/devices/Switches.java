/*
 * Drives the kiosk's switch inputs through a GPIO driver. initGPIO takes the first enabled
 * IntegratedGPIO device from the device database, builds its implementation class reflectively,
 * registers switch triggers "A" to "H" numbered 0 to 7, and engages it. Each trigger change goes
 * to gpioChanged, which stores the value as database state and then notifies the attached
 * SwitchListeners on the AWT event thread. The driver's register and counter changes are copied
 * into state under "dev.gpio." keys. debugSwitch feeds the same path without hardware, and the
 * listener list is static and shared by all callers.
 */
package dgs.kiosks.sdk.devices;

import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.debug.RaspuiStatus;

import eu.prideno.common.logging.Log;
import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.Counter;
import eu.prideno.sdk.common.DeviceHubConfig;
import eu.prideno.sdk.common.HardwareDevice;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.LoggingHardwareStateListener;
import eu.prideno.sdk.common.StateRegister;
import eu.prideno.sdk.common.gpio.IntegratedGPIO;
import eu.prideno.sdk.common.gpio.IntegratedGPIOListener;
import eu.prideno.sdk.common.gpio.NullGPIO;
import eu.prideno.sdk.common.gpio.Trigger;
import eu.prideno.sdk.common.ushm.db.Device;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Switches {

    /**
     * Stays null when emulation is allowed, when no enabled GPIO device exists, or when
     * construction throws.
     */
    private static IntegratedGPIO integratedGPIO;

    static void initDevices() {
        initGPIO();
    }

    private static void initGPIO() {

        // Logs through the superclass, then stores each register or counter value as "gpio" state
        // keyed "dev.gpio." plus its ident.
        var hardwareStateListener = new LoggingHardwareStateListener() {
            @Override
            public void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value) {
                super.stateChanged(deviceHandlerClass, deviceId, register, value);

                DBHelper.setState("dev.gpio." + register.getIdent(), "gpio", value);
            }

            @Override
            public void counterChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, Counter counter, int value) {
                super.counterChanged(deviceHandlerClass, deviceId, counter, value);

                DBHelper.setState("dev.gpio." + counter.getIdent(), "gpio", value);
            }
        };
        // Turns driver trigger events into gpioChanged calls, using the trigger id as the switch
        // name.
        var integratedGPIOListener = (IntegratedGPIOListener) (Trigger trigger, int value) -> {
            Switches.gpioChanged(trigger.getId(), value);
        };

        // When emulation is allowed no driver is created, and switches can then only be fired
        // through debugSwitch.
        if (RaspuiStatus.getInstance().isEmulationAllowed()) {
            return;
        }
        try {

            // Only the first enabled device is used; any further ones are not used.
            List<Device> gpioDevices = DeviceDbConfig.getInstance(false).getDevicesByType(IntegratedGPIO.class).stream().filter(t -> t.getDeviceHub().isEnabled()).collect(Collectors.toList());
            if (gpioDevices.size() > 0) {
                var gpioDevice = gpioDevices.get(0);

                var implementationClass = (Class<? extends IntegratedGPIO>) gpioDevice.getImplementation();
                // A missing implementation falls back to NullGPIO, so trigger registration and
                // engage still run.
                if (implementationClass == null) {
                    Log.warning("No implementation declared for change giver. Device will be disabled");
                    implementationClass = NullGPIO.class;
                }

                // The implementation must have exactly this five-argument constructor; otherwise
                // the reflective lookup throws, the catch below logs it, and integratedGPIO stays
                // null.
                integratedGPIO = implementationClass.getConstructor(IntegratedGPIOListener.class, int.class, ConfigProvider.class, HardwareStateListener.class, boolean.class).newInstance(integratedGPIOListener, 0, new DeviceHubConfig(gpioDevice.getDeviceHub()), hardwareStateListener, true);
                integratedGPIO.registerSwitchTrigger("A", 0);
                integratedGPIO.registerSwitchTrigger("B", 1);
                integratedGPIO.registerSwitchTrigger("C", 2);
                integratedGPIO.registerSwitchTrigger("D", 3);
                integratedGPIO.registerSwitchTrigger("E", 4);
                integratedGPIO.registerSwitchTrigger("F", 5);
                integratedGPIO.registerSwitchTrigger("G", 6);
                integratedGPIO.registerSwitchTrigger("H", 7);
                integratedGPIO.engage();

            }

        } catch (Exception ex) {
            Log.error("Error while selecting implementation for GPIO. Expected an interface extending " + IntegratedGPIO.class.getCanonicalName() + " in the Device entity.", ex);
        }
    }

    /**
     * Runs on whichever thread the driver uses. State is written right away, while listeners run
     * later on the AWT event thread: switchedOn for value > 0, and switchedOff for zero or a
     * negative value.
     */
    private static void gpioChanged(String id, int value) {
        Log.info("Trigger fired on switch '" + id + "'. value=" + value);
        DBHelper.setState("gpio.switch", id, value);

        // Iterates over a copy, so a listener can attach or detach during dispatch without a
        // ConcurrentModificationException.
        EventQueue.invokeLater(() -> new ArrayList<>(switchListeners).forEach(t -> {

            if (value > 0) {
                t.switchedOn(id);
            } else {
                t.switchedOff(id);
            }

        }));
    }

    /**
     * Unsynchronised list that allows duplicates: a listener added twice is called twice, and each
     * remove drops one occurrence.
     */
    private final static ArrayList<SwitchListener> switchListeners = new ArrayList<>();

    public static void attachSwitchListener(SwitchListener switchListener) {
        switchListeners.add(switchListener);
    }

    public static void detachSwitchListener(SwitchListener switchListener) {
        switchListeners.remove(switchListener);
    }

    /**
     * 65 is 'A', so id 0 maps to "A" and id 7 to "H". Example: debugSwitch(2, true) calls
     * gpioChanged("C", 1), which fires switchedOn("C").
     */
    public static void debugSwitch(int id, boolean value) {
        gpioChanged("" + (char) (65 + id), value ? 1 : 0);
    }

}
