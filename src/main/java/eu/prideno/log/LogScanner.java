package eu.prideno.log;

import eu.prideno.log.config.LogScannerConfig;

import java.util.List;

/**
 * Log scanner is a service that can observe specified folders (and zip files)
 * and send the log resources to the specified API url or publish it locally on
 * the basic http server
 *
 */
public class LogScanner {

    /**
     * The instance is set once by start and never cleared; getInstance returns null before that.
     */
    private static LogScanner instance;
    private final LogScannerConfig config;
    private final LogScannerFileRepository fileRepository;

    private LogScanner(LogScannerConfig config) {
        this.config = config;
        fileRepository = new LogScannerFileRepository();
    }

    /**
     * Start log scanner
     */
    public static synchronized void start() {
        // Repeated calls are ignored, so folders, uploaders and the server are set up only once.
        if (instance != null) {
            return;
        }
        instance = new LogScanner(LogScannerConfig.get());
        instance.startScanner();
    }

    /**
     * Instance of scanner if scanner is alive
     *
     * @return LogScanner instance
     */
    public static LogScanner getInstance() {
        return instance;
    }

    private void startScanner() {
        List<String> folders = config.getFolders();
        if (folders != null) {
            folders.forEach(folder -> fileRepository.addBaseFolder(folder));
        }
        List<String> apiTargets = config.getApiTargets();
        if (apiTargets != null) {
            apiTargets.forEach(apiTarget -> new LogScannerUploader(apiTarget, config, this).start());
        }
        int localHttpPort = config.getLocalHttpPort();
        // A port of zero or less disables the local viewer.
        if (localHttpPort > 0) {
            new LogScannerLocalHttpServer(localHttpPort, config, this).start();
        }

    }

    List<LogFileReference> listLogFiles() {
        return fileRepository.listReferences();
    }

    LogFileReference getFileByLink(String link) {
        return fileRepository.getFileByLink(link);
    }

    /**
     * This entry point sets the instance directly, without the start guard.
     */
    public static void main(String[] args) {
        LogScannerConfig config = new LogScannerConfig();
        config.setFolders(List.of("D:\\projects\\example-app\\logs\\"));
        config.setLocalHttpPort(4666);
        instance = new LogScanner(config);
        instance.startScanner();
    }

}
