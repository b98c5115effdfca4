/*
 * Wraps the identity string that names a device; the only constructor takes that string, so an
 * instance cannot be built without passing one, though null is accepted.
 */
package dgs.sdk.dgman.dto;

public class DeviceIdentityDTO {
    String identityString;

    public DeviceIdentityDTO(String identityString) {
        this.identityString = identityString;
    }

    public String getIdentityString() {
        return identityString;
    }
    public void setIdentityString(String identityString) {
        this.identityString = identityString;
    }
}
