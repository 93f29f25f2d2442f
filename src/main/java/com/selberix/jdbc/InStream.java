package com.selberix.jdbc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's replies: a 14-byte header (CacheMsgHeader: payload length, message count,
 * statement id, error code in bytes 12-13) and the payload, which becomes a fresh wire
 * (CacheBufferRO). Each statement has its own InStream over the connection's socket.
 */
public class InStream {

	CacheBufferRO wire;
	InputStream inputStream;
	CacheConnection connection;
	private LogFileStream logFile;
	private String locale = "ISO8859_1";

	/**
	 * Over the connection's socket; the connection's log file, if any, traces the replies.
	 */
	InStream(CacheConnection connection) {
		this.connection = connection;
		inputStream = connection.inputStream;
		if (connection.connectionInfo != null)
			locale = connection.connectionInfo.serverLocale;
		wire = new CacheBufferRO(null, new CacheMsgHeader(), locale, false);
	}

	/**
	 * Over a raw stream, traced to logFile when it is not null. The connection is set later by
	 * whoever owns this stream.
	 */
	public InStream(InputStream inputStream, LogFileStream logFile) {
		this.inputStream = inputStream;
		this.logFile = logFile;
		wire = new CacheBufferRO(null, new CacheMsgHeader(), locale, false);
	}

	/**
	 * Takes the server locale of the connection for the replies read from now on.
	 */
	void setLocale(CacheConnection connection) {
		if (connection.connectionInfo != null)
			locale = connection.connectionInfo.serverLocale;
		wire.m_locale = locale;
	}

	/**
	 * Reads one reply into a fresh wire.
	 *
	 * @param partial     non-zero keeps the unread rest of the previous wire in front of the new
	 *                    payload (a row split over two replies); 0 starts empty
	 * @param statementID non-zero: the reply must carry this statement id; 0 takes any
	 * @param allowError  the error code the caller handles itself (CacheConnection.ALLOW_ERROR_*),
	 *                    or -1 to get any error code back; other codes throw the server's message
	 * @return 0, or the reply's error code when it is allowed
	 */
	int readMessage(int partial, int statementID, int allowError) throws SQLException {
		CacheMsgHeader header = readHeaderAndPayload(partial != 0);
		if (statementID != 0 && header.getStatementID() != statementID)
			throw new SQLException("Message sequencing error: reply for statement " + header.getStatementID()
					+ " where " + statementID + " was expected", "08S01", 452);
		int error = header.getError();
		if (error == 0)
			return 0;
		if (connection != null)
			return connection.processError(error, allowError);
		if (error == allowError || allowError == -1)
			return error;
		throw new SQLException("Server error " + error, "S1000", error);
	}

	/**
	 * Reads the reply to a message this statement sent, which carries its server cursor number.
	 */
	int readMessage(CacheStatement stmt, int partial, int allowError) throws SQLException {
		return readMessage(partial, stmt.serverCursorNumber, allowError);
	}

	/**
	 * Reads an XEP reply and returns its payload. An error code throws the server's message.
	 */
	byte[] readBytesXEP() throws SQLException {
		readMessage(0, 0, 0);
		return wire.getTCPBuffer();
	}

	/**
	 * Reads an XEP reply into wire and returns its error code; with throwOnError an error throws
	 * the server's message instead.
	 */
	int readHeaderXEP(boolean throwOnError) throws SQLException {
		return readMessage(0, 0, throwOnError ? 0 : -1);
	}

	/**
	 * Reads an XEP reply whose payload is a list of byte strings and returns the non-null ones.
	 */
	List<byte[]> readListofByteArraysXEP2() throws SQLException {
		readMessage(0, 0, 0);
		List<byte[]> result = new ArrayList<byte[]>();
		while (!wire.isEnd()) {
			byte[] item = wire.getBytesXEP();
			if (item != null)
				result.add(item);
		}
		return result;
	}

	private CacheMsgHeader readHeaderAndPayload(boolean partial) throws SQLException {
		try {
			byte[] head = new byte[CacheMsgHeader.HEADER_SIZE];
			readFully(head, 0, head.length);
			CacheMsgHeader header = new CacheMsgHeader(head);
			CacheBufferRO next = new CacheBufferRO(wire, header, locale, partial);
			int start = next.getEndLength();
			int length = header.getMessageLength();
			readFully(next.m_item.buffer, start, length);
			next.addToEndLength(length);
			log(next.m_item.buffer, start, length, head);
			wire = next;
			return header;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SQLException("Communication link failure: " + ex.getMessage(), "08S01", 461, ex);
		}
	}

	private void readFully(byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int n = inputStream.read(buf, off, len);
			if (n < 0)
				throw new EOFException("connection closed by the server");
			off += n;
			len -= n;
		}
	}

	private void log(byte[] buf, int off, int len, byte[] head) {
		LogFileStream log = logFile != null ? logFile : (connection != null ? connection.logFile : null);
		if (log != null)
			log.dump(buf, off, len, LogFileStream.RECEIVED, head);
	}
}
