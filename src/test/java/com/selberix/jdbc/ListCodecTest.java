/*
 * Round-trip tests for the list encoding: values are written with CacheListBuilder, then read back
 * by a CacheListReader over it, each getter taking the next element in write order. The read
 * helper goes through setObject, so the builder's choice of encoding by runtime type is tested.
 * Other tests call typed set methods, or set builder fields such as m_isUnicodeServer and
 * m_IEEEDouble to force an encoding. Cases cover long strings and byte arrays, integer extremes,
 * doubles and decimals, dates with calendars, nulls, lenient conversions between types, nested and
 * malformed lists, and a list read back from a message buffer through SysList.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/** Round trips through CacheListBuilder and CacheListReader. */
class ListCodecTest {

    /**
     * Reads must follow the order of values here, since each reader getter consumes one element.
     */
    private static CacheListReader read(Object... values) throws SQLException {
        CacheListBuilder b = new CacheListBuilder(null);
        for (Object v : values)
            b.setObject(v);
        return new CacheListReader(b);
    }

    @Test
    void strings() throws SQLException {
        // Lengths 300 and 70000 pass the 255-byte and 64K sizes noted in nestedLists; the empty
        // string checks a zero length.
        String[] all = {"abc", "", "x".repeat(300), "y".repeat(70000), "Grüße 你好", "你".repeat(200)};
        CacheListReader r = read((Object[]) all);
        for (String s : all)
            assertEquals(s, r.getString());
        // With Cp1251 and m_isUnicodeServer false, each Cyrillic char is one byte, so the six
        // letters take 6 of the 8 bytes getLength reports; the other 2 are not text.
        CacheListBuilder b = new CacheListBuilder("Cp1251");
        b.m_isUnicodeServer = false;
        b.set("Привет"); // one byte a char
        assertEquals("Привет", new CacheListReader(b).getString());
        assertEquals(8, b.getLength());
    }

    @Test
    void integers() throws SQLException {
        // 127 and 128, -128 and -129, and 255 and 256 straddle one-byte limits; the long extremes
        // check the widest values and their signs.
        long[] all = {0, 1, -1, 255, 256, -128, -129, -256, Long.MAX_VALUE, Long.MIN_VALUE};
        CacheListReader r = read(Arrays.stream(all).boxed().toArray());
        for (long v : all)
            assertEquals(v, r.getLong());
        // Narrower getters must give back Integer.MIN_VALUE and a negative short without loss.
        r = read(Integer.MIN_VALUE, (short) -5);
        assertEquals(Integer.MIN_VALUE, r.getInt());
        assertEquals(-5, r.getShort());
    }

    @Test
    void doublesAndDecimals() throws SQLException {
        double[] all = {0.1, -1e300, Double.MIN_VALUE, Double.NaN, 0.1, -123.456e20, 1.0 / 3};
        BigDecimal[] decs = {new BigDecimal("1.50"), new BigDecimal("-12345678901234567890.123456789"), new BigDecimal("1E+20")};
        BigInteger big = new BigInteger("-123456789012345678901234567890");
        CacheListBuilder b = new CacheListBuilder(null);
        for (int i = 0; i < all.length; i++) {
            // The first four values (including Double.MIN_VALUE and NaN) are written with
            // m_IEEEDouble on; the last three with it off, as decimals. They must still read back
            // as the same doubles, so 0.1 and 1.0/3 must survive the decimal form. JUnit's double
            // assertEquals treats NaN as equal to NaN.
            b.m_IEEEDouble = i < 4; // then decimals
            b.set(all[i]);
        }
        // The BigDecimal array goes in as one nested element, read with getInnerList.
        // assertArrayEquals uses BigDecimal.equals, so scale must survive: 1.50 must not come back
        // as 1.5.
        b.set(decs);
        b.set(big);
        CacheListReader r = new CacheListReader(b);
        for (double d : all)
            assertEquals(d, r.getDouble());
        assertArrayEquals(decs, r.getInnerList().getBigDecimalArray());
        assertEquals(big, r.getBigInteger());
    }

    @Test
    void datesAndTimes() throws SQLException {
        Date d = Date.valueOf("2024-02-29");
        // Adding 123 ms checks that a Time keeps milliseconds.
        Time t = new Time(Time.valueOf("23:59:58").getTime() + 123);
        // A timestamp before the epoch with nanoseconds checks negative values and full nanosecond
        // precision.
        Timestamp ts = Timestamp.valueOf("1969-12-31 23:59:59.123456789");
        // The string element is read with getTimestamp, so it must be parsed. The second Date,
        // read with getString, comes back in its yyyy-mm-dd form.
        CacheListReader r = read(d, t, ts, "2001-02-03 04:05:06", d);
        assertEquals(d, r.getDate());
        assertEquals(t, r.getTime());
        assertEquals(ts, r.getTimestamp());
        assertEquals(Timestamp.valueOf("2001-02-03 04:05:06"), r.getTimestamp());
        assertEquals("2024-02-29", r.getString());
        CacheListBuilder b = new CacheListBuilder(null);
        // Writing and reading with the same Tokyo calendar must give back the same instant.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        b.set(ts, cal);
        assertEquals(ts, new CacheListReader(b).getTimestamp(cal));
    }

    @Test
    void bytesBooleansNull() throws SQLException {
        // 300 bytes passes 255, and a last byte of -1 checks that the tail is kept with its sign.
        byte[] big = new byte[300];
        big[299] = -1;
        CacheListReader r = read(new byte[] {1, 0}, new byte[0], big, true, false, null);
        assertArrayEquals(new byte[] {1, 0}, r.getBytesXEP());
        assertArrayEquals(new byte[0], r.getBytesXEP());
        assertArrayEquals(big, r.getBytesXEP());
        assertTrue(r.getBoolean());
        assertFalse(r.getBoolean());
        // The null element reads as 0 through the offset getter; isNull reports it, and getString
        // gives null.
        assertEquals(0, r.getInt(r.getOffset()));
        assertTrue(r.isNull());
        assertNull(r.getString());
    }

    @Test
    void lenientGetters() throws SQLException {
        // Lenient getters convert between types: " 7.9 " read as long gives 7, int 12345 reads as
        // "12345", 3 as 3.0, 2.5 as BigDecimal 2.5, 0 as false and "true" as true.
        CacheListReader r = read("42", " 7.9 ", 12345, 3, 2.5, 0, "true");
        assertEquals(42, r.getInt());
        assertEquals(7, r.getLong());
        assertEquals("12345", r.getString());
        assertEquals(3.0, r.getDouble());
        assertEquals(new BigDecimal("2.5"), r.getBigDecimal());
        assertFalse(r.getBoolean());
        assertTrue(r.getBoolean());
    }

    @Test
    void nestedLists() throws SQLException {
        String[] many = new String[100];
        Arrays.fill(many, "abcd");
        CacheListBuilder in = new CacheListBuilder(null);
        in.set("in");
        in.set(-7);
        CacheListBuilder b = new CacheListBuilder(null);
        b.set(in);
        b.set(new int[] {1, -2, 3});
        b.set(many); // over 255 bytes
        b.set(new String[] {"z".repeat(70000)}); // over 64K
        b.set(5);
        CacheListReader r = new CacheListReader(b);
        // The int -7 comes back as "-7", so the array getters convert element types.
        assertArrayEquals(new String[] {"in", "-7"}, r.getInnerList().getStringArray());
        assertArrayEquals(new int[] {1, -2, 3}, r.getInnerList().getIntArray());
        // getStringArray on the same inner reader twice must give equal arrays, and count must
        // still be 100, so reading the array does not use up the inner list.
        CacheListReader inner = r.getInnerList();
        assertArrayEquals(many, inner.getStringArray());
        assertArrayEquals(many, inner.getStringArray(), "read again");
        assertEquals(100, inner.count());
        assertEquals(70000, r.getInnerList().getStringArray()[0].length());
        assertEquals(5, r.getInt());
        // A hand-made 6-byte list that getStringArray must reject with SQLException; the
        // preemptive timeout fails the test if reading loops instead of stopping.
        CacheListReader bad = new CacheListReader(new byte[] {3, 1, 'a', 1, 0, 0}, 6, null);
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(SQLException.class, bad::getStringArray, "a malformed element"));
    }

    @Test
    void sysListAndUndefined() throws Exception {
        CacheListBuilder b = new CacheListBuilder(null);
        b.set("row");
        b.setUndefined();
        byte[] h = new byte[CacheMsgHeader.HEADER_SIZE];
        CacheMsgHeader.setMessageLength(h, b.getLength() + 10); // zero padding after the list
        CacheBufferRO ro = new CacheBufferRO(null, new CacheMsgHeader(h), null, false);
        b.copyData(ro.getBuffer(), 0);
        ro.addToEndLength(b.getLength());
        SysList sl = ro.getSysList(new ConnectionInfo());
        assertEquals(b.getLength(), sl.getLength());
        assertEquals("row", ro.getString());
        // The undefined element after "row" makes nextUnlessUndefined throw with SQLState S1000.
        assertEquals("S1000", assertThrows(SQLException.class, ro::nextUnlessUndefined).getSQLState());
        // append copies the SysList's elements flat ("row", then undefined); set adds the whole
        // SysList as one nested element after them. So the reader gets "row", next skips the
        // undefined element, and the inner list holds "row".
        b.clearList();
        b.append(sl);
        b.set(sl);
        CacheListReader r = new CacheListReader(b);
        assertEquals("row", r.getString());
        r.next();
        assertEquals("row", r.getInnerList().getString());
    }
}
