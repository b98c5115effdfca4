/*
 * Carries an installation ID, a device installation ID and a list of file strings, with getters
 * and setters for the two IDs.
 */
package dgs.sdk.dgman.dto;

import java.util.ArrayList;
import java.util.List;

public class InstallationStartDTO {
    String installationId;
    String deviceInstallationId;
    List<String> files;

    public String getInstallationId () { return installationId; }
    public void setInstallationId(String value) { this.installationId = value; }

    public String getDeviceInstallationId () { return deviceInstallationId; }
    public void setDeviceInstallationId(String value) { this.deviceInstallationId = value; }

    /**
     * Makes an empty mutable list on first call if none is set, so callers can add files and never
     * get null; later calls return that same list.
     */
    public List<String> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }
}
