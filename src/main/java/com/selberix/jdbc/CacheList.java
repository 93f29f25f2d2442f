package com.selberix.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;

/**
 * Encodes and decodes list elements.
 * <p/>
 * An element is a header, a type byte and the data. The header is one length byte counting the
 * whole element when that fits (at most 253 data bytes); else a zero byte and a two-byte count;
 * else three zero bytes and a four-byte count. Both counts are little-endian and cover the type
 * byte plus the data. The null element is 2, 1: an 8-bit string with no data. An empty string is
 * one zero data byte.
 * <p/>
 * Data by type: 1 bytes of an 8-bit string, also byte arrays and nested lists; 2 UTF-16LE
 * string; 4 integer >= 0 and 5 integer < 0, little-endian with the leading 0x00 (or 0xFF) bytes
 * left out, so 0 and -1 have no data; 6 decimal, a signed exponent byte then the mantissa in
 * little-endian two's complement, value = mantissa * 10^exponent; 8 IEEE double, 8 bytes; 9 date,
 * 4-byte day count from 1970-01-01; 10 time, 4-byte milliseconds of the day; 11 timestamp, 8-byte
 * seconds from 1970-01-01T00:00 then 4-byte nanoseconds. Dates and times are wall-clock values.
 * 0xFF is an undefined value without data, read as type 0xFFFFFFFF. Booleans are integers 0 and 1.
 * The setters write into room the caller has reserved and return the offset after the element.
 */
final class CacheList {

    private static final int STRING = 1;
    private static final int WIDE = 2;
    private static final int POSITIVE = 4;
    private static final int NEGATIVE = 5;
    private static final int DECIMAL = 6;
    private static final int DOUBLE = 8;
    private static final int DATE = 9;
    private static final int TIME = 10;
    private static final int TIMESTAMP = 11;
    private static final int UNDEFINED = 0xFF;

    private static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);

    // <-- element layout

    /**
     * Parses the element at offset into item and returns the offset of the next element.
     * listBufferEnd is not checked (count() sets it to 0 before reading again); a malformed
     * element, or one running past the array, throws a RuntimeException.
     */
    static int getListElement(int offset, ListItem item) {
        byte[] b = item.buffer;
        int len = b[offset] & 0xFF;
        int pos;
        if (len != 0) {
            len--;
            pos = offset + 1;
        } else if (b[offset + 1] != 0 || b[offset + 2] != 0) {
            len = CacheBufferUtils.get2ByteIntRaw(b, offset + 1);
            pos = offset + 3;
        } else {
            len = CacheBufferUtils.get4ByteIntRaw(b, offset + 3);
            pos = offset + 7;
        }
        // len now counts the type byte and the data
        if (len < 1 || len > b.length - pos)
            throw new IllegalArgumentException("Invalid list element at offset " + offset);
        int type = b[pos] & 0xFF;
        item.type = (type == UNDEFINED) ? 0xFFFFFFFF : type;
        item.dataLength = len - 1;
        // without data it points at the type byte: inside the buffer and before the list end
        item.dataOffset = len == 1 ? pos : pos + 1;
        item.isNull = type == UNDEFINED || (item.dataLength == 0 && (type == STRING || type == WIDE));
        return pos + len;
    }

    // Writes the header and type byte for dataLen data bytes; returns where the data goes.
    private static int stuffHeader(byte[] buf, int off, int dataLen, int type) {
        int len = dataLen + 1;
        if (len < 0xFF) {
            buf[off++] = (byte) (len + 1);
        } else if (len < 0x10000) {
            buf[off++] = 0;
            buf[off++] = (byte) len;
            buf[off++] = (byte) (len >> 8);
        } else {
            buf[off++] = 0;
            buf[off++] = 0;
            buf[off++] = 0;
            CacheBufferUtils.setRaw4ByteInt(buf, off, len);
            off += 4;
        }
        buf[off++] = (byte) type;
        return off;
    }
    //-->

    // <-- setters

    static int setInt(byte[] buf, int off, int value) {
        return setLong(buf, off, value);
    }

    static int setLong(byte[] buf, int off, long value) {
        long fill = value < 0 ? -1L : 0L;
        int n = 0;
        while (n < 8 && (value >> (8 * n)) != fill)
            n++;
        off = stuffHeader(buf, off, n, value < 0 ? NEGATIVE : POSITIVE);
        for (int i = 0; i < n; i++)
            buf[off++] = (byte) (value >> (8 * i));
        return off;
    }

    static int setBoolean(byte[] buf, int off, boolean value) {
        return setLong(buf, off, value ? 1 : 0);
    }

    /**
     * Without IEEE support the double goes as a decimal of at most 16 digits.
     */
    static int setDouble(byte[] buf, int off, double d, boolean ieee) throws SQLException {
        if (!ieee) {
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new SQLException("Numeric value out of range: " + d, "22003");
            return stuffDecimal(buf, off, BigDecimal.valueOf(d), 7);
        }
        off = stuffHeader(buf, off, 8, DOUBLE);
        long bits = Double.doubleToRawLongBits(d);
        CacheBufferUtils.setRaw4ByteInt(buf, off, (int) bits);
        CacheBufferUtils.setRaw4ByteInt(buf, off + 4, (int) (bits >> 32));
        return off + 8;
    }

    /**
     * 33 mantissa bytes fit the 36 bytes the builder reserves; more digits are rounded.
     */
    static int setBigDecimal(byte[] buf, int off, BigDecimal value) throws SQLException {
        return stuffDecimal(buf, off, value, 33);
    }

    static int setBigInteger(byte[] buf, int off, BigInteger value) throws SQLException {
        if (value.bitLength() < 64)
            return setLong(buf, off, value.longValue());
        return stuffDecimal(buf, off, new BigDecimal(value), 57);
    }

    // Writes a decimal whose mantissa takes at most maxBytes bytes.
    private static int stuffDecimal(byte[] buf, int off, BigDecimal value, int maxBytes) throws SQLException {
        // the exponent is one signed byte: tiny parts are rounded away
        if (value.scale() > 128)
            value = value.setScale(128, RoundingMode.HALF_UP);
        if (value.unscaledValue().bitLength() > maxBytes * 8 - 1) {
            // digits that surely fit: log10(2) per bit
            int digits = (int) ((maxBytes * 8 - 1) * 0.30102999566398);
            value = value.round(new MathContext(digits, RoundingMode.HALF_UP));
        }
        if (value.scale() < -127)
            value = value.stripTrailingZeros();
        if (value.scale() < -127)
            throw new SQLException("Numeric value out of range: " + value, "22003");
        byte[] m = value.unscaledValue().toByteArray();
        off = stuffHeader(buf, off, m.length + 1, DECIMAL);
        buf[off++] = (byte) -value.scale();
        for (int i = m.length - 1; i >= 0; i--)
            buf[off++] = m[i];
        return off;
    }

    /**
     * A Unicode server gets 7-bit text as 8-bit and anything else as UTF-16LE. Otherwise the text
     * is encoded in the locale's charset, or as UTF-16LE if that takes more than two bytes per
     * character, the room the builder reserves.
     */
    static int setString(byte[] buf, int off, String s, String locale, boolean isUnicode) {
        int len = s.length();
        if (len == 0)
            return stuffEmptyString(buf, off);
        if (isUnicode) {
            int n = stuff7BitAscii(buf, off, s, len);
            return n == -1 ? stuffUNICODE(buf, off, s, len) : n;
        }
        byte[] b = s.getBytes(charset(locale));
        if (b.length > 2 * len)
            return stuffUNICODE(buf, off, s, len);
        return setByteArray(buf, off, b, b.length);
    }

    /**
     * Stores len bytes of b as an 8-bit string; len 0 gives the null element.
     */
    static int setByteArray(byte[] buf, int off, byte[] b, int len) {
        off = stuffHeader(buf, off, len, STRING);
        System.arraycopy(b, 0, buf, off, len);
        return off + len;
    }

    static int stuffEmptyString(byte[] buf, int off) {
        buf[off] = 3;
        buf[off + 1] = STRING;
        buf[off + 2] = 0;
        return off + 3;
    }

    /**
     * Writes the first len chars of s one byte each; returns -1 without writing if one of them is
     * not 7-bit.
     */
    static int stuff7BitAscii(byte[] buf, int off, String s, int len) {
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) > 0x7F)
                return -1;
        }
        off = stuffHeader(buf, off, len, STRING);
        for (int i = 0; i < len; i++)
            buf[off++] = (byte) s.charAt(i);
        return off;
    }

    static int stuffMultibyte(byte[] buf, int off, String s, String locale) {
        byte[] b = s.getBytes(charset(locale));
        return setByteArray(buf, off, b, b.length);
    }

    /**
     * Writes the first nChars chars of s as UTF-16LE.
     */
    static int stuffUNICODE(byte[] buf, int off, String s, int nChars) {
        off = stuffHeader(buf, off, nChars * 2, WIDE);
        for (int i = 0; i < nChars; i++) {
            char c = s.charAt(i);
            buf[off++] = (byte) c;
            buf[off++] = (byte) (c >> 8);
        }
        return off;
    }

    static int setDate(byte[] buf, int off, Date value) {
        return setDate(buf, off, value, null);
    }

    /**
     * The calendar's time zone (default: the JVM's) gives the day of the value.
     */
    static int setDate(byte[] buf, int off, Date value, Calendar cal) {
        LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(value.getTime()), zone(cal));
        off = stuffHeader(buf, off, 4, DATE);
        CacheBufferUtils.setRaw4ByteInt(buf, off, (int) d.toEpochDay());
        return off + 4;
    }

    static int setTime(byte[] buf, int off, Time value) {
        return setTime(buf, off, value, null);
    }

    static int setTime(byte[] buf, int off, Time value, Calendar cal) {
        LocalTime t = LocalTime.ofInstant(Instant.ofEpochMilli(value.getTime()), zone(cal));
        off = stuffHeader(buf, off, 4, TIME);
        CacheBufferUtils.setRaw4ByteInt(buf, off, (int) (t.toNanoOfDay() / 1000000));
        return off + 4;
    }

    static int setTimestamp(byte[] buf, int off, Timestamp value) {
        return setTimestamp(buf, off, value, null);
    }

    static int setTimestamp(byte[] buf, int off, Timestamp value, Calendar cal) {
        LocalDateTime t = LocalDateTime.ofInstant(value.toInstant(), zone(cal));
        long seconds = t.toEpochSecond(ZoneOffset.UTC);
        off = stuffHeader(buf, off, 12, TIMESTAMP);
        CacheBufferUtils.setRaw4ByteInt(buf, off, (int) seconds);
        CacheBufferUtils.setRaw4ByteInt(buf, off + 4, (int) (seconds >> 32));
        CacheBufferUtils.setRaw4ByteInt(buf, off + 8, t.getNano());
        return off + 12;
    }

    static int setUndefined(byte[] buf, int off) {
        return stuffHeader(buf, off, 0, UNDEFINED);
    }

    /**
     * Writes the low nBytes bytes of val, low byte first; no element header.
     */
    static void stuffRawInt(byte[] buf, int off, int val, int nBytes) {
        for (int i = 0; i < nBytes; i++)
            buf[off + i] = (byte) (val >> (8 * i));
    }

    static int read4ByteInt(byte[] buf, int off) {
        return CacheBufferUtils.get4ByteIntRaw(buf, off);
    }
    //-->

    // <-- getters: a null element gives 0, false or null

    static int getInt(ListItem item) throws SQLException {
        return (int) getLong(item);
    }

    static short getShort(ListItem item) throws SQLException {
        return (short) getLong(item);
    }

    /**
     * Fractions are cut off; strings are parsed.
     */
    static long getLong(ListItem item) throws SQLException {
        if (item.isNull)
            return 0;
        if (item.type == POSITIVE || item.type == NEGATIVE)
            return intValue(item);
        if (item.type == DOUBLE)
            return (long) doubleValue(item);
        return numberValue(item).longValue();
    }

    static double getDouble(ListItem item) throws SQLException {
        if (item.isNull)
            return 0;
        if (item.type == DOUBLE)
            return doubleValue(item);
        if (item.type == STRING || item.type == WIDE) {
            String s = getString(item, null).trim();
            try {
                return s.isEmpty() ? 0 : Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid numeric value: " + s, "22018");
            }
        }
        return numberValue(item).doubleValue();
    }

    static float getFloat(ListItem item) throws SQLException {
        return (float) getDouble(item);
    }

    /**
     * Any nonzero number is true, and so are the strings "true" and nonzero numbers.
     */
    static boolean getBoolean(ListItem item) throws SQLException {
        if (item.isNull)
            return false;
        if (item.type == STRING || item.type == WIDE) {
            String s = getString(item, null).trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        return getDouble(item) != 0;
    }

    static BigDecimal getBigDecimal(ListItem item) throws SQLException {
        return item.isNull ? null : numberValue(item);
    }

    static BigDecimal getBigDecimal(ListItem item, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(item);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    static BigInteger getBigInteger(ListItem item) throws SQLException {
        return item.isNull ? null : numberValue(item).toBigInteger();
    }

    /**
     * 8-bit strings are decoded with the locale's charset (null: ISO-8859-1); numbers, dates and
     * times are formatted.
     */
    static String getString(ListItem item, String locale) throws SQLException {
        if (item.isNull)
            return null;
        byte[] b = item.buffer;
        int off = item.dataOffset;
        int len = item.dataLength;
        switch (item.type) {
            case STRING:
                if (len == 1 && b[off] == 0)
                    return "";
                return new String(b, off, len, charset(locale));
            case WIDE:
                return new String(b, off, len, StandardCharsets.UTF_16LE);
            case POSITIVE:
            case NEGATIVE:
                return Long.toString(intValue(item));
            case DECIMAL:
                return decimalValue(item).toPlainString();
            case DOUBLE:
                return Double.toString(doubleValue(item));
            case DATE:
                return getDate(item).toString();
            case TIME:
                return getTime(item).toString();
            case TIMESTAMP:
                return getTimestamp(item).toString();
        }
        throw new SQLException("Unknown list element type " + item.type, "S1000");
    }

    static Date getDate(ListItem item) throws SQLException {
        return getDate(item, null);
    }

    /**
     * The calendar's time zone (default: the JVM's) places the day on the time line.
     */
    static Date getDate(ListItem item, Calendar cal) throws SQLException {
        if (item.isNull)
            return null;
        LocalDate d = dateTimeValue(item).toLocalDate();
        return new Date(d.atStartOfDay(zone(cal)).toInstant().toEpochMilli());
    }

    static Time getTime(ListItem item) throws SQLException {
        return getTime(item, null);
    }

    /**
     * The time is put on 1970-01-01.
     */
    static Time getTime(ListItem item, Calendar cal) throws SQLException {
        if (item.isNull)
            return null;
        LocalTime t = dateTimeValue(item).toLocalTime();
        return new Time(EPOCH.atTime(t).atZone(zone(cal)).toInstant().toEpochMilli());
    }

    static Timestamp getTimestamp(ListItem item) throws SQLException {
        return getTimestamp(item, null);
    }

    static Timestamp getTimestamp(ListItem item, Calendar cal) throws SQLException {
        if (item.isNull)
            return null;
        return Timestamp.from(dateTimeValue(item).atZone(zone(cal)).toInstant());
    }

    /**
     * A copy of the data bytes, whatever the type.
     */
    static byte[] getByteArray(ListItem item) {
        if (item.isNull)
            return null;
        return CacheBufferUtils.copyByteArray(item.buffer, item.dataOffset, item.dataLength);
    }

    /**
     * Like getByteArray, but at most len bytes when len is positive.
     */
    static byte[] getBytes(ListItem item, int len) {
        if (item.isNull)
            return null;
        int n = (len > 0 && len < item.dataLength) ? len : item.dataLength;
        return CacheBufferUtils.copyByteArray(item.buffer, item.dataOffset, n);
    }

    /**
     * The low byte of an integer, else the first data byte (0 if none).
     */
    static byte getOneByte(ListItem item) {
        if (item.type == POSITIVE || item.type == NEGATIVE)
            return (byte) intValue(item);
        if (item.isNull || item.dataLength == 0)
            return 0;
        return item.buffer[item.dataOffset];
    }

    /**
     * The value cast to a byte; 0 if it is not a number.
     */
    static byte getByte(ListItem item) {
        try {
            return (byte) getLong(item);
        } catch (SQLException e) {
            return 0;
        }
    }
    //-->

    /**
     * Renders the elements in the first len bytes, for logs.
     */
    static String toString(byte[] buf, int len, String locale) {
        StringBuilder sb = new StringBuilder("[");
        ListItem item = new ListItem(buf, len);
        int off = 0;
        try {
            while (off < len) {
                off = getListElement(off, item);
                if (sb.length() > 1)
                    sb.append(',');
                if (item.type == 0xFFFFFFFF)
                    sb.append("undefined");
                else if (item.isNull)
                    sb.append("null");
                else if (item.type == STRING || item.type == WIDE)
                    sb.append('"').append(getString(item, locale)).append('"');
                else
                    sb.append(getString(item, locale));
            }
        } catch (Exception e) {
            sb.append(" <invalid data at ").append(off).append('>');
        }
        return sb.append(']').toString();
    }

    // <-- helpers

    private static long intValue(ListItem item) {
        long v = item.type == NEGATIVE ? -1L : 0L;
        for (int i = Math.min(item.dataLength, 8) - 1; i >= 0; i--)
            v = (v << 8) | (item.buffer[item.dataOffset + i] & 0xFF);
        return v;
    }

    private static double doubleValue(ListItem item) {
        int lo = CacheBufferUtils.get4ByteIntRaw(item.buffer, item.dataOffset);
        int hi = CacheBufferUtils.get4ByteIntRaw(item.buffer, item.dataOffset + 4);
        return Double.longBitsToDouble(((long) hi << 32) | (lo & 0xFFFFFFFFL));
    }

    private static BigDecimal decimalValue(ListItem item) {
        int n = item.dataLength - 1;
        if (n < 1)
            return BigDecimal.ZERO;
        byte[] m = new byte[n];
        for (int i = 0; i < n; i++)
            m[n - 1 - i] = item.buffer[item.dataOffset + 1 + i];
        return new BigDecimal(new BigInteger(m), -item.buffer[item.dataOffset]);
    }

    // Any number or numeric string as a BigDecimal; an empty string is 0.
    private static BigDecimal numberValue(ListItem item) throws SQLException {
        switch (item.type) {
            case POSITIVE:
            case NEGATIVE:
                return BigDecimal.valueOf(intValue(item));
            case DECIMAL:
                return decimalValue(item);
            case DOUBLE:
                double d = doubleValue(item);
                if (Double.isNaN(d) || Double.isInfinite(d))
                    throw new SQLException("Numeric value out of range: " + d, "22003");
                return BigDecimal.valueOf(d);
            case STRING:
            case WIDE:
                String s = getString(item, null).trim();
                try {
                    return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
                } catch (NumberFormatException e) {
                    throw new SQLException("Invalid numeric value: " + s, "22018");
                }
        }
        throw new SQLException("Not a numeric value, list element type " + item.type, "22018");
    }

    // Dates, times and timestamps, also from strings in their JDBC escape forms.
    private static LocalDateTime dateTimeValue(ListItem item) throws SQLException {
        byte[] b = item.buffer;
        int off = item.dataOffset;
        switch (item.type) {
            case DATE:
                return LocalDate.ofEpochDay(CacheBufferUtils.get4ByteIntRaw(b, off)).atStartOfDay();
            case TIME:
                return EPOCH.atTime(LocalTime.ofNanoOfDay(CacheBufferUtils.get4ByteIntRaw(b, off) * 1000000L));
            case TIMESTAMP:
                long seconds = (CacheBufferUtils.get4ByteIntRaw(b, off) & 0xFFFFFFFFL)
                        | ((long) CacheBufferUtils.get4ByteIntRaw(b, off + 4) << 32);
                return LocalDateTime.ofEpochSecond(seconds, CacheBufferUtils.get4ByteIntRaw(b, off + 8), ZoneOffset.UTC);
            case STRING:
            case WIDE:
                String s = getString(item, null).trim();
                try {
                    if (s.indexOf(':') < 0)
                        return Date.valueOf(s).toLocalDate().atStartOfDay();
                    if (s.indexOf('-') < 0)
                        return EPOCH.atTime(Time.valueOf(s).toLocalTime());
                    return Timestamp.valueOf(s).toLocalDateTime();
                } catch (IllegalArgumentException e) {
                    throw new SQLException("Invalid date/time value: " + s, "22007");
                }
        }
        throw new SQLException("Not a date/time value, list element type " + item.type, "22007");
    }

    private static ZoneId zone(Calendar cal) {
        return cal == null ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId();
    }

    // An unknown charset name falls back to ISO-8859-1.
    private static Charset charset(String locale) {
        if (locale == null)
            return StandardCharsets.ISO_8859_1;
        try {
            return Charset.forName(locale);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }
    //-->
}
