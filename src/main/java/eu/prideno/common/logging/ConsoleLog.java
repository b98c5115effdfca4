/*
 * Redirects System.out and System.err into a log file once bind is called, optionally copying each
 * line to the original console, and keeps a "latest" symbolic link to the current file where the
 * OS allows. bind picks a log folder and a file-name pattern holding $DATETIME, then bindConsole
 * opens a fresh file and swaps the streams. With daily rollup a midnight job calls bindConsole
 * again, which schedules the next midnight, and zipOldLogs packs older files into one zip per day.
 * All state is static, and only the first bind takes effect.
 */
package eu.prideno.common.logging;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.PathBuilder;
import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.reflection.StackTraceHelper;
import eu.prideno.common.scheduler.Scheduler;
import eu.prideno.common.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConsoleLog {
    // Binding - each JVM run produces a new log file
    private static boolean bound = false;
    private static ConsoleLogDestination consoleLogDestination;
    private static ConsoleLogRollup consoleLogRollup;
    private static ConsoleLogRetention consoleLogRollupRetention;
    /**
     * Full path whose file name contains $DATETIME, replaced by a timestamp for each new file or
     * by "latest" for the link.
     */
    private static String logFileNamePattern;


    // Currently bound log
    private static File boundLogFile = null;
    /**
     * Also the folder that zipOldLogs scans and writes zips into.
     */
    private static File boundLogFolder = null;

    // Console output copy
    private static boolean copy = true;

    // Getters & Setters
    public static void setCopy(boolean copy) {
        // The redirected streams read this on every printed line, so a change applies to the next
        // line.
        ConsoleLog.copy = copy;
    }

    public static File getCurrentLogFolder() {
        return boundLogFolder;
    }

    public static File getCurrentLogFile() {
        return boundLogFile;
    }

    public static ConsoleLogDestination getConsoleLogDestination() {
        return consoleLogDestination;
    }

    public static ConsoleLogRollup getConsoleLogRollup() {
        return consoleLogRollup;
    }

    // Binding
    public static synchronized void bind(ConsoleLogDestination logDestination, ConsoleLogRollup rollup) {
        bind(logDestination, rollup, ConsoleLogRetention.None);
    }

    public static synchronized void bind(ConsoleLogDestination logDestination, ConsoleLogRollup rollup, ConsoleLogRetention logRetention) {
        // A second bind only warns; destination, rollup and retention keep their first values.
        if (bound) {
            Log.warning("Console log already bound. Ignoring the attempt.");
            return;
        }

        ConsoleLog.bound = true;

        // Rollup and retention configuration
        ConsoleLog.consoleLogDestination = logDestination;
        ConsoleLog.consoleLogRollup = rollup;
        ConsoleLog.consoleLogRollupRetention = logRetention;

        // Application data
        String packageName;
        // The class of StackTraceHelper's base frame is loaded with the system class loader to
        // take its package name, which names the LogsSubfolder folder; "undefined" is used if it
        // can't be loaded.
        final StackTraceElement stackelem = StackTraceHelper.getBaseElement();
        try {
            final Class c = ClassLoader.getSystemClassLoader().loadClass(stackelem.getClassName());
            packageName = c.getPackage().getName();
        } catch (final ClassNotFoundException ex) {
            packageName = "undefined";
        }

        // Handling of the log destination
        switch (logDestination) {
            // Write logs to logs/${package} subfolder
            case LogsSubfolder:
                ConsoleLog.boundLogFolder = PathBuilder.start().append("logs").append(packageName).makeDirs().toFile();

                ConsoleLog.logFileNamePattern = PathBuilder.start(ConsoleLog.boundLogFolder)
                        .append("$DATETIME.log")
                        .toString();
                break;
            // Write logs to ${user.home}/logs/${classname}-
            case EnvHome:
                // All programs share this folder, and files are told apart by the base class name
                // prefixed to the timestamp.
                ConsoleLog.boundLogFolder = PathBuilder.start(System.getProperty("user.home")).append("logs").makeDirs().toFile();

                ConsoleLog.logFileNamePattern = PathBuilder.start(ConsoleLog.boundLogFolder)
                        .append(stackelem.getClassName() + "-$DATETIME.log")
                        .toString();
        }

        // Logged before the streams are swapped, so this line goes only to the original console.
        Log.info("Original log destination set to \"" + ConsoleLog.boundLogFolder + "\". Pattern: \"" + ConsoleLog.logFileNamePattern + "\"");

        ConsoleLog.bindConsole();
    }


    // Console logging
    private static String procLine(String s, boolean error) {
        if (s == null) {
            s = "<null>";
        }
        // Prefixes timestamp and thread name, and indents continuation lines by 20 spaces so that
        // "a\nb" prints b under the message text.
        s = DateTime.getDateTimeToString(true) + " <" + Thread.currentThread().getName() + "> " + s.replace("\n", "\n                    ");
        return s;
    }

    /**
     * True only until the first bindConsole captures the console streams; without this, a rebind
     * would capture the redirected streams as the originals.
     */
    private static boolean originalOutAndError = true;
    private static PrintStream originalOut = null;
    private static PrintStream originalErr = null;

    private static void bindConsole() {
        // Each call derives a new file name from DateTime.makeFileName, so every rebind starts a
        // fresh file.
        ConsoleLog.boundLogFile = new File(ConsoleLog.logFileNamePattern.replace("$DATETIME", DateTime.makeFileName()));

        if (OSUtils.supportsFileLinks()) {
            try {
                File newLogLink = new File(ConsoleLog.logFileNamePattern.replace("$DATETIME", "latest"));

                // The old link (even a dangling one) is removed first because createSymbolicLink
                // fails if the link path exists; the target is relative to the link's folder.
                Files.deleteIfExists(newLogLink.toPath());

                Files.createSymbolicLink(newLogLink.toPath(), ConsoleLog.boundLogFile.toPath().getFileName());
            } catch (Exception ex) {
                Log.warning("Could not create symbolic link for 'latest.log'", ex);
            }
        } else {
            Log.info("Current OS does not support symbolic links. latest.log will not be maintained");
        }

        // Memorize the original ${System.out} and ${System.err}
        if (ConsoleLog.originalOutAndError) {
            ConsoleLog.originalOut = System.out;
            ConsoleLog.originalErr = System.err;

            ConsoleLog.originalOutAndError = false;
        }

        try {
            // Both streams wrap one append-mode file stream, so output and error lines interleave
            // in the same file.
            FileOutputStream fos = new FileOutputStream(ConsoleLog.boundLogFile, true);
            PrintStream psOut = new PrintStream(fos) {
                @Override
                public void print(String s) {
                    s = ConsoleLog.procLine(s, false);
                    if (ConsoleLog.copy) {
                        // The console copy is written with print, so it adds its own newline.
                        ConsoleLog.originalOut.print(s + "\n");
                    }
                    super.print(s);
                }
            };
            PrintStream psErr = new PrintStream(fos) {
                @Override
                public void print(String s) {
                    s = ConsoleLog.procLine(s, true);
                    if (ConsoleLog.copy) {
                        ConsoleLog.originalErr.print(s + "\n");
                    }
                    super.print(s);
                }
            };
            // The streams of the previous bind share one file stream, which is closed here.
            final PrintStream previousOut = System.out;
            System.setOut(psOut);
            System.setErr(psErr);
            if (previousOut != ConsoleLog.originalOut) {
                previousOut.close();
            }

            Log.info("System standard output & error streams redirected to new log file");

            // Rollup log files at midnight
            if (ConsoleLog.consoleLogRollup == ConsoleLogRollup.Daily) {
                Scheduler.addNextMidnight("Midnight log rollup", () -> {
                    // First job is to rollup the log ASAP
                    try {
                        Log.info("Re-binding log files at midnight");

                        ConsoleLog.bindConsole();
                    } catch (Exception ex) {
                        Log.error("Error while re-binding log file", ex);
                    }

                    // Implement retention policy
                    try {
                        // Only Daily retention zips here; other values do nothing.
                        switch (ConsoleLog.consoleLogRollupRetention) {
                            case Daily:
                                Log.info("Implementing log retention policy");
                                zipOldLogs();
                                break;
                        }
                    } catch (Exception ex) {
                        Log.error("Error while implementing log retention  policy", ex);
                    }
                });
            }

            // Zip logs left over from previous days shortly after startup
            Scheduler.add("Log cleanup on startup", DateTime.now().add(Calendar.SECOND, 2), () -> {
                // Scheduled on every bindConsole, midnight rebinds included, whatever the
                // retention setting.
                Log.info("Implementing log retention policy");
                zipOldLogs();
            });
        } catch (FileNotFoundException ex) {
            System.err.println("Error while binding log file");
            ex.printStackTrace();
        }

    }

    private static void zipOldLogs() {
        // Groups files per day string; the case-insensitive TreeMap visits days in sorted order.
        TreeMap<String, List<File>> filesByDay = new TreeMap<>(String::compareToIgnoreCase);

        // The pattern is split on the path separator to get its file-name part; dateStart is where
        // $DATETIME begins in it, 0 for LogsSubfolder or the class name length plus one for
        // EnvHome.
        String[] patterns = ConsoleLog.logFileNamePattern.split("\\" + File.separator);
        String pattern = patterns[patterns.length - 1];
        int dateStart = pattern.indexOf("$DATETIME");
        DateTime yesterday = DateTime.yesterday();
        for (File file : ConsoleLog.boundLogFolder.listFiles()) {
            String name = file.getName();
            if (name.endsWith(".log") && !name.equalsIgnoreCase("latest.log")) {
                // Strips the prefix and ".log", then takes the first 10 characters as the day;
                // shorter remainders are skipped.
                name = name.substring(dateStart, name.length() - 4);
                if (name.length() >= 10) {

                    final String dateStr = name.substring(0, 10);
                    DateTime dateTime = new DateTime(dateStr);
                    // Only files whose day yesterday.after accepts are grouped, so yesterday's and
                    // today's files stay unzipped.
                    if (yesterday.after(dateTime)) {
                        List<File> files = filesByDay.get(dateStr);
                        if (files == null) {
                            files = new ArrayList<>();
                            filesByDay.put(dateStr, files);
                        }
                        files.add(file);
                    }
                }
            }
        }

        // Perform zip
        filesByDay.forEach((date, dayFiles) -> {
            final File zipFile = new File(boundLogFolder, date + ".zip");
            // An existing zip is never overwritten; that day's files are left as they are.
            if (zipFile.exists()) {
                Log.warning("Log files for \"" + date + "\" can not be zipped. Zip file already exists. Skipping...");
                return;
            }

            boolean zipCreated = false;
            try {
                // The zip is closed by try-with-resources before zipCreated is set, so the archive
                // is complete before any source file is deleted.
                try (FileOutputStream fos = new FileOutputStream(zipFile);
                     ZipOutputStream zos = new ZipOutputStream(fos, StandardCharsets.UTF_8)) {
                    for (File entryFile : dayFiles) {
                        zos.putNextEntry(new ZipEntry(entryFile.getName()));

                        try (FileInputStream fis = new FileInputStream(entryFile)) {
                            StreamUtils.copyStream(fis, zos);
                        }

                        zos.closeEntry();
                    }
                }

                zipCreated = true;

                // Deleting the files after a successful zip
                for (File entryFile : dayFiles) {
                    try {
                        // File.delete reports failure by returning false, which is ignored, so a
                        // file that can't be deleted remains beside its zip.
                        entryFile.delete();
                    } catch (Exception e) {
                        // Ignore
                    }
                }

            } catch (Exception ex) {
                // Log this
                Log.error(ex);

                // Delete the incomplete zip file to avoid wrong results
                if (!zipCreated) {
                    // Only a zip that never finished writing is removed; if deletion of the
                    // sources fails afterwards, the finished zip is kept.
                    try {
                        zipFile.delete();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        });

    }
}
