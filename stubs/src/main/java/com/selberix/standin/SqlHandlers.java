package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain statements: direct queries and updates, fetching rows, closing cursors and statement
 * batches. The header's statement id is the driver's server cursor number; the reply echoes it.
 * <pre>
 * SQL text     = chunk count, then the chunks (CacheBufferWrite.setSQLText); literals lifted out by
 *                the driver's pre-parser stand as :%qpar(n) markers
 * parameters   = parameter count, then one value per marker, in marker order
 * columns      = column count, then per column: name, label, java.sql.Types code, type name,
 *                precision, scale, nullable (ResultSetMetaData codes), table name, schema name
 * rows         = whole rows, one item per column, as many as fit in the session's query prefetch
 *                size (at least one); header error 100 when no rows remain after them. A
 *                FETCH_DATA reply that is full ends after the fields of the next row that fit,
 *                and the next reply starts with the rest of that row's fields
 *
 * DIRECT_QUERY "DQ"     in: SQL text, parameters, max rows (0: all)
 *                       out: columns, then rows; a column count of 0 means the statement gave no
 *                       result set, and its update count follows
 * DIRECT_UPDATE "DU"    in: SQL text, parameters             out: the update count
 * FETCH_DATA "FD"       in: nothing, or the oref of a kept server result set
 *                       out: the next rows (error 100 when none remain after them)
 * CLOSE_CURSOR "CC"     in: nothing, or the oref              no reply; drops the open cursor
 * CLOSE_STATEMENT "CU"  in: nothing                           no reply; drops what is kept under
 *                       the statement id
 * EXECUTE_STATEMENT_BATCH "EB"  in: statement count, then per statement: SQL text, parameters
 *                       out: the number of statements run, then their update counts; a failing
 *                       statement ends the batch and its error code is in the header (its text
 *                       for GET_SERVER_ERROR)
 * </pre>
 * The text runs in the session's H2 connection with each marker bound, in order, as an H2 ?
 * parameter (a lifted numeric literal's cast to its own type, see typed). A marker right after DATE, TIME, TIMESTAMP or X (a typed literal, also inside the
 * {d ...}, {t ...}, {ts ...} escapes) takes its value back as a quoted literal, since H2 binds no
 * parameter there. An H2 SQLException becomes an error reply with H2's message.
 */
final class SqlHandlers {

    private static final Pattern MARKER = Pattern.compile(":%qpar\\((\\d+)\\)");
    private static final Pattern TYPED_LITERAL = Pattern.compile("(?i)(?:^|[^A-Za-z0-9_\"])(DATE|TIME|TIMESTAMP|X|D|T|TS)\\s*$");
    /** the session state key of the cursors kept by oref (see orefCursors) */
    private static final String OREF_CURSORS = "sql.orefCursors";
    /** the error code sent when a message names no open cursor */
    private static final int INVALID_CURSOR = 24000;

    private SqlHandlers() {
    }

    static void register(Registry r) {
        r.on("DQ", SqlHandlers::directQuery);
        r.on("DU", SqlHandlers::directUpdate);
        r.on("FD", SqlHandlers::fetchData);
        r.onNoReply("CC", SqlHandlers::closeCursor);
        r.onNoReply("CU", (s, q) -> closeKept(s, q.statementId));
        r.on("EB", SqlHandlers::batch);
    }

    /** An open H2 result set and the statement it came from, sent to the driver a reply at a time. */
    static final class Cursor implements AutoCloseable {
        final Statement statement;
        final ResultSet rows;
        final int[] types;
        private boolean started;
        private boolean onRow;
        /** the fields of the row the last fill ended inside */
        private byte[] rest;

        Cursor(Statement statement, ResultSet rows) throws SQLException {
            this.statement = statement;
            this.rows = rows;
            ResultSetMetaData md = rows.getMetaData();
            types = new int[md.getColumnCount()];
            for (int i = 0; i < types.length; i++)
                types[i] = md.getColumnType(i + 1);
        }

        /**
         * Appends whole rows to out while its length stays within limit (at least one row);
         * returns true when no rows remain after them. With split, a row that does not fit is
         * ended after the last of its fields that fits, and its other fields come first in the
         * next fill.
         */
        boolean fill(CacheListBuilder out, int limit, boolean split) throws SQLException {
            if (!started) {
                started = true;
                onRow = rows.next();
            }
            boolean first = rest == null;
            if (rest != null)
                out.append(rest);
            rest = null;
            CacheListBuilder row = new CacheListBuilder(256, "ISO8859_1");
            int[] ends = new int[types.length];
            while (onRow) {
                row.clearList();
                for (int i = 0; i < types.length; i++) {
                    writeValue(row, rows, i + 1, types[i]);
                    ends[i] = row.getLength();
                }
                if (!first && out.getLength() + row.getLength() > limit) {
                    int fit = 0;
                    while (split && out.getLength() + ends[fit] <= limit)
                        fit++;
                    if (fit > 0) {
                        out.append(Arrays.copyOf(row.getBuffer(), ends[fit - 1]));
                        rest = Arrays.copyOfRange(row.getBuffer(), ends[fit - 1], row.getLength());
                        onRow = rows.next();
                    }
                    return false;
                }
                out.append(row);
                first = false;
                onRow = rows.next();
            }
            return true;
        }

        @Override
        public void close() throws SQLException {
            statement.close();
        }
    }

    /** The cursors kept by oref, for result sets the driver reads by oref (FETCH_DATA with an oref). */
    @SuppressWarnings("unchecked")
    static Map<String, Cursor> orefCursors(Session s) {
        return (Map<String, Cursor>) s.state.computeIfAbsent(OREF_CURSORS, k -> new ConcurrentHashMap<String, Cursor>());
    }

    private static void directQuery(Session s, Request r) throws Exception {
        dropCursor(s, r.statementId);
        CacheListReader in = r.in;
        String sql = readSQLText(in);
        List<Object> values = readParameters(in);
        query(s, r, typed(sql, values), values, in.getInt());
    }

    /**
     * Runs the text with the values (as DIRECT_QUERY and PREPARED_QUERY_EXECUTE do) and replies:
     * the columns and the first rows, or 0 columns and the update count.
     */
    static void query(Session s, Request r, String sql, List<Object> values, int maxRows) throws Exception {
        PreparedStatement ps = prepare(s, sql, values);
        Cursor cursor;
        try {
            ps.setMaxRows(maxRows);
            if (!ps.execute()) {
                CacheListBuilder out = s.list();
                out.set(0);
                out.set(ps.getUpdateCount());
                ps.close();
                s.reply(r, out);
                return;
            }
            cursor = new Cursor(ps, ps.getResultSet());
        } catch (Exception ex) {
            ps.close();
            throw ex;
        }
        CacheListBuilder out = s.list();
        writeColumns(out, cursor.rows.getMetaData());
        sendRows(s, r, cursor, out, r.statementId, null);
    }

    /** Sends rows after what out holds; keeps the cursor while rows remain, else closes it. */
    static void sendRows(Session s, Request r, Cursor cursor, CacheListBuilder out, int id, String oref) throws Exception {
        boolean done;
        try {
            done = cursor.fill(out, s.queryPrefetchSize, r.type.equals("FD") || r.type.equals("SF"));
        } catch (Exception ex) {
            cursor.close();
            throw ex;
        }
        if (done)
            cursor.close();
        else if (oref != null)
            orefCursors(s).put(oref, cursor);
        else
            s.cursors.put(id, cursor);
        s.reply(r, done ? 100 : 0, out);
    }

    private static void directUpdate(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        String sql = readSQLText(in);
        List<Object> values = readParameters(in);
        try (PreparedStatement ps = prepare(s, typed(sql, values), values)) {
            int count = ps.executeUpdate();
            CacheListBuilder out = s.list();
            out.set(count);
            s.reply(r, out);
        }
    }

    static void fetchData(Session s, Request r) throws Exception {
        String oref = r.payload.length > 0 ? r.in.getString() : null;
        Object kept = oref != null ? orefCursors(s).remove(oref) : s.cursors.remove(r.statementId);
        if (!(kept instanceof Cursor))
            throw new ErrorReply(INVALID_CURSOR, "No open cursor for statement " + r.statementId);
        sendRows(s, r, (Cursor) kept, s.list(), r.statementId, oref);
    }

    private static void closeCursor(Session s, Request r) throws Exception {
        if (r.payload.length > 0) {
            Cursor cursor = orefCursors(s).remove(r.in.getString());
            if (cursor != null)
                cursor.close();
        } else {
            dropCursor(s, r.statementId);
        }
    }

    /** Drops and closes what the session keeps under the statement id. */
    static void closeKept(Session s, int id) throws Exception {
        Object kept = s.cursors.remove(id);
        if (kept instanceof AutoCloseable)
            ((AutoCloseable) kept).close();
    }

    static void dropCursor(Session s, int id) throws Exception {
        Object kept = s.cursors.get(id);
        if (kept instanceof Cursor) {
            s.cursors.remove(id, kept);
            ((Cursor) kept).close();
        }
    }

    private static void batch(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        int n = in.getInt();
        CacheListBuilder counts = s.list();
        for (int i = 0; i < n; i++) {
            String sql = readSQLText(in);
            List<Object> values = readParameters(in);
            try (PreparedStatement ps = prepare(s, typed(sql, values), values)) {
                counts.set(ps.executeUpdate());
            } catch (SQLException | ErrorReply ex) {
                replyCounts(s, r, ex, i, counts);
                return;
            }
        }
        replyCounts(s, r, null, n, counts);
    }

    /**
     * Replies to a batch: the number of statements or rows run, then their update counts; the
     * error of the one that failed, if any, in the header (its text for GET_SERVER_ERROR).
     */
    static void replyCounts(Session s, Request r, Exception failed, int done, CacheListBuilder counts) throws SQLException {
        CacheListBuilder out = s.list();
        out.set(done);
        out.append(counts);
        if (failed == null) {
            s.reply(r, out);
            return;
        }
        s.lastErrorCode = Session.errorCode(failed);
        s.lastErrorText = failed.getMessage();
        s.reply(r, s.lastErrorCode, out);
    }

    /** Reads SQL text as CacheBufferWrite.setSQLText writes it (an empty text is one empty item). */
    static String readSQLText(CacheListReader in) throws SQLException {
        String first = in.getString();
        if (first == null || first.isEmpty())
            return "";
        int chunks = Integer.parseInt(first);
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < chunks; i++)
            sql.append(in.getString());
        return sql.toString();
    }

    /** Reads the parameter count and the values. */
    static List<Object> readParameters(CacheListReader in) throws SQLException {
        int n = in.getInt();
        List<Object> values = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            values.add(readValue(in));
        return values;
    }

    /**
     * Reads one value as the Java type of its list item: Integer or Long, BigDecimal, Double,
     * Date, Time, Timestamp, else String (8-bit strings also carry byte arrays); null for null.
     */
    static Object readValue(CacheListReader in) throws SQLException {
        int off = in.getOffsetThenNext();
        byte[] b = in.getBuffer();
        int head = b[off] & 0xFF;
        int typeAt = head != 0 ? off + 1 : (b[off + 1] != 0 || b[off + 2] != 0) ? off + 3 : off + 7;
        Object value;
        switch (b[typeAt] & 0xFF) {
            case 4:
            case 5:
                long l = in.getLong(off);
                value = l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
                break;
            case 6:
                value = in.getBigDecimal(off);
                break;
            case 8:
                value = in.getDouble(off);
                break;
            case 9:
                value = in.getDate(off);
                break;
            case 10:
                value = in.getTime(off);
                break;
            case 11:
                value = in.getTimestamp(off);
                break;
            default:
                value = in.getString(off);
                break;
        }
        return in.isNull() ? null : value;
    }

    /**
     * The text with the marker of each numeric literal the driver lifted out (an Integer, Long or
     * BigDecimal value) cast to the literal's own type, as H2 types the literal in place; a bare ?
     * would take the type of the other operand.
     */
    static String typed(String sql, List<Object> literals) {
        Matcher m = MARKER.matcher(sql);
        StringBuilder text = new StringBuilder();
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            Object v = n >= 1 && n <= literals.size() ? literals.get(n - 1) : null;
            BigDecimal d = v instanceof BigDecimal ? ((BigDecimal) v).setScale(Math.max(((BigDecimal) v).scale(), 0)) : null;
            String type = v instanceof Integer ? "INTEGER" : v instanceof Long ? "BIGINT"
                    : d != null ? "DECIMAL(" + Math.max(d.precision(), d.scale()) + ", " + d.scale() + ")" : null;
            m.appendReplacement(text, Matcher.quoteReplacement(type == null ? m.group() : "CAST(" + m.group() + " AS " + type + ")"));
        }
        m.appendTail(text);
        return text.toString();
    }

    /**
     * Prepares the text in the session's H2 connection, its row id column %ID made H2's _ROWID_
     * (StaticCursorHandlers.rowIds), its markers made H2 parameters (or put
     * back as literals after a typed-literal keyword), and binds the values in order. A string
     * bound where H2 expects bytes goes as its 8-bit bytes.
     */
    static PreparedStatement prepare(Session s, String sql, List<Object> values) throws Exception {
        sql = StaticCursorHandlers.rowIds(sql);
        StringBuilder text = new StringBuilder();
        List<Object> bound = new ArrayList<>();
        Matcher m = MARKER.matcher(sql);
        int last = 0;
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            if (n < 1 || n > values.size())
                throw new ErrorReply(7001, "No value for parameter " + n);
            Object value = values.get(n - 1);
            text.append(sql, last, m.start());
            Matcher typed = TYPED_LITERAL.matcher(text);
            if (value instanceof String && typed.find()) {
                if (typed.group(1).equalsIgnoreCase("X"))
                    text.setLength(typed.end(1)); // X'..' takes no space before the quote
                text.append('\'').append(((String) value).replace("'", "''")).append('\'');
            } else {
                text.append('?');
                bound.add(value);
            }
            last = m.end();
        }
        text.append(sql, last, sql.length());
        PreparedStatement ps = s.db().prepareStatement(text.toString());
        try {
            ParameterMetaData pmd = bound.isEmpty() ? null : ps.getParameterMetaData();
            for (int i = 0; i < bound.size(); i++) {
                Object value = bound.get(i);
                if (value instanceof String && isBinary(pmd, i + 1))
                    ps.setBytes(i + 1, ((String) value).getBytes(StandardCharsets.ISO_8859_1));
                else
                    ps.setObject(i + 1, value);
            }
        } catch (Exception ex) {
            ps.close();
            throw ex;
        }
        return ps;
    }

    private static boolean isBinary(ParameterMetaData pmd, int i) {
        try {
            int type = pmd.getParameterType(i);
            return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
        } catch (SQLException ex) {
            return false;
        }
    }

    /** Writes the column count and the column descriptions. */
    static void writeColumns(CacheListBuilder out, ResultSetMetaData md) throws SQLException {
        writeColumns(out, md, 1);
    }

    /** Writes the count and the descriptions of the columns from first on. */
    static void writeColumns(CacheListBuilder out, ResultSetMetaData md, int first) throws SQLException {
        int n = md.getColumnCount();
        out.set(n - first + 1);
        for (int i = first; i <= n; i++) {
            out.set(md.getColumnName(i));
            out.set(md.getColumnLabel(i));
            out.set(md.getColumnType(i));
            out.set(md.getColumnTypeName(i));
            out.set(md.getPrecision(i));
            out.set(md.getScale(i));
            out.set(md.isNullable(i));
            out.set(md.getTableName(i));
            out.set(md.getSchemaName(i));
        }
    }

    /** Writes column i of the current row as the list item of its SQL type's Java value. */
    static void writeValue(CacheListBuilder out, ResultSet rs, int i, int type) throws SQLException {
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN: {
                boolean v = rs.getBoolean(i);
                if (rs.wasNull())
                    out.setNull();
                else
                    out.set(v);
                break;
            }
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER: {
                int v = rs.getInt(i);
                if (rs.wasNull())
                    out.setNull();
                else
                    out.set(v);
                break;
            }
            case Types.BIGINT: {
                long v = rs.getLong(i);
                if (rs.wasNull())
                    out.setNull();
                else
                    out.set(v);
                break;
            }
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE: {
                double v = rs.getDouble(i);
                if (rs.wasNull())
                    out.setNull();
                else
                    out.set(v);
                break;
            }
            case Types.DECIMAL:
            case Types.NUMERIC:
                out.set(rs.getBigDecimal(i));
                break;
            case Types.DATE:
                out.set(rs.getDate(i));
                break;
            case Types.TIME:
                out.set(rs.getTime(i));
                break;
            case Types.TIMESTAMP:
                out.set(rs.getTimestamp(i));
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                out.set(rs.getBytes(i));
                break;
            default:
                out.set(rs.getString(i));
                break;
        }
    }
}
