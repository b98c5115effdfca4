/*
 * Callbacks fired by the buffered client; timer takes milliseconds and bytes takes counts since
 * the previous report.
 */
package eu.prideno.rc.commons;

public interface DgrcConnectionListener {
    void errored();

    void connected();

    void disconnected();

    void acquired();

    void unacquired();

    void ready();

    void unready();

    void timer(int ms);

    void bytes(long down, long up);
}
