/*
 * Forwards cash-acceptor and switch calls to CashAccept and Switches, but only after initDevices
 * has found that the kiosk is not emulated; until then, or in emulation, every forwarding call
 * does nothing. It also builds the translated container names and the dotted identifier strings
 * used for devices and vaults.
 */
package dgs.kiosks.sdk.devices;

import dgs.kiosks.sdk.Settings;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.sdk.common.HardwareStateListener;

public class Devices {

    /**
     * Stays false until initDevices runs outside emulation, so calls made before initDevices are
     * dropped instead of reaching devices that were never initialised.
     */
    private static boolean useHardware = false;

    /**
     * Must run before the other calls can take effect; in emulated mode neither CashAccept nor
     * Switches is initialised.
     */
    public static void initDevices() {
        if (Settings.isEmulated()) {
            useHardware = false;
            return;
        }
        useHardware = true;
        CashAccept.initDevices();
        Switches.initDevices();
    }
    
    public static void startCashAccepting(CashAcceptListerner deviceCashInListener) {
        if (useHardware) {
            CashAccept.startCashAccepting(deviceCashInListener);
        }
    }
    
    public static void stopCashAccepting() {
        if (useHardware) {
            CashAccept.stopCashAccepting();
        }
    }

    public static void attachCashAcceptorStateListener(HardwareStateListener hardwareStateListener) {
        if (useHardware) {
            CashAccept.attachCashAcceptorStateListener(hardwareStateListener);
        }
    }

    public static void dettachCashAcceptorStateListener(HardwareStateListener hardwareStateListener) {
        if (useHardware) {
            CashAccept.dettachCashAcceptorStateListener(hardwareStateListener);
        }
    }

    public static void attachSwitchListener(SwitchListener switchListener) {
        if (useHardware) {
            Switches.attachSwitchListener(switchListener);
        }
    }

    public static void dettachSwitchListener(SwitchListener switchListener) {
        if (useHardware) {
            Switches.detachSwitchListener(switchListener);
        }
    }

    /**
     * Falls back to the key itself, so an untranslated container shows its raw name.
     */
    public static String getContainerNameLang(String cashcontainer) {
        return Language.get(cashcontainer, cashcontainer);
    }

    /**
     * Example: ("cash", 2, "name") gives "device.cashv2.name"; there is no separator between the
     * type and "v".
     */
    static String getDeviceIdent(String deviceType, int id, String suffix) {
        return "device." + deviceType + "v" + String.valueOf(id) + "." + suffix;
    }

    /**
     * Same pattern as getDeviceIdent with a "vault." prefix, e.g. ("cash", 2, "name") gives
     * "vault.cashv2.name".
     */
    static String getVaultIdent(String deviceType, int id, String suffix) {
        return "vault." + deviceType + "v" + String.valueOf(id) + "." + suffix;
    }

}
