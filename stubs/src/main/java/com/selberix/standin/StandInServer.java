/*
 * STAND-IN SERVER. This is not the real database server: it is a small stand-in for it, used
 * only by the tests and the example. It speaks the driver's wire protocol (decoded and encoded
 * with the driver's own CacheListReader/CacheListBuilder) and hands the work to an in-memory H2
 * database, one per namespace, shared by all sessions of that namespace.
 *
 * Start: StandInServer PORT USER:PASSWORD[,USER:PASSWORD...] NAMESPACE[,NAMESPACE...]
 * (port 0 takes a free port; the port is printed). It listens on the loopback address only.
 * Tests start it in-process with StandInServer.start(...).
 */
package com.selberix.standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer implements Closeable {

    private static final AtomicInteger SERVERS = new AtomicInteger();
    private static final AtomicInteger JOBS = new AtomicInteger(1000);

    private final ServerSocket serverSocket;
    private final Map<String, String> users;
    private final List<String> namespaces;
    private final String dbPrefix;
    private final Registry registry = new Registry();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> keepers = new LinkedHashMap<>();
    private final Thread acceptThread;
    private volatile boolean closed;
    /** the two-factor token connected sessions must send before anything else; null: none required */
    public volatile String twoFactorToken;
    /** the tables sharded across some of its namespaces, by table name (see ShardHandlers) */
    volatile Map<String, ShardHandlers.Sharding> shardedTables = Map.of();

    private StandInServer(int port, Map<String, String> users, List<String> namespaces, boolean daemon,
            SecureTransport transport) throws IOException, SQLException {
        this.users = new LinkedHashMap<>(users);
        this.namespaces = Collections.unmodifiableList(new ArrayList<>(namespaces));
        this.dbPrefix = "standin" + SERVERS.incrementAndGet() + "_";
        Features.registerAll(registry);
        for (String ns : this.namespaces)
            keepers.put(ns, openDatabase(ns));
        serverSocket = transport != null ? transport.open(port, 50, InetAddress.getLoopbackAddress())
                : new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::acceptLoop, "stand-in accept " + serverSocket.getLocalPort());
        acceptThread.setDaemon(daemon);
        acceptThread.start();
    }

    /**
     * Starts a stand-in on the loopback address.
     *
     * @param port       0 for a free port
     * @param users      user name to password
     * @param namespaces the namespaces it serves, each an in-memory H2 database
     */
    public static StandInServer start(int port, Map<String, String> users, List<String> namespaces)
            throws IOException, SQLException {
        return new StandInServer(port, users, namespaces, true, null);
    }

    /**
     * As start(port, users, namespaces), with tables sharded across some of its namespaces: table
     * name (matched ignoring case) to its namespaces and key columns (see ShardHandlers).
     */
    public static StandInServer start(int port, Map<String, String> users, List<String> namespaces,
            Map<String, ShardHandlers.Sharding> shardedTables) throws IOException, SQLException {
        StandInServer server = start(port, users, namespaces);
        server.shardedTables = Map.copyOf(shardedTables);
        return server;
    }

    /** As start(port, users, namespaces), listening through a secure transport (TLS, Kerberos). */
    public static StandInServer start(int port, Map<String, String> users, List<String> namespaces,
            SecureTransport transport) throws IOException, SQLException {
        return new StandInServer(port, users, namespaces, true, transport);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public List<String> getNamespaces() {
        return namespaces;
    }

    /** The canonical name of a namespace this server serves (names match ignoring case), or null. */
    public String findNamespace(String name) {
        if (name == null)
            return null;
        for (String ns : namespaces)
            if (ns.equalsIgnoreCase(name))
                return ns;
        return null;
    }

    public boolean checkUser(String user, String password) {
        if (user == null || password == null)
            return false;
        String expected = users.get(user);
        return expected != null && expected.equals(password);
    }

    /** The H2 URL of a namespace's database; unique to this server, so servers don't share data. */
    public String h2Url(String namespace) {
        return "jdbc:h2:mem:" + dbPrefix + namespace + ";DB_CLOSE_DELAY=-1";
    }

    /** A new H2 connection to the database of a namespace this server serves. */
    public Connection openDatabase(String namespace) throws SQLException {
        Connection c = new org.h2.Driver().connect(h2Url(namespace), new Properties());
        if (c == null)
            throw new SQLException("H2 refused " + h2Url(namespace));
        return c;
    }

    /** The live sessions. */
    public List<Session> sessions() {
        return Collections.unmodifiableList(sessions);
    }

    /** The session with the given job number, or null. */
    public Session findSession(String job) {
        for (Session s : sessions)
            if (job != null && job.equals(s.job))
                return s;
        return null;
    }

    Registry registry() {
        return registry;
    }

    String nextJob() {
        return Integer.toString(JOBS.incrementAndGet());
    }

    void ended(Session s) {
        sessions.remove(s);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(this, socket);
                sessions.add(s);
                Thread t = new Thread(s, "stand-in session " + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                if (!closed)
                    System.err.println("stand-in: accept failed: " + ex);
            }
        }
    }

    /** Stops listening, ends every session and drops the namespaces' databases. */
    @Override
    public synchronized void close() {
        if (closed)
            return;
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions)
            s.end();
        for (Connection keeper : keepers.values()) {
            try (Statement st = keeper.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException ignored) {
            }
            try {
                keeper.close();
            } catch (SQLException ignored) {
            }
        }
        keepers.clear();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StandInServer PORT USER:PASSWORD[,USER:PASSWORD...] NAMESPACE[,NAMESPACE...]");
            System.err.println("       a stand-in for the real database server, for tests and the example only; port 0 takes a free port");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Map<String, String> users = new LinkedHashMap<>();
        for (String pair : args[1].split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0)
                throw new IllegalArgumentException("user without :password: " + pair);
            users.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        List<String> namespaces = new ArrayList<>();
        for (String ns : args[2].split(","))
            if (!ns.isBlank())
                namespaces.add(ns.trim());
        if (namespaces.isEmpty())
            throw new IllegalArgumentException("no namespace given");
        StandInServer server = new StandInServer(port, users, namespaces, false, null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort()
                + " users " + users.keySet() + " namespaces " + namespaces);
        System.out.println("Connect with jdbc:Cache://127.0.0.1:" + server.getPort() + "/" + namespaces.get(0)
                + "  (Ctrl-C stops it)");
    }
}
