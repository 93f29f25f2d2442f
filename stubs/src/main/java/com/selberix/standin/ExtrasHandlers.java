package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;

/**
 * Transactions (AUTOCOMMIT_ON/OFF, COMMIT, ROLLBACK, ISOLATION_LEVEL, IN_TRANSACTION) and the
 * connection's extras (GET_SCHEMA, SET_CLIENT_INFO_PROPERTIES, STREAM_SET_PREFETCH_SIZE,
 * SET_QUERY_PREFETCH_SIZE, IS_TWO_FACTOR_ENABLED, SEND_TWO_FACTOR_TOKEN, EXTERNAL_INTERUPT,
 * DIRECT_EXECUTE_DIALECT), all on the session's H2 connection.
 */
final class ExtrasHandlers {

    /** a refused two-factor token, or a message sent before the token: as refused credentials */
    static final int TWO_FACTOR_REFUSED = ConnectHandlers.INVALID_USER;
    /** Session.state key: present once the session sent the server's two-factor token */
    private static final String TWO_FACTOR_PASSED = "twoFactorPassed";
    /** what a connected session may send before its two-factor token */
    private static final Set<String> BEFORE_TOKEN = Set.of("2E", "2F", "OE", "DC");

    private ExtrasHandlers() {
    }

    static void register(Registry r) {
        r.onNoReply("AN", (s, q) -> setAutoCommit(s, true));
        r.onNoReply("AF", (s, q) -> setAutoCommit(s, false));
        r.on("TC", (s, q) -> s.db().commit());
        r.on("TR", (s, q) -> s.db().rollback());
        r.on("IL", ExtrasHandlers::isolationLevel);
        r.on("IT", ExtrasHandlers::inTransaction);
        r.on("GS", ExtrasHandlers::schema);
        r.on("CG", ExtrasHandlers::clientInfo);
        r.on("SN", (s, q) -> prefetchSize(q));
        r.on("PB", (s, q) -> s.queryPrefetchSize = prefetchSize(q));
        r.on("2E", ExtrasHandlers::twoFactorEnabled);
        r.on("2F", ExtrasHandlers::twoFactorToken);
        r.on("EI", ExtrasHandlers::cancel);
        r.on("DD", ExtrasHandlers::dialectExecute);
    }

    /**
     * Called by Session for every message: when the server requires a two-factor token, a
     * connected session that has not sent it may send nothing but the token, the check whether
     * one is needed, GET_SERVER_ERROR and DISCONNECT.
     */
    static void checkTwoFactor(Session s, Request r) throws ErrorReply {
        if (s.server.twoFactorToken != null && s.job != null && !s.state.containsKey(TWO_FACTOR_PASSED)
                && !BEFORE_TOKEN.contains(r.type))
            throw new ErrorReply(TWO_FACTOR_REFUSED, "Two-factor token required");
    }

    private static void setAutoCommit(Session s, boolean on) throws Exception {
        s.db().setAutoCommit(on);
        s.autoCommit = on;
    }

    /** in: a level to set, or 0 to ask; out: the level in force */
    private static void isolationLevel(Session s, Request r) throws Exception {
        Connection db = s.db();
        int level = r.in.getInt();
        if (level != 0) {
            if (Integer.bitCount(level) != 1 || !db.getMetaData().supportsTransactionIsolationLevel(level))
                throw new ErrorReply(Session.GENERAL_ERROR, "Unsupported isolation level " + level);
            db.setTransactionIsolation(level);
            s.isolation = level;
        }
        CacheListBuilder out = s.list();
        out.set(db.getTransactionIsolation());
        s.reply(r, out);
    }

    /** out: no payload; the header's error code is 1 while H2 holds uncommitted changes, else 0 */
    private static void inTransaction(Session s, Request r) throws Exception {
        try (PreparedStatement ps = s.db().prepareStatement(
                "SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()");
                ResultSet rs = ps.executeQuery()) {
            s.reply(r, rs.next() && rs.getBoolean(1) ? 1 : 0, s.list());
        }
    }

    /** out: H2's current schema */
    private static void schema(Session s, Request r) throws Exception {
        CacheListBuilder out = s.list();
        out.set(s.db().getSchema());
        s.reply(r, out);
    }

    /**
     * in: a count, then a property code and value for each property the driver knows (11
     * ClientUser, 12 ClientHostname, 13 ApplicationName, 20 UserInfo). The first three replace
     * the client facts CONNECT sent.
     */
    private static void clientInfo(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        int count = in.getInt();
        for (int i = 0; i < count; i++) {
            int code = in.getInt();
            String value = in.getString();
            switch (code) {
                case 11: s.clientUser = value; break;
                case 12: s.clientAddress = value; break;
                case 13: s.exeName = value; break;
                case 20: s.state.put("UserInfo", value); break;
                default: throw new ErrorReply(Session.GENERAL_ERROR, "Unknown client info property " + code);
            }
        }
    }

    /** in: a size in bytes, not negative */
    private static int prefetchSize(Request r) throws Exception {
        int size = r.in.getInt();
        if (size < 0)
            throw new ErrorReply(Session.GENERAL_ERROR, "Prefetch size cannot be negative");
        return size;
    }

    /**
     * EXTERNAL_INTERUPT, from a second connection of the same user and namespace. in: the job number and the
     * server cursor number of the statement to cancel. A session runs one statement at a time,
     * so the H2 command it is running, if any, is that statement's: H2 cancels it, and its
     * session replies to it with H2's error.
     */
    private static void cancel(Session s, Request r) throws Exception {
        Connection own = s.db();
        int job = r.in.getInt();
        r.in.getInt(); // cursor
        Session target = s.server.findSession(Integer.toString(job));
        Connection db = target != null ? target.db : null;
        if (db == null || !s.user.equals(target.user) || !s.namespace.equals(target.namespace))
            throw new ErrorReply(Session.GENERAL_ERROR, "No job " + job + " to cancel");
        int h2Session = ((SessionLocal) db.unwrap(JdbcConnection.class).getSession()).getId();
        try (PreparedStatement ps = own.prepareStatement("CALL CANCEL_SESSION(?)")) {
            ps.setInt(1, h2Session);
            ps.execute();
        }
    }

    /**
     * DIRECT_EXECUTE_DIALECT. in: the dialect (1 mssql; 2 sybase is refused), then what
     * DIRECT_QUERY takes, the SQL text as the user gave it; out: as DIRECT_QUERY's. The statement
     * runs as DIRECT_QUERY's does, in H2's MSSQLServer mode. H2 keeps the mode per database and
     * SET MODE commits the session's open transaction.
     */
    private static void dialectExecute(Session s, Request r) throws Exception {
        int dialect = r.in.getInt();
        if (dialect != 1)
            throw new ErrorReply(Session.GENERAL_ERROR, "SQL dialect " + dialect + " is not supported");
        try (Statement mode = s.db().createStatement()) {
            mode.execute("SET MODE MSSQLServer");
            try {
                s.server.registry().get("DQ").handler.handle(s, r);
            } finally {
                mode.execute("SET MODE REGULAR");
            }
        }
    }

    /** out: whether the server requires a two-factor token */
    private static void twoFactorEnabled(Session s, Request r) throws Exception {
        CacheListBuilder out = s.list();
        out.set(s.server.twoFactorToken != null);
        s.reply(r, out);
    }

    /** in: the token; refused unless the server requires none or it is the server's token */
    private static void twoFactorToken(Session s, Request r) throws Exception {
        String token = r.in.getString();
        String expected = s.server.twoFactorToken;
        if (expected != null && !expected.equals(token))
            throw new ErrorReply(TWO_FACTOR_REFUSED, "Two-factor token refused");
        s.state.put(TWO_FACTOR_PASSED, Boolean.TRUE);
    }
}
