package eu.prideno.common.sdb.client;

/**
 * Listener registered on an SdbClient.
 */
public interface SdbListener {
}
