/*
 * Treats every system whose os.name doesn't start with windows as supporting file links, including
 * an unset name.
 */
package eu.prideno.common.utils;

public class OSUtils {

    public static boolean supportsFileLinks() {
        return !System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
