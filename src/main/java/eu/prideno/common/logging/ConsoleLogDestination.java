package eu.prideno.common.logging;

/** Where ConsoleLog writes: logs/<main package>/ in the working directory, or ~/logs/. */
public enum ConsoleLogDestination {
    LogsSubfolder, EnvHome
}
