package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Prepared statements. PREPARE checks the statement in H2 and keeps its text under its statement
 * id (the driver's server cursor number) until UPDATE_CACHE drops it, another PREPARE replaces it
 * or the session ends; each execution runs the text in H2 as SqlHandlers runs a direct statement
 * (markers bound in order). SQL text, parameters, columns and rows are as in SqlHandlers.
 * <pre>
 * values   = parameters (a stream's value is null), then the stream count and per stream: its
 *            1-based position, its kind (0 ascii, 1 binary, 2 characters) and its content as raw
 *            chunks [4-byte count][data], a chunk of count 0 last (CacheBufferWrite.writeInputStream
 *            and writeReader); the count is bytes for binary, else characters, each 1 to 3 UTF-8
 *            bytes
 *
 * PREPARE "PP"                  in: SQL text, generated-key column (null: none; "-1": the
 *                               identity columns; a number: that column; else its name), values
 *                               (the literals, null for each ? marker)
 *                               out: columns (a count of 0 for a statement that gives no rows)
 * PREPARED_QUERY_EXECUTE "PQ"   in: values, max rows (0: all)        out: as DIRECT_QUERY's
 * PREPARED_UPDATE_EXECUTE "PU"  in: raw 4-byte row count, then values per row
 *                               out: the number of rows run, then their update counts; a failing
 *                               row ends the message, its error code in the header
 * GET_AUTO_GENERATED_KEYS "GG"  in: nothing
 *                               out: columns, then all rows (error 100) of the keys the last PU
 *                               made; 0 columns and an update count of -1 for a statement that
 *                               has no key columns (see below)
 * UPDATE_CACHE "UC"             in: a count, then that many statement ids (0: all)
 *                               no reply; forgets those prepared statements
 * </pre>
 * A statement with a generated-key column that changes data (INSERT, UPDATE, MERGE) runs as
 * SELECT key columns FROM FINAL TABLE (statement), which gives the changed rows' keys as H2 made
 * them; its update count is the number of those rows.
 */
final class PreparedHandlers {

    /** the session state key of the prepared statements by statement id */
    private static final String PREPARED = "prepared.statements";
    private static final Pattern CHANGES_DATA = Pattern.compile("(?is)\\s*(INSERT|UPDATE|MERGE)\\b.*");
    private static final int INVALID_CURSOR = 24000;

    private PreparedHandlers() {
    }

    static void register(Registry r) {
        r.on("PP", PreparedHandlers::prepare);
        r.on("PQ", PreparedHandlers::query);
        r.on("PU", PreparedHandlers::update);
        r.on("GG", PreparedHandlers::generatedKeys);
        r.onNoReply("UC", PreparedHandlers::updateCache);
    }

    /** A prepared statement: the text run for it, and the keys of its last update. */
    static final class Prepared {
        final String text;
        final boolean keyed;
        /** the key columns (as SqlHandlers.writeColumns writes them) and the keys of the last update */
        final CacheListBuilder keyColumns = new CacheListBuilder(256, "ISO8859_1");
        final CacheListBuilder keyRows = new CacheListBuilder(256, "ISO8859_1");

        Prepared(String text, boolean keyed) {
            this.text = text;
            this.keyed = keyed;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, Prepared> prepared(Session s) {
        return (Map<Integer, Prepared>) s.state.computeIfAbsent(PREPARED, k -> new ConcurrentHashMap<Integer, Prepared>());
    }

    static Prepared find(Session s, int id) throws ErrorReply {
        Prepared p = prepared(s).get(id);
        if (p == null)
            throw new ErrorReply(INVALID_CURSOR, "Statement " + id + " is not prepared");
        return p;
    }

    private static void prepare(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        String sql = SqlHandlers.readSQLText(in);
        String key = in.getString();
        if (in.isNull())
            key = null;
        List<Object> literals = readValues(in);
        sql = SqlHandlers.typed(sql, literals);
        SqlHandlers.dropCursor(s, r.statementId);
        prepared(s).remove(r.statementId);
        Prepared p;
        CacheListBuilder out = s.list();
        if (key != null && CHANGES_DATA.matcher(sql).matches()) {
            String columns;
            try (PreparedStatement ps = SqlHandlers.prepare(s, "SELECT * FROM FINAL TABLE (" + sql + ")", literals)) {
                columns = keyColumns(ps.getMetaData(), key);
            }
            p = new Prepared("SELECT " + columns + " FROM FINAL TABLE (" + sql + ")", true);
            try (PreparedStatement ps = SqlHandlers.prepare(s, p.text, literals)) {
                SqlHandlers.writeColumns(p.keyColumns, ps.getMetaData());
            }
            out.set(0);
        } else {
            p = new Prepared(sql, false);
            try (PreparedStatement ps = SqlHandlers.prepare(s, sql, literals)) {
                ResultSetMetaData md = ps.getMetaData();
                if (md != null)
                    SqlHandlers.writeColumns(out, md);
                else
                    out.set(0);
            }
        }
        prepared(s).put(r.statementId, p);
        s.reply(r, out);
    }

    /** The key columns of a FINAL TABLE query, quoted and comma-separated. */
    private static String keyColumns(ResultSetMetaData md, String key) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnName(i);
            boolean pick = key.equals("-1") ? md.isAutoIncrement(i)
                    : key.matches("\\d+") ? Integer.parseInt(key) == i : key.equalsIgnoreCase(name);
            if (pick)
                names.append(names.length() > 0 ? ", " : "").append('"').append(name.replace("\"", "\"\"")).append('"');
        }
        if (names.length() == 0)
            throw new ErrorReply(Session.GENERAL_ERROR, "No generated key column " + key);
        return names.toString();
    }

    private static void query(Session s, Request r) throws Exception {
        Prepared p = find(s, r.statementId);
        CacheListReader in = r.in;
        List<Object> values = readValues(in);
        int maxRows = in.getInt();
        SqlHandlers.dropCursor(s, r.statementId);
        SqlHandlers.query(s, r, p.text, values, maxRows);
    }

    private static void update(Session s, Request r) throws Exception {
        Prepared p = find(s, r.statementId);
        int rows = Wire.get4(r.in.getRawBytes(4), 0);
        p.keyRows.clearList();
        int done = 0;
        CacheListBuilder counts = s.list();
        for (int i = 0; i < rows; i++) {
            try (PreparedStatement ps = SqlHandlers.prepare(s, p.text, readValues(r.in))) {
                counts.set(p.keyed ? keys(p, ps) : ps.executeUpdate());
                done++;
            } catch (SQLException | ErrorReply ex) {
                SqlHandlers.replyCounts(s, r, ex, done, counts);
                return;
            }
        }
        SqlHandlers.replyCounts(s, r, null, done, counts);
    }

    /** Runs a FINAL TABLE query, keeps its rows as the keys and returns their number. */
    private static int keys(Prepared p, PreparedStatement ps) throws SQLException {
        int n = 0;
        try (ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= md.getColumnCount(); i++)
                    SqlHandlers.writeValue(p.keyRows, rs, i, md.getColumnType(i));
                n++;
            }
        }
        return n;
    }

    private static void generatedKeys(Session s, Request r) throws Exception {
        Prepared p = find(s, r.statementId);
        CacheListBuilder out = s.list();
        if (!p.keyed) {
            out.set(0);
            out.set(-1);
            s.reply(r, out);
            return;
        }
        out.append(p.keyColumns);
        out.append(p.keyRows);
        s.reply(r, 100, out);
    }

    private static void updateCache(Session s, Request r) throws Exception {
        int n = r.in.getInt();
        if (n == 0) {
            for (int id : prepared(s).keySet())
                SqlHandlers.dropCursor(s, id);
            prepared(s).clear();
        }
        for (int i = 0; i < n; i++) {
            int id = r.in.getInt();
            SqlHandlers.dropCursor(s, id);
            prepared(s).remove(id);
        }
    }

    /** Reads values: the parameters, then the streams into their places. */
    static List<Object> readValues(CacheListReader in) throws SQLException {
        List<Object> values = SqlHandlers.readParameters(in);
        int streams = in.getInt();
        for (int i = 0; i < streams; i++) {
            int position = in.getInt();
            int kind = in.getInt();
            values.set(position - 1, kind == 1 ? readBytes(in) : readChars(in));
        }
        return values;
    }

    private static int rawCount(CacheListReader in) throws SQLException {
        return Wire.get4(in.getRawBytes(4), 0);
    }

    private static byte[] readBytes(CacheListReader in) throws SQLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n = rawCount(in); n > 0; n = rawCount(in))
            bytes.writeBytes(in.getRawBytes(n));
        return bytes.toByteArray();
    }

    private static String readChars(CacheListReader in) throws SQLException {
        StringBuilder chars = new StringBuilder();
        for (int n = rawCount(in); n > 0; n = rawCount(in)) {
            for (int i = 0; i < n; i++) {
                int b = in.getRawBytes(1)[0] & 0xFF;
                if (b >= 0xE0) {
                    byte[] c = in.getRawBytes(2);
                    b = ((b & 0x0F) << 12) | ((c[0] & 0x3F) << 6) | (c[1] & 0x3F);
                } else if (b >= 0xC0) {
                    b = ((b & 0x1F) << 6) | (in.getRawBytes(1)[0] & 0x3F);
                }
                chars.append((char) b);
            }
        }
        return chars.toString();
    }
}
