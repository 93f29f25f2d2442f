package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stored procedure calls ({? = call f(?)}, {call p(?)}), run as H2's CALL of the function of that
 * name (made with CREATE ALIAS). The statement id is the driver's server cursor number; values,
 * columns and rows are as in PreparedHandlers and SqlHandlers.
 * <pre>
 * out values = the parameter count, then one item per parameter (the return value first when
 *              asked for): the function's value for the return value, null for the others
 *
 * PREPARE_STORED_PROCEDURE "SP"        in: the procedure name ([schema.]name, as SQL text), 1 if
 *                                      the call asks for a return value else 0, values (the
 *                                      literals, null for each ? marker)
 *                                      out: the parameter count, then per parameter its name,
 *                                      mode (1 input, 6 left out, 7 return value) and
 *                                      java.sql.Types code
 * STORED_PROCEDURE_UPDATE_EXECUTE "SU" in: values          out: out values, the update count (0)
 * STORED_PROCEDURE_QUERY_EXECUTE "SQ"  in: values, max rows (0: all)
 *                                      out: out values, then the function's rows as a query's
 *                                      reply (columns, rows, error 100 when none remain after
 *                                      them), or 0 columns and an update count of -1 when it
 *                                      gives no rows
 * STORED_PROCEDURE_FETCH_DATA "SF"     in: nothing         out: the next rows, as FETCH_DATA's
 * </pre>
 * A function whose value is a result set (an H2 table function) gives its rows; any other gives
 * its value as the return value. Arguments left out at the end (null values beyond the
 * function's parameters, as in {call p()}) are not passed.
 */
final class CallHandlers {

    /** the session state key of the prepared calls by statement id */
    private static final String CALLS = "call.prepared";
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final int INVALID_CURSOR = 24000;

    // parameter modes on the wire (the driver's CacheParameter)
    private static final int MODE_INPUT = 1;
    private static final int MODE_LEFT_OUT = 6;
    private static final int MODE_RETURN = 7;

    private CallHandlers() {
    }

    static void register(Registry r) {
        r.on("SP", CallHandlers::prepare);
        r.on("SU", (s, q) -> execute(s, q, false));
        r.on("SQ", (s, q) -> execute(s, q, true));
        r.on("SF", SqlHandlers::fetchData);
    }

    /** An H2 function or procedure made with CREATE ALIAS: one overload of it. */
    static final class Routine {
        final String schema;
        final String name;
        final String specificName;
        /** a table function: its value is a result set */
        final boolean rows;
        /** a procedure: it has no value */
        final boolean procedure;
        final int parameterCount;

        Routine(String schema, String name, String specificName, boolean rows, boolean procedure, int parameterCount) {
            this.schema = schema;
            this.name = name;
            this.specificName = specificName;
            this.rows = rows;
            this.procedure = procedure;
            this.parameterCount = parameterCount;
        }

        /**
         * CALL of the routine with the first parameterCount args bound; the caller closes it. H2
         * describes a routine's parameters as text, so a binary one (by INFORMATION_SCHEMA.PARAMETERS)
         * takes a string argument's 8-bit bytes.
         */
        PreparedStatement call(Session s, List<Object> args) throws Exception {
            StringBuilder sql = new StringBuilder("CALL \"").append(schema).append("\".\"").append(name).append("\"(");
            for (int i = 1; i <= parameterCount; i++)
                sql.append(i == 1 ? "" : ", ").append(":%qpar(").append(i).append(')');
            sql.append(')');
            List<Object> bound = new ArrayList<>(args.subList(0, parameterCount));
            try (PreparedStatement binary = s.db().prepareStatement("SELECT ORDINAL_POSITION FROM INFORMATION_SCHEMA.PARAMETERS"
                    + " WHERE SPECIFIC_SCHEMA = ? AND SPECIFIC_NAME = ? AND DATA_TYPE LIKE 'BINARY%'")) {
                binary.setString(1, schema);
                binary.setString(2, specificName);
                try (ResultSet rs = binary.executeQuery()) {
                    while (rs.next()) {
                        int i = rs.getInt(1) - 1;
                        if (bound.get(i) instanceof String)
                            bound.set(i, ((String) bound.get(i)).getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
            return SqlHandlers.prepare(s, sql.toString(), bound);
        }
    }

    /**
     * The routine [schema.]name (names match ignoring case) taking the args: the overload with
     * as many parameters, else one with fewer when the args beyond them are null; null if none.
     */
    static Routine findRoutine(Session s, String qualifiedName, List<Object> args) throws Exception {
        if (qualifiedName == null)
            return null;
        int dot = qualifiedName.lastIndexOf('.');
        String schema = dot < 0 ? null : qualifiedName.substring(0, dot);
        String name = qualifiedName.substring(dot + 1);
        if (!IDENTIFIER.matcher(name).matches() || (schema != null && !IDENTIFIER.matcher(schema).matches()))
            return null;
        Routine found = null;
        try (PreparedStatement find = s.db().prepareStatement("SELECT R.ROUTINE_SCHEMA, R.ROUTINE_NAME, R.SPECIFIC_NAME,"
                + " R.ROUTINE_TYPE, R.DATA_TYPE, (SELECT COUNT(*) FROM INFORMATION_SCHEMA.PARAMETERS P"
                + " WHERE P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME)"
                + " FROM INFORMATION_SCHEMA.ROUTINES R WHERE UPPER(R.ROUTINE_NAME) = UPPER(?)"
                + " AND (R.ROUTINE_SCHEMA = SCHEMA() AND CAST(? AS VARCHAR) IS NULL OR UPPER(R.ROUTINE_SCHEMA) = UPPER(?))"
                + " ORDER BY CASE WHEN R.ROUTINE_NAME = ? THEN 0 ELSE 1 END, 6 DESC")) {
            find.setString(1, name);
            find.setString(2, schema);
            find.setString(3, schema);
            find.setString(4, name);
            try (ResultSet rs = find.executeQuery()) {
                while (rs.next()) {
                    int count = rs.getInt(6);
                    if (count > args.size() || !nullsFrom(args, count))
                        continue;
                    boolean procedure = "PROCEDURE".equals(rs.getString(4));
                    found = new Routine(rs.getString(1), rs.getString(2), rs.getString(3),
                            !procedure && rs.getString(5) == null, procedure, count);
                    break;
                }
            }
        }
        return found;
    }

    private static boolean nullsFrom(List<Object> args, int from) {
        for (int i = from; i < args.size(); i++)
            if (args.get(i) != null)
                return false;
        return true;
    }

    /** A prepared call: its routine and whether the call asks for a return value. */
    static final class Call {
        final Routine routine;
        final boolean returns;

        Call(Routine routine, boolean returns) {
            this.routine = routine;
            this.returns = returns;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Call> calls(Session s) {
        return (Map<Integer, Call>) s.state.computeIfAbsent(CALLS, k -> new ConcurrentHashMap<Integer, Call>());
    }

    private static void prepare(Session s, Request r) throws Exception {
        CacheListReader in = r.in;
        String name = SqlHandlers.readSQLText(in);
        boolean returns = in.getInt() != 0;
        List<Object> values = PreparedHandlers.readValues(in);
        calls(s).remove(r.statementId);
        List<Object> args = values.subList(returns ? 1 : 0, values.size());
        Routine routine = findRoutine(s, name, args);
        if (routine == null)
            throw new ErrorReply(Session.GENERAL_ERROR, "Procedure " + name + " with " + args.size() + " arguments does not exist");

        // names and types by position: 0 the return value, 1.. the parameters
        String[] names = new String[routine.parameterCount + 1];
        int[] types = new int[routine.parameterCount + 1];
        types[0] = Types.OTHER;
        DatabaseMetaData md = s.db().getMetaData();
        try (ResultSet rs = md.getProcedureColumns(null, routine.schema, routine.name, "%")) {
            while (rs.next()) {
                if (!routine.specificName.equals(rs.getString("SPECIFIC_NAME")))
                    continue;
                int position = rs.getInt("COLUMN_TYPE") == DatabaseMetaData.procedureColumnReturn ? 0 : rs.getInt("ORDINAL_POSITION");
                if (position >= 0 && position < names.length) {
                    names[position] = rs.getString("COLUMN_NAME");
                    types[position] = rs.getInt("DATA_TYPE");
                }
            }
        }
        CacheListBuilder out = s.list();
        out.set(values.size());
        if (returns) {
            out.set(names[0]);
            out.set(MODE_RETURN);
            out.set(types[0]);
        }
        for (int i = 0; i < args.size(); i++) {
            boolean passed = i < routine.parameterCount;
            out.set(passed ? names[i + 1] : null);
            out.set(passed ? MODE_INPUT : MODE_LEFT_OUT);
            out.set(passed ? types[i + 1] : Types.NULL);
        }
        calls(s).put(r.statementId, new Call(routine, returns));
        s.reply(r, out);
    }

    private static void execute(Session s, Request r, boolean query) throws Exception {
        Call call = calls(s).get(r.statementId);
        if (call == null)
            throw new ErrorReply(INVALID_CURSOR, "Statement " + r.statementId + " is not a prepared call");
        CacheListReader in = r.in;
        List<Object> values = PreparedHandlers.readValues(in);
        int maxRows = query ? in.getInt() : 0;
        SqlHandlers.closeKept(s, r.statementId);

        PreparedStatement ps = call.routine.call(s, values.subList(call.returns ? 1 : 0, values.size()));
        try {
            ps.setMaxRows(maxRows);
            ResultSet rs = ps.execute() ? ps.getResultSet() : null;
            CacheListBuilder out = s.list();
            out.set(values.size());
            if (call.returns) {
                if (rs != null && !call.routine.rows && !call.routine.procedure && rs.next())
                    SqlHandlers.writeValue(out, rs, 1, rs.getMetaData().getColumnType(1));
                else
                    out.setNull();
            }
            for (int i = call.returns ? 1 : 0; i < values.size(); i++)
                out.setNull();
            if (query && rs != null && call.routine.rows) {
                SqlHandlers.Cursor cursor = new SqlHandlers.Cursor(ps, rs);
                SqlHandlers.writeColumns(out, rs.getMetaData());
                SqlHandlers.sendRows(s, r, cursor, out, r.statementId, null);
                return;
            }
            if (query)
                out.set(0);
            out.set(rs == null ? ps.getUpdateCount() : query ? -1 : 0);
            ps.close();
            s.reply(r, out);
        } catch (Exception ex) {
            ps.close();
            throw ex;
        }
    }
}
