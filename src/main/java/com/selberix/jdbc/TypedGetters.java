package com.selberix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/** The typed getters by index: of a result set's columns, or of a call's parameters. */
interface TypedGetters {
    String getString(int i) throws SQLException;
    boolean getBoolean(int i) throws SQLException;
    byte getByte(int i) throws SQLException;
    short getShort(int i) throws SQLException;
    int getInt(int i) throws SQLException;
    long getLong(int i) throws SQLException;
    float getFloat(int i) throws SQLException;
    double getDouble(int i) throws SQLException;
    BigDecimal getBigDecimal(int i) throws SQLException;
    Date getDate(int i) throws SQLException;
    Time getTime(int i) throws SQLException;
    Timestamp getTimestamp(int i) throws SQLException;
    byte[] getBytes(int i) throws SQLException;

    /** what get returns for a class that no getter reads */
    Object NO_GETTER = new Object();

    /** Reads value i with g's getter of the class, or returns NO_GETTER. */
    static Object get(TypedGetters g, int i, Class<?> type) throws SQLException {
        if (type == String.class)
            return g.getString(i);
        if (type == Boolean.class)
            return g.getBoolean(i);
        if (type == Byte.class)
            return g.getByte(i);
        if (type == Short.class)
            return g.getShort(i);
        if (type == Integer.class)
            return g.getInt(i);
        if (type == Long.class)
            return g.getLong(i);
        if (type == Float.class)
            return g.getFloat(i);
        if (type == Double.class)
            return g.getDouble(i);
        if (type == BigDecimal.class)
            return g.getBigDecimal(i);
        if (type == Date.class)
            return g.getDate(i);
        if (type == Time.class)
            return g.getTime(i);
        if (type == Timestamp.class)
            return g.getTimestamp(i);
        if (type == byte[].class)
            return g.getBytes(i);
        return NO_GETTER;
    }
}
