/*
 * Lays out a 14-byte message header: a 4-byte length at offset 0, a 4-byte count at 4, and a
 * 4-byte statement ID at 8 whose top bit is a separate flag. A 2-byte field at 12 is read either
 * as the message type or as an error code. The static setters write into a buffer the caller
 * supplies, while the getters and setError work on the header's own buffer.
 */
package com.selberix.jdbc;

class CacheMsgHeader {
	static final int HEADER_SIZE = 14; // offsets 0 to 13
	byte[] hBuffer;

	CacheMsgHeader() {
		hBuffer = new byte[HEADER_SIZE];
	}

	/**
	 * Rejects any buffer that is not exactly 14 bytes, so the fixed offsets below stay in range.
	 */
	CacheMsgHeader(byte[] buffer) throws Exception {
		if(buffer.length == HEADER_SIZE) {
			hBuffer = buffer;
		} else {
			throw new Exception("CacheMsgHeader buffer must be " + String.valueOf(HEADER_SIZE) + " bytes!");
		}
	}

	static void setMessageLength(byte[] buffer, int value) { // offset 0
		CacheBufferUtils.setRaw4ByteInt(buffer, 0, value);
	}

	int getMessageLength() { // offset 0
		return CacheBufferUtils.get4ByteIntRaw(hBuffer, 0);
	}

	static void setCount(byte[] buffer, int value) { // offset 4
		CacheBufferUtils.setRaw4ByteInt(buffer, 4, value);
	}

	int getCount() { // offset 4
		return CacheBufferUtils.get4ByteIntRaw(hBuffer, 4);
	}

	static void setStatementID(byte[] buffer, int value) { // offset 8
		CacheBufferUtils.setRaw4ByteInt(buffer, 8, value);
	}

	/**
	 * Masks off bit 31: a raw value of 0x80000005 gives ID 5, and getHighBit reports the flag.
	 */
	int getStatementID() { // offset 8
		return CacheBufferUtils.get4ByteIntRaw(hBuffer, 8) & 0x7FFFFFFF; // strip the high bit
	}

	/**
	 * Copies only the first two bytes of value, so value needs at least two.
	 */
	static void setMsgType(byte[] buffer, byte[] value) { // offset 12
		buffer[12] = value[0];
		buffer[13] = value[1];
	}
	
	void setError(int value) {
		CacheBufferUtils.set2ByteIntRaw(hBuffer, 12, (short)value);
	}

	/**
	 * Reads the low byte first: bytes 0x34 and 0x12 give 0x1234.
	 */
	int getError() {
		return (hBuffer[12] & 0xFF) | ((hBuffer[13] & 0xFF) << 8);
	}

	int getMsgType() {
		return (hBuffer[12] & 0xFF) | (hBuffer[13] & 0xFF); // this assumes a value of 0-255
	}

	int getHighBit() {
		// Returns either 0 or 0x80000000, which is negative as an int, so callers should compare
		// it with 0 rather than test for a value above 0.
		return (CacheBufferUtils.get4ByteIntRaw(hBuffer, 8) & 0x80000000); // zero mask for all but 31st bit (counting from 0-31)
	}
} // class CacheMsgHeader
