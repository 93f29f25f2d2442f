/*
 * Reads typed values out of a list-encoded byte buffer held in a ListItem, moving a cursor
 * (nextOffset) toward an end mark (listBufferEnd). Each getter passes the cursor or a given offset
 * to CacheList.getListElement, which decodes one element into the shared ListItem, and then calls
 * the matching CacheList converter on that item. A converter therefore reads only the element
 * decoded just before it. No-argument getters store the returned offset as the new cursor, while
 * getters that take an offset leave the cursor where it was. Array getters call count first, which
 * rewinds the cursor to 0, and then read that many elements in order.
 */
package com.selberix.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class CacheListReader {
	protected int BUCKET_SIZE = 1024;
	/**
	 * Holds the buffer, the cursor, the end mark and the fields of the last decoded element; every
	 * getter overwrites those element fields.
	 */
	protected ListItem m_item;		
	
	/**
	 * Passed to CacheList.getString and CacheList.toString whenever text is decoded.
	 */
	protected String m_locale;
			
	public CacheListReader(String sLocale) {
		m_locale = sLocale;		
	}
	
	/**
	 * Starts with an empty list over a zeroed buffer of iLength bytes; the end mark is 0, so isEnd
	 * is true until addToEndLength raises it.
	 */
	public CacheListReader(int iLength, String sLocale) {
		m_item = new ListItem(new byte[iLength]);
		m_item.listBufferEnd = 0;
		m_locale = sLocale;
	}

	public CacheListReader(byte[] buffer, int length, String sLocale) {
		m_item = new ListItem(buffer, length);
		m_locale = sLocale;
	}

	/**
	 * Takes the buffer, length and locale from the builder, so a list built there can be read back
	 * from offset 0.
	 */
	public CacheListReader(CacheListBuilder vList) {
		m_item = new ListItem(vList.getBuffer(), vList.getLength());
		m_locale = vList.getLocale();
	}

    /**
     * Replaces the item with one spanning the whole array; the locale is kept.
     */
    public void setList(byte[] list) {
        m_item = new ListItem(list, list.length);
    }

	public CacheListReader(ListItem li, String loc) {
		m_item = li;
		m_locale = loc;
	}
	
	int getOffset() {
		return m_item.nextOffset;
	}
	
	
	/**
	 * Skips one element without converting it. Any exception thrown while decoding becomes
	 * NoMoreDataException, so callers see a malformed element the same way as the end of data.
	 */
	public void next() throws CacheBufferRO.NoMoreDataException {
		try {
			m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		} catch (Exception ex) {
			throw new CacheBufferRO.NoMoreDataException();
		}
	}

	/**
	 * Returns where the current element starts and then steps past it; e.g. cursor 10 with a
	 * 6-byte element returns 10 and leaves the cursor at 16.
	 */
	public int getOffsetThenNext() throws CacheBufferRO.NoMoreDataException {
		int off = m_item.nextOffset;
		next();
		return off;
	}
		
	/**
	 * Unlike getOffsetThenNext, returns the offset after the skipped element, which is where the
	 * following element starts.
	 */
	int getOffsetSkipOne() throws CacheBufferRO.NoMoreDataException {
		next();
		return m_item.nextOffset;
	}
	
	void setOffset(int value) {
		m_item.nextOffset = value;
	}



	int getEndLength() {
		return m_item.listBufferEnd;
	}
	
	/**
	 * Raises the end mark by value, so that appended bytes become readable, and returns the new
	 * end.
	 */
	int addToEndLength(int value) { 
		return m_item.listBufferEnd +=value; 
	}
			
	/**
	 * True when the cursor is at or beyond the end mark; with an end of 0 it is true at once.
	 */
	public boolean isEnd(){
		return m_item.nextOffset >= m_item.listBufferEnd;
	}
	
	void isEndEx() throws CacheBufferRO.NoMoreDataException {
		if(isEnd()) throw new CacheBufferRO.NoMoreDataException(); 
	}
	
	public boolean isNull(){
		return m_item.isNull;
	}
	
	/**
	 * Moves the cursor without any bounds check and reports whether it landed at or past the end.
	 */
	public boolean jump(int offset){
		m_item.nextOffset = offset;
		return m_item.nextOffset >= m_item.listBufferEnd;
	}

	/**
	 * Returns this same reader while an element remains, so a read can be chained on it; at the
	 * end it throws instead.
	 */
	public CacheListReader getListEx() throws SQLException {
		if(isEnd()) throw new CacheBufferRO.NoMoreDataException();
		return this;
	}
	   
	/**
	 * Tests the data offset of the last decoded element, not the cursor.
	 */
	boolean isPastLastItem() {
		return (m_item.dataOffset >= m_item.listBufferEnd);    
	} 
	
	/**
	 * Resets only the end mark and the cursor; the buffer bytes are not cleared.
	 */
	public void clearList() {
		m_item.listBufferEnd = 0;
		m_item.nextOffset = 0;	
	}
	
	public void moveToEnd() {
		m_item.nextOffset = m_item.listBufferEnd;	
	}
	
	public byte[] getBuffer() {
		return m_item.buffer;
	}
	
	byte[] getTCPBuffer() {
		return m_item.buffer;
	}
	
	/**
	 * The element is read first because isNull reflects only the element just decoded, so the
	 * cursor advances even when null is returned. Otherwise the element's bytes become a nested
	 * reader that uses this reader's locale.
	 */
	public CacheListReader getInnerList() throws SQLException {
  		byte[] ba = getByteArray();
  		if (isNull()) {
			return null;
		}
		return new CacheListReader(new ListItem(ba), m_locale);
  	}
	
	/**
	 * Decodes the element at the given offset. The returned offset goes only into the local
	 * variable, so the cursor does not move, but m_item now describes this element; every getter
	 * that takes an offset works this way.
	 */
	public boolean getBoolean(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getBoolean(m_item);
	}
	
	/**
	 * Decodes at the cursor and then advances it past the element; all the no-argument getters
	 * below follow this order.
	 */
	public boolean getBoolean() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getBoolean(m_item);
	}
	
	public double getDouble(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getDouble(m_item);
	}
	
	public double getDouble() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getDouble(m_item);
	}
	
	public float getFloat(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getFloat(m_item);
	}
	
	public float getFloat() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getFloat(m_item);
	}
	
	public int getInt(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getInt(m_item);
	}
	
	public int getInt() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		
		return CacheList.getInt(m_item);
	}
	
	public long getLong(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getLong(m_item);
	}
	
	public long getLong() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getLong(m_item);
	}
	
	public short getShort(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getShort(m_item);
	}
	
	public short getShort() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getShort(m_item);
	}
	
	public  String getString(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getString(m_item, m_locale);
	}
	
  public String getString() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getString(m_item, m_locale);
	}
	

	public Time getTime(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getTime(m_item);
	}
	
	public Time getTime() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getTime(m_item);
	}
	
	public Date getDate(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getDate(m_item);
	}
	
	public Date getDate() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getDate(m_item);
	}
	
	public Timestamp getTimestamp(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getTimestamp(m_item);
	}
	
	public Timestamp getTimestamp() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getTimestamp(m_item);
	}
	
	public Date getDate(int offset, Calendar cal) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getDate(m_item, cal);
	}

	public Time getTime(int offset, Calendar cal) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getTime(m_item, cal);
	}
	
	public Timestamp getTimestamp(int offset, Calendar cal) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getTimestamp(m_item, cal);
	}
	
	public Date getDate(Calendar cal) throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getDate(m_item, cal);
	}
	
	public Time getTime(Calendar cal) throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getTime(m_item, cal);
	}

	public Timestamp getTimestamp(Calendar cal) throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getTimestamp(m_item, cal);
	}

	/**
	 * length goes to CacheList.getBytes together with the decoded element, while the cursor still
	 * moves past the whole element.
	 */
	public byte[] getBytes(int length) throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getBytes(m_item, length);	
	}
	
	/**
	 * Copies length bytes straight from the cursor without decoding an element header; e.g. cursor
	 * 20 and length 8 copy bytes 20 to 27 and move the cursor to 28.
	 */
	public byte[] getRawBytes(int length) throws SQLException{
		m_item.dataOffset = m_item.nextOffset;  
    	m_item.nextOffset += length;
		return CacheBufferUtils.copyByteArray(m_item.buffer, m_item.dataOffset, length);
	}
		
	
	public byte[] getByteArray(int offset) throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getByteArray(m_item);
	}
	
	public byte[] getByteArray() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getByteArray(m_item);
	}
	
	public byte getOneByte(int offset)  throws SQLException{
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getOneByte(m_item);
	}
	
	public byte getOneByte()  throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getOneByte(m_item);
	}
	
	public BigInteger getBigInteger() throws SQLException{
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getBigInteger(m_item);
	}
	
	public java.math.BigDecimal getBigDecimal(int offset, int scale) throws SQLException {
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getBigDecimal(m_item, scale);		
	}
	
	public java.math.BigDecimal getBigDecimal(int offset) throws SQLException {
		offset = CacheList.getListElement(offset, m_item);
		return CacheList.getBigDecimal(m_item);		
	}
	
	/**
	 * hasScale is not read; it only keeps this signature apart from getBigDecimal(int offset, int
	 * scale).
	 */
	public java.math.BigDecimal getBigDecimal(int scale, boolean hasScale) throws SQLException {
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
 		return CacheList.getBigDecimal(m_item, scale);
	}
	
	public java.math.BigDecimal getBigDecimal() throws SQLException {
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getBigDecimal(m_item);
	}
		

    /**
     * An offset of -1 reads at the cursor and advances it, while any other offset reads there and
     * leaves the cursor alone. A null decoded value returns null.
     */
    public BigDecimal getBigDecimalScale(int offset, int scale, int precision, boolean bIgnoreZeroScale) throws SQLException { 
        if(-1 == offset) {
        	m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
        } else {
        	offset = CacheList.getListElement(offset, m_item);
        }
       	BigDecimal bgDec =  CacheList.getBigDecimal(m_item);
    	if(null == bgDec) {
    		return null;
    	}
    	
        // Counts the digits before the decimal point by dividing by ten until the value drops
        // below one: 123.45 gives 3, while 0.5 or any negative value gives 0.
        int iMinPrecision = 0;
        BigDecimal tmp = bgDec;
        while(tmp.compareTo(BigDecimal.ONE) >= 0) {
        	iMinPrecision++;
        	tmp = tmp.divide(BigDecimal.TEN);
        }
             
        if(precision > (iMinPrecision + scale)) {
        	if(precision > bgDec.precision()) {
        		bgDec = bgDec.round(new MathContext(precision));
        	}
		}
        
        // Drops trailing fractional zeros, so 1.500 becomes 1.5. Values with scale 0 or less are
        // skipped, which keeps 100 from turning into 1E+2.
        if(bgDec.scale() > 0) {
        	bgDec = bgDec.stripTrailingZeros();
        }

    	// A positive scale, or a scale of 0 when bIgnoreZeroScale is set, forces that scale with
    	// HALF_DOWN: 2.345 at scale 2 becomes 2.34 and 2.346 becomes 2.35. In every other case the
    	// stripped value is returned.
    	if(scale > 0 || ((0 == scale) && bIgnoreZeroScale)) {
    		return bgDec.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
    	}
    	return bgDec;      		
	}
	
	public int getLength() {
		return m_item.listBufferEnd;
	}

	public byte getByte() {
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		return CacheList.getByte(m_item);
	}
	
	/**
	 * The element must be text in JDBC timestamp escape form, yyyy-[m]m-[d]d hh:mm:ss[.f...].
	 * Timestamp.valueOf throws IllegalArgumentException for any other text, and the milliseconds
	 * are kept in the result.
	 */
	public java.util.Date getUtilDate() throws SQLException {
		String s = getString();
		if (s == null) return null;
		return new java.util.Date(java.sql.Timestamp.valueOf(s).getTime());
	}
	
	/**
	 * Decodes at the cursor and advances it; a null element returns null before the length is
	 * examined.
	 */
	public byte[] getBytesXEP(){
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
    	if(m_item.isNull) {
    		return null;
    	}
    	
    	// Corner case: a single zero byte stands for an empty ByteString
    	if ((m_item.dataLength == 1) && (m_item.buffer[m_item.dataOffset] == 0)) {
    		return new byte[0];
    	}

    	// compute the byte array
    	return CacheList.getByteArray(m_item);
    }

    /**
     * Walks from the first element to the end counting elements, then sets the cursor back to 0;
     * the end stays. The array getters below rely on the cursor being back at the first element
     * after count. A malformed element throws.
     */
    public final int count() throws CacheBufferRO.NoMoreDataException {
		int i = 0;
		this.setOffset(0);
		while (!this.isEnd()) {
			this.next();
			i++;
		}
		
		this.setOffset(0);
		
		return i;
	}
    
    /**
     * Reads from the first element whatever the cursor was, and leaves the cursor just past the
     * last element afterwards.
     */
    public String[] getStringArray() throws SQLException {
		int len = this.count();
		String[] sArray = new String[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getString();
		}
		return sArray;
	}
    
    /**
     * Each int is boxed, so no entry in the result is ever null.
     */
    public Integer[] getIntWArray() throws SQLException {
		int len = this.count();
		Integer[] sArray = new Integer[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getInt();
		}
		return sArray;
	}
    
    public int[] getIntArray() throws SQLException {
		int len = this.count();
		int[] sArray = new int[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getInt();
		}
		return sArray;
	}
    
    public Long[] getLongWArray() throws SQLException {
		int len = this.count();
		Long[] sArray = new Long[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getLong();
		}
		return sArray;
	}

    public long[] getLongArray() throws SQLException {
		int len = this.count();
		long[] sArray = new long[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getLong();
		}
		return sArray;
	}
    
    public Short[] getShortWArray() throws SQLException {
		int len = this.count();
		Short[] sArray = new Short[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getShort();
		}
		return sArray;
	}
    
    public short[] getShortArray() throws SQLException {
		int len = this.count();
		short[] sArray = new short[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getShort();
		}
		return sArray;
	}
    
    public Double[] getDoubleWArray() throws SQLException {
		int len = this.count();
		Double[] sArray = new Double[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getDouble();
		}
		return sArray;
	}
    
    public double[] getDoubleArray() throws SQLException {
		int len = this.count();
		double[] sArray = new double[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getDouble();
		}
		return sArray;
	}
    
    public Float[] getFloatWArray() throws SQLException {
		int len = this.count();
		Float[] sArray = new Float[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getFloat();
		}
		return sArray;
	}
    
    public float[] getFloatArray() throws SQLException {
		int len = this.count();
		float[] sArray = new float[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getFloat();
		}
		return sArray;
	}
    
    public java.sql.Date[] getDateArray() throws SQLException {
		int len = this.count();
		Date[] sArray = new Date[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getDate();
		}
		return sArray;
	}
    
    public java.sql.Time[] getTimeArray() throws SQLException {
		int len = this.count();
		Time[] sArray = new Time[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getTime();
		}
		return sArray;
	}
   
    public java.sql.Timestamp[] getTimestampArray() throws SQLException {
		int len = this.count();
		Timestamp[] sArray = new Timestamp[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getTimestamp();
		}
		return sArray;
	}
    
    public java.util.Date[] getUtilDateArray() throws SQLException {
		int len = this.count();
		java.util.Date[] sArray = new java.util.Date[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getUtilDate();
		}
		return sArray;
	}
    
    public BigDecimal[] getBigDecimalArray() throws SQLException {
		int len = this.count();
		BigDecimal[] sArray = new BigDecimal[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getBigDecimal();
		}
		return sArray;
	}
    
    public Boolean[] getBooleanWArray() throws SQLException {
		int len = this.count();
		Boolean[] sArray = new Boolean[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getBoolean();
		}
		return sArray;
	}
    
    public boolean[] getBooleanArray() throws SQLException {
		int len = this.count();
		boolean[] sArray = new boolean[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getBoolean();
		}
		return sArray;
	}
    
    /**
     * Returns primitive bytes despite the name, one for each element read with getByte.
     */
    public byte[] getByteWArray() throws SQLException {
		int len = this.count();
		byte[] sArray = new byte[len];
		for (int i=0; i<len; i++) {
			sArray[i] = this.getByte();
		}
		return sArray;
	}

    /**
     * Each signed byte is widened to char with sign extension: 0x41 gives 'A', but -1 gives
     * U+FFFF.
     */
    public Character[] getCharWArray() throws SQLException {
		int len = this.count();
		Character[] sArray = new Character[len];
		for (int i=0; i<len; i++) {
			sArray[i] = (char)this.getByte();
		}
		return sArray;
	}


    
	/**
	 * Renders every element up to the end mark, whatever the position of the cursor.
	 */
	public String toString() {
		return CacheList.toString(m_item.buffer, m_item.listBufferEnd, m_locale);		
	}
	
	/**
	 * The cursor advances even when the element is null or its type is unhandled; both integer
	 * codes come back as Long.
	 */
	public Object getObject() throws SQLException {
		m_item.nextOffset = CacheList.getListElement(m_item.nextOffset, m_item);
		
		if (m_item.isNull) return null;
		// wire types: 1 and 2 are strings, 4 and 5 integers, 8 double
		switch (m_item.type) {
		case 1:
		case 2:
			return CacheList.getString(m_item, m_locale);			
		case 4:
		case 5:
				return CacheList.getLong(m_item);			
		case 8:	
				return CacheList.getDouble(m_item);			
		}
		
		// Any other type code ends here with an unchecked exception rather than an SQLException.
		throw new RuntimeException("Invalid type wire.");
		
	}
	
	
	
}
