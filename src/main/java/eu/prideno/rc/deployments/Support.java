/*
 * Sets OS_FAMILY once, at class load, from the lowercased os.name property; DeploymentHelper reads
 * it to choose a deployment script.
 */
package eu.prideno.rc.deployments;

public class Support
{
    public enum OSFamily
    {
        Unknown,
        Windows,
        Linux,
        Mac,
        Solaris
    }

    public static OSFamily OS_FAMILY;
    
    static {
        String os = System.getProperty("os.name").toLowerCase();
        // The first matching test wins, so a name containing "win" maps to Windows even if it also
        // contains "mac".
        if (os.contains("win")) {
            OS_FAMILY = OSFamily.Windows;
        } else if (os.contains("mac")) {
            OS_FAMILY = OSFamily.Mac;
        } else if (os.contains("sunos")) {
            OS_FAMILY = OSFamily.Solaris;
        } else if (os.contains("nix") || os.contains("nux")) {
            OS_FAMILY = OSFamily.Linux;
        } else {
            OS_FAMILY = OSFamily.Unknown;
        }
    }
    
    

}
