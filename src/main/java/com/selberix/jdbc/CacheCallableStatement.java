/*
 * Runs stored procedure and function calls over the connection's message protocol and returns
 * their out values by JDBC index or by parameter name. prepare pre-parses the SQL, maps each ?
 * marker to its place in parameterInfo and, for a call, has the server describe the parameters;
 * SQL that is not a call falls through to the prepared-statement code in every execute method.
 * Each execution sends the bound values and reads the out values that lead the reply into
 * outValues and outOffsets, then reads rows or an update count. The getters reach a marker's out
 * value through marker, out and outOffsets, and record for wasNull whether it was null; they need
 * an execution first.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.*;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * java.sql.CallableStatement: a stored procedure or function call, {? = call f(?, ?)},
 * ? = call f(?) or {call p(?)}.
 * <p/>
 * The pre-parser gives the procedure name as the statement's text and the parameters (the return
 * value first, in mode 7, when the call asks for one); JDBC parameter indexes count the ? markers
 * among them, the return value's marker being 1. Values go as a prepared statement's do
 * (CachePreparedStatement.writeValues); the return value and registered OUT parameters need no
 * value. A statement that is not a call runs as a prepared statement.
 * <pre>
 * PREPARE_STORED_PROCEDURE        (SP) procedure name (SQL text), 1 if a return value is asked
 *                                      for else 0, values (the literals, null for each marker)
 *                                      reply: the parameter count, then per parameter its name,
 *                                      mode (CacheParameter) and java.sql.Types code
 * STORED_PROCEDURE_UPDATE_EXECUTE (SU) values
 *                                      reply: out values, the update count
 * STORED_PROCEDURE_QUERY_EXECUTE  (SQ) values, max rows
 *                                      reply: out values, then as a query's reply (columns, rows;
 *                                      error 100 = all rows; 0 columns and an update count when
 *                                      the call gives no rows)
 * STORED_PROCEDURE_FETCH_DATA     (SF) nothing; reply: the next rows, as FETCH_DATA's
 * out values: the parameter count, then one item per parameter, its value after the call
 * </pre>
 */
public class CacheCallableStatement extends CachePreparedStatement implements CallableStatement, TypedGetters {

    // the pre-parser's statement type of a call without a return value (preparser.PreParser)
    static final int CALL = 5;

    // No field has an initializer: the super constructor calls prepare before they would run.

    /** false when the SQL is not a call: it then runs as a prepared statement */
    boolean isCall;
    /** the parameters (parameterInfo's order) as PREPARE_STORED_PROCEDURE described them */
    String[] parameterNames;
    /**
     * The mode code of each described parameter, as read from PREPARE_STORED_PROCEDURE's reply, in
     * the same order as parameterNames.
     */
    int[] parameterModes;
    /**
     * The java.sql.Types code of each described parameter; outType falls back to it when no type
     * was registered for the marker.
     */
    int[] parameterTypes;
    /** the position in parameterInfo of each ? marker, by JDBC index - 1 */
    int[] markers;
    /** the SQL type registered for each marker as an OUT parameter, 0 if none */
    int[] outTypes;
    /** the out values of the last execution (a copy of their items) and where each starts */
    CacheBufferRO outValues;
    /**
     * Offsets into outValues, indexed by position in parameterInfo rather than by JDBC index, so
     * out() converts the index through marker() before looking here.
     */
    int[] outOffsets;
    /**
     * Set by noted after each getter reads, and read by wasNull and getObject.
     */
    boolean outWasNull;

    /**
     * The result set type is fixed to forward-only; per the existing field note, the super
     * constructor runs prepare before this class's fields are set.
     */
    CacheCallableStatement(CacheConnection connection, String sql) throws SQLException {
        super(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, sql, null);
    }

    /**
     * Same as the other constructor, with a caller-chosen concurrency and offset; the type is
     * still forward-only.
     */
    CacheCallableStatement(CacheConnection connection, String sql, int resultSetConcurrency, long offset) throws SQLException {
        super(connection, ResultSet.TYPE_FORWARD_ONLY, sql, resultSetConcurrency, offset);
    }

    /**
     * Pre-parses sql and, for a call, sends PREPARE_STORED_PROCEDURE and reads the parameters'
     * descriptions; other SQL is prepared as by a prepared statement. prepare(sql, concurrency,
     * offset), which pooled statements get, comes here too.
     */
    void prepare(String sql) throws SQLException {
        // preparse fills statementType, parameterInfo and hasReturnValue, which the rest of this
        // method reads.
        throwIfClosed();
        preparse(sql);
        // Both call forms count: with a return value ({? = call f(?)}) and without ({call p(?)}).
        isCall = statementType == CALL || statementType == CALLWITHRESULT;
        // Two passes: the first counts the ? markers to size the array, the second records where
        // each one sits. For {? = call f(?, 'x', ?)}, parameterInfo has four entries with the
        // literal at 2, so markers becomes [0, 1, 3] and JDBC index 3 maps to position 3.
        int n = 0;
        for (Parameter p : parameterInfo)
            if (p.type == '?')
                n++;
        markers = new int[n];
        n = 0;
        for (int i = 0; i < parameterInfo.size(); i++)
            if (parameterInfo.get(i).type == '?')
                markers[n++] = i;
        // Every piece of out state is reset here because a pooled statement is re-prepared on the
        // same object; otherwise registrations and values from the last SQL would carry over.
        outTypes = new int[markers.length];
        outValues = null;
        outOffsets = null;
        outWasNull = false;
        parameterNames = null;
        parameterModes = null;
        parameterTypes = null;
        // Markers and outTypes are already set, so registerOutParameter still checks its index
        // against them when the SQL is not a call.
        if (!isCall) {
            super.prepare(sql);
            return;
        }
        // One UNSET slot per marker replaces any value bound earlier. Using UNSET rather than null
        // lets callValues tell a value never set apart from an explicit null.
        parameters = new ArrayList<Object>();
        for (int i = 0; i < markers.length; i++)
            parameters.add(UNSET);
        // Batch rows and column descriptions from a previous preparation do not belong to this
        // call.
        batchRows.clear();
        columns = null;
        // The connection's messageCount is the lock for every exchange in this class, so another
        // statement on the same connection cannot interleave its messages between this write and
        // the reply.
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), CacheConnection.PREPARE_STORED_PROCEDURE);
            output.wire.setSQLText(sqlText);
            // The flag is 1 when the call asks for a return value and 0 otherwise.
            output.wire.set(hasReturnValue);
            // values(null) gives the literals with null for each marker, since no values are bound
            // yet; the count it returns goes to send.
            int count = writeValues(values(null), -1);
            send(count);
            input.readMessage(this, 0, 0);
            CacheBufferRO wire = input.wire;
            // The described count can differ from parameterInfo's size, which is why outType and
            // index check positions against these arrays' lengths.
            int described = wire.getInt();
            parameterNames = new String[described];
            parameterModes = new int[described];
            parameterTypes = new int[described];
            for (int i = 0; i < described; i++) {
                parameterNames[i] = wire.getString();
                parameterModes[i] = wire.getInt();
                parameterTypes[i] = wire.getInt();
            }
        }
    }

    /** The values to send: the return value and the OUT parameters not set go as null. */
    private Object[] callValues() throws SQLException {
        // Only markers still UNSET change. Example: on {? = call f(?, ?)} with index 3 registered
        // as OUT and nothing set, index 1 becomes null (the return value, position 0), index 3
        // becomes null (registered), and index 2 stays UNSET and is passed to values unchanged.
        Object[] bound = parameters.toArray();
        for (int k = 0; k < bound.length; k++)
            if (bound[k] == UNSET && (outTypes[k] != 0 || (hasReturnValue != 0 && markers[k] == 0)))
                bound[k] = null;
        return values(bound);
    }

    /** Checks the statement and forgets the results of the last execution. */
    private void startCall() throws SQLException {
        throwIfClosed();
        // The last execution's results are dropped first, so a failing call leaves no out values
        // from an earlier run for the getters to read.
        closeResults();
        outValues = null;
        outOffsets = null;
    }

    /** Reads the out values at the reply's offset; the reply goes on after them. */
    private void readOutValues() throws SQLException {
        CacheBufferRO wire = input.wire;
        // n is the number of out items. The copy keeps them after the reply buffer moves on; the
        // loop walks the copy and the reply in step, so wire ends just past the last item.
        int n = wire.getInt();
        CacheBufferRO values = new CacheBufferRO(wire, n);
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = values.getOffsetThenNext();
            wire.next();
        }
        // Assigned only once every item is read, so a failure partway leaves outValues null and
        // the getters report that nothing has run.
        outValues = values;
        outOffsets = offsets;
    }

    /** Sends STORED_PROCEDURE_QUERY_EXECUTE and reads the reply: the rows, or null and updateCount. */
    private CacheResultSet callQuery() throws SQLException {
        // Values are gathered before the lock is taken; callValues only reads this statement's own
        // state.
        Object[] values = callValues();
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), CacheConnection.STORED_PROCEDURE_QUERY_EXECUTE);
            int count = writeValues(values, -1);
            // Max rows follows the values, as the SQ layout requires.
            output.wire.set(maxRows);
            send(count);
            // Error 100 is accepted rather than raised. When it comes back, the server has sent
            // all rows, and fetchDone stops further fetches.
            int error = input.readMessage(this, 0, CacheConnection.ALLOW_ERROR_100);
            fetchDone = error == CacheConnection.ALLOW_ERROR_100;
            // Out values come before the query part of the reply, so they must be read first or
            // readResults would start at the wrong item.
            readOutValues();
            // Null here means the call gave no rows, and updateCount then holds the count from the
            // reply.
            return readResults();
        }
    }

    /** The rows of a call: a result set that asks for more with STORED_PROCEDURE_FETCH_DATA. */
    CacheResultSet newResultSet() throws SQLException {
        // A non-call uses the prepared statement's own result set and fetch message.
        if (!isCall)
            return super.newResultSet();
        return new CacheResultSet(this) {
            @Override
            void fetchRows(int partial) throws SQLException {
                // Inside the anonymous result set, the statement's connection lock, buffers and
                // fetchDone are reached through statement, because fetchRows belongs to the result
                // set.
                synchronized (statement.connection.messageCount) {
                    writeCursorMessage(CacheConnection.STORED_PROCEDURE_FETCH_DATA);
                    // The message is sent with the connection's current message count, read under
                    // the same lock.
                    statement.output.send(statement.connection.messageCount.getCount());
                    int error = statement.input.readMessage(statement, partial, CacheConnection.ALLOW_ERROR_100);
                    // This updates the owning statement's flag, so the next fetchRows is not asked
                    // for once all rows are in.
                    statement.fetchDone = error == CacheConnection.ALLOW_ERROR_100;
                }
            }
        };
    }

    public synchronized boolean execute() throws SQLException {
        if (!isCall)
            return super.execute();
        // startCall runs before sending, so a call that fails leaves no stale out values or
        // results.
        startCall();
        myResultSet = callQuery();
        // True only when the call returned rows. When it returned none, getUpdateCount carries the
        // count.
        return myResultSet != null;
    }

    public synchronized ResultSet executeQuery() throws SQLException {
        if (!isCall)
            return super.executeQuery();
        startCall();
        myResultSet = callQuery();
        // The out values were already read by callQuery, so even though this throws, the call has
        // run and its out values can still be read.
        if (myResultSet == null)
            throw new SQLException("The statement did not return a result set.", "S1000");
        return myResultSet;
    }

    /** Sends STORED_PROCEDURE_UPDATE_EXECUTE and returns the update count. */
    public synchronized int executeUpdate() throws SQLException {
        if (!isCall)
            return super.executeUpdate();
        startCall();
        // Values are gathered before the lock is taken, just as in callQuery.
        Object[] values = callValues();
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), CacheConnection.STORED_PROCEDURE_UPDATE_EXECUTE);
            int count = writeValues(values, -1);
            send(count);
            input.readMessage(this, 0, 0);
            // The SU reply carries no rows, so there is nothing left to fetch.
            fetchDone = true;
            readOutValues();
            // The update count follows the out values in the reply, so readOutValues must come
            // first.
            updateCount = input.wire.getInt();
            return updateCount;
        }
    }

    /** The position in parameterInfo of a marker, after checking the statement and the index. */
    private int marker(int parameterIndex) throws SQLException {
        // Valid indexes run from 1 to the number of ? markers. Literal arguments have no index,
        // and a null markers array means prepare has not finished.
        throwIfClosed();
        if (markers == null || parameterIndex < 1 || parameterIndex > markers.length)
            throw new SQLException("Invalid parameter index " + parameterIndex, "S1093");
        return markers[parameterIndex - 1];
    }

    /** The offset of a marker's out value; the statement must have run. */
    private int out(int parameterIndex) throws SQLException {
        // Besides an unexecuted statement, this also rejects a marker whose position lies beyond
        // the items the server returned.
        int position = marker(parameterIndex);
        if (outValues == null || position >= outOffsets.length)
            throw new SQLException("No output value: the statement has not been executed.", "S1010");
        return outOffsets[position];
    }

    /** The SQL type of a marker's value: the one registered, else the server's. */
    private int outType(int parameterIndex) {
        // A registered type wins. Otherwise the server's described type is used, and the result is
        // 0 when there is neither.
        int registered = outTypes[parameterIndex - 1];
        int position = markers[parameterIndex - 1];
        if (registered != 0 || parameterTypes == null || position >= parameterTypes.length)
            return registered;
        return parameterTypes[position];
    }

    /** The JDBC index of the marker of the parameter with that name (ignoring case). */
    private int index(String name) throws SQLException {
        // Only parameters at marker positions can be found, so a literal argument's name gives
        // S1093. The first case-insensitive match wins, and a null name or a statement not yet
        // described also ends in the exception.
        throwIfClosed();
        if (name != null && parameterNames != null)
            for (int k = 0; k < markers.length; k++)
                if (markers[k] < parameterNames.length && name.equalsIgnoreCase(parameterNames[markers[k]]))
                    return k + 1;
        throw new SQLException("Parameter not found: " + name, "S1093");
    }

    /** Notes whether the value just read was null, and returns it. */
    private <T> T noted(T value) {
        // Must run after the getter's read, since isNull reports on the item just read.
        outWasNull = outValues.isNull();
        return value;
    }

    /**
     * Every getter that throws SQLFeatureNotSupportedException does so before checking the index
     * or whether the statement ran.
     */
    public Array getArray(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Array getArray(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return getBigDecimal(index(parameterName));
    }
    public java.math.BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // The scale is passed to the buffer's reader along with the offset.
        return noted(outValues.getBigDecimal(out(parameterIndex), scale));
    }
    public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return noted(outValues.getBigDecimal(out(parameterIndex)));
    }
    public Blob getBlob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Blob getBlob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean getBoolean(String parameterName) throws SQLException {
        return getBoolean(index(parameterName));
    }
    public boolean getBoolean(int parameterIndex) throws SQLException {
        return noted(outValues.getBoolean(out(parameterIndex)));
    }
    public byte getByte(String parameterName) throws SQLException {
        return getByte(index(parameterName));
    }
    public byte getByte(int parameterIndex) throws SQLException {
        // The value is read as a long and cast, which keeps only the low eight bits: 300 gives 44.
        return noted((byte) outValues.getLong(out(parameterIndex)));
    }
    public byte[] getBytes(String parameterName) throws SQLException {
        return getBytes(index(parameterName));
    }
    public byte[] getBytes(int parameterIndex) throws SQLException {
        byte[] value = noted(outValues.getByteArray(out(parameterIndex)));
        // an empty string or byte array travels as one zero byte
        if (value != null && value.length == 1 && value[0] == 0 && outValues.m_item.type == 1)
            return new byte[0];
        return value;
    }
    public Reader getCharacterStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Reader getCharacterStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Clob getClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Clob getClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        return getDate(index(parameterName), cal);
    }
    public Date getDate(String parameterName) throws SQLException {
        return getDate(index(parameterName));
    }
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        // A null calendar falls back to the getter without one; the time and timestamp getters do
        // the same.
        if (cal == null)
            return getDate(parameterIndex);
        return noted(outValues.getDate(out(parameterIndex), cal));
    }
    public Date getDate(int parameterIndex) throws SQLException {
        return noted(outValues.getDate(out(parameterIndex)));
    }
    public double getDouble(String parameterName) throws SQLException {
        return getDouble(index(parameterName));
    }
    public double getDouble(int parameterIndex) throws SQLException {
        return noted(outValues.getDouble(out(parameterIndex)));
    }
    public float getFloat(String parameterName) throws SQLException {
        return getFloat(index(parameterName));
    }
    public float getFloat(int parameterIndex) throws SQLException {
        return noted(outValues.getFloat(out(parameterIndex)));
    }
    public int getInt(String parameterName) throws SQLException {
        return getInt(index(parameterName));
    }
    public int getInt(int parameterIndex) throws SQLException {
        return noted(outValues.getInt(out(parameterIndex)));
    }
    public long getLong(String parameterName) throws SQLException {
        return getLong(index(parameterName));
    }
    public long getLong(int parameterIndex) throws SQLException {
        return noted(outValues.getLong(out(parameterIndex)));
    }
    public Reader getNCharacterStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Reader getNCharacterStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public NClob getNClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public NClob getNClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getNString(String parameterName) throws SQLException {
        // N-string values come from the same reader as plain strings.
        return getString(index(parameterName));
    }
    public String getNString(int parameterIndex) throws SQLException {
        return getString(parameterIndex);
    }
    public <T> T getObject(String p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(String parameterName) throws SQLException {
        return getObject(index(parameterName));
    }
    public <T> T getObject(int p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(int parameterIndex) throws SQLException {
        // Called only for its checks (closed, valid index, executed), so they fail before any type
        // lookup.
        out(parameterIndex);
        int type = outType(parameterIndex);
        // The Java class for the chosen SQL type picks which typed read TypedGetters makes for
        // this index.
        Object value = TypedGetters.get(this, parameterIndex, CacheResultSetMetaData.javaClass(type));
        // Primitive getters give 0 or false for a null value, so outWasNull is what turns those
        // into null here.
        return outWasNull ? null : value;
    }
    public Ref getRef(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Ref getRef(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public RowId getRowId(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public RowId getRowId(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public SQLXML getSQLXML(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public SQLXML getSQLXML(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public short getShort(String parameterName) throws SQLException {
        return getShort(index(parameterName));
    }
    public short getShort(int parameterIndex) throws SQLException {
        return noted(outValues.getShort(out(parameterIndex)));
    }
    public String getString(String parameterName) throws SQLException {
        return getString(index(parameterName));
    }
    public String getString(int parameterIndex) throws SQLException {
        return noted(outValues.getString(out(parameterIndex)));
    }
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return getTime(index(parameterName), cal);
    }
    public Time getTime(String parameterName) throws SQLException {
        return getTime(index(parameterName));
    }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        if (cal == null)
            return getTime(parameterIndex);
        return noted(outValues.getTime(out(parameterIndex), cal));
    }
    public Time getTime(int parameterIndex) throws SQLException {
        return noted(outValues.getTime(out(parameterIndex)));
    }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return getTimestamp(index(parameterName), cal);
    }
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return getTimestamp(index(parameterName));
    }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        if (cal == null)
            return getTimestamp(parameterIndex);
        return noted(outValues.getTimestamp(out(parameterIndex), cal));
    }
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return noted(outValues.getTimestamp(out(parameterIndex)));
    }
    public java.net.URL getURL(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.net.URL getURL(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        // Name-based registration resolves the name to a marker index; like the other overloads,
        // this drops the type name and scale and keeps only sqlType.
        registerOutParameter(index(parameterName), sqlType);
    }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        registerOutParameter(index(parameterName), sqlType);
    }
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        registerOutParameter(index(parameterName), sqlType);
    }
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }
    /**
     * marker() is called only to validate the index. Because 0 in outTypes means unregistered,
     * registering java.sql.Types.NULL, whose code is 0, leaves the marker as if never registered.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        marker(parameterIndex);
        outTypes[parameterIndex - 1] = sqlType;
    }
    /**
     * Parameters are set only by index, through the prepared statement's setters; every
     * set-by-name method here throws SQLFeatureNotSupportedException.
     */
    public void setAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setAsciiStream(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBlob(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBlob(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBlob(String p0, Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBoolean(String p0, boolean p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setByte(String p0, byte p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setBytes(String p0, byte[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(String p0, Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setClob(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setClob(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setClob(String p0, Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setDate(String p0, Date p1, Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setDate(String p0, Date p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setDouble(String p0, double p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setFloat(String p0, float p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setInt(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setLong(String p0, long p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNCharacterStream(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNClob(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNClob(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNClob(String p0, NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNull(String p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setNull(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setObject(String p0, Object p1, int p2, int p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setObject(String p0, Object p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setObject(String p0, Object p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setRowId(String p0, RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setSQLXML(String p0, SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setShort(String p0, short p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setTime(String p0, Time p1, Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setTime(String p0, Time p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setTimestamp(String p0, Timestamp p1, Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setTimestamp(String p0, Timestamp p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setURL(String p0, java.net.URL p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean wasNull() throws SQLException {
        // Reports only on the last getter called on this statement, not on any result set.
        throwIfClosed();
        return outWasNull;
    }
}
