/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * Settings handed to a driver (port and the like).
 */
public interface ConfigProvider {

    /**
     * @return the value, or null when not set
     */
    String get(String key);

    default String get(String key, String defaultValue) {
        String value = get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    default int getInt(String key, int defaultValue) {
        String value = get(key);
        try {
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
