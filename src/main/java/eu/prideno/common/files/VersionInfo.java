/*
 * Reads a version string from a text file. fromFile loads all lines as UTF-8 and keeps the first
 * line that is not blank, trimmed.
 */
package eu.prideno.common.files;

import java.io.File;
import java.io.IOException;

/**
 * The version written in a version file (its first non-empty line).
 */
public class VersionInfo {
    private final String version;

    private VersionInfo(String version) {
        this.version = version;
    }

    public static VersionInfo fromFile(File file) throws IOException {
        StringList sl = new StringList();
        sl.loadFromFile(file);
        for (String line : sl) {
            if (!line.trim().isEmpty()) {
                return new VersionInfo(line.trim());
            }
        }
        // A missing file already fails in loadFromFile; an empty or all-blank file throws here.
        throw new IOException("No version in \"" + file + "\"");
    }

    public String getVersion() {
        return version;
    }
}
