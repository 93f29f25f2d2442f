package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes messages to the server: the header and payload that the caller put into wire, in one
 * write. Each statement has its own OutStream (its own buffer) over the connection's socket.
 */
public class OutStream {

	CacheBufferWrite wire;
	OutputStream outputStream;
	private CacheConnection connection;
	private LogFileStream logFile;

	/**
	 * Over the connection's socket; the connection's log file, if any, traces the messages.
	 */
	OutStream(CacheConnection connection) {
		this.connection = connection;
		outputStream = connection.outputStream;
		wire = new CacheBufferWrite(connection.connectionInfo != null ? connection.connectionInfo.serverLocale : "ISO8859_1");
		if (connection.connectionInfo != null)
			wire.setConnectionInfo(connection.connectionInfo);
	}

	/**
	 * Over a raw stream, traced to logFile when it is not null.
	 */
	public OutStream(OutputStream outputStream, LogFileStream logFile) {
		this.outputStream = outputStream;
		this.logFile = logFile;
		wire = new CacheBufferWrite("ISO8859_1");
	}

	/**
	 * Sends the message in wire with the given message count.
	 */
	void send(int messageCount) throws SQLException {
		try {
			wire.dumpData(outputStream, messageCount, log());
		} catch (IOException ex) {
			throw new SQLException("Communication link failure: " + ex.getMessage(), "08S01", 461, ex);
		}
	}

	private LogFileStream log() {
		if (logFile != null)
			return logFile;
		return connection != null ? connection.logFile : null;
	}
}
