package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * java.sql.CallableStatement: a stored procedure or function call.
 */
public class CacheCallableStatement extends CachePreparedStatement implements CallableStatement {

    CacheCallableStatement(CacheConnection connection, String sql) throws SQLException {
        super(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, sql, null);
    }

    CacheCallableStatement(CacheConnection connection, String sql, int resultSetConcurrency, long offset) throws SQLException {
        super(connection, ResultSet.TYPE_FORWARD_ONLY, sql, resultSetConcurrency, offset);
    }

    public Array getArray(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Array getArray(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.math.BigDecimal getBigDecimal(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.math.BigDecimal getBigDecimal(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Blob getBlob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Blob getBlob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean getBoolean(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean getBoolean(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public byte getByte(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public byte getByte(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public byte[] getBytes(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public byte[] getBytes(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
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
    public Date getDate(String p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Date getDate(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Date getDate(int p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Date getDate(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public double getDouble(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public double getDouble(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public float getFloat(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public float getFloat(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getInt(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getInt(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public long getLong(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public long getLong(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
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
    public String getNString(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getNString(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public <T> T getObject(String p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public <T> T getObject(int p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Object getObject(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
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
    public short getShort(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public short getShort(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getString(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getString(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Time getTime(String p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Time getTime(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Time getTime(int p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Time getTime(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Timestamp getTimestamp(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Timestamp getTimestamp(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.net.URL getURL(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public java.net.URL getURL(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(int p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(int p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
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
        throw new SQLFeatureNotSupportedException();
    }
}
