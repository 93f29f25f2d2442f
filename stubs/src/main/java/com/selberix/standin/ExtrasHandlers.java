package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

/**
 * Transactions (AUTOCOMMIT_ON/OFF, COMMIT, ROLLBACK, ISOLATION_LEVEL, IN_TRANSACTION) and the
 * connection's extras (GET_SCHEMA, SET_CLIENT_INFO_PROPERTIES, STREAM_SET_PREFETCH_SIZE,
 * SET_QUERY_PREFETCH_SIZE, IS_TWO_FACTOR_ENABLED, SEND_TWO_FACTOR_TOKEN), all on the session's
 * H2 connection.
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
     * ClientUser, 12 ClientHostname, 13 ApplicationName, 20 UserInfo); the count may be larger
     * than the pairs sent. The first three replace the client facts CONNECT sent.
     */
    private static void clientInfo(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        int count = in.getInt();
        for (int i = 0; i < count && !in.isEnd(); i++) {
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
