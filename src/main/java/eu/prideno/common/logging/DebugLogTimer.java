/*
 * Collects wall-clock durations of named steps into one text block and logs it at INFO, with a
 * total since the last restart, when stopAsInfo is called.
 */
package eu.prideno.common.logging;

/**
 * DebugTimer allows logging the execution times of the certain segments within a method
 */
public final class DebugLogTimer {
    private final String name;
    private long start;
    private long last;
    private StringBuilder stringBuilder;

    public DebugLogTimer(String name) {
        this.name = name;
        restart();
    }

    /**
     * Measures from the previous step or from restart, whichever came last.
     */
    public void step(String stepName) {
        final long now = System.currentTimeMillis();
        stringBuilder.append("\tstep \"").append(stepName).append("\" was ").append(formatTime(now - last)).append("\r\n");
        last = now;
    }

    public void restart() {
        final String label = name == null ? "" : " \"" + name + "\"";
        stringBuilder = new StringBuilder("Timer output" + label + "\n");
        start = System.currentTimeMillis();
        last = start;
    }

    public void stopAsInfo() {
        final long now = System.currentTimeMillis();
        last = now;
        // The buffer is not reset, so a second stopAsInfo logs the earlier steps again with
        // another TOTAL line.
        stringBuilder.append("\tTOTAL ").append(formatTime(now - start));

        Log.info(stringBuilder.toString());
    }

    /**
     * Under 200 ms raw millis are printed; otherwise seconds with up to two decimals, trailing
     * zeros dropped: 1500 gives "1.5 sec", 1050 gives "1.05 sec", and 2003 gives "2.0 sec".
     */
    private static String formatTime(long diff) {
        if (diff < 200) {
            return "" + diff + " millis";
        }
        final long rest = (diff % 1000) / 10;
        String rs;
        if (rest < 10) {
            rs = "0" + rest;
        } else {
            rs = "" + rest;
        }
        while (rs.endsWith("0")) {
            rs = rs.substring(0, rs.length() - 1);
        }
        if (rs.isEmpty()) rs = "0";
        return "" + (diff / 1000) + "." + rs + " sec";
    }
}
