/*
 * Runs a BasicApiServer with LogScannerApi as handler on the given port; start calls startHttp and
 * logs an IOException instead of throwing it, so the caller's startup carries on.
 */
package eu.prideno.log;

import eu.prideno.common.logging.Log;
import eu.prideno.log.config.LogScannerConfig;
import eu.prideno.wwwsrv.impl.basicapi.BasicApiServer;

import java.io.IOException;

/**
 * Basic http server for the local log viewer
 *
 */
public class LogScannerLocalHttpServer extends BasicApiServer {

    private final int localHttpPort;
    private final LogScannerConfig config;
    private final LogScanner scanner;

    public LogScannerLocalHttpServer(int localHttpPort, LogScannerConfig config, LogScanner scanner) {
        super(LogScannerApi.class);
        this.localHttpPort = localHttpPort;
        this.config = config;
        this.scanner = scanner;
    }

    public void start() {
        try {
            startHttp(localHttpPort);
        } catch (IOException ex) {
            Log.error("Error while starting local http log server", ex);
        }
    }

}
