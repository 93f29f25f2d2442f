package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;
import org.h2.tools.SimpleResultSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The JDBC_* metadata messages, each answered by the java.sql.DatabaseMetaData method of the same
 * name (its longest overload) on the session's H2 connection (the functions messages from its
 * procedures, see functions).
 * <pre>
 * in:  the method's arguments in order: a String as a string or null, an int, a boolean, and a
 *      String[] or int[] as its length and elements (null for a null array)
 * out: as a query reply (see SqlHandlers): the columns, then the rows; FETCH_DATA brings the
 *      rest under the same statement id
 * </pre>
 */
final class MetaDataHandlers {

    private static final Map<String, String> METHODS = Map.ofEntries(
            Map.entry("TA", "getTables"), Map.entry("CO", "getColumns"), Map.entry("PK", "getPrimaryKeys"),
            Map.entry("IK", "getImportedKeys"), Map.entry("EK", "getExportedKeys"), Map.entry("CR", "getCrossReference"),
            Map.entry("II", "getIndexInfo"), Map.entry("TI", "getTypeInfo"), Map.entry("SC", "getSchemas"),
            Map.entry("CA", "getCatalogs"), Map.entry("TT", "getTableTypes"), Map.entry("PR", "getProcedures"),
            Map.entry("PC", "getProcedureColumns"), Map.entry("FN", "getFunctions"), Map.entry("FC", "getFunctionColumns"),
            Map.entry("BR", "getBestRowIdentifier"), Map.entry("VC", "getVersionColumns"), Map.entry("CP", "getColumnPrivileges"),
            Map.entry("TP", "getTablePrivileges"), Map.entry("UT", "getUDTs"), Map.entry("SY", "getSuperTypes"),
            Map.entry("SL", "getSuperTables"), Map.entry("AT", "getAttributes"), Map.entry("CF", "getClientInfoProperties"),
            Map.entry("CH", "getPseudoColumns"));

    private MetaDataHandlers() {
    }

    static void register(Registry r) {
        METHODS.forEach((type, name) -> {
            Method m = Arrays.stream(DatabaseMetaData.class.getMethods()).filter(x -> x.getName().equals(name))
                    .max(Comparator.comparingInt(Method::getParameterCount)).orElseThrow();
            r.on(type, (s, q) -> answer(s, q, m));
        });
    }

    private static void answer(Session s, Request r, Method m) throws Exception {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = read(r.in, types[i]);
        ResultSet rs;
        try {
            rs = m.getName().startsWith("getFunction") ? functions(s, args) : (ResultSet) m.invoke(s.db().getMetaData(), args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
        // H2's metadata rows have no statement; the cursor closes them through this one
        Statement closer = (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(),
                new Class<?>[] {Statement.class}, (p, method, a) -> {
                    rs.close();
                    return null;
                });
        CacheListBuilder out = s.list();
        SqlHandlers.writeColumns(out, rs.getMetaData());
        SqlHandlers.sendRows(s, r, new SqlHandlers.Cursor(closer, rs), out, r.statementId, null);
    }

    /**
     * getFunctions (3 args) or getFunctionColumns (4 args): H2 lists its routines only as
     * procedures, so these are its getProcedures or getProcedureColumns rows of the routines that
     * return a value (INFORMATION_SCHEMA.ROUTINES of type FUNCTION), in the functions' layout.
     */
    private static ResultSet functions(Session s, Object[] a) throws Exception {
        Map<String, Integer> kinds = new HashMap<>(); // FUNCTION_TYPE by schema.specific name
        try (Statement st = s.db().createStatement(); ResultSet rs = st.executeQuery("SELECT SPECIFIC_SCHEMA, SPECIFIC_NAME,"
                + " DATA_TYPE FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION'")) {
            while (rs.next())
                kinds.put(rs.getString(1) + "." + rs.getString(2),
                        rs.getString(3) == null ? DatabaseMetaData.functionReturnsTable : DatabaseMetaData.functionNoTable);
        }
        boolean columns = a.length == 4;
        // the procedure columns kept, the one whose value changes, and the function column type by procedure column type
        int[] kept = columns ? new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20} : new int[] {1, 2, 3, 7, 8, 9};
        int typeColumn = columns ? 5 : 8;
        int[] columnTypes = {DatabaseMetaData.functionColumnUnknown, DatabaseMetaData.functionColumnIn,
                DatabaseMetaData.functionColumnInOut, DatabaseMetaData.functionColumnResult,
                DatabaseMetaData.functionColumnOut, DatabaseMetaData.functionReturn};
        DatabaseMetaData md = s.db().getMetaData();
        SimpleResultSet out = new SimpleResultSet();
        try (ResultSet rs = columns ? md.getProcedureColumns((String) a[0], (String) a[1], (String) a[2], (String) a[3])
                : md.getProcedures((String) a[0], (String) a[1], (String) a[2])) {
            ResultSetMetaData rmd = rs.getMetaData();
            for (int i : kept)
                out.addColumn(rmd.getColumnLabel(i).replace("PROCEDURE", "FUNCTION"), rmd.getColumnType(i), rmd.getPrecision(i), rmd.getScale(i));
            while (rs.next()) {
                Integer kind = kinds.get(rs.getString(2) + "." + rs.getString("SPECIFIC_NAME"));
                if (kind == null)
                    continue;
                Object[] row = new Object[kept.length];
                for (int i = 0; i < kept.length; i++)
                    row[i] = kept[i] != typeColumn ? rs.getObject(kept[i]) : columns ? columnTypes[rs.getInt(kept[i])] : kind;
                out.addRow(row);
            }
        }
        return out;
    }

    private static Object read(CacheListReader in, Class<?> type) throws Exception {
        if (type == String.class)
            return in.getString();
        if (type == boolean.class)
            return in.getBoolean();
        if (type == int.class)
            return in.getInt();
        int n = in.getInt();
        if (in.isNull())
            return null;
        if (type == String[].class) {
            String[] a = new String[n];
            for (int i = 0; i < n; i++)
                a[i] = in.getString();
            return a;
        }
        int[] a = new int[n];
        for (int i = 0; i < n; i++)
            a[i] = in.getInt();
        return a;
    }
}
