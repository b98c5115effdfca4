/*
 * Runs a script file with the given arguments in the working directory, through cmd /c for .bat
 * names and through sh otherwise. execute closes the child's stdin, drains stdout on the calling
 * thread and stderr on a helper thread, then waits for the exit code. A non-zero exit code is only
 * logged, not thrown.
 */
package eu.prideno.common.files;

import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.IOConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A shell script (or a .bat file on Windows) run in a working directory, its output fed line by line.
 */
public class Script {
    private final File script;
    private final File workDir;

    public Script(File script, File workDir) {
        this.script = script;
        this.workDir = workDir;
    }

    public void execute(IOConsumer<String> stdout, IOConsumer<String> stderr, String[] args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        // The extension check ignores case, so a name like RUN.BAT also goes through cmd.
        if (script.getName().toLowerCase().endsWith(".bat")) {
            cmd.addAll(Arrays.asList("cmd", "/c"));
        } else {
            cmd.add("sh");
        }
        cmd.add(script.getAbsolutePath());
        cmd.addAll(Arrays.asList(args));

        Process process = new ProcessBuilder(cmd).directory(workDir).start();
        // Closing stdin gives the script end-of-input at once, so a read from stdin cannot leave
        // it waiting.
        process.getOutputStream().close();

        // A one-slot array lets the lambda pass an IOException back to this thread.
        IOException[] errorOfStderr = new IOException[1];
        // Both pipes are read at the same time, because reading one after the other could stall
        // the child once the unread pipe fills.
        Thread errThread = new Thread(() -> {
            try {
                pump(process.getErrorStream(), stderr);
            } catch (IOException ex) {
                errorOfStderr[0] = ex;
            }
        }, "Script stderr");
        errThread.start();
        pump(process.getInputStream(), stdout);
        // Joining before waitFor ensures every stderr line has been delivered before execute
        // returns, and lets a stderr failure be rethrown.
        errThread.join();
        if (errorOfStderr[0] != null) {
            throw errorOfStderr[0];
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            Log.warning("Script \"" + script + "\" ended with exit code " + exitCode);
        }
    }

    private static void pump(InputStream is, IOConsumer<String> consumer) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            consumer.accept(line);
        }
    }
}
