package com.selberix.standin;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * The JDBC_* metadata messages, each answered by the java.sql.DatabaseMetaData method of the same
 * name (its longest overload) on the session's H2 connection.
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
            rs = (ResultSet) m.invoke(s.db().getMetaData(), args);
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
