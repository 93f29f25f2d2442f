package com.selberix.jdbc;

import com.selberix.jdbc.preparser.Parser;
import com.selberix.jdbc.preparser2.StatementTypes;

import java.math.BigDecimal;
import java.sql.*;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * java.sql.Statement over the connection's wire: its own in and out buffers and server cursor.
 * <p/>
 * The SQL goes through the pre-parser, which lifts the literals out of the text and leaves
 * :%qpar(n) markers in their place; the text and the literals go to the server as
 * DIRECT_QUERY or DIRECT_UPDATE under the statement's server cursor number. The reply to a query
 * holds the column descriptions and the first rows; the result set asks for the rest with
 * FETCH_DATA. Subclasses reuse the pieces: preparse, writeParameters, readQueryReply,
 * readUpdateReply, newResultSet and closeResults.
 */
public class CacheStatement extends CacheWrapper implements Statement {

    /** A parameter the pre-parser found, as cached with the statement's SQL. */
    static final class Parameter {
        char type;
        Object value;
    }

    /** A column description from the server's reply to a query. */
    static final class Column extends Descriptor {
        String label;
        String typeName;
        int precision;
        int scale;
        int nullable;
        String tableName;
        String schemaName;
    }

    // statement types of the pre-parser (preparser.PreParser)
    static final int SELECT = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;
    static final int INSERT = 4;
    static final int CALLWITHRESULT = 6;
    static final int DDL_ALTER_DROP = 9;
    static final int DDL_OTHER = 10;

    // literal formats in the pre-parser's parameter info (preparser.Token)
    private static final int FORMAT_INT = 10;
    private static final int FORMAT_NUM = 11;

    CacheConnection connection;
    InStream input;
    OutStream output;
    int resultSetType;
    int resultSetConcurrency;
    int statementType;
    int hasReturnValue;
    String sqlText;
    CacheListBuilder additionalParameterInfo;
    List<ExecParameter> execParams;
    boolean poolable = true;
    int serverCursorNumber;
    List<Column> columns;
    boolean multipleResultSets;
    boolean closed;
    int outstandingReads;
    boolean fetchDone;
    int fetchSize;
    CacheResultSet myResultSet;
    WeakReference<CacheResultSet> weakResultSetReference;
    List<Parameter> parameterInfo = new ArrayList<Parameter>();

    int updateCount = -1;
    int maxRows;
    int maxFieldSize;
    int queryTimeout;
    boolean closeOnCompletion;
    boolean escapeProcessing = true;
    SQLWarning warnings;
    List<String> batch = new ArrayList<String>();

    CacheStatement(CacheConnection connection, int resultSetType, int resultSetConcurrency, String sql) throws SQLException {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        sqlText = sql;
        input = new InStream(connection);
        output = new OutStream(connection);
    }

    /** Whether two parameter info lists hold the same bytes (both null counts as the same). */
    static boolean compareParInfoString(CacheListBuilder a, CacheListBuilder b) {
        if (a == null || b == null)
            return a == b;
        int length = a.getLength();
        if (length != b.getLength())
            return false;
        byte[] x = a.getBuffer();
        byte[] y = b.getBuffer();
        for (int i = 0; i < length; i++)
            if (x[i] != y[i])
                return false;
        return true;
    }

    List<Parameter> saveParameterInfo() {
        return new ArrayList<Parameter>(parameterInfo);
    }

    /**
     * Reads the column descriptions at the start of a query reply: the column count, then per
     * column its name, label, java.sql.Types code, type name, precision, scale, nullable
     * (ResultSetMetaData codes), table name and schema name. The rows follow.
     */
    void columnInfo(CacheBufferRO wire) throws SQLException {
        int count = wire.getInt();
        List<Column> list = new ArrayList<Column>(count);
        for (int i = 0; i < count; i++) {
            Column c = new Column();
            c.name = wire.getString();
            c.label = wire.getString();
            c.type = wire.getInt();
            c.typeName = wire.getString();
            c.precision = wire.getInt();
            c.scale = wire.getInt();
            c.nullable = wire.getInt();
            c.tableName = wire.getString();
            c.schemaName = wire.getString();
            list.add(c);
        }
        columns = list;
    }

    void throwIfClosed() throws SQLException {
        if (closed)
            throw new SQLException("Statement is closed.", "S1010");
        if (connection.isClosed())
            throw new SQLException("Connection not open", "08003");
    }

    /** The statement's server cursor number, taken from the connection on first use. */
    int cursorNumber() {
        if (serverCursorNumber == 0)
            serverCursorNumber = connection.getServerCursorNumber();
        return serverCursorNumber;
    }

    /**
     * Runs sql through the pre-parser (or takes it from the connection's pre-parse cache) and
     * sets sqlText, statementType, hasReturnValue, parameterInfo, additionalParameterInfo and
     * execParams from it. For CONCUR_UPDATABLE the pre-parser adds the row id column (%ID).
     */
    void preparse(String sql) throws SQLException {
        if (sql == null)
            throw new SQLException("No SQL statement given.", "S1009");
        CacheConnection.CachedSQL cached = connection.prePreparseCache.get(sql);
        if (cached != null && cached.resultSetConcurrency == resultSetConcurrency) {
            sqlText = cached.sqlText;
            statementType = cached.statementType;
            hasReturnValue = cached.hasReturnValue;
            parameterInfo = new ArrayList<Parameter>(cached.parameters);
            additionalParameterInfo = cached.additionalParameterInfo;
            execParams = null;
            return;
        }
        Parser parser = new Parser(sql, connection.delimitedIds != 0, resultSetConcurrency == ResultSet.CONCUR_UPDATABLE ? 1 : 0);
        parser.preparse();
        statementType = parser.getStatementType();
        hasReturnValue = statementType == CALLWITHRESULT ? 1 : 0;
        sqlText = parser.getPreparsedSQL();
        additionalParameterInfo = parser.getParamInfo();
        execParams = parser.getExecParams();
        parameterInfo = new ArrayList<Parameter>();
        List<StatementTypes.Parameter> found = parser.getParameters();
        if (found != null) {
            for (StatementTypes.Parameter p : found) {
                Parameter par = new Parameter();
                par.type = p.type;
                par.value = p.value;
                parameterInfo.add(par);
            }
        }
        connection.addPrePreparseCache(sql, this);
    }

    /**
     * Writes the parameter count and the values of parameterInfo (the literals the pre-parser
     * lifted out). A literal goes as an integer or a decimal when the pre-parser saw an unquoted
     * number, else as it was found. A long message goes out in continuation parts.
     *
     * @param messageCount the count of the message being written, or -1 if none was taken yet
     * @return the message count taken for continuation parts, or the one given
     */
    int writeParameters(int messageCount) throws SQLException {
        int[] formats = literalFormats();
        output.wire.set(parameterInfo.size());
        for (int i = 0; i < parameterInfo.size(); i++) {
            Parameter p = parameterInfo.get(i);
            if (p.type == '?' && !(p.value instanceof byte[]))
                throw new SQLException("Parameter marker " + (i + 1) + " in a Statement: use a PreparedStatement.", "07001", 7001);
            Object value = literalValue(p.value, i < formats.length ? formats[i] : 0);
            messageCount = output.wire.setParameter(output.outputStream, connection, messageCount, value);
        }
        return messageCount;
    }

    /** The pre-parser's format of each marker, from its parameter info (count, then flag and format per marker). */
    int[] literalFormats() throws SQLException {
        if (additionalParameterInfo == null || additionalParameterInfo.getLength() == 0)
            return new int[0];
        CacheListReader info = new CacheListReader(additionalParameterInfo);
        int count = info.getInt();
        int[] formats = new int[count];
        for (int i = 0; i < count && !info.isEnd(); i++) {
            info.getInt(); // 99 for a lifted literal, 63 for a marker
            formats[i] = info.getInt();
        }
        return formats;
    }

    static Object literalValue(Object value, int format) {
        if (!(value instanceof String) || (format != FORMAT_INT && format != FORMAT_NUM))
            return value;
        String text = (String) value;
        try {
            if (format == FORMAT_INT) {
                long l = Long.parseLong(text);
                if (l == (int) l)
                    return Integer.valueOf((int) l);
                return Long.valueOf(l);
            }
            return new BigDecimal(text);
        } catch (NumberFormatException ex) {
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException notANumber) {
                return value;
            }
        }
    }

    /**
     * Sends sqlText and the parameters as DIRECT_QUERY and reads the reply. Returns the result
     * set, or null when the statement gave no result set (updateCount holds its count then).
     * For TYPE_SCROLL_INSENSITIVE and CONCUR_UPDATABLE statements they go as DIRECT_STATIC_CURSOR:
     * the server keeps the rows as a static cursor and replies with the column descriptions
     * only; the result set fetches rows with FETCH_STATIC_CURSOR.
     */
    CacheResultSet directQuery() throws SQLException {
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), usesStaticCursor() ? CacheConnection.DIRECT_STATIC_CURSOR : CacheConnection.DIRECT_QUERY);
            output.wire.setSQLText(sqlText);
            int count = writeParameters(-1);
            output.wire.set(maxRows);
            send(count);
            return readQueryReply();
        }
    }

    /** Whether the rows come through a static cursor: TYPE_SCROLL_INSENSITIVE or CONCUR_UPDATABLE. */
    boolean usesStaticCursor() {
        return resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY;
    }

    /** Sends the message; count is the message count taken for continuation parts, -1 if none. */
    void send(int count) throws SQLException {
        output.send(count != -1 ? count : connection.messageCount.getCount());
    }

    /**
     * Reads the reply to a query message: the column descriptions, then the first rows; error
     * 100 in the header means these are all the rows. A column count of 0 means the statement
     * gave no result set, and its update count follows instead.
     */
    CacheResultSet readQueryReply() throws SQLException {
        int error = input.readMessage(this, 0, CacheConnection.ALLOW_ERROR_100);
        fetchDone = error == CacheConnection.ALLOW_ERROR_100;
        return readResults();
    }

    /** Reads the rest of a query reply: the column descriptions, then the rows or the update count. */
    CacheResultSet readResults() throws SQLException {
        columnInfo(input.wire);
        if (columns.isEmpty()) {
            fetchDone = true;
            updateCount = input.wire.getInt();
            return null;
        }
        updateCount = -1;
        return newResultSet();
    }

    /**
     * The result set over a query reply just read: forward-only and read-only, or over a static
     * cursor opened by directQuery, scrollable (CacheStaticResultSet) or updatable
     * (CacheUpdatableResultSet).
     */
    CacheResultSet newResultSet() throws SQLException {
        if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
            return new CacheUpdatableResultSet(this);
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
            return new CacheStaticResultSet(this);
        return new CacheResultSet(this);
    }

    boolean usesDialect() {
        return connection.getSQLDialect() != CacheConnection.SQL_DIALECT_DEFAULT;
    }

    /**
     * For a connection with a non-default SQL dialect: sends the dialect, sql as given (the
     * pre-parser does not know the dialect), no parameters and maxRows as DIRECT_EXECUTE_DIALECT;
     * reads the reply as a query's, sets myResultSet or updateCount and returns whether there is
     * a result set.
     */
    boolean dialectExecute(String sql) throws SQLException {
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), CacheConnection.DIRECT_EXECUTE_DIALECT);
            output.wire.set(connection.getSQLDialect());
            output.wire.setSQLText(sql);
            output.wire.set(0);
            output.wire.set(maxRows);
            output.send(connection.messageCount.getCount());
            myResultSet = readQueryReply();
            return myResultSet != null;
        }
    }

    /** Sends sqlText and the parameters as DIRECT_UPDATE and returns the update count. */
    int directUpdate() throws SQLException {
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), CacheConnection.DIRECT_UPDATE);
            output.wire.setSQLText(sqlText);
            int count = writeParameters(-1);
            send(count);
            return readUpdateReply();
        }
    }

    /** Reads the reply to an update message: the update count. */
    int readUpdateReply() throws SQLException {
        input.readMessage(this, 0, 0);
        fetchDone = true;
        updateCount = input.wire.getInt();
        return updateCount;
    }

    /**
     * Closes the result set of the previous execution and forgets its update count, as each
     * execution does first.
     */
    void closeResults() throws SQLException {
        CacheResultSet rs = myResultSet;
        myResultSet = null;
        weakResultSetReference = null;
        if (rs != null)
            rs.release();
        updateCount = -1;
    }

    /** Checks the statement, closes the previous results and pre-parses sql. */
    void prepareToExecute(String sql) throws SQLException {
        throwIfClosed();
        closeResults();
        preparse(sql);
    }

    public synchronized boolean execute(String sql) throws SQLException {
        prepareToExecute(sql);
        if (usesDialect())
            return dialectExecute(sql);
        if (isUpdate()) {
            directUpdate();
            return false;
        }
        myResultSet = directQuery();
        return myResultSet != null;
    }

    /** Whether the statement type is one that gives an update count, not rows. */
    boolean isUpdate() {
        switch (statementType) {
            case UPDATE:
            case DELETE:
            case INSERT:
            case DDL_ALTER_DROP:
            case DDL_OTHER:
                return true;
            default:
                return false;
        }
    }

    public synchronized ResultSet executeQuery(String sql) throws SQLException {
        prepareToExecute(sql);
        boolean hasResultSet = usesDialect() ? dialectExecute(sql) : (myResultSet = directQuery()) != null;
        if (!hasResultSet)
            throw new SQLException("The statement did not return a result set.", "S1000");
        return myResultSet;
    }

    public synchronized int executeUpdate(String sql) throws SQLException {
        prepareToExecute(sql);
        if (!usesDialect())
            return directUpdate();
        if (dialectExecute(sql))
            throw new SQLException("The statement returned a result set.", "S1000");
        return updateCount;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS)
            throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
        return executeUpdate(sql);
    }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
    }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
    }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS)
            throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
        return execute(sql);
    }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
    }
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
    }
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are returned by a PreparedStatement.", "IM001");
    }

    public synchronized ResultSet getResultSet() throws SQLException {
        throwIfClosed();
        return myResultSet;
    }
    public synchronized int getUpdateCount() throws SQLException {
        throwIfClosed();
        return updateCount;
    }
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }
    /** A statement has one result here, so there are never more; the current one is closed. */
    public synchronized boolean getMoreResults(int current) throws SQLException {
        throwIfClosed();
        closeResults();
        return false;
    }

    public synchronized void addBatch(String sql) throws SQLException {
        throwIfClosed();
        if (sql == null)
            throw new SQLException("No SQL statement given.", "S1009");
        batch.add(sql);
    }
    public synchronized void clearBatch() throws SQLException {
        throwIfClosed();
        batch.clear();
    }

    /**
     * Sends the batch as one EXECUTE_STATEMENT_BATCH: the statement count, then each statement's
     * text and parameters. The reply holds the number of statements run and their update counts;
     * when one fails, the header carries its error and the counts cover the ones before it.
     */
    public synchronized int[] executeBatch() throws SQLException {
        throwIfClosed();
        closeResults();
        List<String> sqls = new ArrayList<String>(batch);
        batch.clear();
        if (sqls.isEmpty())
            return new int[0];
        synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber(), CacheConnection.EXECUTE_STATEMENT_BATCH);
            output.wire.set(sqls.size());
            int count = -1;
            for (String sql : sqls) {
                preparse(sql);
                output.wire.setSQLText(sqlText);
                count = writeParameters(count);
            }
            send(count);
            return readBatchReply(sqls.size());
        }
    }

    /**
     * Reads the reply to a batch of {@code rows} statements or rows: the number run, then their update
     * counts; a failed one's error throws BatchUpdateException with a count for each of the
     * rows, EXECUTE_FAILED from the failed one on.
     */
    int[] readBatchReply(int rows) throws SQLException {
        int error = input.readMessage(this, 0, -1);
        fetchDone = true;
        int done = input.wire.getInt();
        int[] counts = new int[error == 0 ? done : rows];
        Arrays.fill(counts, done, counts.length, Statement.EXECUTE_FAILED);
        for (int i = 0; i < done; i++)
            counts[i] = input.wire.getInt();
        if (error == 0)
            return counts;
        try {
            connection.getServerError(error);
        } catch (SQLException ex) {
            throw new BatchUpdateException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), counts, ex);
        }
        throw new BatchUpdateException(counts);
    }

    /**
     * Closes the result set, tells the server to drop the statement's cursor and hands the
     * statement back to the connection's pool, reset as if new.
     */
    public synchronized void close() throws SQLException {
        if (closed)
            return;
        CacheResultSet rs = myResultSet;
        if (rs != null)
            rs.closeLocal();
        if (serverCursorNumber != 0 && !connection.isClosed()) {
            synchronized (connection.messageCount) {
                output.wire.writeHeader(serverCursorNumber, CacheConnection.CLOSE_STATEMENT);
                output.send(connection.messageCount.getCount());
            }
        }
        closed = true;
        boolean pool = poolable;
        reset();
        if (pool)
            connection.poolStatement(this);
    }

    /** Forgets the state of past executions and settings, so that a pooled statement is like new. */
    void reset() {
        myResultSet = null;
        weakResultSetReference = null;
        updateCount = -1;
        batch.clear();
        columns = null;
        fetchDone = false;
        sqlText = null;
        statementType = 0;
        hasReturnValue = 0;
        parameterInfo = new ArrayList<Parameter>();
        additionalParameterInfo = null;
        execParams = null;
        maxRows = 0;
        maxFieldSize = 0;
        fetchSize = 0;
        queryTimeout = 0;
        closeOnCompletion = false;
        escapeProcessing = true;
        poolable = true;
        warnings = null;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }
    public Connection getConnection() throws SQLException {
        throwIfClosed();
        return connection;
    }
    public void cancel() throws SQLException {
        throwIfClosed();
        connection.cancelStatement(this);
    }
    public SQLWarning getWarnings() throws SQLException {
        throwIfClosed();
        return warnings;
    }
    public void clearWarnings() throws SQLException {
        throwIfClosed();
        warnings = null;
    }
    public void closeOnCompletion() throws SQLException {
        throwIfClosed();
        closeOnCompletion = true;
    }
    public boolean isCloseOnCompletion() throws SQLException {
        throwIfClosed();
        return closeOnCompletion;
    }
    public void setPoolable(boolean poolable) throws SQLException {
        throwIfClosed();
        this.poolable = poolable;
    }
    public boolean isPoolable() throws SQLException {
        throwIfClosed();
        return poolable;
    }
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throwIfClosed();
        escapeProcessing = enable;
    }
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getFetchDirection() throws SQLException {
        throwIfClosed();
        return ResultSet.FETCH_FORWARD;
    }
    public void setFetchDirection(int direction) throws SQLException {
        throwIfClosed();
        if (direction != ResultSet.FETCH_FORWARD)
            throw new SQLException("Only FETCH_FORWARD is supported.", "S1C00");
    }
    public int getFetchSize() throws SQLException {
        throwIfClosed();
        return fetchSize;
    }
    public void setFetchSize(int rows) throws SQLException {
        throwIfClosed();
        if (rows < 0)
            throw new SQLException("Fetch size cannot be negative.", "S1009");
        fetchSize = rows;
    }
    public int getMaxFieldSize() throws SQLException {
        throwIfClosed();
        return maxFieldSize;
    }
    public void setMaxFieldSize(int max) throws SQLException {
        throwIfClosed();
        if (max < 0)
            throw new SQLException("Max field size cannot be negative.", "S1009");
        maxFieldSize = max;
    }
    public int getMaxRows() throws SQLException {
        throwIfClosed();
        return maxRows;
    }
    public void setMaxRows(int max) throws SQLException {
        throwIfClosed();
        if (max < 0)
            throw new SQLException("Max rows cannot be negative.", "S1009");
        maxRows = max;
    }
    public int getQueryTimeout() throws SQLException {
        throwIfClosed();
        return queryTimeout;
    }
    public void setQueryTimeout(int seconds) throws SQLException {
        throwIfClosed();
        if (seconds < 0)
            throw new SQLException("Query timeout cannot be negative.", "S1009");
        queryTimeout = seconds;
    }
    public int getResultSetConcurrency() throws SQLException {
        throwIfClosed();
        return resultSetConcurrency;
    }
    public int getResultSetHoldability() throws SQLException {
        throwIfClosed();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }
    public int getResultSetType() throws SQLException {
        throwIfClosed();
        return resultSetType;
    }
}
