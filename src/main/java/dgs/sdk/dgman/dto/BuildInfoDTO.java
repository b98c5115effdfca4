package dgs.sdk.dgman.dto;

/**
 * The build a deployment installs: the project's code name and the build's number.
 */
public class BuildInfoDTO {
    /**
     * Package-private with getters only; nothing in this class sets the fields.
     */
    String codeName;
    int buildNumber;

    public String getCodeName () { return codeName; }

    public int getBuildNumber () { return buildNumber; }
}
