/*
 * Writes level-tagged, optionally ANSI-colored lines to System.out under one shared lock, dropping
 * messages below a global minimum level and prefixing an optional context string. Exceptions are
 * rendered with a trimmed stack trace, and replaceAnsiEscapeToHtml turns colored lines into HTML
 * spans. Because output goes through System.out, lines reach ConsoleLog's file once that is bound.
 */
package eu.prideno.common.logging;

public class Log {
    // ANSI terminal colors
    public static String RED = "\u001B[31;1m";
    public static String MAROON = "\u001B[31m";
    public static String GREEN = "\u001B[32;1;2m";
    public static String BLUE = "\u001B[34m";
    public static String MAGENTA = "\u001B[35m";
    public static String VIOLET = "\u001B[35;1;2m";
    public static String CYAN = "\u001B[36;1;2m";
    public static String YELLOW = "\u001B[33;1;2m";
    public static String RESET = "\u001B[0m";

    /**
     * With every code empty, replaceAnsiEscapeToHtml finds no escape prefix and returns the line
     * only HTML-escaped.
     */
    public static void removeAnsiColors() {
        RED = "";
        MAROON = "";
        GREEN = "";
        BLUE = "";
        MAGENTA = "";
        VIOLET = "";
        CYAN = "";
        YELLOW = "";
        RESET = "";
    }

    public static String replaceAnsiEscapeToHtml(String line) {
        // Angle brackets are escaped before spans are inserted, so the inserted markup is not
        // escaped with the text.
        line = line.replace("<", "&lt;");
        line = line.replace(">", "&gt;");

        // Counts distinct colors found, not occurrences; a line with RED text and a RESET gets one
        // opening and one closing span, while RED text without a RESET gets a closing span
        // appended.
        int spans = 0;
        if (line.contains("\u001B[")) {
            if (line.contains(Log.RED)) {
                line = line.replace(Log.RED, "<span class=\"log-ansi-red\">");
                spans++;
            }
            if (line.contains(Log.MAROON)) {
                line = line.replace(Log.MAROON, "<span class=\"log-ansi-maroon\">");
                spans++;
            }
            if (line.contains(Log.GREEN)) {
                line = line.replace(Log.GREEN, "<span class=\"log-ansi-green\">");
                spans++;
            }
            if (line.contains(Log.BLUE)) {
                line = line.replace(Log.BLUE, "<span class=\"log-ansi-blue\">");
                spans++;
            }
            if (line.contains(Log.MAGENTA)) {
                line = line.replace(Log.MAGENTA, "<span class=\"log-ansi-magenta\">");
                spans++;
            }
            if (line.contains(Log.VIOLET)) {
                line = line.replace(Log.VIOLET, "<span class=\"log-ansi-violet\">");
                spans++;
            }
            if (line.contains(Log.CYAN)) {
                line = line.replace(Log.CYAN, "<span class=\"log-ansi-cyan\">");
                spans++;
            }
            if (line.contains(Log.YELLOW)) {
                line = line.replace(Log.YELLOW, "<span class=\"log-ansi-yellow\">");
                spans++;
            }

            if (line.contains(Log.RESET)) {
                if (spans > 0) {
                    line = line.replace(Log.RESET, "</span>");
                } else {
                    line = line.replace(Log.RESET, "");
                }
                spans--;
            }

            for (int i = 0; i < spans; i++) {
                line += "</span>";
            }
        }

        return line;
    }

    // Constants
    final static Object LOCK = new Object();

    // Output settings
    static LogLevel logLevel = LogLevel.DEBUG;
    /**
     * Only stored and read here; it is not part of the printed line.
     */
    static String processName = "";
    /**
     * Null means no "[context] " prefix.
     */
    static String contextString = null;

    // Getters & setters
    public static LogLevel getLogLevel() {
        return Log.logLevel;
    }

    public static void setLogLevel(LogLevel logLevel) {
        synchronized (Log.LOCK) {
            Log.logLevel = logLevel;
            // Logged at the new level, so this INFO line is suppressed when the new level is above
            // INFO.
            Log.info("Log level set to " + logLevel.name());
        }
    }

    public static void setContextString(String contextString) {
        synchronized (Log.LOCK) {
            Log.contextString = contextString;
        }
    }

    public static String getProcessName() {
        String n;
        synchronized (Log.LOCK) {
            n = Log.processName;
        }
        return n;
    }

    public static void setProcessName(String n) {
        synchronized (Log.LOCK) {
            Log.processName = n;
        }
    }

    // Logging functions
    private static void log(String s) {
        synchronized (Log.LOCK) {
            System.out.println(s);
        }
    }

    public static void important(String s) {
        Log.logLine(Log.RED + s + Log.RESET, LogLevel.IMPORTANT);
    }

    public static void error(String s) {
        Log.logLine(Log.RED + s + Log.RESET, LogLevel.ERROR);
    }

    public static void error(Exception ex) {
        Log.logLine(Log.getExceptionText(ex, LogLevel.ERROR), LogLevel.ERROR);
    }

    public static void warning(Exception ex) {
        Log.logLine(Log.getExceptionText(ex, LogLevel.WARNING), LogLevel.WARNING);
    }

    private static String getExceptionText(Exception ex, LogLevel level) {
        String text = Log.getLevelAnsi(level) + ex.getClass().getSimpleName() + " " + ex.getMessage() + Log.RESET;
        try {
            int i = 0;
            int cnt = 0;
            StackTraceElement elems[] = ex.getStackTrace();
            // Output stops after five counted frames; frames outside the count still print, so a
            // trace can show more than five lines.
            while (cnt < 5 && i < elems.length) {
                StackTraceElement elem = elems[i++];
                if (elem != null && elem.getClassName() != null) {
                    // Network, security, reflection and this logging package's own frames are left
                    // out of the text.
                    boolean ignore = (elem.getClassName().startsWith("java.net")
                            || elem.getClassName().startsWith("sun.net")
                            || elem.getClassName().startsWith("sun.security")
                            || elem.getClassName().startsWith("sun.reflect")
                            || elem.getClassName().startsWith("java.lang.reflect")
                            || elem.getClassName().contains("eu.prideno.common.logging")
                            || (elem.getClassName().contains("java.lang.Thread") && elem.getMethodName().contains("getStackTrace")));

                    if (!ignore) {
                        // Only frames from eu.prideno or dgs. packages outside their common
                        // libraries count toward the frame limit.
                        if ((elem.getClassName().contains("eu.prideno") || elem.getClassName().contains("dgs.")) && !(elem.getClassName().contains("eu.prideno.common") || elem.getClassName().contains("dgs.common"))) {
                            cnt++;
                        }

                        text += "\n\tat " + elem.getClassName() + "." + elem.getMethodName() + "(" + elem.getFileName() + ":" + String.valueOf(elem.getLineNumber()) + ")";
                    }
                }
            }
        } catch (Exception e) {
            text += "\n\tat <error occured while reading stack trace>";
        }
        return text;
    }

    public static void error(String message, Exception causedBy) {
        Log.logLine(Log.RED + message + Log.RESET + "\n" + "\tcaused by " + Log.getExceptionText(causedBy, LogLevel.ERROR) + "}", LogLevel.ERROR);
    }

    public static void warning(String message, Exception causedBy) {
        Log.logLine(Log.MAROON + message + Log.RESET + "\n" + "\tcaused by " + Log.getExceptionText(causedBy, LogLevel.WARNING) + "}", LogLevel.WARNING);
    }

    public static void warning(String s) {
        Log.logLine(Log.MAROON + s + Log.RESET, LogLevel.WARNING);
    }

    public static void debug(String s) {
        Log.logLine(s, LogLevel.DEBUG);
    }

    /**
     * The message goes through String.format only when parameters are given.
     */
    public static void info(String s, Object... parameters) {
        Log.logLine(parameters.length == 0 ? s : String.format(s, parameters), LogLevel.INFO);
    }

    private static void logLine(String s, LogLevel level) {
        // A message is dropped when its level's ordinal is lower than the configured one, so the
        // LogLevel declaration order defines severity; this check runs outside the lock.
        if (Log.logLevel.ordinal() > level.ordinal()) {
            return;
        }
        synchronized (Log.LOCK) {
            String ctx = "";
            if (Log.contextString != null) {
                ctx = "[" + Log.contextString + "] ";
            }
            // Lines read "[context] LEVEL message", with the level label colored by getLevelAnsi.
            Log.log(ctx + Log.getLevelAnsi(level) + level + Log.RESET + " " + s);
        }
    }

    /**
     * IMPORTANT shares red with ERROR, while INFO and DEBUG labels stay uncolored.
     */
    private static String getLevelAnsi(LogLevel level) {
        switch (level) {
            case ERROR:
            case IMPORTANT:
                return Log.RED;
            case WARNING:
                return Log.MAROON;
            default:
                return "";
        }
    }
}
