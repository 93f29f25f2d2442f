package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static cursors, for scrollable and updatable result sets. SQL text, parameters, columns and
 * rows are as in SqlHandlers; the header's statement id is the driver's server cursor number.
 * <pre>
 * DIRECT_STATIC_CURSOR "DX"   in: SQL text, parameters, max rows (0: all)
 *                             out: columns only; a column count of 0 means the statement gave
 *                             no result set, and its update count follows
 * EXECUTE_STATIC_CURSOR "EX"  in: values (as PreparedHandlers reads them), max rows (0: all),
 *                             for the statement PREPARE made under the statement id
 *                             out: as DIRECT_STATIC_CURSOR's
 * FETCH_STATIC_CURSOR "FX"    in: first row number (from 1; 0 asks for the last row), row count
 *                             out: the first row number sent, the number of rows sent, the rows;
 *                             header error 100 when they reach the last row or there are none
 * </pre>
 * The query's rows are read when the cursor opens and kept under the statement id, so that any
 * window of them can be sent. A query whose text starts SELECT %ID , (the driver's pre-parser
 * adds the row id column for updatable result sets) gets H2's _ROWID_ there: that column is not
 * described, but each row starts with it. SqlHandlers.prepare makes any %ID in a text _ROWID_
 * (rowIds), also in the UPDATE and DELETE statements of updatable result sets.
 */
final class StaticCursorHandlers {

    private static final Pattern ROW_ID_QUERY = Pattern.compile("(?i)\\s*SELECT\\s+%ID\\s*,");
    private static final Pattern ROW_ID = Pattern.compile("%ID\\b");
    /** the error code sent when a message names no open cursor */
    private static final int INVALID_CURSOR = 24000;

    private StaticCursorHandlers() {
    }

    static void register(Registry r) {
        r.on("DX", StaticCursorHandlers::directStaticCursor);
        r.on("EX", StaticCursorHandlers::executeStaticCursor);
        r.on("FX", StaticCursorHandlers::fetchStaticCursor);
    }

    /** The rows of a static cursor, each as its list items. */
    static final class StaticCursor {
        final List<CacheListBuilder> rows = new ArrayList<>();
    }

    /** The text with the pre-parser's row id column %ID made H2's _ROWID_. */
    static String rowIds(String sql) {
        return ROW_ID.matcher(sql).replaceAll("_ROWID_");
    }

    private static void directStaticCursor(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        String sql = SqlHandlers.readSQLText(in);
        List<Object> values = SqlHandlers.readParameters(in);
        int maxRows = in.getInt();
        try (PreparedStatement ps = SqlHandlers.prepare(s, SqlHandlers.typed(sql, values), values)) {
            ps.setMaxRows(maxRows);
            s.reply(r, open(s, r.statementId, ps, ROW_ID_QUERY.matcher(sql).lookingAt()));
        }
    }

    private static void executeStaticCursor(Session s, Request r) throws Exception {
        PreparedHandlers.Prepared p = PreparedHandlers.find(s, r.statementId);
        List<Object> values = PreparedHandlers.readValues(r.in);
        int maxRows = r.in.getInt();
        try (PreparedStatement ps = SqlHandlers.prepare(s, p.text, values)) {
            ps.setMaxRows(maxRows);
            s.reply(r, open(s, r.statementId, ps, ROW_ID_QUERY.matcher(p.text).lookingAt()));
        }
    }

    /**
     * Runs ps and keeps all its rows as the static cursor of the statement id; returns the
     * reply: the columns (without the row id column when rowId), or 0 and the update count.
     */
    static CacheListBuilder open(Session s, int id, PreparedStatement ps, boolean rowId) throws Exception {
        SqlHandlers.closeKept(s, id);
        CacheListBuilder out = s.list();
        if (!ps.execute()) {
            out.set(0);
            out.set(ps.getUpdateCount());
            return out;
        }
        try (ResultSet rs = ps.getResultSet()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            SqlHandlers.writeColumns(out, md, rowId ? 2 : 1);
            StaticCursor cursor = new StaticCursor();
            while (rs.next()) {
                CacheListBuilder row = new CacheListBuilder(64, "ISO8859_1");
                for (int i = 1; i <= n; i++)
                    SqlHandlers.writeValue(row, rs, i, md.getColumnType(i));
                cursor.rows.add(row);
            }
            s.cursors.put(id, cursor);
        }
        return out;
    }

    private static void fetchStaticCursor(Session s, Request r) throws Exception {
        int from = r.in.getInt();
        int count = r.in.getInt();
        Object kept = s.cursors.get(r.statementId);
        if (!(kept instanceof StaticCursor))
            throw new ErrorReply(INVALID_CURSOR, "No open cursor for statement " + r.statementId);
        List<CacheListBuilder> rows = ((StaticCursor) kept).rows;
        int total = rows.size();
        if (from == 0) {
            from = total;
            count = 1;
        }
        int sent = from < 1 || from > total ? 0 : Math.min(count, total - from + 1);
        CacheListBuilder out = s.list();
        out.set(from);
        out.set(sent);
        for (int i = 0; i < sent; i++)
            out.append(rows.get(from - 1 + i));
        s.reply(r, sent == 0 || from + sent > total ? 100 : 0, out);
    }
}
