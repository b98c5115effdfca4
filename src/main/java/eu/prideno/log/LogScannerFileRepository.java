/*
 * Keeps the base folders and, on each listing, crawls them recursively for .log files and .zip
 * archives, returning newest-first references. Each archive is opened only once, keyed by absolute
 * path, and its .log entries are cached and added to every later listing, while plain files are
 * re-read each time. Each listing also records every returned reference by link for getFileByLink;
 * shared state is touched under the instance lock.
 */
package eu.prideno.log;

import eu.prideno.common.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipFile;

/**
 * Object that hold references to the log files
 *
 */
class LogScannerFileRepository {

    private static final String ZIP_EXTENSION = ".zip";
    private static final String LOG_EXTENSION = ".log";

    private final List<File> folders = new ArrayList<>();
    private final Set<String> knownZipFiles = new HashSet<>();
    private final List<LogFileReference> knownZipReferences = new ArrayList<>();
    /**
     * Case-insensitive lookup by link; entries are added or replaced on each listing and never
     * removed.
     */
    private final Map<String, LogFileReference> knownFileLinks = new TreeMap<>(String::compareToIgnoreCase);

    void addBaseFolder(String folder) {
        if (folder == null || folder.isEmpty()) {
            Log.warning("Empty folder skipped by log file repository");
            return;
        }
        File file = new File(folder);
        if (!file.isDirectory()) {
            Log.warning("Folder " + folder + " skipped by log file repository. Not existing or not a direcotry");
            return;
        }
        synchronized (this) {
            folders.add(file);
        }
    }

    List<LogFileReference> listReferences() {
        List<LogFileReference> list = new ArrayList<>();
        synchronized (this) {
            for (File folder : folders) {
                listCrawl(folder, list);
            }
            list.addAll(knownZipReferences);
            list.forEach(ref -> knownFileLinks.put(ref.getLink(), ref));
        }
        // Sorted outside the lock because the list is local; a reference modified at 2000 comes
        // before one at 1000.
        list.sort(Comparator.comparingLong(LogFileReference::getModified).reversed());
        return list;
    }

    LogFileReference getFileByLink(String link) {
        synchronized (this) {
            return knownFileLinks.get(link);
        }
    }

    private void listCrawl(File folder, List<LogFileReference> list) {
        if (!folder.isDirectory()) {
            return;
        }
        // listFiles returns null when the folder cannot be read; such a folder is skipped.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listCrawl(file, list);
            } else if (file.getName().endsWith(ZIP_EXTENSION)) {
                listZip(file, list);
            } else if (file.getName().endsWith(LOG_EXTENSION)) {
                listLog(file, list);
            }
        }
    }

    private void listZip(File zipFile, List<LogFileReference> list) {
        String path = zipFile.getAbsolutePath();
        if (knownZipFiles.contains(path)) {
            return;
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.stream()
                    .filter(entry -> !entry.isDirectory()
                            && entry.getName().endsWith(LOG_EXTENSION)
                    )
                    .map(entry -> new LogFileReference(entry.getTime(), entry.getSize(), zipFile, entry.getName()))
                    .forEach(knownZipReferences::add);
        } catch (Exception ex) {
            // The error reference goes only into this listing and the path is still marked known
            // below, so later listings neither retry the archive nor show the error again.
            list.add(new LogFileReference(zipFile.lastModified(), zipFile.length(), "Zip read error " + zipFile.getName()));
        }
        knownZipFiles.add(path);
    }

    private void listLog(File file, List<LogFileReference> list) {
        list.add(new LogFileReference(file.lastModified(), file.length(), file));
    }

}
