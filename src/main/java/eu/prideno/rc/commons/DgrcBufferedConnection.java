/*
 * Wraps one pooled SocketIO with the identity, info and protocol version it was opened with, plus
 * the server and per-device buffer it belongs to. The refreshed time starts at the creation time
 * and moves to the current moment on each refreshed() call. refresh() passes the connection and
 * its stored version back to the server, which runs the refresh itself. Both ways of closing shut
 * the socket first and then report to the server in a finally block, so the server is told even
 * when closing the socket fails.
 */
package eu.prideno.rc.commons;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.net.SocketIO;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class DgrcBufferedConnection implements AutoCloseable {
    private final int version;
    private final String identityString;
    private final String info;
    private final SocketIO io;

    private final DateTime created = DateTime.now();
    private final DgrcBufferedConnectionServer server;
    private final DeviceConnectionBuffer buffer;

    private DateTime refreshed = created;
    private boolean beingRefreshed=false;
    private boolean closed=false;
    /**
     * Stays null until setAcquired is called; nothing in this class sets it.
     */
    private DateTime acquired=null;

    DgrcBufferedConnection(int version, String identityString, String info, SocketIO io, DgrcBufferedConnectionServer server, DeviceConnectionBuffer buffer) {
        this.version = version;
        this.identityString = identityString;
        this.info = info;
        this.io = io;
        this.server = server;
        this.buffer=buffer;
    }

    void refresh() {
        server.refreshConnection(this, this.version);
    }

    public String getGuid() {
        return identityString;
    }

    public String getInfo() {
        return info;
    }

    public SocketIO getIo() {
        return io;
    }

    public DateTime getCreated() {
        return created;
    }

    public DateTime getRefreshed() {
        return refreshed;
    }

    public void refreshed() {
        refreshed=DateTime.now();
    }

    public boolean isBeingRefreshed() {
        return beingRefreshed;
    }

    public void setBeingRefreshed(boolean beingRefreshed) {
        this.beingRefreshed = beingRefreshed;
    }

    public String getIdentityString() {
        return identityString;
    }

    public DeviceConnectionBuffer getBuffer() {
        return buffer;
    }

    public DgrcBufferedConnectionServer getServer() {
        return server;
    }

    public boolean isClosed() {
        return closed;
    }

    public DateTime getAcquired() {
        return acquired;
    }

    public void setAcquired(DateTime acquired) {
        this.acquired = acquired;
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;

        closed=true;
        try {
            io.close();
        } finally {
            server.connectionClosed(this);
        }
    }

    /**
     * Never throws: an IOException from the socket is swallowed, and the server is still told in
     * the finally block.
     */
    void forceClose() {
        try {
            io.close();
        }
        catch(IOException ex) { // ignore
        }
        finally {
            server.connectionClosed(this);
        }
    }
}
