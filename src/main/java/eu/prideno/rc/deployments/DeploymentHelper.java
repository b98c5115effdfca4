package eu.prideno.rc.deployments;

import eu.prideno.common.files.Script;
import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.IOConsumer;
import eu.prideno.common.utils.ThreadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DeploymentHelper
{
    /**
     * Executes the deployment script for the detected OS family, if it exists in the cache directory:
     * "deploy-windows.bat" on Windows, "deploy-linux.sh" on Linux, "deploy-solaris.sh" on Solaris,
     * "deploy-mac.sh" on Mac and "deploy.sh" otherwise. The project code name and build number are
     * passed to the script as arguments.
     * @param statusUpdate - the log updater method that will be called with progress information.
     * @param cacheDir - the directory holding the deployed files; also the script's working directory.
     * @param projectCodeName - the code name of the project
     * @param buildNumber - the build to deploy.
     * @throws IOException
     * @throws InterruptedException
     */
    public static void executeShellIfExists(
    		IOConsumer<String> statusUpdate, File cacheDir, String projectCodeName, String buildNumber) throws IOException, InterruptedException 
    {
    		// The OS family is fixed once when Support loads, so the script choice never changes
    		// during a run.
    		statusUpdate.accept("OS detected to be "+Support.OS_FAMILY);
        File scriptFile;
        switch (Support.OS_FAMILY) {
            case Windows: {
                scriptFile = new File(cacheDir, "deploy-windows.bat");
                break;               
            }
            case Linux: {
                scriptFile = new File(cacheDir, "deploy-linux.sh");
                break;               
            }
            case Solaris: {
                scriptFile = new File(cacheDir, "deploy-solaris.sh");
                break;               
            }
            case Mac: {
                scriptFile = new File(cacheDir, "deploy-mac.sh");
                break;               
            }
            // Unknown and any other family fall back to the generic shell script.
            default: {
            		scriptFile = new File(cacheDir, "deploy.sh");
            }
        }

        // A missing script is not an error; the deployment then proceeds with no script run and no
        // message about it.
        if (scriptFile.exists()) {
            statusUpdate.accept("Executing script \"" + scriptFile.getAbsolutePath() + "\"");
            Script scr = new Script(scriptFile, cacheDir);
            // Standard output lines are prefixed with one star and error lines with two, and empty
            // lines are dropped, so the log viewer can tell them apart.
            scr.execute(
                line -> {
                    if (!line.isEmpty()) {
                        statusUpdate.accept("*" + line);
                    }
                },
                line -> {
                    if (!line.isEmpty()) {
                        statusUpdate.accept("**" + line);
                    }
                },
                new String[] {projectCodeName, buildNumber} );

            statusUpdate.accept("Done executing \"" + scriptFile.getAbsolutePath() + "\"");
        }
    }
    
    /**
     * Asks the watchdog service running on the device to lock the screen.
     * @param statusUpdate - the log updater method that will be called with progress information.
     * @throws IOException if the status update fails
     */
    public static void tryToLockScreen(IOConsumer<String> statusUpdate) throws IOException {
        try {
            // Any failure here, including the watchdog not running, is logged and reported but
            // never stops the deployment.
            URL url = new URL("http://127.0.0.1:14628/lock");
            HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
            cnn.setDoOutput(true);
            // The body is written before connect, so the POST is sent together with this JSON
            // string message.
            try (OutputStream os = cnn.getOutputStream()) {
                os.write("\"Updating. Please wait...\"".getBytes(StandardCharsets.UTF_8));
            }
            cnn.connect();
            try (InputStream is = cnn.getInputStream()) {
                // At most 64 characters are read, which is enough for the quoted ok reply.
                String result = StreamUtils.readToStringUpTo(is, 64);
                if (result.equalsIgnoreCase("\"ok\"")) {
                    statusUpdate.accept("The watchdog API confirmed the screen to be locked");
                } else {
                    statusUpdate.accept("**The watchdog API failed to confirm the screen was locked");
                }
            }
            finally {
                cnn.disconnect();
            }
        } catch (Exception ex) {
            Log.warning("Error while connecting the watchdog API to lock the screen", ex);
            statusUpdate.accept("**Error while connecting the watchdog API to lock the screen. " + ex.getClass().getCanonicalName()+" "+ex.getMessage());
        }
    }
    
    
    /**
     * Asks the watchdog service running on the device to unlock the screen.
     * @param statusUpdate - the log updater method that will be called with progress information.
     * @throws IOException if the status update fails
     */
    public static void tryToUnlockScreen(IOConsumer<String> statusUpdate) throws IOException {
        try {
            // No body is written, so this is a plain GET, unlike the lock request.
            URL url = new URL("http://127.0.0.1:14628/unlock");
            HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
            cnn.connect();
            try (InputStream is = cnn.getInputStream()) {
                String result = StreamUtils.readToStringUpTo(is, 64);
                if (result.equalsIgnoreCase("\"ok\"")) {
                    statusUpdate.accept("The watchdog API confirmed the screen to be unlocked");
                } else {
                    statusUpdate.accept("**The watchdog API failed to confirm the screen was unlocked");
                }
            }
            finally {
                cnn.disconnect();
            }

        } catch (Exception ex) {
            Log.warning("Error while connecting the watchdog API to unlock the screen", ex);
            statusUpdate.accept("**Error while connecting the watchdog API to unlock the screen. " + ex.getClass().getCanonicalName()+" "+ex.getMessage());            
        }
    }
    
    /**
     * Polls the UI busy state until the UI reports being idle. Errors are treated as idle.
     * @param statusUpdate - the log updater method that will be called with progress information.
     * @throws IOException if a problem occurs
     */
    public static void waitForTransactions(IOConsumer<String> statusUpdate) throws IOException {
        boolean reportedBusy = false;
        // Loops until the UI says "false"; any reply other than that counts as busy, so a UI that
        // never answers false keeps this waiting forever.
        while (true) {
            URL url = new URL("http://127.0.0.1:49089/busy");
            HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
            try {
                cnn.connect();
                try (InputStream is = cnn.getInputStream()) {
                    String result = StreamUtils.readToStringUpTo(is, 64);
                    if (result.equalsIgnoreCase("false")) {
                        statusUpdate.accept("UI is reportedly idle. Resuming the deployment");
                        return;
                    } else {
                        if (!reportedBusy) {
                            // Only the first busy reply is reported, so a long wait does not flood
                            // the status log.
                            statusUpdate.accept("UI is reportedly busy. Waiting 3 seconds before retrying. Further responses will be muted.");
                        }
                        reportedBusy = true;
                        ThreadUtils.sleep(3333);
                    }
                }
                finally {
                    cnn.disconnect();
                }
            } catch (Exception ex) {
                Log.warning("Error while checking if the UI is busy. Reporting as idle", ex);
                statusUpdate.accept("**Error while checking if the UI is busy. Reporting as idle. " + ex.getClass().getCanonicalName()+" "+ex.getMessage());                
                return;
            }
        }
    }

    static void unzipPackage(IOConsumer<String> statusUpdate, File cacheDir, File packageZipFile) throws IOException {
        unzip(statusUpdate, packageZipFile, cacheDir);
    }

    public static void unzip(IOConsumer<String> statusUpdate, File source, File destinationDir) throws IOException {
        // Taken in canonical form so the containment check below compares resolved paths, with
        // links and ".." removed.
        String destinationPath = destinationDir.getCanonicalPath();
        // Unzip the files
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                File file = new File(destinationDir, entry.getName());
                // Reject entries that would be written outside the destination directory
                String filePath = file.getCanonicalPath();
                // Checking the separator after the prefix stops a sibling such as "cache2" from
                // passing as inside "cache".
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // mkdirs returns false when the directory already exists, so only newly
                    // created directories are reported.
                    if (file.mkdirs()) {
                        statusUpdate.accept("Created directory \"" + file.getAbsolutePath() + "\"");
                    }
                } else {
                    // Each entry is an individual file
                    File parent = file.getParentFile();
                    // Entries may come without their directory entries, so parent directories are
                    // made on demand.
                    if (!parent.exists()) {
                        if (parent.mkdirs()) {
                            statusUpdate.accept("Created directory \"" + parent.getAbsolutePath() + "\"");
                        }
                    }
                    statusUpdate.accept("&nbsp;&nbsp;Unzipping \"" + file.getAbsolutePath() + "\"");

                    // Write the file
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        // The buffer is sized to the entry so small files are read in one pass;
                        // toIntExact throws for entries over 2 GB.
                        int bsize = Math.toIntExact(entry.getSize());
                        // An unknown size is reported as -1, and empty entries as 0; both fall
                        // back to a 4096 byte buffer.
                        if (bsize <= 0) {
                            bsize = 4096;
                        }
                        byte[] buffer = new byte[bsize];
                        int bytesRead;
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                    }
                }
                entry = zis.getNextEntry();
            }
        }

    }

    /**
     * This method will verify if all files listed in the file checklist are present.
     * @param statusUpdate
     * @param cacheDir
     * @param fileListFile
     */
    static void checkFileList(IOConsumer<String> statusUpdate, File cacheDir, File fileListFile) throws IOException {
        // Each non-blank line is a path relative to the cache directory; leading and trailing
        // spaces are trimmed.
        StringList fileList = new StringList();
        fileList.loadFromFile(fileListFile);
        boolean fail = false;
        int counter = 0;
        for (String line : fileList.getLines()) {
            line = line.trim();
            if (!line.isEmpty()) {
                File file = new File(cacheDir, line);
                counter++;
                // All missing files are reported before failing, rather than stopping at the first
                // one.
                if (!file.exists()) {
                    statusUpdate.accept("**&nbsp;&nbsp;The required file \"" + line + "\" is missing.");
                    Log.error("File \"" + line + "\" is missing");
                    fail = true;
                }
            }
        }
        if (fail) {
            statusUpdate.accept("***Some required files are missing. Check the deployment target and device configurations. ");
            // Thrown after reporting so the deployment stops before any script runs on an
            // incomplete cache.
            throw new RuntimeException("Pre-deployment qualification failed");
        } else {
            // The counter counts non-blank lines, so an empty list still passes with "All (0)".
            statusUpdate.accept("All (" + counter + ") required files are present");
        }

    }

}
