package eu.prideno.wwwsrv.clog;

/** One entry of the {@link CallLog} */
public class CallLogEntry {
}
