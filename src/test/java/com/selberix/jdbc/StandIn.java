package com.selberix.jdbc;

import com.selberix.standin.ShardHandlers;
import com.selberix.standin.StandInServer;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * One stand-in server per test class, on a free port, with user _SYSTEM/SYS and namespaces USER
 * and SAMPLES. Use it as
 * {@code @RegisterExtension static final StandIn standIn = new StandIn();}
 * then {@code standIn.connect()} or {@code DriverManager.getConnection(standIn.url(), StandIn.USER, StandIn.PASSWORD)}.
 */
public class StandIn implements BeforeAllCallback, AfterAllCallback {

    public static final String USER = "_SYSTEM";
    public static final String PASSWORD = "SYS";

    private StandInServer server;
    private final List<String> namespaces;
    private final Map<String, ShardHandlers.Sharding> shardedTables;

    public StandIn() {
        this(List.of("USER", "SAMPLES"), Map.of());
    }

    /** A stand-in serving these namespaces, its server sharding these tables (see StandInServer.start). */
    public StandIn(List<String> namespaces, Map<String, ShardHandlers.Sharding> shardedTables) {
        this.namespaces = namespaces;
        this.shardedTables = shardedTables;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        server = StandInServer.start(0, Map.of(USER, PASSWORD), namespaces, shardedTables);
    }

    @Override
    public void afterAll(ExtensionContext context) {
        if (server != null)
            server.close();
        server = null;
    }

    public StandInServer server() {
        return server;
    }

    public int port() {
        return server.getPort();
    }

    /** jdbc:Cache://127.0.0.1:PORT/USER */
    public String url() {
        return url("USER");
    }

    public String url(String namespace) {
        return "jdbc:Cache://127.0.0.1:" + port() + "/" + namespace;
    }

    /** A connection to USER as _SYSTEM, through DriverManager. */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), USER, PASSWORD);
    }
}
