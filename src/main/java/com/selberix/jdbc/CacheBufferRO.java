package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * Read-only buffer of list data received from the server, together with
 * the message header it arrived with.
 */
public class CacheBufferRO extends CacheListReader {

	static class NoMoreDataException extends SQLException {
		NoMoreDataException() {
			super("Invalid column number", "S1002");
		}
	}

	CacheMsgHeader Header;
	int maxFieldSize;
	boolean NewRow = false;

	/**
	 * constructor with specified locale; when appendPartial is set, the unread
	 * part of the previous list is carried over to the start of the new buffer
	 */
	CacheBufferRO(CacheBufferRO list, CacheMsgHeader inHeader, String inLocale, boolean appendPartial) {
		super(inLocale);
		Header = inHeader;
		// A fresh, empty buffer is used when appending is off, there is no previous list, or the
		// previous list ended on a row boundary.
		if (!appendPartial || list == null || list.NewRow) {
			m_item = new ListItem(new byte[inHeader.getMessageLength()]);
			m_item.listBufferEnd = 0;
			setOffset(0);
		} else {
			// The unread tail of the previous list goes to the front of the new buffer, which is
			// sized for the message plus that tail. For example, end 100 and next offset 90 carry
			// 10 bytes, so a 500-byte message gives a 510-byte buffer.
			int carryOver = list.m_item.listBufferEnd - list.m_item.nextOffset;
			m_item = new ListItem(new byte[inHeader.getMessageLength() + carryOver]);
			CacheBufferUtils.copyByteArray(list.m_item.buffer, list.m_item.nextOffset, m_item.buffer, 0, carryOver);
			m_item.listBufferEnd = carryOver;
			// The end points just past the carried bytes, and reading starts at them.
			setOffset(0);
		}
	}

	/**
	 * Joins the unread tail of list with the unread data of newList into one buffer.
	 */
	CacheBufferRO(CacheBufferRO list, CacheBufferRO newList) {
		super(newList.m_locale);
		Header = newList.Header;
		int carryOver = list.m_item.listBufferEnd - list.m_item.nextOffset;
		int newSize = newList.Header.getMessageLength() + carryOver;
		m_item = new ListItem(new byte[newSize]);
		CacheBufferUtils.copyByteArray(list.m_item.buffer, list.m_item.nextOffset, m_item.buffer, 0, carryOver);
		// This copies exactly newList's message length from its current offset, so newList must
		// hold that many bytes past nextOffset.
		CacheBufferUtils.copyByteArray(newList.m_item.buffer, newList.m_item.nextOffset, m_item.buffer, carryOver, newSize - carryOver);
		setOffset(0);
		m_item.listBufferEnd = newSize;
	}

	// invariant: m_item.nextOffset = offset to begining of Nth item, n items left to go
	CacheBufferRO(CacheBufferRO list, int numItems) {
		super(list.m_locale);
		Header = list.Header;
		// A clone is walked so that list keeps its position.
		ListItem li = list.m_item.clone();
		int startingOffset = list.getOffset();
		for (int i = 0; i < numItems; i++)
			li.nextOffset = CacheList.getListElement(li.nextOffset, li);
		// Bytes spanned by the numItems items; zero items give an empty buffer.
		int newSize = li.nextOffset - startingOffset;
		m_item = new ListItem(new byte[newSize]);
		CacheBufferUtils.copyByteArray(list.m_item.buffer, list.m_item.nextOffset, m_item.buffer, 0, newSize);
		m_item.listBufferEnd = newSize;
	}

	/**
	 * Discards the contents and resets positions for a new message of the header's length.
	 */
	void setBuffer(CacheMsgHeader inHeader) {
		m_item.buffer = new byte[inHeader.getMessageLength()];
		Header = inHeader;
		clearList();
	}

	void growBuffer(CacheMsgHeader inHeader) {
		m_item.buffer = CacheBufferUtils.growByteArray(m_item.buffer, 0, inHeader.getMessageLength());
		Header = inHeader;
	}

	void ensureBuffer(int needed) {
		// Adds one sixteenth, then rounds up to a multiple of BUCKET_SIZE; the mask assumes a
		// power of two. With 1000 and a bucket of 1024: 1000 + 62 = 1062, +1023 = 2085, masked to
		// 2048.
		needed = (needed + (needed >> 4) + BUCKET_SIZE - 1) & ~(BUCKET_SIZE - 1);
		byte[] newBuffer = new byte[needed];
		// Only bytes up to listBufferEnd are kept.
		CacheBufferUtils.copyByteArray(m_item.buffer, 0, newBuffer, 0, m_item.listBufferEnd);
		m_item.buffer = newBuffer;
	}

	// <-- SysList conversions
	public SysList getSysList(ConnectionInfo ci) {
		SysList sl = new SysList(m_item.buffer);
		sl.setConnectionInfo(ci);
		return sl;
	}
	//-->

	public int getID() {
		return Header.getStatementID();
	}

	// <-- Raw data uncoversion methods
	byte[] getRawByteArray(int len) {
		// Raw bytes have no length prefix; the caller supplies len, and the position moves past
		// them.
		byte[] ba = CacheBufferUtils.copyByteArray(m_item.buffer, m_item.nextOffset, len);
		m_item.nextOffset += len;

		return ba;
	}

	/**
	 * The offset overloads also move nextOffset to just past the value read.
	 */
	int getRaw2ByteInt(int offset) {
		int temp = CacheBufferUtils.get2ByteIntRaw(m_item.buffer, offset);
		m_item.nextOffset = offset + 2;
		return temp;
	}

	int getRaw2ByteInt() {
		int temp = CacheBufferUtils.get2ByteIntRaw(m_item.buffer, m_item.nextOffset);
		m_item.nextOffset += 2;
		return temp;
	}

	int getRaw4ByteInt(int offset) {
		int temp = CacheBufferUtils.get4ByteIntRaw(m_item.buffer, offset);
		m_item.nextOffset = offset + 4;
		return temp;
	}

	int getRaw4ByteInt() {
		int temp = CacheBufferUtils.get4ByteIntRaw(m_item.buffer, m_item.nextOffset);
		m_item.nextOffset += 4;
		return temp;
	}
	//-->

	// <-- handling of next row
	boolean isUndefined() {
		// An item type of all ones marks a value that was never assigned.
		return (m_item.type == 0xFFFFFFFF);
	}

	void nextUnlessUndefined() throws SQLException {
		next();
		// The end-of-list check comes first, so running past the last item reports an invalid
		// column rather than an unassigned value.
		if (isPastLastItem()) throw(new NoMoreDataException());
		if (isUndefined()) throw(new SQLException("Output/Default parameter not assigned a value.", "S1000"));
	}

	// Maps the encoding name sent by the server to a Java charset name
	public String readServerEncoding() throws SQLException {
		String encoding = getString();
		// Both UNICODE and LATIN1 map to ISO8859_1. Unrecognised names are returned unchanged.
		if (encoding.equalsIgnoreCase("UNICODE") || encoding.equalsIgnoreCase("LATIN1"))
			return "ISO8859_1";
		else if (encoding.equalsIgnoreCase("LATIN7"))
			return "ISO8859_13";
		else if (encoding.equalsIgnoreCase("LATIN9"))
			return "Latin9";
		else if (encoding.equalsIgnoreCase("LATINA"))
			return "ISO8859_6";
		else if (encoding.equalsIgnoreCase("LATINT"))
			return "ISO8859_11";
		else if (encoding.equalsIgnoreCase("LATIN2"))
			return "ISO8859_2";
		else if (encoding.equalsIgnoreCase("LATIN3"))
			return "ISO8859_3";
		else if (encoding.equalsIgnoreCase("LATINC"))
			return "ISO8859_5";
		else if (encoding.equalsIgnoreCase("LATING"))
			return "ISO8859_7";
		else if (encoding.equalsIgnoreCase("LATINH"))
			return "ISO8859_8";
		else if (encoding.equalsIgnoreCase("CP866"))
			return "Cp866";
		else if (encoding.equalsIgnoreCase("CP874"))
			return "Cp874";
		else if (encoding.equalsIgnoreCase("CP1250"))
			return "Cp1250";
		else if (encoding.equalsIgnoreCase("CP1251"))
			return "Cp1251";
		else if (encoding.equalsIgnoreCase("CP1252"))
			return "Cp1252";
		else if (encoding.equalsIgnoreCase("CP1253"))
			return "Cp1253";
		else if (encoding.equalsIgnoreCase("CP1255"))
			return "Cp1255";
		else if (encoding.equalsIgnoreCase("CP1256"))
			return "Cp1256";
		else if (encoding.equalsIgnoreCase("CP1257"))
			return "Cp1257";
		else
			return encoding;
	}
	//-->

	// <-- Copies the items from begin up to the current offset into a new list,
	// optionally preceded by an empty item
	CacheListReader getOutputParameterList(int begin, boolean addNull) {
		int len = m_item.nextOffset - begin;
		// The quoteQuote item takes 3 bytes at the front. For example, begin 20 and offset 50 copy
		// 30 bytes, giving 33 with addNull.
		int offset = addNull ? 3 : 0;
		byte[] ba = new byte[len+offset];
		if (addNull) {
			byte[] quoteQuote = {0x3,0x1,0x0};
			CacheBufferUtils.copyByteArray(quoteQuote,0,ba,0,3);
		}
		CacheBufferUtils.copyByteArray(m_item.buffer,begin,ba,offset,len);
		return new CacheListReader(new ListItem(ba,len+offset),m_locale);
	}
	//-->

	int ByteArrayItemLength(int offset) {
		// The clone lets the scan run without moving this reader's position.
		ListItem li = m_item.clone();  // needs copy
		li.nextOffset = CacheList.getListElement(offset, li);
		// A one-byte item whose data byte is 0 counts as zero length.
		boolean dollarEncodedNull = ((li.dataLength == 1) & (li.buffer[li.dataOffset] == 0));
		// isNull causes problems when scanning for length, use these instead.
		return (dollarEncodedNull ? 0 : li.dataLength);
	}

	// <-- Reads the next item as the named type; null for an unknown type or a null value
	public Object GetParameter(String type) throws SQLException {
		Object temp = null;
		switch (type) {
			case "String":
				temp = getString();
				break;
			case "Int":
				temp = getInt();
				break;
			case "Long":
				temp = getLong();
				break;
			case "Short":
				temp = getShort();
				break;
			case "Double":
				temp = getDouble();
				break;
			case "Float":
				temp = getFloat();
				break;
			case "Boolean":
				temp = getBoolean();
				break;
			default:
				return null;
		}
		// The value is read before the null check, so a null item is still consumed.
		if (isNull())
			return null;
		return temp;
	}
	//-->
}
