/*
 * Plain record of one refresh attempt: time, duration, outcome and messages.
 */
package eu.prideno.rc.commons;

import eu.prideno.common.data.DateTime;

class RefreshResult {
    DateTime time;
    long elapsedMs;
    boolean success;
    String errorMessage;
    String reason;
}
