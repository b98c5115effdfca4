package eu.prideno.common.version;

/**
 * Product name and version of this build (from the jar manifest, else the build defaults);
 * DESIGN_MODE is set with -Ddesign.mode=true.
 */
public class Version {
    /**
     * Manifest values exist only when run from a jar whose manifest has them; otherwise the
     * defaults apply.
     */
    public static final String PRODUCT = orDefault(Version.class.getPackage().getImplementationTitle(), "kiosk-sdk");
    public static final String VERSION = orDefault(Version.class.getPackage().getImplementationVersion(), "1.0-SNAPSHOT");
    /**
     * Read once when the class loads, like every field here.
     */
    public static final String BUILD = System.getProperty("build.number", "0");
    public static final String FULL_INFO = PRODUCT + " " + VERSION + " build " + BUILD;
    /**
     * True only when the property equals "true", ignoring case.
     */
    public static final boolean DESIGN_MODE = Boolean.getBoolean("design.mode");

    private static String orDefault(String value, String def) {
        return value == null ? def : value;
    }
}
