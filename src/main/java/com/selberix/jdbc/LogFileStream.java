package com.selberix.jdbc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wire trace: a readable dump of each message sent to and received from the server.
 * Each message gets one line with the time, the direction, the job id once the server has
 * given it, and the header fields, then the header and payload bytes in hex and ASCII.
 */
public class LogFileStream {

	/** direction of a message written to the server */
	static final int SENT = 1;
	/** direction of a message read from the server */
	static final int RECEIVED = 2;

	private static final int HEADER_SIZE = 14;

	private PrintWriter out;
	/** a writer opened here from a file name is closed here; one handed in is only flushed */
	private final boolean ownsWriter;
	private String jobID = null;

	/**
	 * Appends to the named file.
	 */
	public LogFileStream(String fileName) throws IOException {
		out = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
		ownsWriter = true;
		out.println(stamp() + " trace opened");
		out.flush();
	}

	/**
	 * Writes to the given writer, such as a data source's log writer.
	 */
	public LogFileStream(PrintWriter writer) throws IOException {
		if (writer == null)
			throw new IOException("No log writer");
		out = writer;
		ownsWriter = false;
	}

	public synchronized void setJobID(String jobID) {
		this.jobID = jobID;
		if (out == null)
			return;
		out.println(stamp() + " job " + jobID);
		out.flush();
	}

	/**
	 * Dumps one message. Without a separate header, buf holds the 14-byte header at off followed
	 * by the payload; with one, buf holds only the payload.
	 *
	 * @param direction SENT (1) or RECEIVED (2)
	 */
	public synchronized void dump(byte[] buf, int off, int len, int direction, byte[] header) {
		if (out == null || buf == null)
			return;
		if (off < 0)
			off = 0;
		if (len > buf.length - off)
			len = buf.length - off;
		if (len < 0)
			len = 0;
		byte[] head = header;
		int payloadOff = off;
		int payloadLen = len;
		if (head == null && len >= HEADER_SIZE) {
			head = new byte[HEADER_SIZE];
			System.arraycopy(buf, off, head, 0, HEADER_SIZE);
			payloadOff = off + HEADER_SIZE;
			payloadLen = len - HEADER_SIZE;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(stamp());
		if (jobID != null)
			sb.append(" job ").append(jobID);
		sb.append(direction == SENT ? " sent" : " received");
		if (head != null && head.length >= HEADER_SIZE) {
			int statement = int4(head, 8);
			if (direction == SENT)
				sb.append(" type ").append(typeName(head[12], head[13]));
			else
				sb.append(" error ").append((head[12] & 0xFF) | ((head[13] & 0xFF) << 8));
			sb.append(", length ").append(int4(head, 0));
			sb.append(", count ").append(int4(head, 4));
			sb.append(", statement ").append(statement & 0x7FFFFFFF);
			if ((statement & 0x80000000) != 0)
				sb.append(" (continued)");
		}
		out.println(sb);
		if (head != null) {
			out.println(" header");
			hex(head, 0, Math.min(head.length, HEADER_SIZE));
		}
		out.println(" payload " + payloadLen + " bytes");
		hex(buf, payloadOff, payloadLen);
		out.flush();
	}

	public synchronized void close() {
		if (out == null)
			return;
		out.println(stamp() + " trace closed");
		out.flush();
		if (ownsWriter)
			out.close();
		out = null;
	}

	private void hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < len; line += 16) {
			sb.setLength(0);
			sb.append(String.format("  %04x  ", line));
			int n = Math.min(16, len - line);
			for (int i = 0; i < 16; i++) {
				if (i < n)
					sb.append(String.format("%02x ", b[off + line + i] & 0xFF));
				else
					sb.append("   ");
			}
			sb.append(" |");
			for (int i = 0; i < n; i++) {
				int c = b[off + line + i] & 0xFF;
				sb.append(c >= 32 && c < 127 ? (char) c : '.');
			}
			sb.append('|');
			out.println(sb);
		}
	}

	private static String typeName(byte a, byte b) {
		if (a >= 32 && a < 127 && b >= 32 && b < 127)
			return "" + (char) a + (char) b;
		return String.format("%02x%02x", a & 0xFF, b & 0xFF);
	}

	private static int int4(byte[] b, int off) {
		return CacheBufferUtils.get4ByteIntRaw(b, off);
	}

	private static String stamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
