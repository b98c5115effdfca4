/*
 * Plain per-device record of counters, latest host and info, last refresh time, pooled connections
 * and refresh results; it has no methods of its own.
 */
package eu.prideno.rc.commons;

import eu.prideno.common.data.DateTime;

import java.util.LinkedList;

class DeviceConnectionBuffer {
    int acquiredNow=0, acquiredSoFar=0, connections=0, disconnections=0, refreshes=0, closedOnRefresh=0, closedOnAcquire=0;
    int refreshesForAvg=0;
    long totalRefreshTime=0;
    String latestRemoteHost="", latestInfo="";
    DateTime lastRefreshed=null;
    String identityString;

    LinkedList<DgrcBufferedConnection> list = new LinkedList<>();
    LinkedList<RefreshResult> refreshHistory = new LinkedList<>();
}
