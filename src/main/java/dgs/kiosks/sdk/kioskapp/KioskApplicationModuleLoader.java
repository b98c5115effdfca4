package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.ui.components.RaspuiPage;

import eu.prideno.common.services.ContinuousService;

import java.util.function.Supplier;

/**
 * Handed to each KioskModule while it loads: the module registers its services and its service
 * sections (buttons on the service start page) through it.
 */
public class KioskApplicationModuleLoader {

    private final KioskApplication application;

    /**
     * Package-private, so only kioskapp code hands out loaders.
     */
    KioskApplicationModuleLoader(KioskApplication application) {
        this.application = application;
    }

    /**
     * Both calls forward to the application, which decides when services start and when sections
     * appear.
     */
    public void registerService(Class<? extends ContinuousService> serviceClass) {
        application.registerService(serviceClass);
    }

    public void registerServiceSection(String name, Supplier<RaspuiPage> page) {
        application.registerServiceSection(name, page);
    }
}
