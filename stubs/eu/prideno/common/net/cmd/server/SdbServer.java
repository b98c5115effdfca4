/*
 * Stand-in for the maker's own database server (RaspDB, "Sdb"), which cannot be had. It speaks
 * CommandClient's protocol (SocketIO strings and recordsets) on a loopback port and keeps its
 * databases and tables in memory: every table has a numbered key column <Table>Id and text fields.
 * Start: main, port from the system property sdb.port (or SDBPORT, else 4646).
 */
package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SocketIO;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.client.SdbManagementSystem;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class SdbServer implements AutoCloseable {

    private static class Table {
        final List<String> fields = new ArrayList<>();
        final List<Map<String, String>> rows = new ArrayList<>();
        long nextId = 1;

        Table(String key) {
            fields.add(key);
        }
    }

    private final ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Table>> databases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SdbServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        SdbServer server = new SdbServer(SdbManagementSystem.Sdb.getDefaultPort());
        Log.info("Sdb stand-in listening on 127.0.0.1:" + server.getPort());
        server.serve();
    }

    /**
     * Serves on a background thread until close.
     */
    public SdbServer start() {
        Thread thread = new Thread(this::serve, "sdb-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread thread = new Thread(() -> session(socket), "sdb-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                if (!serverSocket.isClosed())
                    Log.warning("Sdb stand-in: " + ex.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : clients)
            socket.close();
    }

    private static class Session {
        Map<String, Table> database;
    }

    private void session(Socket socket) {
        Session session = new Session();
        try (socket) {
            SocketIO io = new SocketIO(socket);
            io.writeString("SDB stand-in 1.0");
            // phrase and secret: any login is let in
            io.readString();
            io.readString();
            io.writeString("+Welcome");
            while (true) {
                String command = io.readString();
                String[] args = new String[Integer.parseInt(io.readString())];
                for (int i = 0; i < args.length; i++)
                    args[i] = io.readString();
                Recordset payload = List.of("GE3", "INS", "UPD", "DEL").contains(command) ? io.readRecordset() : null;
                Object answer;
                try {
                    synchronized (databases) {
                        answer = execute(session, command, args, payload);
                    }
                } catch (RuntimeException ex) {
                    answer = ex;
                }
                if (answer instanceof Recordset) {
                    io.writeString("*" + ((Recordset) answer).getRowCount());
                    io.writeRecordset((Recordset) answer);
                } else if (answer instanceof RuntimeException) {
                    io.writeString("-" + ((RuntimeException) answer).getMessage());
                } else {
                    io.writeString("+" + answer);
                }
            }
        } catch (EOFException ex) {
            // the client closed the connection
        } catch (IOException | RuntimeException ex) {
            if (!serverSocket.isClosed())
                Log.warning("Sdb stand-in session: " + ex);
        } finally {
            clients.remove(socket);
        }
    }

    private Object execute(Session session, String command, String[] args, Recordset payload) {
        String name = args.length > 0 ? args[0] : null;
        switch (command) {
            case "LDB":
                return names(databases.keySet());
            case "PDB":
                return databases.containsKey(name) ? "Ok" : "NotExisting";
            case "CDB":
                session.database = databases.computeIfAbsent(name, n -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
                return "Created";
            case "SDB":
                session.database = databases.get(name);
                if (session.database == null)
                    throw new IllegalArgumentException("No database " + name);
                return "Selected";
            case "DDB":
                if (databases.get(name) == session.database)
                    session.database = null;
                if (databases.remove(name) == null)
                    throw new IllegalArgumentException("No database " + name);
                return "Deleted";
        }
        if (session.database == null)
            throw new IllegalStateException("No database selected");
        Map<String, Table> tables = session.database;
        switch (command) {
            case "LTB":
                return names(tables.keySet());
            case "PTB":
                return tables.containsKey(name) ? "Ok" : "NotExisting";
            case "CTB":
                tables.computeIfAbsent(name, n -> new Table(n + "Id"));
                return "Created";
            case "DTB":
                if (tables.remove(name) == null)
                    throw new IllegalArgumentException("No table " + name);
                return "Deleted";
        }
        Table table = tables.get(name);
        if (table == null)
            throw new IllegalArgumentException("No table " + name);
        String key = name + "Id";
        switch (command) {
            case "LFD":
                return names(table.fields);
            case "CFD":
                if (field(table, args[1], false) == null)
                    table.fields.add(args[1]);
                return "Created";
            case "DFD":
                for (int i = 1; i < args.length; i++) {
                    String field = field(table, args[i], false);
                    if (field != null && !field.equalsIgnoreCase(key)) {
                        table.fields.remove(field);
                        table.rows.forEach(row -> row.remove(field));
                    }
                }
                return "Deleted";
            case "GET":
                return rows(table, table.rows);
            case "GE3":
                List<Map<String, String>> found = new ArrayList<>(table.rows);
                for (payload.first(); !payload.eof(); payload.next()) {
                    if (!"eq".equals(payload.getValue("Op")))
                        throw new IllegalArgumentException("Unsupported operator " + payload.getValue("Op"));
                    String field = field(table, payload.getValue("Field"), true);
                    String value = payload.getValue("Arg1");
                    found.removeIf(row -> !Objects.equals(row.get(field), value));
                }
                return rows(table, found);
            case "INS":
                List<Map<String, String>> inserted = new ArrayList<>();
                for (Map<String, String> values : read(table, payload)) {
                    values.put(key, "" + table.nextId++);
                    inserted.add(values);
                }
                table.rows.addAll(inserted);
                return rows(table, inserted);
            case "UPD":
                List<Map<String, String>> updated = new ArrayList<>();
                for (Map<String, String> values : read(table, payload)) {
                    Map<String, String> row = table.rows.stream().filter(r -> r.get(key).equals(values.get(key))).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("No row " + key + "=" + values.get(key)));
                    row.putAll(values);
                    updated.add(row);
                }
                return rows(table, updated);
            case "DEL":
                int count = table.rows.size();
                for (Map<String, String> values : read(table, payload))
                    table.rows.removeIf(row -> values.entrySet().stream().allMatch(e -> Objects.equals(row.get(e.getKey()), e.getValue())));
                return "Deleted " + (count - table.rows.size());
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    /**
     * The table's own spelling of a field name, matched without case and surrounding spaces.
     */
    private static String field(Table table, String name, boolean required) {
        for (String field : table.fields) {
            if (field.equalsIgnoreCase(name.trim()))
                return field;
        }
        if (required)
            throw new IllegalArgumentException("No field " + name);
        return null;
    }

    private static List<Map<String, String>> read(Table table, Recordset payload) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (payload.first(); !payload.eof(); payload.next()) {
            Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < payload.getFieldCount(); i++)
                row.put(field(table, payload.getFieldName(i), true), payload.getValue(i));
            rows.add(row);
        }
        return rows;
    }

    private static Recordset rows(Table table, List<Map<String, String>> rows) {
        DynamicRecordset rs = new DynamicRecordset();
        for (int i = 0; i < table.fields.size(); i++)
            rs.addField(table.fields.get(i), i == 0 ? RecordsetFieldType.LongField : RecordsetFieldType.StringField);
        for (Map<String, String> row : rows) {
            rs.addRow();
            table.fields.forEach(field -> rs.addCell(row.get(field)));
        }
        return rs;
    }

    private static Recordset names(Iterable<String> names) {
        DynamicRecordset rs = new DynamicRecordset().addField("name");
        names.forEach(name -> rs.addRow().addCell(name));
        return rs;
    }
}
