/*
 * Builds outgoing server messages in one byte array whose leading header area is filled in only at
 * send time, while every writer appends at m_iOffset and grows m_iLength with it. Parameters, SQL
 * text, byte streams and readers are serialized into the body, and dumpData stamps the message
 * count and body length into the header before writing the bytes out. Once the body passes 32K,
 * setParameter sends what is buffered as a continuation message, marked by the top bit of the
 * statement ID, and moves any remainder back behind the header. writeHeader, clearList or
 * reserveHeader must reset the positions before a new message is built.
 */
package com.selberix.jdbc;

import com.selberix.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Serialization buffer for a message that is sent to the server.
 * The first 14 bytes of the buffer hold the message header.
 */
public class CacheBufferWrite extends CacheListBuilder {

	/**
	 * 32K, used both as the read chunk size for streams and as the buffered length above which
	 * setParameter flushes a continuation message.
	 */
	private static final int STREAM_BUF_SIZE = 0x8000;

	// maximum size of a flushed message, header included
	private static final int maxBufferSize = 0x10000;
	/**
	 * Initial body capacity for the locale-only constructor; the header size is added on top of
	 * it.
	 */
	private static int CHUNKSIZE = 256;
	private int maxFieldSize = 0;

	public CacheBufferWrite(String locale) {
		super(CHUNKSIZE + CacheMsgHeader.HEADER_SIZE,locale);
		clearList();
	}

	public CacheBufferWrite(int nLen, String locale) {
		super(nLen + CacheMsgHeader.HEADER_SIZE,locale);
	}

	@Override
	public void clearList() {
		// All positions start just past the header, so an empty message has a body length of zero
		// when dumpData subtracts HEADER_SIZE.
		m_iLength = CacheMsgHeader.HEADER_SIZE; // offset header size
		m_iOffset = CacheMsgHeader.HEADER_SIZE; // offset header size
		m_lastReadOffset = CacheMsgHeader.HEADER_SIZE; // offset header size
	}

	public void setConnectionInfo(ConnectionInfo info) {
		setLocale(info.serverLocale);
		m_isUnicodeServer = info.isUnicodeServer;
	}

	void dumpData(OutputStream out, int count, LogFileStream logFile) throws IOException {
		dumpData(out,count,m_iLength, logFile);
	}

	/**
	 * The header is completed only here, and its length excludes the header itself, e.g. m_iLength
	 * 50 with a 14-byte header gives 36; locking the stream keeps two threads from interleaving
	 * their messages on it.
	 */
	void dumpData(OutputStream out, int count, int length, LogFileStream logFile) throws IOException {
		CacheMsgHeader.setCount(m_aData,count);
		CacheMsgHeader.setMessageLength(m_aData,length - CacheMsgHeader.HEADER_SIZE);

		synchronized(out) {
			out.write(m_aData,0,length);
			out.flush();
		}
		if (logFile != null) {
			logFile.dump(m_aData,0,length,1,null);
		}
	}

	/**
	 * Resets offset and length, so any body written before this call is discarded; call it before
	 * writing parameters.
	 */
	public void writeHeader(int statementID, byte[] type) {
		CacheMsgHeader.setStatementID(m_aData,statementID);
		CacheMsgHeader.setMsgType(m_aData,type);

		m_iOffset = CacheMsgHeader.HEADER_SIZE;
		m_iLength = CacheMsgHeader.HEADER_SIZE;
	}

	public void writeHeader(byte[] type) {
		writeHeader(0,type);
	}

	//<-- Raw data conversion methods
	// keep m_iOffset in sync
	void set2ByteInt(int data) {
		stuffRawInt(m_aData,m_iOffset,data,2);
		m_iOffset += 2;
		m_iLength += 2;
	}

	void setRawBytes(byte[] data) {
		// Replaces the whole body with data, e.g. 10 bytes leave both offset and length at 24 with
		// a 14-byte header.
		checkBufferSize(data.length+CacheMsgHeader.HEADER_SIZE);
		System.arraycopy(data,0,m_aData,CacheMsgHeader.HEADER_SIZE,data.length);
		m_iLength = (m_iOffset = (data.length+CacheMsgHeader.HEADER_SIZE));
	}
	//-->

	void setParameter(Object value) throws SQLException {
		setObject(value);
	}

	// <-- Object wrapper for setParameter
	public void setParameter(Object value, Object format) throws SQLException {
		// Date and time values take format as a Calendar; otherwise an Integer format is a scale,
		// and numbers or strings are truncated toward zero to it, e.g. 12.345 with format 2
		// becomes 12.34.
		if (value == null)
			setNull();
		else if (value instanceof Date)
			set((Date) value, (Calendar) format);
		else if (value instanceof Time) 
			set((Time) value, (Calendar) format);
		else if (value instanceof Timestamp)
			set((Timestamp) value, (Calendar) format);
		else if(format instanceof Integer) {
			if(value instanceof Number)
				set(new BigDecimal(value.toString()).setScale(((Integer)format).intValue(),BigDecimal.ROUND_DOWN));
			else if(value instanceof String)
				set(new BigDecimal(value.toString()).setScale(((Integer)format).intValue(),BigDecimal.ROUND_DOWN));
			else
				throw(new SQLException("Type out of range","S1003"));
		}
		else
			throw(new SQLException("Type out of range " + value.getClass().getName() + " " + format.getClass().getName(),"S1003"));
	}
	//-->

	// Sends the SQL text as a count followed by chunks of limited length
	public void setSQLText(String sqlText) throws SQLException {

		int len = sqlText.length();
		//an empty string is written as a single empty item
		if (len == 0){
			// An empty string is written as the item alone, with no chunk count before it.
			stuffLatin1( sqlText );
			return;
		}

		int bindex = 0;
		//if Unicode, allow for 2 byte encoding in chunk
		boolean bIsWide = isWide( sqlText );
		// Wide text gets half the chunk length so each chunk fits the same byte budget; e.g. 40000
		// narrow characters give 40000/31904 = 1 plus 1 for the remainder, so chunks of 31904 and
		// 8096.
		int chunksize = (bIsWide) ? 15952 : 31904;
		//number of chunks, rounded up for a last chunk that is not full length
		int chunknum = ((len%chunksize != 0) ? 1 : 0) + len/chunksize;
		set(chunknum);
		// Unicode items are used only when the server is Unicode and the text has wide characters;
		// all other text goes out as Latin-1 chunks.
		if(m_isUnicodeServer && bIsWide){
			for(int i=1; i<=chunknum; i++){
				int eindex=bindex+chunksize;
				eindex = (eindex > len) ? len : eindex;//last part is not full-length
				stuffUnicode(sqlText.substring(bindex, eindex));
				bindex = eindex;
			}
		}
		else{
			for(int i=1; i<= chunknum; i++){
				int eindex=bindex+chunksize;
				eindex = (eindex > len) ? len : eindex;//last part is not full-length
				stuffLatin1((sqlText.substring(bindex, eindex)));
				bindex = eindex;
			}
		}
	}

	/**
	 * A messageCount of -1 takes the count from the connection; e.g. m_iLength 70000 flushed at
	 * 65536 leaves carryover 4464, and after the move offset and length are 4478.
	 */
	int sendContinuationMsg(OutputStream outputStream, CacheConnection connection, int messageCount, int flushBufferSize) throws SQLException {
		try {
			if( messageCount == -1 )
				messageCount = connection.messageCount.getCount();

			int carryover = m_iLength - flushBufferSize;
			// The ID is read with the continuation bit cleared so it can be set for the flushed
			// part and then restored plain for the message still being built.
			int id = CacheBufferUtils.get4ByteIntRaw(m_aData,8) & 0x7fffffff;
			CacheMsgHeader.setStatementID(m_aData,id | 0x80000000);//Mark the message as continuing
			dumpData(outputStream, messageCount, flushBufferSize, connection.logFile);

			if (carryover > 0)
				System.arraycopy(m_aData,flushBufferSize,m_aData,CacheMsgHeader.HEADER_SIZE,carryover); //Move the unsent rest to just after the header
			m_iOffset = m_iLength = carryover+CacheMsgHeader.HEADER_SIZE; //Set new offset and length (just carryover)
			CacheMsgHeader.setStatementID(m_aData,id); //Mark the last message as last
			return messageCount;
		}
		catch (Exception e) {
			throw(new SQLException("Error writing parameters " + e.getMessage()));
		}
	}

	public int setParameter(OutputStream outputStream, CacheConnection connection, int messageCount, Object value) throws SQLException {
		//When m_iLength > 32k send what is buffered as a continuation message

		if(m_iLength  > (STREAM_BUF_SIZE)){
			int flushBufferSize = m_iLength;
			if (m_iLength > maxBufferSize)
				flushBufferSize = maxBufferSize;
			messageCount = sendContinuationMsg(outputStream, connection, messageCount, flushBufferSize);
		}
		setParameter(value);
		return messageCount;
	}

	void setMaxFieldSize(int max) {
		maxFieldSize = max;
	}


	int getMaxFieldSize() {
		return maxFieldSize;
	}

	void writeBatchCount(int count) {

		// -1 reserves four bytes at the current position; every call stores count in the first
		// four body bytes, so reserve on an empty body and fill in the real count later.
		if (count == -1) {
			m_iLength = (m_iOffset += 4);
		}
		stuffRawInt(m_aData,CacheMsgHeader.HEADER_SIZE,count,4);
	}

	void reserveHeader() {
		if (m_iLength < CacheMsgHeader.HEADER_SIZE)
			checkBufferSize(CacheMsgHeader.HEADER_SIZE);
		// Zeroes the header area so stale ID, type or length bytes from an earlier message are not
		// sent.
		m_aData[0] = 0;
		m_aData[1] = 0;
		m_aData[2] = 0;
		m_aData[3] = 0;
		m_aData[4] = 0;
		m_aData[5] = 0;
		m_aData[6] = 0;
		m_aData[7] = 0;
		m_aData[8] = 0;
		m_aData[9] = 0;
		m_aData[10] = 0;
		m_aData[11] = 0;
		m_aData[12] = 0;
		m_aData[13] = 0;
		m_iLength = (m_iOffset = CacheMsgHeader.HEADER_SIZE);
	}

	public void resetHeader() {
		m_iLength = (m_iOffset = CacheMsgHeader.HEADER_SIZE);
	}

	void writeContinuationHeader(int statementID, byte[] type, boolean setContinuation) {
		// Unlike dumpData, only the length is set here, and continuation is flagged through the
		// top bit of the statement ID.
		CacheMsgHeader.setMessageLength(m_aData,m_iLength - CacheMsgHeader.HEADER_SIZE);
		if (setContinuation) {
			CacheMsgHeader.setStatementID(m_aData,statementID | 0x80000000);
		}
		else {
			CacheMsgHeader.setStatementID(m_aData,statementID);
		}
		CacheMsgHeader.setMsgType(m_aData,type);
	}

	/**
	 *	@return number of bytes written to data
	 */
	public static int writeStream(InputStream in, int streamType, int sqlType, byte[] data, int len, int offset, int lengthOffset, String serverLocale) throws IOException {
		// The length stored at lengthOffset counts characters read, while the return counts bytes
		// written; for ASCII input one byte can become several UTF-8 bytes, and a negative
		// lengthOffset skips the length.
		int charsRead = 0;
		int bytesWritten = 0;
		
		switch (streamType) {
		case CachePreparedStatement.STREAM_BINARY:
			{
				int bytes = 0;
				while (len > bytesWritten) {
					bytes = in.read(data,offset + bytesWritten,len - bytesWritten);
					if (bytes == -1)
						break;
					bytesWritten += bytes;
				}
				charsRead = bytesWritten;
				break;
			}
		case CachePreparedStatement.STREAM_ASCII:
			{
				// One byte at the end of data is kept out of reach of the conversion.
				int maxlen = data.length - offset - 1;
				byte[] buffer = new byte[STREAM_BUF_SIZE];
				while (len > charsRead) {
					int bytesRead = ((len - charsRead) > STREAM_BUF_SIZE ? STREAM_BUF_SIZE : (len - charsRead));
					bytesRead = in.read(buffer, 0, bytesRead);
					if (bytesRead == -1) {
						break;
					}
					boolean resizeRequired = false;
					for(int i=0; i<bytesRead; i++) {
						int utf8bytes = ListUtil.getUTF8FromAscii(buffer, i, data, offset + bytesWritten, maxlen - bytesWritten, serverLocale); 
						// Zero means the converted character did not fit, so reading stops and
						// only the characters already written are counted.
						if(utf8bytes == 0) {
							resizeRequired = true;
							break;
						} else {
							++charsRead; // assuming that all charstRead can be transferred
							bytesWritten += utf8bytes;					
						}
					}
					if (resizeRequired) //new buffer
						break;
				}
				break;
			}
		default: 
			{
				throw new IOException("Unsupported Stream type: " + streamType);
			}
		}//END switch (streamType)
		if(lengthOffset >= 0) {
			CacheList.stuffRawInt(data, lengthOffset, charsRead, 4);
		}
		return bytesWritten;
	}

	/**
	 * writes length and data
	 */
	public void writeInputStream(InputStream in, int len, int streamType, int sqlType) throws SQLException {
		try {
			int originalOffset = m_iOffset;
			// ASCII input is sized at two bytes per character because conversion may expand it.
			int needed = streamType == CachePreparedStatement.STREAM_ASCII ? len*2 : len;
			checkBufferSize(needed);
			// Server expects locale, not encoding, in the current connection state
			String locale = m_isUnicodeServer ? null : getLocale();
			// Four bytes at originalOffset are skipped here and filled with the character count by
			// writeStream.
			m_iLength += 4;
			m_iOffset += 4;
			int bytes = writeStream(in, streamType, sqlType, m_aData, len, m_iOffset, originalOffset, locale); 
			m_iOffset += bytes; 
			m_iLength += bytes;
		}
		catch (IOException e) {
			throw(new SQLException("Error writing stream: " + e.getMessage()));
		}
	}

	void writeReader(Reader reader, int len) throws SQLException {
		int startOffset = m_iOffset;
		m_iLength += 4;
		m_iOffset += 4;
		try {
			int chars = 0;
			int bytes = 0;
			// Sized at three bytes per character for a Unicode server and two otherwise; the
			// length prefix at startOffset is written only after all characters are converted.
			int needed = m_isUnicodeServer ? (len*3) : (len*2);
			checkBufferSize(needed);

			char[] buffer = new char[STREAM_BUF_SIZE];
			while (len > 0) {
				int charsread = (len > STREAM_BUF_SIZE ? STREAM_BUF_SIZE : len);
				charsread = reader.read(buffer,0,charsread);
				if (charsread == -1)
					break;
				chars += charsread;
				len -= charsread;

				for (int i=0;i<charsread;i++) {
					//get UTF8 equivalent
					int n = ListUtil.getUTFBytes(buffer[i], m_aData, m_iOffset, m_aData.length - m_iOffset);
					bytes += n; m_iOffset += n;
					// A non-positive count means the buffer ran out of room for this character.
					if(n <= 0)
						throw(new SQLException("Buffer length is not enough","S1000"));
				}
			}
			m_iLength += bytes;
			// the length written is the number of characters read
			CacheList.stuffRawInt(m_aData, startOffset, chars,4);
		}
		catch (IOException e) {
			throw(new SQLException("Error writing stream: " + e.getMessage()));
		}
	}

	@Override
	public String toString() {
		byte[] buffer = new byte[m_iLength - CacheMsgHeader.HEADER_SIZE];
		System.arraycopy(m_aData,CacheMsgHeader.HEADER_SIZE,buffer,0,m_iLength - CacheMsgHeader.HEADER_SIZE);
		// Lists the buffer contents up to m_iLength, header bytes included.
		return("Header +" + CacheList.toString(m_aData,m_iLength, null));
	}

}// Class
