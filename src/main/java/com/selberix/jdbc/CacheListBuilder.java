package com.selberix.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Utility class for building up dynamic CacheLists.
 */
public class CacheListBuilder {

    /**
     * This is the size of the buffer created by the locale-only constructor.
     */
    private static int CHUNKSIZE = 256;
    /**
     * Used for creating large CacheListBuilder objects. <br>
     * Value is 100000.
     */
    public static final int LARGE_INITIAL_SIZE = 100000;

    /**
     * This bucket size rounds the first growth; it doubles after every growth.
     */
    private int m_BucketSize = 1024;
    /**
     * The byte array, data is contained in.
     */
    protected byte[] m_aData;
    /**
     * The length of the buffer filled with data.
     */
    protected int m_iLength = 0;
    /**
     * The offset used for reading, filling the buffer.
     */
    protected int m_iOffset = 0;
    /**
     * The offset from which getBytes() reads the next element.
     */
    protected int m_lastReadOffset = 0;
    /**
     * The locale used for serialization and deserialization of Strings.
     */
    private String m_locale = null;
    /**
     * Whether Strings are serialized for a Unicode server.
     */
    boolean m_isUnicodeServer = true;
    /**
     * Whether doubles are serialized in IEEE format.
     */
    boolean m_IEEEDouble = true;

    /**
     * Constructor.
     *
     * @param locale The locale used for the serialization/deserialization.
     */
    public CacheListBuilder(String locale) {
        // The initial size is CHUNKSIZE bytes;
        m_aData = new byte[CHUNKSIZE];
        m_iLength = 0;
        m_locale = locale;
    }

    /**
     * Constructor. Creates a CacheListBuilder with an initial buffer of nLen bytes.
     *
     * @param nLen   The initial buffer size of the newly created CacheListBuilder.
     * @param locale The locale used for the serialization/deserialization.
     */
    public CacheListBuilder(int nLen, String locale) {
        // The initial size is nLen bytes;
        m_aData = new byte[nLen];
        m_iLength = 0;
        m_locale = locale;
    }

    // Returns the underlying buffer itself, not a copy, so that it can be reused.

    public byte[] getBuffer() {
        // The array can be longer than getLength(); only the first getLength() bytes hold data.
        return m_aData;
    }

    /**
     * Keeps the allocated buffer, so its capacity is reused by the next writes.
     */
    public void clearList() {
        m_iLength = 0;
        m_iOffset = 0;
        m_lastReadOffset = 0;
    }


    /**
     * Getter.
     *
     * @return Returns the size of the field 'm_iLength'.
     */
    public int getLength() {
        return m_iLength;
    }

    /**
     * Setter.
     *
     * @param locale The locale for the serialization/deserialization of Strings.
     */
    void setLocale(String locale) {
        m_locale = locale;
    }

    /**
     * Getter.
     *
     * @return Returns the locale for the serialization/deserialization of Strings.
     */
    String getLocale() {
        return m_locale;
    }

    /**
     * Shrink m_aData so it is the same size as the m_iLength.
     * It is usually  called when the object has been completely "populated"
     * before it's used as CacheList value.
     */
    public CacheListBuilder trim() {

        // Afterwards the buffer has no spare room, so the next write forces a growth.
        m_aData = CacheBufferUtils.copyByteArray(m_aData, 0, m_iLength);
        return this;
    }

    /**
     * Ensures enough space in the byte array 'm_aData' to write 'iBytes' bytes.
     * If the buffer is too small, it is extended.
     *
     * @param iBytes The number of bytes to be written at the current offset.
     */
    void checkBufferSize(int iBytes) {

        // The check is made against m_iOffset, while the append methods copy at m_iLength. Writers
        // rely on the two being equal.
        if (m_iOffset + iBytes > m_aData.length) {
            growBuffer(m_iOffset + iBytes);
        }
    }

    /**
     * @param list Appends the bytes representing a CacheSysList at the end of the buffer.
     */
    public void append(SysList list) throws SQLException {

        // Copies the list's bytes unchanged, so its elements become elements of this list.
        // set(SysList) instead wraps them as a single nested element.
        int len = list.getLength();
        checkBufferSize(len);
        System.arraycopy(list.getm_aData(), 0, m_aData, m_iLength, len);
        m_iLength += len;
        m_iOffset += len;
    }


    /*
     * Appends the CacheListBuilder m_aData at the end of the buffer.
     */
    public void append(CacheListBuilder list) throws SQLException {

        int len = list.m_iLength;
        checkBufferSize(len);
        System.arraycopy(list.m_aData, 0, m_aData, m_iLength, len);
        m_iLength += len;
        m_iOffset += len;
    }

    /**
     * Appends an array of bytes (byteArray) to the buffer m_aData.
     */
    public void append(byte[] byteArray) throws SQLException {

        int len = byteArray.length;
        checkBufferSize(len);
        System.arraycopy(byteArray, 0, m_aData, m_iLength, len);
        m_iOffset += len;
        m_iLength += len;
    }

    /**
     * Grows m_aData to at least needed bytes plus a sixteenth, rounded up to a multiple of
     * m_BucketSize. For example, needed 1000 with bucket 1024 gives 1000 + 62 + 1023 = 2085,
     * masked down to 2048. Only the first m_iLength bytes survive the copy.
     */
    private void growBuffer(int needed) {
        // adds a sixteenth as headroom and rounds up to a multiple of the bucket size,
        // which doubles on every growth
        needed = (needed + (needed >> 4) + m_BucketSize) - 1 & (~(m_BucketSize - 1));
        // The mask only rounds correctly while m_BucketSize is a power of two, so it must only
        // ever be doubled.
        m_BucketSize *= 2;

        // A negative result means the int sum overflowed, which is reported instead of trying to
        // allocate a negative-sized array.
        if (needed < 0)
            throw new RuntimeException("Exceeded maximum amount of memory that can be allocated for a given row.");
        byte newBuffer[] = new byte[needed];
        System.arraycopy(m_aData, 0, newBuffer, 0, m_iLength);
        m_aData = newBuffer;
    }


    /**
     * Sets the m_aData byte - array to contain the bytes of byteArray.
     *
     * @param byteArray The new values of m_aData.
     */
    public void setList(byte[] byteArray) {
        // A null argument appends a null marker at the current offset and leaves the existing data
        // in place.
        if (null == byteArray) {
            setNull();
            return;
        }
        // Adopts the caller's array without copying it, so later writes from offset 0 overwrite it
        // in place until the buffer grows.
        m_aData = byteArray;
        m_iLength = byteArray.length;
        m_iOffset = 0;
    }

    /**
     * Returns a COPY of the byte array m_aData.
     * Creating new byte[] for the return value.
     */
    public byte[] getData() {
        byte[] b = new byte[m_iLength];
        System.arraycopy(m_aData, 0, b, 0, m_iLength);
        return b;
    }

    /**
     * Sets the reading offset to 0.
     * This way, CacheListBuilder can be reused without being "destroyed".
     */
    void reset() {
        m_iOffset = 0;
    }

    /**
     * Reads (parses) the next int value.
     *
     * @return The read int value
     */
    int getInt() throws SQLException {

        // Reads from m_iOffset, the same cursor writes advance. Call reset() before reading, and
        // do not mix reads with writes.
        ListItem it = new ListItem(m_aData);
        m_iOffset = CacheList.getListElement(m_iOffset, it);
        return CacheList.getInt(it);

    }

    /**
     * Reads (parses) the next String value.
     *
     * @return The read String value
     */
    String getString() throws SQLException {

        ListItem it = new ListItem(m_aData);
        m_iOffset = CacheList.getListElement(m_iOffset, it);
        return CacheList.getString(it, m_locale);

    }

    /**
     * Represents a null value by a 2-byte code.
     */
    public void setNull() {
        checkBufferSize(2);
        // The null marker is a two-byte element: a length byte of 2 that counts itself, then type
        // byte 1, with no data.
        m_aData[m_iOffset++] = 2;
        m_aData[m_iOffset++] = 1;
        m_iLength += 2;
    }

    /**
     * Stores an int value.
     */
    public void set(int i) throws SQLException {

        // CacheList.setInt writes straight into m_aData, so the reserved size must stay at least
        // as large as the longest encoding it produces. The same rule applies to the fixed sizes
        // in the other setters.
        checkBufferSize(6);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setInt(m_aData, m_iOffset, i);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Like <code>set( int i );</code>, but for the Integer class.
     */
    public void set(Integer value) throws SQLException {
        if (value == null) {
            setNull();
            return;
        }

        set(value.intValue());
    }

    /**
     * Like <code>set(Integer value)</code>, but for the Short class.
     * Just calls set(int i) for value.intValue().
     */
    public void set(Short value) throws SQLException {
        if (value == null) {
            setNull();
            return;
        }

        set(value.intValue());
    }

    /**
     * Like <code>set(int i)</code>, but for short values.
     * The value is stored as an int.
     */
    public void set(short i) throws SQLException {

        checkBufferSize(6);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setInt(m_aData, m_iOffset, i);
        m_iLength += m_iOffset - startOffset;
    }


    /**
     * Stores a Byte value. Calls set(short) for Byte.byteValue().
     *
     * @param value The data value.
     */
    public final void set(Byte value) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }
        set((short) value.byteValue());
    }

    /**
     * Sets a String value.
     */
    public void set(String s) throws SQLException {

        if (s == null) {
            setNull();
            return;
        }


        // Room is reserved for two bytes per character whatever the encoding. For "abc" that is 6
        // data bytes, 1 length byte and 1 type byte, so 8 bytes.
        int len = s.length() * 2;
        // reserve at least one byte for an empty string
        if (0 == len)
            len = 1;
        // have to guarantee enough space even if the other
        // end is unicode and our string is wider
        checkBufferSize(len + getBytesForLength(len) + 1);

        int startOffset = m_iOffset;
        m_iOffset = CacheList.setString(m_aData, m_iOffset, s, m_locale, m_isUnicodeServer);
        m_iLength += (m_iOffset - startOffset);

    }

    /**
     * Stores a long int value.
     */
    public void set(long l) throws SQLException {

        checkBufferSize(10);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setLong(m_aData, m_iOffset, l);
        m_iLength += m_iOffset - startOffset;
    }

    /**
     * Stores a Long value.
     */
    public void set(Long l) throws SQLException {
        if (null == l) {
            setNull();
            return;
        }
        set(l.longValue());
    }

    /**
     * Stores a double value.
     */
    public void set(double d) throws SQLException {

        checkBufferSize(10);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setDouble(m_aData, m_iOffset, d, m_IEEEDouble);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a Double value.
     */
    public void set(Double d) throws SQLException {

        if (d == null) {
            setNull();
            return;
        }

        set(d.doubleValue());
    }

    /**
     * Stores a float value.
     */
    public void set(float f) throws SQLException {

        // Widening is exact in binary but not in decimal: 0.1f is stored as 0.10000000149011612.
        double d = f;
        set(d);
    }

    /**
     * Stores a byte array.
     */
    public void set(byte[] b) throws SQLException {

        if (null == b) {
            setNull();
            return;
        }

        int len = b.length;
        checkBufferSize(len + getBytesForLength(len) + 1);
        int startOffset = m_iOffset;
        // An empty array is written through stuffEmptyString. getBytes returns a non-null empty
        // array for it, which keeps it distinct from the null marker.
        if (0 == len)
            m_iOffset = CacheList.stuffEmptyString(m_aData, m_iOffset);
        else
            m_iOffset = CacheList.setByteArray(m_aData, m_iOffset, b, len);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores another CacheListBuilder object.
     */
    public void set(CacheListBuilder list) {

        if (null == list) {
            setNull();
            return;
        }

        // The extra 4 bytes cover the header written in front of the nested bytes.
        checkBufferSize(list.m_iLength + 4);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setByteArray(m_aData, m_iOffset, list.m_aData, list.m_iLength);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a SysList object.
     */
    public void set(SysList list) {

        if (null == list) {
            setNull();
            return;
        }

        checkBufferSize(list.getLength() + 4);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setByteArray(m_aData, m_iOffset, list.getm_aData(), list.getLength());
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a boolean value.
     */
    public void set(boolean booleanValue) throws SQLException {

        int startOffset = m_iOffset;
        checkBufferSize(4);
        m_iOffset = CacheList.setBoolean(m_aData, m_iOffset, booleanValue);
        m_iLength += m_iOffset - startOffset;
    }

    /**
     * Stores a BigInteger value.
     */
    public void set(BigInteger value) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }
        checkBufferSize(60);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setBigInteger(m_aData, m_iOffset, value);
        m_iLength += m_iOffset - startOffset;
    }

    /**
     * Stores a BigDecimal value.
     */
    public void set(BigDecimal value) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }
        checkBufferSize(36);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setBigDecimal(m_aData, m_iOffset, value);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a Time value.
     */
    public void set(Time value) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }

        checkBufferSize(10);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setTime(m_aData, m_iOffset, value);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a Time value.
     * The Timezone is specified by the Calendar cal.
     */
    public void set(Time value, Calendar cal) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }

        checkBufferSize(10);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setTime(m_aData, m_iOffset, value, cal);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a java.sql.Date value.
     */
    public void set(java.sql.Date value) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }

        checkBufferSize(30);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setDate(m_aData, m_iOffset, value);
        m_iLength += (m_iOffset - startOffset);

    }

    /**
     * Stores a java.util.Date value as the String form of a Timestamp.
     */
    public void set(java.util.Date value) throws SQLException {

        // The value is stored as text in Timestamp.toString() form, yyyy-mm-dd hh:mm:ss.fffffffff,
        // not with the date encoding.
        if (null == value) {
            setNull();
            return;
        }

        set(new Timestamp(value.getTime()).toString());

    }

    /**
     * Stores a java.sql.Date value.
     * The Timezone is specified by the Calendar cal.
     */
    public void set(java.sql.Date value, Calendar cal) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }

        checkBufferSize(30);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setDate(m_aData, m_iOffset, value, cal);
        m_iLength += (m_iOffset - startOffset);

    }

    /**
     * Stores a Timestamp value.
     */
    public void set(Timestamp value) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }

        checkBufferSize(32);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setTimestamp(m_aData, m_iOffset, value);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Stores a Timestamp value.
     * The Timezone is specified by the Calendar cal.
     */
    public void set(Timestamp value, Calendar cal) throws SQLException {

        if (null == value) {
            setNull();
            return;
        }

        checkBufferSize(32);
        int startOffset = m_iOffset;
        m_iOffset = CacheList.setTimestamp(m_aData, m_iOffset, value, cal);
        m_iLength += (m_iOffset - startOffset);
    }

    /**
     * Special method to pass back "undefined" to the server
     */
    public void setUndefined() {
        checkBufferSize(32);

        int oldPos = m_iOffset;
        m_iOffset = CacheList.setUndefined(m_aData, m_iOffset);
        m_iLength += (m_iOffset - oldPos);
    }


    /**
     * Stores an Object value by dispatching on its class.
     * <p/>
     * If the object's class is not supported,
     * an SQLException with SQL state S1003 is thrown.
     */
    public void setObject(Object value)
            throws SQLException {

        if (value == null) {
            setNull();
            return;
        }

        // A plain java.util.Date has no branch here and ends in the S1003 exception. Only its
        // java.sql subclasses are accepted. A char[] is stored as a String, and a Byte as a short.
        if (value instanceof String) {
            set((String) value);
        }
        else if (value instanceof Integer) {
            set((Integer) value);
        }
        else if (value instanceof Double) {
            set((Double) value);
        }
        else if (value instanceof Float) {
            set((Float) value);
        }
        else if (value instanceof byte[]) {
            set((byte[]) value);
        }
        else if (value instanceof char[]) {
            set(new String((char[]) value));
        }
        else if (value instanceof CacheListBuilder) {
            set((CacheListBuilder) value);
        }
        else if (value instanceof BigDecimal) {
            set((BigDecimal) value);
        }
        else if (value instanceof Date) {
            set((Date) value);
        }
        else if (value instanceof Time) {
            set((Time) value);
        }
        else if (value instanceof Timestamp) {
            set((Timestamp) value);
        }
        else if (value instanceof Long) {
            set((Long) value);
        }
        else if (value instanceof BigInteger) {
            set((BigInteger) value);
        }
        else if (value instanceof Byte) {
            set((short) ((Byte) value).byteValue());
        }
        else if (value instanceof Short) {
            set((Short) value);
        }
        else if (value instanceof Character) {
            set(value.toString());
        }
        else if (value instanceof Boolean) {
            set(((Boolean) value).booleanValue());
        }
        else {
            throw new SQLException("Type out of range: " + value.getClass().getName(), "S1003");
        }
    }

    /**
     * Fills in the two bytes reserved at startOffset by the array setters once all elements are written.
     * cnt counts those two bytes plus every element byte. In the wider forms the elements are
     * shifted right to make room for a longer header, and m_iLength grows to match.
     */
    private void wrapArray(int startOffset) {
        int cnt = m_iLength - startOffset;
        // Short form: one length byte that counts the whole element, then type byte 1. Two header
        // bytes plus 100 element bytes are written as 102, 1.
        if (cnt <= 0xff) {
            m_aData[startOffset] = (byte) cnt;
            m_aData[startOffset + 1] = 1;
        } else if (--cnt < 0x10000) {
            // Medium form: a zero byte, a two-byte little-endian count, then type byte 1. With 300
            // element bytes, cnt 302 is decremented and stored as 301, i.e. 0x2D, 0x01.
            checkBufferSize(2);
            System.arraycopy(m_aData, startOffset + 2, m_aData, startOffset + 4, cnt - 1);
            m_aData[startOffset] = 0;
            m_aData[startOffset + 1] = (byte) cnt;
            m_aData[startOffset + 2] = (byte) (cnt >> 8);
            m_aData[startOffset + 3] = 1;
            m_iLength += 2;
            m_iOffset += 2;
        } else {
            // Long form: three zero bytes, a four-byte little-endian count, then type byte 1.
            checkBufferSize(6);
            System.arraycopy(m_aData, startOffset + 2, m_aData, startOffset + 8, cnt - 1);
            m_aData[startOffset] = 0;
            m_aData[startOffset + 1] = 0;
            m_aData[startOffset + 2] = 0;
            m_aData[startOffset + 3] = (byte) (cnt);
            m_aData[startOffset + 4] = (byte) (cnt >> 8);
            m_aData[startOffset + 5] = (byte) (cnt >> 16);
            m_aData[startOffset + 6] = (byte) (cnt >> 24);
            m_aData[startOffset + 7] = 1;
            m_iLength += 6;
            m_iOffset += 6;
        }
    }

    /**
     * Sets a list of Strings.
     */
    public void set(String[] list) throws SQLException {
        // Reserves two header bytes without a size check; the first element write grows the buffer
        // from the advanced offset. An empty array ends up as 2, 1, the same bytes setNull writes.
        // A null array throws NullPointerException, while null elements are written as null
        // markers. The other array setters follow the same layout.
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of (int) - Integers.
     */
    public void set(int[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Integers.
     */
    public void set(Integer[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of long ints.
     */
    public void set(long[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Longs.
     */
    public void set(Long[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of (double) - Doubles.
     */
    public void set(double[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Doubles.
     */
    public void set(Double[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Stores a Float value.
     */
    public void set(Float value) throws SQLException {

        if (value == null) {
            setNull();
            return;
        }

        set(value.floatValue());
    }

    /**
     * Sets a list of shorts.
     */
    public void set(short[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Shorts.
     */
    public void set(Short[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Floats.
     */
    public void set(Float[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of floats.
     */
    public void set(float[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of booleans.
     */
    public void set(boolean[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of sql.Dates.
     */
    public void set(Date[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Times.
     */
    public void set(Time[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Timestamps.
     */
    public void set(java.sql.Timestamp[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of Dates.
     */
    public void set(java.util.Date[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Stores a Boolean value.
     */
    public void set(Boolean value) throws SQLException {

        if (value == null) {
            setNull();
            return;
        }

        set(value.booleanValue());
    }

    /**
     * Sets a list of Booleans.
     */
    public void set(Boolean[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Sets a list of BigDecimals.
     */
    public void set(BigDecimal[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);

    }

    /**
     * Sets a list of Bytes.
     */
    public void set(Byte[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Stores a Character value.
     */
    public void set(Character value) throws SQLException {

        // charValue() widens to int here, so the character is stored as its numeric code.
        // setObject stores a Character as a one-character String instead.
        if (value == null) {
            setNull();
            return;
        }

        set(value.charValue());
    }

    /**
     * Sets a list of Characters.
     */
    public void set(Character[] list) throws SQLException {
        int startOffset = m_iOffset;
        m_iOffset += 2;
        m_iLength += 2;

        for (int n = 0; n < list.length; n++) {
            set(list[n]);
        }

        wrapArray(startOffset);
    }

    /**
     * Stores a Java String s as a single byte InterSystems String,
     * falling back to the multibyte form if it is not 7-bit ASCII.
     */
    void stuffLatin1(String s) {
        int len = s.length();

        // Reserves one byte per character, which suits only the 7-bit form.
        checkBufferSize(len + getBytesForLength(len) + 1);

        int startOffset = m_iOffset;
        // An empty string is written as one NUL character, so string data is never zero-length.
        // getBytes maps that single zero byte back to an empty array.
        if (len == 0) {
            char[] c = new char[1];
            c[0] = 0;
            m_iOffset = CacheList.stuff7BitAscii(m_aData, m_iOffset, new String(c), 1);
        } else {

            m_iOffset = CacheList.stuff7BitAscii(m_aData, m_iOffset, s, len);
        }

        if (-1 == m_iOffset) {
            m_iOffset = CacheList.stuffMultibyte(m_aData, startOffset, s, m_locale);
        }

        m_iLength += (m_iOffset - startOffset);


    }


    /**
     * Stores a Java String s as a UCS2(Unicode) InterSystems String.
     */
    void stuffUnicode(String s) {


        // UCS2 takes two bytes per character.
        int len = s.length() * 2;
        checkBufferSize(len + getBytesForLength(len) + 1);

        int startOffset = m_iOffset;

        m_iOffset = CacheList.stuffUNICODE(m_aData, m_iOffset, s, s.length());
        m_iLength += (m_iOffset - startOffset);


    }

    // Writes a raw int into the given buffer; the builder's own offset does not move.

    void stuffRawInt(byte[] b, int offset, int val, int nBytes) {
        // The size check applies to m_aData at m_iOffset, not to b at offset.
        checkBufferSize(nBytes);
        CacheList.stuffRawInt(b, offset, val, nBytes);
    }

    int read4ByteInt(byte[] b, int offset) {
        return CacheList.read4ByteInt(b, offset);
    }

    /**
     * Return the number of bytes necessary to numerically serialize the length of a string or vector
     * Bit complicated as it has to take into account fact that String length may actually
     * be as long as TWICE the number of characters depending on whether encoding is ASCII or Unicode
     */
    int getBytesForLength(int nLen) {
        // The widths match the element headers without the type byte: one length byte, a zero byte
        // plus two bytes, or three zero bytes plus four bytes.
        if (nLen < 255)
            return 1;
        if (nLen < 65536)
            return 3;
        return 7;
    }

    /**
     * Returns true if the string contains a character that does not fit in one byte.
     */
    boolean isWide(String s) {
        for (int i = 0; i < s.length(); i++) {
            // A character above 0xff is outside the single-byte Latin-1 range.
            if (s.charAt(i) > 0xff)
                return true;
        }
        return false;
    }

    /**
     * The end is the current write offset m_iOffset, not m_iLength.
     */
    public final boolean atEnd() {
        if (m_lastReadOffset >= m_iOffset)
            return true;
        return false;
    }

    /**
     * Reads with its own cursor, m_lastReadOffset, which is independent of the m_iOffset used by
     * writes and by getInt and getString. A null element returns null.
     */
    public byte[] getBytes() {
        ListItem it = new ListItem(m_aData);


        // advance the reading offset past the element just read
        m_lastReadOffset = CacheList.getListElement(m_lastReadOffset, it);

        // handle null pointer
        if (it.isNull)
            return null;

        // handle non-null zero length byte array
        if (it.dataLength == 1 && m_aData[it.dataOffset] == 0)
            return new byte[0];

        return CacheList.getByteArray(it);
    }

    /**
     * Copies the field 'm_aData' to the byte array 'buffer' starting with the offset 'offset'.
     */
    public void copyData(byte[] buffer, int offset) {

        // buffer must hold offset + getLength() bytes, or System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(m_aData, 0, buffer, offset, m_iLength);

    }

    @Override
    public String toString() {
        return CacheList.toString(m_aData, m_iLength, m_locale);
    }
}
