package eu.prideno.log;

import eu.prideno.log.config.LogScannerConfig;

/**
 * Placeholder for uploading log files to the api target, start does nothing
 *
 */
public class LogScannerUploader {

    private final String apiTarget;

    /**
     * The config and scanner are accepted but not kept.
     */
    public LogScannerUploader(String apiTarget, LogScannerConfig config, LogScanner scanner) {
        this.apiTarget = apiTarget;
    }

    void start() {
    }

}
