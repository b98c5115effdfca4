/*
 * Collects call log entries in a list, where each addition locks on the list itself so concurrent
 * callers don't interleave.
 */
package eu.prideno.wwwsrv.clog;

import java.util.ArrayList;
import java.util.List;

public class CallLog {
    private final List<CallLogEntry> entries = new ArrayList<>();

    public void addCall(CallLogEntry entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }
}
