/*
 * Reads the device identity from the Guid entry of a local status file. It falls back to
 * NO_IDENTITY when the file is missing or unreadable, or when the trimmed value has fewer than
 * five characters.
 */
package dgs.kiosks.sdk;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;

import java.io.File;
import java.io.IOException;

/**
 * Settings shared by every kiosk: the device identity is the Guid the local watchdog writes to
 * status/watchdog.txt.
 */
public class KioskCommonConfig
{
    static final String NO_IDENTITY = "00000000-0000-0000-0000-000000000000";

    public static String getIdentityString()
    {
        File watchdogStatusFile = new File("status/watchdog.txt");
        if (watchdogStatusFile.exists())
        {
            try
            {
                StringList watchdogStatus = new StringList();
                watchdogStatus.loadFromFile(watchdogStatusFile);
                String guid = watchdogStatus.getValue("Guid").trim();
                if (guid.length() >= 5)
                    return guid;
            }
            catch (IOException ex)
            {
                // A read error is only logged, and the method then returns NO_IDENTITY.
                Log.error("Error loading watchdog local configuration", ex);
            }
        }
        return NO_IDENTITY;
    }
}
