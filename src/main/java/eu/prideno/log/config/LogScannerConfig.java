/*
 * Holds the log scanner's settings: the folders, a local HTTP port and a list of API targets.
 * get() fetches the instance from JsonConfigRepository by class, and the class carries the
 * @ConfigFile name "log-scanner".
 */
package eu.prideno.log.config;

import eu.prideno.config.ConfigFile;
import eu.prideno.config.JsonConfigRepository;

import java.util.List;

@ConfigFile("log-scanner")
public class LogScannerConfig {

    private List<String> folders;
    private int localHttpPort;
    private List<String> apiTargets;

    public List<String> getFolders() {
        return folders;
    }

    public List<String> getApiTargets() { return apiTargets; }

    public int getLocalHttpPort() {
        return localHttpPort;
    }

    public void setFolders(List<String> folders) {
        this.folders = folders;
    }

    public void setLocalHttpPort(int localHttpPort) {
        this.localHttpPort = localHttpPort;
    }

    public void setApiTargets(List<String> apiTargets) {
        this.apiTargets = apiTargets;
    }

    /**
     * The repository is asked for this class on each call, so callers reach settings through get()
     * rather than building the bean themselves.
     */
    public static LogScannerConfig get() {
        return JsonConfigRepository.get(LogScannerConfig.class);
    }

}
