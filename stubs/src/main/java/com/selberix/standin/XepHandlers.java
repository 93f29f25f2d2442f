package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * XEP_METHOD ("XM"): className.methodName(args). The mode is the header's statement id:
 * 0 callProcedure, 1 callFunction, 3 callClassMethod (a list holding the value), 2
 * callVoidClassMethod (an empty reply), 4 callBytesFunction/callListFunction and 5
 * callBytesClassMethod/callListClassMethod (a byte[] value as its bytes, an array as the list of
 * its elements, any other value as a list holding it), 6 callNoResponseClassMethod (no reply).
 * <p>
 * A method registered here by class and method name (builtIn) runs in Java; any other runs as the
 * H2 function named by methodName (a user's CREATE ALIAS), its args bound as parameters of
 * CALL fn(?, ...). A function whose value is a result set answers with an oref under which the
 * session keeps the result, until GET_CACHE_RESULT_SET_OBJECT ("FR") streams it. An unknown
 * method gives an error reply.
 */
final class XepHandlers {

    /** A method the stand-in runs in Java: its value is encoded as an H2 function's is. */
    @FunctionalInterface
    interface ClassMethod {
        Object call(Session s, Object[] args) throws Exception;
    }

    static final int MODE_NO_REPLY = 6;
    private static final int MODE_VOID = 2;
    /** the error code sent when an oref names no kept result set */
    private static final int INVALID_CURSOR = 24000;

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Map<String, ClassMethod> BUILT_INS = new ConcurrentHashMap<>();
    /** the session state key of the result sets kept by oref */
    private static final String RESULTS = "xep.results";

    private XepHandlers() {
    }

    static void register(Registry r) {
        r.onReplyUnless("XM", q -> q.statementId == MODE_NO_REPLY, XepHandlers::method);
        r.on("FR", XepHandlers::resultSetObject);
    }

    /** Makes className.methodName run in Java instead of as an H2 function. */
    static void builtIn(String className, String methodName, ClassMethod method) {
        BUILT_INS.put(className + "." + methodName, method);
    }

    /** in: class name, method name, argument count, the arguments; out: by mode (see above) */
    private static void method(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        String className = in.getString();
        String methodName = in.getString();
        int n = in.getInt();
        Object[] args = new Object[n];
        for (int i = 0; i < n; i++)
            args[i] = SqlHandlers.readValue(in);
        int mode = r.statementId;
        boolean keep = mode != MODE_VOID && mode != MODE_NO_REPLY;

        ClassMethod builtIn = BUILT_INS.get(className + "." + methodName);
        Object value = builtIn != null ? builtIn.call(s, args) : callFunction(s, className, methodName, args, keep);

        if (mode == MODE_NO_REPLY)
            return;
        if (mode == MODE_VOID) {
            s.reply(r);
            return;
        }
        if (mode == 4 || mode == 5) {
            if (value instanceof byte[]) {
                s.replyBytes(r, (byte[]) value);
                return;
            }
            if (value instanceof CacheListBuilder) {
                s.reply(r, (CacheListBuilder) value);
                return;
            }
            if (value instanceof Array) {
                CacheListBuilder out = s.list();
                for (Object item : (Object[]) ((Array) value).getArray())
                    put(out, item);
                s.reply(r, out);
                return;
            }
        }
        CacheListBuilder out = s.list();
        put(out, value);
        s.reply(r, out);
    }

    /**
     * Runs the H2 function methodName with the args: its value, null for a procedure, or for a
     * function returning rows the oref they are kept under (closed at once unless keep).
     */
    private static Object callFunction(Session s, String className, String methodName, Object[] args, boolean keep)
            throws Exception {
        List<Object> list = Arrays.asList(args);
        CallHandlers.Routine routine = methodName != null && IDENTIFIER.matcher(methodName).matches()
                ? CallHandlers.findRoutine(s, methodName, list) : null;
        if (routine == null)
            throw new ErrorReply(Session.GENERAL_ERROR, "Method " + methodName + " does not exist in class " + className);
        PreparedStatement call = routine.call(s, list);
        boolean open = false;
        try {
            if (!call.execute() || routine.procedure)
                return null;
            ResultSet rs = call.getResultSet();
            if (routine.rows) {
                if (!keep)
                    return null;
                open = true;
                return keepResult(s, call, rs);
            }
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            if (!open)
                call.close();
        }
    }

    private static final AtomicInteger OREFS = new AtomicInteger();

    /** A function's result set (open, with its statement) kept in the session under a new oref. */
    private static String keepResult(Session s, PreparedStatement statement, ResultSet rows) throws SQLException {
        String oref = OREFS.incrementAndGet() + "@ResultSet";
        results(s).put(oref, new SqlHandlers.Cursor(statement, rows));
        return oref;
    }

    /** The result sets kept by oref until GET_CACHE_RESULT_SET_OBJECT asks for them. */
    @SuppressWarnings("unchecked")
    private static Map<String, SqlHandlers.Cursor> results(Session s) {
        return (Map<String, SqlHandlers.Cursor>) s.state.computeIfAbsent(RESULTS,
                k -> new ConcurrentHashMap<String, SqlHandlers.Cursor>());
    }

    /**
     * GET_CACHE_RESULT_SET_OBJECT "FR" in: the oref, 0; out: as a query's reply, the columns then
     * the rows (error 100 when none remain after them); FETCH_DATA with the oref brings the rest.
     */
    private static void resultSetObject(Session s, Request r) throws Exception {
        String oref = r.in.getString();
        SqlHandlers.Cursor cursor = oref != null ? results(s).remove(oref) : null;
        if (cursor == null)
            throw new ErrorReply(INVALID_CURSOR, "No result set object " + oref);
        CacheListBuilder out = s.list();
        SqlHandlers.writeColumns(out, cursor.rows.getMetaData());
        SqlHandlers.sendRows(s, r, cursor, out, r.statementId, oref);
    }

    /** One value as a list item of a type the driver's CacheListReader.getObject reads. */
    private static void put(CacheListBuilder out, Object v) throws SQLException {
        if (v == null)
            out.setNull();
        else if (v instanceof Boolean)
            out.set(((Boolean) v) ? 1L : 0L);
        else if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)
            out.set(((Number) v).longValue());
        else if (v instanceof BigInteger && ((BigInteger) v).bitLength() < 64)
            out.set(((BigInteger) v).longValue());
        else if (v instanceof BigDecimal && isLong((BigDecimal) v))
            out.set(((BigDecimal) v).longValueExact());
        else if (v instanceof Number)
            out.set(((Number) v).doubleValue());
        else if (v instanceof byte[])
            out.set((byte[]) v);
        else if (v instanceof CacheListBuilder)
            out.set((CacheListBuilder) v);
        else if (v instanceof Array) {
            CacheListBuilder inner = new CacheListBuilder(256, "ISO8859_1");
            for (Object item : (Object[]) ((Array) v).getArray())
                put(inner, item);
            out.set(inner);
        } else
            out.set(v.toString());
    }

    private static boolean isLong(BigDecimal d) {
        try {
            d.longValueExact();
            return true;
        } catch (ArithmeticException ex) {
            return false;
        }
    }
}
