// Stands in for the remote-control (dgrc) server, which commands other machines: a TLS listener on
// DgrcConfig's port (loopback) that runs the device handshake, keeps each device's idle connections in
// its DeviceConnectionBuffer, refreshes them in time, rejects a device past its connection limit and
// hands an acquired connection to server code. main starts it (see README).
package eu.prideno.rc.commons;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SocketIO;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.rc.commons.config.DgrcConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class DgrcBufferedConnectionServer implements AutoCloseable {
    private final DgrcConfig config;
    private final String key;
    private final SSLServerSocket serverSocket;
    private final ExecutorService refreshers;
    /**
     * Devices by identity string; read and changed under this server's monitor.
     */
    final HashMap<String, DeviceConnectionBuffer> buffers = new HashMap<>();
    /**
     * Connections accepted and not yet reported closed, idle or acquired.
     */
    private final HashSet<DgrcBufferedConnection> open = new HashSet<>();
    private volatile boolean closing;

    /**
     * Listens at once; a device must present key in its handshake.
     */
    public DgrcBufferedConnectionServer(DgrcConfig config, SSLContext tls, String key) throws IOException {
        this.config = config;
        this.key = key;
        refreshers = Executors.newFixedThreadPool(config.getMaxRefreshers());
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(config.getPort(), 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptConnections, "DGRC-server accept :" + getPort()).start();
        new Thread(this::refreshConnections, "DGRC-server refresher :" + getPort()).start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptConnections() {
        while (!closing) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> handshake(socket), "DGRC-server handshake " + socket.getRemoteSocketAddress()).start();
            } catch (IOException ex) {
                if (!closing)
                    Log.error("DGRC-server accept failed: " + ex.getMessage());
            }
        }
    }

    private void handshake(Socket socket) {
        DgrcBufferedConnection connection = null;
        try {
            socket.setSoTimeout(30 * 1000);
            SocketIO io = new SocketIO(socket);
            io.writeString("HELLO IDENT BUFFER");
            String hello = io.readString();
            if (!hello.equals("HELLO BUFFER IDENT"))
                throw new IOException("Wrong hello message: " + hello);
            String identity = io.readString();
            String deviceKey = io.readString();
            String info = io.readString();
            int version = Integer.parseInt(info.substring(info.lastIndexOf('@') + 1));
            String refusal = !key.equals(deviceKey) ? "Wrong key" : version != 2 ? "Unsupported protocol version " + version : null;
            synchronized (this) {
                DeviceConnectionBuffer buffer = buffers.computeIfAbsent(identity, id -> new DeviceConnectionBuffer());
                buffer.identityString = identity;
                buffer.latestRemoteHost = socket.getInetAddress().getHostAddress();
                buffer.latestInfo = info;
                if (refusal == null && buffer.list.size() >= config.getMaxConnectionsForDevice())
                    refusal = "Too many connections for device " + identity;
                if (refusal == null) {
                    connection = new DgrcBufferedConnection(version, identity, info, io, this, buffer);
                    // Neither refreshed nor acquired before the device has read +OK.
                    connection.setBeingRefreshed(true);
                    buffer.list.add(connection);
                    buffer.connections++;
                    open.add(connection);
                }
            }
            if (refusal != null) {
                io.writeString("-ERR");
                io.writeString(refusal);
                throw new IOException("Refused " + identity + ": " + refusal);
            }
            io.writeString("+OK");
            synchronized (this) {
                connection.setBeingRefreshed(false);
            }
        } catch (IOException | RuntimeException ex) {
            Log.warning("DGRC-server handshake with " + socket.getRemoteSocketAddress() + " failed: " + ex.getMessage());
            if (connection != null)
                connection.forceClose();
            else
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Refreshes each idle connection once it has been idle between the configured minimum and
     * maximum interval (spread per connection), at most maxRefreshers at a time.
     */
    private void refreshConnections() {
        while (!closing) {
            long now = System.currentTimeMillis();
            long spread = (config.getMaxRefreshIntervalSeconds() - config.getMinRefreshIntervalSeconds()) * 1000L + 1;
            synchronized (this) {
                for (DeviceConnectionBuffer buffer : buffers.values())
                    for (DgrcBufferedConnection connection : buffer.list)
                        if (!connection.isBeingRefreshed() && now - connection.getRefreshed().getTime()
                                >= config.getMinRefreshIntervalSeconds() * 1000L + Math.floorMod(connection.hashCode(), spread)) {
                            connection.setBeingRefreshed(true);
                            refreshers.execute(connection::refresh);
                        }
            }
            ThreadUtils.sleep(250);
        }
    }

    void refreshConnection(DgrcBufferedConnection connection, int version) {
        RefreshResult result = new RefreshResult();
        result.time = DateTime.now();
        result.reason = "Idle since " + connection.getRefreshed();
        try {
            SocketIO io = connection.getIo();
            io.writeString("REFRESH");
            String reply = io.readString();
            if (!reply.equals("+REFRESHED"))
                throw new IOException("Unexpected refresh reply: " + reply);
            io.writeString("+OK");
            connection.refreshed();
            result.success = true;
        } catch (IOException ex) {
            Log.warning("DGRC-server refresh of " + connection.getIdentityString() + " failed: " + ex.getMessage());
            result.errorMessage = ex.getMessage();
            connection.forceClose();
        }
        result.elapsedMs = System.currentTimeMillis() - result.time.getTime();
        synchronized (this) {
            DeviceConnectionBuffer buffer = connection.getBuffer();
            buffer.refreshes++;
            if (result.success) {
                buffer.refreshesForAvg++;
                buffer.totalRefreshTime += result.elapsedMs;
                buffer.lastRefreshed = connection.getRefreshed();
            } else {
                buffer.closedOnRefresh++;
            }
            buffer.refreshHistory.add(result);
            while (buffer.refreshHistory.size() > config.getRefreshHistoryLength())
                buffer.refreshHistory.removeFirst();
            connection.setBeingRefreshed(false);
        }
    }

    /**
     * Takes an idle connection of the device out of its buffer and tells the device it is acquired.
     * The caller runs its session on getIo() and closes the connection.
     */
    public DgrcBufferedConnection acquire(String identityString) throws IOException {
        while (true) {
            DgrcBufferedConnection connection;
            synchronized (this) {
                DeviceConnectionBuffer buffer = buffers.get(identityString);
                connection = buffer == null ? null : buffer.list.stream().filter(c -> !c.isBeingRefreshed()).findFirst().orElse(null);
                if (connection == null)
                    throw new IOException("No idle connection for device " + identityString);
                buffer.list.remove(connection);
            }
            try {
                connection.getIo().writeString("ACQUIRED");
                String reply = connection.getIo().readString();
                if (!reply.startsWith("+OK"))
                    throw new IOException("Unexpected acquire reply: " + reply);
                synchronized (this) {
                    connection.setAcquired(DateTime.now());
                    connection.getBuffer().acquiredNow++;
                    connection.getBuffer().acquiredSoFar++;
                }
                return connection;
            } catch (IOException ex) {
                Log.warning("DGRC-server acquiring a connection of " + identityString + " failed: " + ex.getMessage());
                synchronized (this) {
                    connection.getBuffer().closedOnAcquire++;
                }
                connection.forceClose();
            }
        }
    }

    synchronized void connectionClosed(DgrcBufferedConnection connection) {
        if (!open.remove(connection))
            return;
        DeviceConnectionBuffer buffer = connection.getBuffer();
        buffer.disconnections++;
        if (!buffer.list.remove(connection) && connection.getAcquired() != null)
            buffer.acquiredNow--;
    }

    @Override
    public void close() throws IOException {
        closing = true;
        serverSocket.close();
        refreshers.shutdownNow();
        List<DgrcBufferedConnection> connections;
        synchronized (this) {
            connections = new ArrayList<>(open);
        }
        for (DgrcBufferedConnection connection : connections)
            connection.forceClose();
    }

    /**
     * Arguments: key store file (PKCS12 or JKS) holding the server's key, its password, and the key
     * devices present. The port and limits come from config/dgrc.json.
     */
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        DgrcBufferedConnectionServer server = new DgrcBufferedConnectionServer(DgrcConfig.get(), tls, args[2]);
        Log.info("DGRC-server listening on 127.0.0.1:" + server.getPort());
    }
}
