/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * Answer to a note held in escrow: stack it or give it back.
 */
public interface EscrowResponse {

    void escrowStack();

    void escrowReturn();
}
