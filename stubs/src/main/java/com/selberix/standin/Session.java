package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One client connection: its socket, its namespace's H2 connection once CONNECT succeeded, and
 * what later messages need to remember. Runs on its own thread: reads a request (continuation
 * parts joined), hands it to the registered handler, and writes replies as a 14-byte header
 * (payload length, count echoed, statement id echoed, error code in bytes 12-13) + payload.
 */
public final class Session implements Runnable {

    /** a server reply with an error code and no matching text: "General error" */
    public static final int GENERAL_ERROR = 460;

    public final StandInServer server;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /** set by CONNECT */
    public volatile String namespace;
    public volatile String user;
    public volatile String job;
    /** this session's own H2 connection to its namespace's database, after CONNECT */
    public volatile Connection db;
    /** the protocol version agreed at HANDSHAKE */
    public int protocolVersion;
    /** client facts sent with CONNECT */
    public String clientUser, machineName, exeName, osInfo, clientAddress, eventClass;
    /** the auto-commit mode (true for the driver's 1) and isolation level sent with CONNECT */
    public boolean autoCommit = true;
    public int isolation;
    /** the most bytes of rows one fetch reply holds (SET_QUERY_PREFETCH_SIZE; the driver's default) */
    public volatile int queryPrefetchSize = 32768;

    /** open cursors and other per-statement state by statement id (server cursor number) */
    public final Map<Integer, Object> cursors = new ConcurrentHashMap<>();
    /** any other per-session state a feature keeps, by a key of its own */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    /** the last error sent, for GET_SERVER_ERROR */
    public volatile int lastErrorCode;
    public volatile String lastErrorText;

    private volatile boolean ending;

    Session(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream(), 65536);
    }

    /** The H2 connection; refuses messages before a successful CONNECT. */
    public Connection db() throws ErrorReply {
        Connection c = db;
        if (c == null)
            throw new ErrorReply(464, "Function sequence error: not connected");
        return c;
    }

    /** A new list to build a reply payload in. */
    public CacheListBuilder list() {
        return new CacheListBuilder(256, "ISO8859_1");
    }

    /** An empty reply. */
    public void reply(Request r) {
        send(r.count, r.statementId, 0, new byte[0], 0, 0);
        r.replied = true;
    }

    /** A reply whose payload is the list. */
    public void reply(Request r, CacheListBuilder payload) {
        reply(r, 0, payload);
    }

    /** A reply with an error code (0 for none) and the list as payload, e.g. rows with code 100. */
    public void reply(Request r, int error, CacheListBuilder payload) {
        send(r.count, r.statementId, error, payload.getBuffer(), 0, payload.getLength());
        r.replied = true;
    }

    /** A reply whose payload is the given raw bytes. */
    public void replyBytes(Request r, byte[] payload) {
        send(r.count, r.statementId, 0, payload, 0, payload.length);
        r.replied = true;
    }

    /**
     * An error reply: the code in the header, the text as the payload's one string, and the text
     * kept for GET_SERVER_ERROR.
     */
    public void replyError(Request r, int code, String text) {
        lastErrorCode = code;
        lastErrorText = text;
        CacheListBuilder list = list();
        try {
            list.set(text);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        reply(r, code, list);
    }

    /** An error reply for an exception: its code (see errorCode) and its own message. */
    public void replyError(Request r, Throwable t) {
        replyError(r, errorCode(t), message(t));
    }

    /** Remembers an error for GET_SERVER_ERROR without replying (for messages without a reply). */
    public void rememberError(Throwable t) {
        lastErrorCode = errorCode(t);
        lastErrorText = message(t);
    }

    /**
     * The driver's error code for an exception: an ErrorReply's own; for an SQLException the
     * code whose SQLSTATE in the driver matches H2's (syntax 1, table not found 30, column not
     * found 31, constraint 108, data 22003/22005/22008, cursor 24000); otherwise GENERAL_ERROR.
     */
    public static int errorCode(Throwable t) {
        if (t instanceof ErrorReply)
            return ((ErrorReply) t).code;
        if (t instanceof SQLException) {
            String state = ((SQLException) t).getSQLState();
            if (state == null)
                return GENERAL_ERROR;
            if (state.equals("42S02") || state.equals("42S04") || state.equals("42S12"))
                return 30;
            if (state.equals("42S22"))
                return 31;
            if (state.startsWith("23"))
                return 108;
            if (state.equals("22003"))
                return 22003;
            if (state.equals("22007") || state.equals("22008"))
                return 22008;
            if (state.startsWith("22"))
                return 22005;
            if (state.equals("24000"))
                return 24000;
            if (state.startsWith("42") || state.startsWith("37"))
                return 1;
        }
        return GENERAL_ERROR;
    }

    private static String message(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    /**
     * Writes one message: header + payload. Handlers that answer one request with several
     * messages call this directly.
     */
    public void send(int count, int statementId, int error, byte[] payload, int off, int len) {
        byte[] head = new byte[Wire.HEADER_SIZE];
        Wire.put4(head, 0, len);
        Wire.put4(head, 4, count);
        Wire.put4(head, 8, statementId);
        Wire.put2(head, 12, error);
        synchronized (out) {
            try {
                out.write(head);
                out.write(payload, off, len);
                out.flush();
            } catch (IOException ex) {
                ending = true;
                throw new UncheckedIOException(ex);
            }
        }
    }

    @Override
    public void run() {
        try {
            while (!ending) {
                Request r = read();
                if (r == null)
                    break;
                dispatch(r);
            }
        } catch (IOException | UncheckedIOException ex) {
            // the client is gone
        } finally {
            end();
            server.ended(this);
        }
    }

    private void dispatch(Request r) {
        Registry.Entry e = server.registry().get(r.type);
        if (e == null) {
            replyError(r, 409, "Invalid server function " + r.type);
            return;
        }
        try {
            ExtrasHandlers.checkTwoFactor(this, r);
            e.handler.handle(this, r);
            if (e.replies && !r.replied && !ending)
                reply(r);
        } catch (UncheckedIOException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!(ex instanceof ErrorReply) && !(ex instanceof SQLException))
                System.err.println("stand-in: " + r.type + " failed: " + ex);
            if (e.replies && !r.replied)
                replyError(r, ex);
            else
                rememberError(ex);
        }
    }

    /** Reads one request, joining continuation parts (statement id with the high bit set). */
    private Request read() throws IOException {
        byte[] head = new byte[Wire.HEADER_SIZE];
        try {
            in.readFully(head);
        } catch (EOFException ex) {
            return null;
        }
        String type = new String(new char[] {(char) (head[12] & 0xFF), (char) (head[13] & 0xFF)});
        int count = Wire.get4(head, 4);
        int id = Wire.get4(head, 8);
        byte[] payload = new byte[Wire.get4(head, 0)];
        in.readFully(payload);
        while ((id & 0x80000000) != 0) {
            in.readFully(head);
            id = Wire.get4(head, 8);
            byte[] part = new byte[Wire.get4(head, 0)];
            in.readFully(part);
            byte[] joined = new byte[payload.length + part.length];
            System.arraycopy(payload, 0, joined, 0, payload.length);
            System.arraycopy(part, 0, joined, payload.length, part.length);
            payload = joined;
            count = Wire.get4(head, 4);
        }
        return new Request(type, count, id & 0x7FFFFFFF, payload);
    }

    /** Whether the session is ending (DISCONNECT, the client gone, or the server closing). */
    public boolean ending() {
        return ending;
    }

    /** Ends the session: closes the socket, the cursors kept as AutoCloseable, and the H2 connection. */
    public void end() {
        ending = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Object cursor : cursors.values()) {
            if (cursor instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) cursor).close();
                } catch (Exception ignored) {
                }
            }
        }
        cursors.clear();
        Connection c = db;
        db = null;
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
