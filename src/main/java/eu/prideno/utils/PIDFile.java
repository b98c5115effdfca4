/*
 * Writes this process's id to a file that is removed on normal JVM exit. It also writes stop.sh in
 * the working directory, which kills the process whose id is in the most recently chosen pid file,
 * so call create before createStopScript.
 */
package eu.prideno.utils;

import eu.prideno.common.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The running process's pid in a file, and a script in the working directory that stops the process by it.
 */
public class PIDFile {

    private static File pidFile = new File("pid");

    public static void create(File file) {
        // Set before writing, so the script names this file even if the write fails.
        pidFile = file;
        try {
            Files.write(file.toPath(), Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
            file.deleteOnExit();
        }
        catch (IOException ex) {
            Log.warning("PID file " + file + " could not be written", ex);
        }
    }

    public static void createStopScript() {
        File script = new File("stop.sh");
        String text = "#!/bin/sh\nkill $(cat \"" + pidFile.getAbsolutePath() + "\")\n";
        try {
            Files.write(script.toPath(), text.getBytes(StandardCharsets.US_ASCII));
            script.setExecutable(true);
        }
        catch (IOException ex) {
            Log.warning("Stop script " + script + " could not be written", ex);
        }
    }
}
