/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * Currency of a coin or note handled by a cash device.
 */
public enum Currency {
    PLN, EUR, USD, GBP
}
