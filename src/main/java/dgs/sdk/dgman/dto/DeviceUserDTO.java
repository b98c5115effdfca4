/*
 * Holds a single package-private user ID with no accessors.
 */
package dgs.sdk.dgman.dto;

public class DeviceUserDTO {
    int userId;
}
