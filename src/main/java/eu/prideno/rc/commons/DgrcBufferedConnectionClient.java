/*
 * Keeps up to desiredCount TLS connections open to one host and port. A pool loop opens at most
 * one socket per pass, records it in a synchronized list and starts a thread running
 * processConnection for it. The loop runs on a ConnectorThread via start() or on the caller's
 * thread via runSynchronously(). That thread exchanges greetings, sends identity, key and version,
 * answers REFRESH, and on ACQUIRED takes the socket out of the pool and hands it to the runner.
 * Each connection's phase goes to the shared status file under a lock on that file.
 */
package eu.prideno.rc.commons;

import eu.prideno.common.files.StringList;
import eu.prideno.common.files.StringListFile;
import eu.prideno.common.files.VersionInfo;
import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SocketIO;
import eu.prideno.common.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/// This is a client that maintains desiredCount connections to a server such that the server sees your client
/// and is able to send messages to you via previously established connections.
///
/// After the server has acquired a connection from the buffer, the runner processes that connection.
///
public class DgrcBufferedConnectionClient {
    /**
     * Holds only connections still waiting in the pool; acquiring or ending a connection removes
     * it, so getCount drops and the loop opens a replacement.
     */
    private final ArrayList<SocketIO> connections = new ArrayList<>();
    private final String host;
    private final int port;
    private final int desiredCount;
    private final StringListFile statusFile;
    private final DgrcConnectionClientRunner runner;
    private final String key;
    private final String caps;
    private ConnectorThread connectorThread;
    private final DgrcConnectionListener listener;
    /**
     * Set by stop() and cleared by start(); each connector thread also has its own stop flag.
     */
    boolean stopping;

    public DgrcBufferedConnectionClient(String host, int port, String key, String caps, int count, DgrcConnectionListener listener, StringListFile statusFile, DgrcConnectionClientRunner runner) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.desiredCount = count;
        this.runner= runner;
        this.key=key;
        this.caps=caps;
        this.statusFile=statusFile;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getDesiredCount() {
        return desiredCount;
    }

    public synchronized int getCount() {
        return connections.size();
    }

    private synchronized void add(SocketIO io) {
        this.connections.add(io);
    }

    private synchronized void remove(SocketIO io) {
        this.connections.remove(io);
    }

    public synchronized boolean isStopping() { return stopping; }
    /**
     * Stops any running connector first, then starts a fresh one; the old thread keeps its own
     * stop flag, so clearing stopping here does not revive it.
     */
    public void start() {
        stop();
        synchronized (this) {
            stopping=false;
            connectorThread=new ConnectorThread();
            connectorThread.start();
        }
    }

    /**
     * The thread is taken out under the lock but joined outside it, so the connector's getCount
     * and the connection threads' add and remove are not blocked while it winds down. stopping is
     * set only if a connector thread existed.
     */
    public void stop() {
        ConnectorThread thread;
        synchronized (this) {
            thread=connectorThread;
            connectorThread=null;
            if (thread!=null)
                stopping=true;
        }
        if (thread!=null) {
            try {
                thread.stopRequested=true;
                thread.join(2000);
            }
            catch(InterruptedException itr) {

            }
        }
    }

    /**
     * Sent to the server as the identity; the static block replaces it with the Guid value from
     * status/watchdog.txt when that file loads.
     */
    static String identityString = "00000000-0000-0000-0000-000000000000";
    static String globalCaps = "*";

    private class ConnectorThread extends Thread {
        /**
         * Volatile so the write made by stop() on another thread is seen by the loop's next check.
         */
        volatile boolean stopRequested;

        @Override
        public void run() {
            processConnectionPool(() -> stopRequested);
        }
    }

    static String version = "unset";

    public void runSynchronously() {
        processConnectionPool(this::isStopping);
    }
    static {
        // Each file is read in its own try, so one failing still lets the other value load;
        // failures are only logged.
        try {
            File watchdogStatusFile = new File("status/watchdog.txt");
            StringList watchdogStatus = new StringList();
            watchdogStatus.loadFromFile(watchdogStatusFile);

            identityString = watchdogStatus.getValue("Guid");

        } catch (IOException ex) {
            Log.error("Error loading watchdog local configuration", ex);
        }

        try {
            VersionInfo info = VersionInfo.fromFile(new File("version"));
            version = info.getVersion();
        }catch(IOException ex) {
            Log.error("Error loading version info", ex);
        }
    }

    /**
     * Each pass sleeps 1111 ms, so the pool fills at about one socket per 1.1 s, and a failure
     * adds 2222 ms. For example, an empty pool with desiredCount 5 needs at least about 5.5 s to
     * fill, and failing attempts repeat about every 3.3 s.
     */
    private void processConnectionPool(BooleanSupplier stopped) {
        int id =0;
        while (!stopped.getAsBoolean()) {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            if (getCount() < desiredCount)
                try {
                    // Counts attempts, failed ones included, so names are unique within one run of
                    // the loop and restart at Connection-1 when it is restarted.
                    id++;
                    String name="Connection-"+id;
                    try {
                        synchronized (statusFile) {
                            statusFile.setValue(name, "Connecting");
                            statusFile.save();
                        }

                        long beforeConnection = System.currentTimeMillis();
                        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
                        SocketIO io;
                        try {
                            socket.startHandshake();
                            io = new SocketIO(socket);
                        } catch (IOException ex) {
                            // Closes the raw socket when the handshake fails so it is not left
                            // open, then rethrows to the retry handler below.
                            socket.close();
                            throw ex;
                        }
                        long afterConnection = System.currentTimeMillis();
                        if (listener!=null)
                            listener.timer((int) (afterConnection-beforeConnection));

                        // Counted before its thread starts, so the next pass already sees it and
                        // does not open an extra socket.
                        add(io);

                        // processConnection catches its own errors, so only IOExceptions raised
                        // during its cleanup reach this handler.
                        new Thread(()-> {
                            try {
                                processConnection(io, name);
                            } catch (IOException e) {
                                Log.warning("DGRC Connection error " + host + ":" + port + " " + e.getMessage());
                            }
                        }, "DGRC-client Connection #" + id + " to " + host + ":" + port).start();


                    } finally {
                        synchronized (statusFile) {
                            statusFile.removeByName(name);
                            statusFile.save();
                        }
                    }
                } catch (IOException ex) {
                    if (listener!=null)
                        listener.errored();
                    Log.error("DGRC-client Failed trying to add new bufered connection to " + host + ":" + port + " " + ex.getMessage());
                    ThreadUtils.sleep(2222);
                }

            ThreadUtils.sleep(1111);
        }
    }

    /**
     * Runs one pooled connection from greeting to close. A 30 second timeout covers the greeting,
     * which must be exactly "HELLO IDENT BUFFER". Every exit passes through the final block,
     * whether it comes from a timeout, a rejection or a runner error. That block removes the
     * socket from the pool, reports its bytes, closes it and clears its status entry.
     */
    private void processConnection(SocketIO io, String name) throws IOException {
        if (listener!=null)
            listener.connected();
        try {
            io.getSocket().setSoTimeout(30*1000);

            String helo = io.readString();
            if (!helo.equals("HELLO IDENT BUFFER"))
                throw new IOException("DGRC-client Wrong hello message: "+helo);

            io.writeString("HELLO BUFFER IDENT");
            io.writeString(identityString);
            io.writeString(key);
            io.writeString(version+"@2");

            String response = io.readString();
            // On rejection the server sends one more string with the reason. The socket stays in
            // the pool for 30 seconds, so the pool backs off before it tries again.
            if (!response.startsWith("+OK")) {
                String errMsg = io.readString();
                ThreadUtils.sleep(30000);
                throw new IOException("DGRC-client Connection attempt rejected: " + errMsg);
            }

            if (listener!=null)
                listener.ready();
            try {
                synchronized (statusFile) {
                    statusFile.setValue(name, "Ready");
                    statusFile.save();
                }
                // The idle timeout is 660 s plus a random 0 to 239.999 s, that is, between 11 and
                // just under 15 minutes, so idle pooled sockets do not all time out together.
                io.getSocket().setSoTimeout(660*1000 + ThreadLocalRandom.current().nextInt(240*1000));
                while (true) {
                    String cmd = io.readString(); // this will block until the server sends a command
                    if (cmd.equals("ACQUIRED")) {
                        // Removed before replying so the pool loop starts a replacement while this
                        // socket serves the runner.
                        remove(io);

                        io.writeString("+OK");

                        if (listener!=null)
                            listener.acquired();
                        try {
                            // After the runner returns, the loop breaks and the socket is closed;
                            // it never goes back into the pool.
                            io.getSocket().setSoTimeout(35*1000);
                            runner.run(io, name);
                        }
                        finally {
                            if (listener!=null)
                                listener.unacquired();
                        }
                        break;
                    }
                    if (cmd.equals("REFRESH")) {
                        // Times the round trip from "+REFRESHED" to the server's next string,
                        // whose content is ignored. Commands other than ACQUIRED and REFRESH are
                        // ignored.
                        long start = System.currentTimeMillis();
                        io.writeString("+REFRESHED");
                        io.readString();// this can block until the socket timeout
                        long end = System.currentTimeMillis();

                        if (listener!=null)
                            listener.timer((int) (end-start));
                    }

                    // Counters reset after each report, so the listener gets per-command deltas.
                    if (listener!=null) {
                        listener.bytes(io.getDownloadedBytes(), io.getUploadedBytes());
                        io.resetCounters();
                    }
                }
            }
            finally {
                if (listener!=null)
                    listener.unready();
            }
        }
        catch(Exception ex) {
            Log.info(ex.getMessage());
        }
        finally
        {
            // Harmless when ACQUIRED already removed it.
            remove(io);

            if (listener!=null) {
                listener.bytes(io.getDownloadedBytes(), io.getUploadedBytes());
                io.resetCounters();

                listener.disconnected();
            }
            io.close();
            synchronized (statusFile) {
                statusFile.removeByName(name);
                statusFile.save();
            }
        }
    }
}
