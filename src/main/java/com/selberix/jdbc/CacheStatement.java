package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * java.sql.Statement over the connection's wire: its own in and out buffers and server cursor.
 */
public class CacheStatement extends CacheWrapper implements Statement {

    /** A parameter the pre-parser found, as cached with the statement's SQL. */
    static final class Parameter {
        char type;
        Object value;
        int mode;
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

    CacheStatement(CacheConnection connection, int resultSetType, int resultSetConcurrency, String sql) throws SQLException {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        sqlText = sql;
        input = new InStream(connection);
        output = new OutStream(connection);
    }

    static boolean compareParInfoString(CacheListBuilder a, CacheListBuilder b) {
        throw new UnsupportedOperationException();
    }

    List<Parameter> saveParameterInfo() {
        return new ArrayList<Parameter>(parameterInfo);
    }

    void columnInfo(CacheBufferRO wire) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void addBatch(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void close() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet executeQuery(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int executeUpdate(String p0, int[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int executeUpdate(String p0, String[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int executeUpdate(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int executeUpdate(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean execute(String p0, int[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean execute(String p0, String[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean execute(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean execute(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Connection getConnection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxRows() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean getMoreResults() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean getMoreResults(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getQueryTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getResultSetType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getUpdateCount() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean isClosed() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setCursorName(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setEscapeProcessing(boolean p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setFetchDirection(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setFetchSize(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setMaxFieldSize(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setMaxRows(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setPoolable(boolean p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void setQueryTimeout(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
