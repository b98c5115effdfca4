package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.ui.components.BaseGraphicsTheme;

/**
 * The theme a kiosk application uses when the builder was given none.
 */
public class KioskApplicationDefaultGraphicsTheme extends BaseGraphicsTheme {
}
