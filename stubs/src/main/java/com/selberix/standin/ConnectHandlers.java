package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;

/**
 * HANDSHAKE, CONNECT, DISCONNECT, GET_SERVER_ERROR, PING, PING_TWO and GET_CACHE_INFO.
 */
final class ConnectHandlers {

    /** the highest protocol version the stand-in speaks */
    static final int PROTOCOL_VERSION = 52;
    /** refused credentials: the driver says "Invalid Username/Password" */
    static final int INVALID_USER = 402;
    /** refused with a message: the driver reads the reply's string and throws it */
    static final int REFUSED_WITH_TEXT = 417;

    private ConnectHandlers() {
    }

    static void register(Registry r) {
        r.on("HS", ConnectHandlers::handshake);
        r.on("CN", ConnectHandlers::connect);
        r.onNoReply("DC", (s, q) -> s.end());
        r.on("OE", ConnectHandlers::serverError);
        r.on("PG", (s, q) -> s.reply(q));
        r.on("P2", ConnectHandlers::pingTwo);
        r.on("CI", ConnectHandlers::namespaces);
    }

    /** in: the client's raw 2-byte protocol version; out: raw 2-byte version, raw 2-byte 1 (Unicode), encoding */
    private static void handshake(Session s, Request r) throws Exception {
        int version = Math.min(r.raw2(0), PROTOCOL_VERSION);
        s.protocolVersion = version;
        CacheListBuilder encoding = s.list();
        encoding.set("UNICODE");
        byte[] payload = new byte[4 + encoding.getLength()];
        Wire.put2(payload, 0, version);
        Wire.put2(payload, 2, 1);
        System.arraycopy(encoding.getBuffer(), 0, payload, 4, encoding.getLength());
        s.replyBytes(r, payload);
    }

    /**
     * in: namespace, scrambled user, scrambled password, client user, machine, program, OS,
     * client address, event class, auto-commit (1 on, 2 off), isolation level;
     * out: server version, delimited ids, 0, supported isolation levels (bit mask), job number,
     * empty-string mode.
     */
    private static void connect(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        String path = in.getString();
        String user = unscramble(in.getString());
        String password = unscramble(in.getString());
        s.clientUser = in.getString();
        s.machineName = in.getString();
        s.exeName = in.getString();
        s.osInfo = in.getString();
        s.clientAddress = in.getString();
        s.eventClass = in.getString();
        int autoCommit = in.getInt();
        int isolation = in.getInt();

        if (!s.server.checkUser(user, password))
            throw new ErrorReply(INVALID_USER, "Invalid Username/Password");
        String namespace = s.server.findNamespace(path);
        if (namespace == null)
            throw new ErrorReply(REFUSED_WITH_TEXT, "Namespace " + path + " does not exist");

        Connection db = s.server.openDatabase(namespace);
        DatabaseMetaData md = db.getMetaData();
        int supported = 0;
        for (int level : new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
                Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE})
            if (md.supportsTransactionIsolationLevel(level))
                supported |= level;
        db.setAutoCommit(autoCommit != 2);
        if ((supported & isolation) == isolation && Integer.bitCount(isolation) == 1)
            db.setTransactionIsolation(isolation);

        Connection old = s.db;
        if (old != null)
            old.close();
        s.db = db;
        s.namespace = namespace;
        s.user = user;
        s.autoCommit = autoCommit != 2;
        s.isolation = isolation;
        s.job = s.server.nextJob();

        CacheListBuilder out = s.list();
        out.set("Stand-in server 1.0 (H2 " + md.getDatabaseProductVersion() + ")");
        out.set(1);          // delimited identifiers on
        out.set(0);
        out.set(supported);
        out.set(s.job);
        out.set(0);          // empty-string mode
        s.reply(r, out);
    }

    /** in: the error code; out: the text of the last error sent */
    private static void serverError(Session s, Request r) throws Exception {
        int code = r.in.getInt();
        CacheListBuilder out = s.list();
        String text = s.lastErrorText;
        out.set(text != null ? text : "Error " + code);
        s.reply(r, out);
    }

    /**
     * in: test, reserved, type, then (type 0) item count and items or (else) size and one item;
     * out: empty, or for test 3 the item count and the items echoed.
     */
    private static void pingTwo(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        int test = in.getInt();
        in.getInt(); // reserved
        int type = in.getInt();
        CacheListBuilder out = s.list();
        if (test == 3) {
            if (type == 0) {
                int items = in.getInt();
                out.set(items);
                for (int i = 0; i < items; i++)
                    out.set(in.getString());
            } else {
                in.getInt(); // size
                out.set(1);
                out.set(in.getString());
            }
        }
        s.reply(r, out);
    }

    /** in: user and password, not scrambled; out: the namespace count and names */
    private static void namespaces(Session s, Request r) throws Exception {
        String user = r.in.getString();
        String password = r.in.getString();
        if (!s.server.checkUser(user, password))
            throw new ErrorReply(INVALID_USER, "Invalid Username/Password");
        List<String> names = s.server.getNamespaces();
        CacheListBuilder out = s.list();
        out.set(names.size());
        for (String name : names)
            out.set(name);
        s.reply(r, out);
    }

    /**
     * Reverses the driver's scrambling of a string for a Unicode server: the last character
     * holds the first, each low byte rotated left by 5 after adding its position and xor 0xa7.
     */
    static String unscramble(String scrambled) {
        if (scrambled == null)
            return "";
        int n = scrambled.length();
        char[] plain = new char[n];
        for (int i = 0; i < n; i++) {
            int pos = n - 1 - i;
            int c = scrambled.charAt(pos);
            int low = c & 0xFF;
            int mixed = ((low >> 5) | (low << 3)) & 0xFF; // rotate right by 5
            mixed = (mixed - pos) & 0xFF;
            plain[i] = (char) ((c & 0xFF00) | ((mixed ^ 0xA7) & 0xFF));
        }
        return new String(plain);
    }
}
