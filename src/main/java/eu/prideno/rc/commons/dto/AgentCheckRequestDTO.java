/*
 * Holds one device identity string as a mutable bean, read and written through a plain
 * getter/setter pair.
 */
package eu.prideno.rc.commons.dto;

public class AgentCheckRequestDTO {
  private String deviceIdentityString;

  public String getDeviceIdentityString() {
    return deviceIdentityString;
  }

  public void setDeviceIdentityString(String deviceIdentityString) {
    this.deviceIdentityString = deviceIdentityString;
  }
}
