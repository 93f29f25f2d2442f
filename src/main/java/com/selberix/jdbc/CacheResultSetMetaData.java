/*
 * Answers JDBC column-metadata queries from a list of column descriptions, where column i
 * (counting from 1) is list element i-1. Every per-column method first goes through the private
 * range check, so even methods that return a fixed answer reject a bad index with SQLException
 * state S1002. Null names and type names come back as empty strings. Signedness, case sensitivity,
 * display size and the Java class name are worked out from the java.sql.Types code by switch
 * tables, and the type-to-class table is package-visible.
 */
package com.selberix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * java.sql.ResultSetMetaData from the column descriptions the server sent with a query reply.
 */
public class CacheResultSetMetaData extends CacheWrapper implements ResultSetMetaData {

    /**
     * Held as passed to the constructor; its size is the column count.
     */
    private final List<CacheStatement.Column> columns;

    CacheResultSetMetaData(List<CacheStatement.Column> columns) {
        this.columns = columns;
    }

    private CacheStatement.Column column(int column) throws SQLException {
        // With three columns, index 0 or 4 throws and index 3 reads element 2.
        if (column < 1 || column > columns.size())
            throw new SQLException("Invalid column index " + column, "S1002");
        return columns.get(column - 1);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public int getColumnCount() throws SQLException {
        return columns.size();
    }
    public String getColumnName(int column) throws SQLException {
        return orEmpty(column(column).name);
    }
    public String getColumnLabel(int column) throws SQLException {
        CacheStatement.Column c = column(column);
        // A null label falls back to the name, and a null name falls back to an empty string.
        return c.label != null ? c.label : orEmpty(c.name);
    }
    public int getColumnType(int column) throws SQLException {
        return column(column).type;
    }
    public String getColumnTypeName(int column) throws SQLException {
        return orEmpty(column(column).typeName);
    }
    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }
    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }
    public int isNullable(int column) throws SQLException {
        return column(column).nullable;
    }
    public String getTableName(int column) throws SQLException {
        return orEmpty(column(column).tableName);
    }
    public String getSchemaName(int column) throws SQLException {
        return orEmpty(column(column).schemaName);
    }
    public String getCatalogName(int column) throws SQLException {
        // Called only for its range check, so an out-of-range index still throws although the
        // answer is fixed.
        column(column);
        return "";
    }
    public boolean isAutoIncrement(int column) throws SQLException {
        column(column);
        return false;
    }
    public boolean isCaseSensitive(int column) throws SQLException {
        // True only for the character and CLOB codes listed in isCharacter, so numeric, binary and
        // date columns report false.
        return isCharacter(column(column).type);
    }
    public boolean isSearchable(int column) throws SQLException {
        column(column);
        return true;
    }
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }
    public boolean isSigned(int column) throws SQLException {
        // Only numeric codes count as signed; BIT, BOOLEAN and every non-numeric code fall to the
        // default.
        switch (column(column).type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }
    public int getColumnDisplaySize(int column) throws SQLException {
        CacheStatement.Column c = column(column);
        // Fixed widths fit the longest text form of each type: 5 for "false", 11 for
        // "-2147483648", 20 for the smallest long, and 29 for a timestamp with nine fraction
        // digits.
        switch (c.type) {
            case Types.BIT:
            case Types.BOOLEAN:
                return 5;
            case Types.TINYINT:
                return 4;
            case Types.SMALLINT:
                return 6;
            case Types.INTEGER:
                return 11;
            case Types.BIGINT:
                return 20;
            case Types.REAL:
                return 15;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 24;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // sign and decimal point
                return c.precision + 2;
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 29;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // two hex digits a byte
                return c.precision > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : c.precision * 2;
            default:
                // Character and other unlisted codes report the column's precision unchanged.
                return c.precision;
        }
    }
    public boolean isReadOnly(int column) throws SQLException {
        column(column);
        return false;
    }
    public boolean isWritable(int column) throws SQLException {
        column(column);
        return true;
    }
    public boolean isDefinitelyWritable(int column) throws SQLException {
        column(column);
        return false;
    }
    public String getColumnClassName(int column) throws SQLException {
        // Gives the fully qualified name, for example "java.math.BigDecimal" for a NUMERIC column.
        return javaClass(column(column).type).getName();
    }

    /** The Java class of an SQL type's values as getObject returns them (JDBC's mapping). */
    static Class<?> javaClass(int type) {
        // TINYINT and SMALLINT widen to Integer. BLOB maps to byte[], but CLOB, the character
        // codes and any unlisted code all fall to String.
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.REAL:
                return Float.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return java.math.BigDecimal.class;
            case Types.DATE:
                return java.sql.Date.class;
            case Types.TIME:
                return java.sql.Time.class;
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class;
            default:
                return String.class;
        }
    }

    /**
     * Used only by isCaseSensitive; it covers the national-character variants and both
     * large-object text codes.
     */
    private static boolean isCharacter(int type) {
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }
}
