/*
 * Contract for a pluggable kiosk module that registers itself through the supplied loader.
 */
package dgs.kiosks.sdk.kioskapp;

public interface KioskModule {
    void load(KioskApplicationModuleLoader loader) throws Exception;
}
