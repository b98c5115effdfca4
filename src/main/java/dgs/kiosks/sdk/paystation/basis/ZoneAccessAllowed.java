/*
 * Marker interface with no members, tagging types as allowed zone access.
 */
package dgs.kiosks.sdk.paystation.basis;

public interface ZoneAccessAllowed {
}
