/*
 * Presents the rows of a statement's reply buffer as a forward-only, read-only JDBC result set.
 * next() asks the row index (rsRow) to find the next row in the statement's current wire buffer.
 * When no row is found and the server has not yet signalled the end, fetchRows sends FETCH_DATA
 * under the connection's messageCount lock and indexing continues in the new reply, with a split
 * row carried to the front. Getters by index go through offset(), which checks the closed state,
 * the column range and that a current row exists, then read the wire item at that row's offset and
 * record wasNull; getters by label first map the label through findColumn. release() shares state
 * with the statement: it sends CLOSE_CURSOR while rows remain on the server and detaches itself
 * from statement.myResultSet, and close() also closes a statement set to close on completion.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * java.sql.ResultSet over the rows of a statement's fetch buffer.
 * <p/>
 * The rows follow the column descriptions in the statement's reply buffer (statement.input.wire),
 * one list item per column; rsRow indexes the current row there and the getters read the item
 * at the column's offset. When the buffer runs out, FETCH_DATA brings the next rows (a row the
 * buffer ended inside is carried to the front of them), until a reply with error 100 says the
 * server has no more (statement.fetchDone).
 * Forward-only and read-only; CacheStaticResultSet and CacheUpdatableResultSet add the rest.
 */
public class CacheResultSet extends CacheWrapper implements ResultSet, TypedGetters {

    /**
     * The statement whose input wire buffer holds the rows; its connection, cursor number and
     * fetchDone flag are read and updated here, so the statement must stay in step with this
     * result set.
     */
    CacheStatement statement;
    /**
     * Index of the current row's column offsets in the wire buffer, built from the column count
     * and the first row's offset; next() moves it row by row.
     */
    CacheResultSetRow rsRow;
    /**
     * One-based count of rows next() has found; it stays 0 before the first next(), which offset()
     * uses to reject reads before any row.
     */
    int currentRow;
    /**
     * Set once next() finds no row and the server has no more; later next() calls then return
     * false without reading or fetching.
     */
    boolean isAfterLast;
    /**
     * Streams handed out by the stream getters over the current row's values; next() and closing
     * close and clear them.
     */
    List<java.io.Closeable> streamsFetchedAsLiterals = new ArrayList<java.io.Closeable>();

    /** the columns of this result set, kept when the statement runs again */
    List<CacheStatement.Column> columns;
    /** the server object the rows come from, for a result set got by getCacheResultSet */
    String oref;
    /**
     * Set by closeLocal; throwIfClosed checks it at the start of most public methods.
     */
    boolean closed;
    /**
     * Whether the value last read by a getter was SQL NULL, as the wire reported right after that
     * read.
     */
    boolean wasNull;
    /**
     * Copied from the statement at construction; setFetchSize writes both this and the statement's
     * value.
     */
    int fetchSize;
    /**
     * Zero or less means no limit; otherwise limited() decides which columns are cut to this many
     * characters or bytes.
     */
    int maxFieldSize;
    /** where the first row starts in the first reply */
    int firstRowOffset;
    /**
     * Returned by getWarnings and reset to null by clearWarnings.
     */
    SQLWarning warnings;
    /**
     * Label-to-index map built on the first findColumn call and reused after that, since the
     * columns do not change.
     */
    private Map<String, Integer> columnIndexes;

    /**
     * Over the reply the statement has just read, its column descriptions read already, so that
     * the rows start at the buffer's current offset.
     */
    CacheResultSet(CacheStatement statement) throws SQLException {
        this.statement = statement;
        columns = statement.columns;
        fetchSize = statement.fetchSize;
        maxFieldSize = statement.maxFieldSize;
        // After the column descriptions have been read, the wire's offset is where the rows begin;
        // isBeforeFirst compares it with the buffer's end to tell whether the first reply holds
        // any row.
        firstRowOffset = statement.input.wire.getOffset();
        rsRow = new CacheResultSetRow(columns.size(), firstRowOffset);
        // Registering as the statement's current result set lets release() later clear these
        // references only if they still point here.
        statement.myResultSet = this;
        statement.weakResultSetReference = new WeakReference<CacheResultSet>(this);
    }

    /**
     * Over the rows of a server result set object; FETCH_DATA and CLOSE_CURSOR carry its oref.
     */
    CacheResultSet(CacheStatement statement, String oref) throws SQLException {
        // The delegated constructor reads the buffer offset and registers with the statement
        // before the oref is set; writeCursorMessage appends the oref to every later FETCH_DATA
        // and CLOSE_CURSOR.
        this(statement);
        this.oref = oref;
    }

    void throwIfClosed() throws SQLException {
        // Checked first by nearly every public method, so a closed result set fails with S1010
        // before it touches the wire or the server.
        if (closed)
            throw new SQLException("ResultSet is closed.", "S1010");
    }

    /** Closes the streams handed out over values of the current row. */
    void closeLiteralStreams() {
        for (java.io.Closeable stream : streamsFetchedAsLiterals) {
            // Each stream is closed in its own try, so an IOException from one is ignored and the
            // others still get closed.
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        // Clearing stops a stream from being closed twice and keeps the list from growing from row
        // to row.
        streamsFetchedAsLiterals.clear();
    }

    /**
     * Reads the reply to a FETCH_DATA sent ahead of need (statement.outstandingReads), before the
     * connection sends another message. This result set sends FETCH_DATA only when next() has
     * used up the rows it holds and reads the reply at once, so no reply is ever outstanding.
     */
    void readOOBFetch() throws SQLException {
    }

    /** Marks the result set closed without telling the server (the statement closes the cursor). */
    void closeLocal() {
        // The flag is set before the streams close, so getters fail from here on; nothing is sent
        // to the server, which is why release() sends CLOSE_CURSOR itself when it has to.
        closed = true;
        closeLiteralStreams();
    }

    /** Starts a message about this result set's cursor: the statement's cursor number, and the oref if any. */
    void writeCursorMessage(byte[] type) throws SQLException {
        // The header carries the statement's server cursor number and the message type (FETCH_DATA
        // or CLOSE_CURSOR).
        statement.output.wire.writeHeader(statement.serverCursorNumber, type);
        // The oref is appended only for a result set built over a server result set object; a
        // plain statement cursor sends the header alone.
        if (oref != null)
            statement.output.wire.set(oref);
    }

    /**
     * Asks the server for the next rows; they replace the statement's reply buffer. With partial
     * non-zero the unread rest of the old buffer (a split row) is kept in front of them.
     */
    void fetchRows(int partial) throws SQLException {
        // Holding the connection's messageCount lock across the send and the read keeps any other
        // exchange synchronized on it from slipping in between the FETCH_DATA and its reply.
        synchronized (statement.connection.messageCount) {
            writeCursorMessage(CacheConnection.FETCH_DATA);
            statement.output.send(statement.connection.messageCount.getCount());
            // A non-zero partial makes readMessage keep the unread tail of the old buffer in front
            // of the new rows; the returned error code tells whether the server ended the data.
            int error = statement.input.readMessage(statement, partial, CacheConnection.ALLOW_ERROR_100);
            // A return equal to ALLOW_ERROR_100 means this reply carries the server's last rows,
            // so fetchDone stops next() from fetching again.
            statement.fetchDone = error == CacheConnection.ALLOW_ERROR_100;
        }
    }

    public synchronized boolean next() throws SQLException {
        throwIfClosed();
        // Streams over the previous row's values are closed before moving on, since those values
        // no longer belong to the current row.
        if (!streamsFetchedAsLiterals.isEmpty())
            closeLiteralStreams();
        // Once past the end, no indexing or fetch happens; next() keeps returning false.
        if (isAfterLast)
            return false;
        CacheBufferRO wire = statement.input.wire;
        // indexRow looks for the next complete row between the row index's position and the
        // buffer's end length.
        boolean found = rsRow.indexRow(wire.getTCPBuffer(), wire.getEndLength());
        // Fetching repeats while no complete row is found and the server has not said it is done,
        // so a reply that ends inside a row is followed by another fetch.
        while (!found && !statement.fetchDone) {
            // a row split over two replies: its start goes to the front of the next buffer
            boolean partial = rsRow.partialIndex;
            // When indexing stopped inside a row, the wire offset goes back to that row's start so
            // that fetchRows keeps its bytes in front of the next reply.
            if (partial)
                wire.setOffset(rsRow.getLastOffset());
            // For example, a row split over two replies gives partial 1: its first part stays and
            // the rest arrives behind it; with 0 the new reply replaces the buffer outright.
            fetchRows(partial ? 1 : 0);
            wire = statement.input.wire;
            // The buffer is taken again from the statement after the fetch, and indexing restarts
            // from the buffer's current offset.
            found = rsRow.indexRow(wire.getTCPBuffer(), wire.getEndLength(), wire.getOffset());
        }
        if (!found) {
            // No row and the server has finished: the result set is now after the last row, which
            // getRow and isAfterLast report.
            isAfterLast = true;
            return false;
        }
        // For example, after three successful next() calls currentRow is 3, and getRow() returns 3
        // until next() runs past the end.
        currentRow++;
        return true;
    }

    /**
     * Closes the result set; a cursor the server still holds rows of is closed with
     * CLOSE_CURSOR. A statement set to close on completion is closed with it.
     */
    public synchronized void close() throws SQLException {
        // A second close() does nothing, so the statement is not closed twice through
        // closeOnCompletion.
        if (closed)
            return;
        release();
        // Only an open statement with closeOnCompletion set is closed; otherwise it stays usable
        // for another execution.
        if (statement.closeOnCompletion && !statement.closed)
            statement.close();
    }

    /**
     * Closes the result set and the server cursor, leaving the statement open (as when the
     * statement runs again).
     */
    synchronized void release() throws SQLException {
        // Idempotent: an already closed result set sends nothing to the server.
        if (closed)
            return;
        closeLocal();
        // CLOSE_CURSOR is sent only while the server may still hold rows (fetchDone false) and
        // while both statement and connection are open, since a closed one cannot carry the
        // message.
        if (!statement.fetchDone && !statement.closed && !statement.connection.isClosed()) {
            synchronized (statement.connection.messageCount) {
                writeCursorMessage(CacheConnection.CLOSE_CURSOR);
                // Unlike fetchRows, no reply is read after this send.
                statement.output.send(statement.connection.messageCount.getCount());
            }
            // Marking the data done stops any later release() or next() from talking to this
            // cursor again.
            statement.fetchDone = true;
        }
        // The statement's references are cleared only while this is still its current result set,
        // so a result set from a newer execution stays registered.
        if (statement.myResultSet == this) {
            statement.myResultSet = null;
            statement.weakResultSetReference = null;
        }
    }

    public boolean isClosed() throws SQLException {
        // Does not call throwIfClosed, so it can be asked after close.
        return closed;
    }

    /** The offset of the column's item in the current row. */
    int offset(int column) throws SQLException {
        throwIfClosed();
        // Column indexes are 1-based; for three columns, 0 and 4 fail with S1002.
        if (column < 1 || column > columns.size())
            throw new SQLException("Invalid column index " + column, "S1002");
        // Before the first next() (currentRow 0) or after the last row there is no row to read, so
        // SQLState 24000.
        if (currentRow == 0 || isAfterLast)
            throw new SQLException("No current row.", "24000");
        // The row index is 0-based, so column 1 reads item 0 of the current row.
        return rsRow.getOffset(column - 1);
    }

    CacheBufferRO wire() {
        // Always taken from the statement, since a fetch can leave a different buffer there than
        // the one in use when a getter started.
        return statement.input.wire;
    }

    public boolean wasNull() throws SQLException {
        throwIfClosed();
        return wasNull;
    }

    public int findColumn(String label) throws SQLException {
        throwIfClosed();
        if (columnIndexes == null) {
            // The map ignores case, so "Name" and "NAME" find the same column.
            Map<String, Integer> map = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
            // Labels go in first and putIfAbsent keeps the first column for each key; for two
            // columns both labelled "ID", findColumn returns 1.
            for (int i = 0; i < columns.size(); i++)
                if (columns.get(i).label != null)
                    map.putIfAbsent(columns.get(i).label, i + 1);
            // Names are added only where no label has taken the key, so a column's label wins over
            // another column's name of the same spelling.
            for (int i = 0; i < columns.size(); i++)
                if (columns.get(i).name != null)
                    map.putIfAbsent(columns.get(i).name, i + 1);
            columnIndexes = map;
        }
        // A null label cannot be looked up in the map and is reported as not found.
        Integer index = label == null ? null : columnIndexes.get(label);
        if (index == null)
            throw new SQLException("Column not found: " + label, "S0022");
        return index;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        throwIfClosed();
        // A new metadata object is built over the column list on each call.
        return new CacheResultSetMetaData(columns);
    }

    public Statement getStatement() throws SQLException {
        throwIfClosed();
        return statement;
    }

    // <-- getters by column index

    /** The value cut to the statement's max field size, for character and binary columns. */
    private boolean limited(int column, int length) {
        // For example, with maxFieldSize 10 a 25-character VARCHAR is cut, while an INTEGER column
        // or any value of 10 or fewer is not.
        if (maxFieldSize <= 0 || length <= maxFieldSize)
            return false;
        // The column list is 0-based while the column argument is 1-based.
        switch (columns.get(column - 1).type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return true;
            default:
                return false;
        }
    }

    /** Notes whether the value just read was null, and returns it. */
    private <T> T noted(T value) {
        // The value argument is read before this runs, so isNull() reports on that very read.
        wasNull = wire().isNull();
        return value;
    }

    public String getString(int column) throws SQLException {
        int offset = offset(column);
        String value = noted(wire().getString(offset));
        // With maxFieldSize 5 and a 12-character CHAR value, the string returned is its first 5
        // characters.
        if (value != null && limited(column, value.length()))
            value = value.substring(0, maxFieldSize);
        return value;
    }
    public String getNString(int column) throws SQLException {
        return getString(column);
    }
    public boolean getBoolean(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getBoolean(offset));
    }
    public byte getByte(int column) throws SQLException {
        int offset = offset(column);
        // The value is read as a long and cast, keeping the low 8 bits; 300 becomes 44.
        return noted((byte) wire().getLong(offset));
    }
    public short getShort(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getShort(offset));
    }
    public int getInt(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getInt(offset));
    }
    public long getLong(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getLong(offset));
    }
    public float getFloat(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getFloat(offset));
    }
    public double getDouble(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getDouble(offset));
    }
    public BigDecimal getBigDecimal(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getBigDecimal(offset));
    }
    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        int offset = offset(column);
        return noted(wire().getBigDecimal(offset, scale));
    }
    public byte[] getBytes(int column) throws SQLException {
        int offset = offset(column);
        CacheBufferRO wire = wire();
        byte[] value = wire.getByteArray(offset);
        // getBytes does not go through noted(), so wasNull is set here right after the read.
        wasNull = wire.isNull();
        // an empty string or byte array travels as one zero byte
        if (value != null && value.length == 1 && value[0] == 0 && wire.m_item.type == 1)
            return new byte[0];
        // Cut like strings: with maxFieldSize 4, a 10-byte VARBINARY value comes back as its first
        // 4 bytes.
        if (value != null && limited(column, value.length)) {
            byte[] cut = new byte[maxFieldSize];
            System.arraycopy(value, 0, cut, 0, maxFieldSize);
            value = cut;
        }
        return value;
    }
    public Date getDate(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getDate(offset));
    }
    public Date getDate(int column, Calendar cal) throws SQLException {
        // A null calendar falls back to the plain getter rather than passing null to the wire.
        if (cal == null)
            return getDate(column);
        int offset = offset(column);
        return noted(wire().getDate(offset, cal));
    }
    public Time getTime(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getTime(offset));
    }
    public Time getTime(int column, Calendar cal) throws SQLException {
        if (cal == null)
            return getTime(column);
        int offset = offset(column);
        return noted(wire().getTime(offset, cal));
    }
    public Timestamp getTimestamp(int column) throws SQLException {
        int offset = offset(column);
        return noted(wire().getTimestamp(offset));
    }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        if (cal == null)
            return getTimestamp(column);
        int offset = offset(column);
        return noted(wire().getTimestamp(offset, cal));
    }

    /** The value as the Java class of the column's SQL type (JDBC's mapping). */
    public Object getObject(int column) throws SQLException {
        throwIfClosed();
        // The range is checked here because the column's type is looked up before offset() would
        // check it.
        if (column < 1 || column > columns.size())
            throw new SQLException("Invalid column index " + column, "S1002");
        // The column's SQL type picks a Java class, and the typed getter for that class reads the
        // value.
        return getObject(column, CacheResultSetMetaData.javaClass(columns.get(column - 1).type));
    }
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
        // A null or empty type map gives the default mapping; a map with entries is not supported.
        if (map == null || map.isEmpty())
            return getObject(column);
        throw new SQLFeatureNotSupportedException();
    }
    public <T> T getObject(int column, Class<T> type) throws SQLException {
        if (type == null)
            throw new SQLException("No type given.", "S1009");
        // TypedGetters.get returns NO_GETTER when it has no getter for the requested class.
        Object value = TypedGetters.get(this, column, type);
        if (value == TypedGetters.NO_GETTER) {
            value = getObject(column);
            // Without a dedicated getter the default object is used, and only if it already is an
            // instance of the requested class.
            if (value != null && !type.isInstance(value))
                throw new SQLException("Cannot convert column " + column + " to " + type.getName(), "22018");
        }
        // wasNull reflects the getter just called, so a SQL NULL read as a primitive such as 0
        // comes back as null.
        return wasNull ? null : type.cast(value);
    }

    private <T extends java.io.Closeable> T keep(T stream) {
        // Registered streams are closed by next() and by closing, so the caller need not close
        // them.
        streamsFetchedAsLiterals.add(stream);
        return stream;
    }
    public InputStream getBinaryStream(int column) throws SQLException {
        byte[] value = getBytes(column);
        // The stream is built over getBytes, so the max field size cut and the empty-value rule
        // apply to it too.
        return value == null ? null : keep(new ByteArrayInputStream(value));
    }
    public InputStream getAsciiStream(int column) throws SQLException {
        String value = getString(column);
        // String.getBytes with US-ASCII writes '?' for each character outside ASCII.
        return value == null ? null : keep(new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII)));
    }
    @Deprecated
    public InputStream getUnicodeStream(int column) throws SQLException {
        String value = getString(column);
        // Each character becomes two big-endian bytes.
        return value == null ? null : keep(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16BE)));
    }
    public Reader getCharacterStream(int column) throws SQLException {
        String value = getString(column);
        return value == null ? null : keep(new StringReader(value));
    }
    public Reader getNCharacterStream(int column) throws SQLException {
        return getCharacterStream(column);
    }
    public URL getURL(int column) throws SQLException {
        String value = getString(column);
        if (value == null)
            return null;
        try {
            // The string is parsed as a URL; a MalformedURLException is wrapped with SQLState
            // S1009.
            return new URL(value);
        } catch (MalformedURLException ex) {
            throw new SQLException("Not a URL: " + value, "S1009", ex);
        }
    }
    //-->

    // <-- getters by column label
    public String getString(String label) throws SQLException {
        // findColumn runs first, so an unknown label fails with S0022 before any row check.
        return getString(findColumn(label));
    }
    public String getNString(String label) throws SQLException {
        return getNString(findColumn(label));
    }
    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }
    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }
    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }
    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }
    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }
    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }
    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }
    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }
    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
        // The label getters only resolve the label; the scale, calendar and type arguments pass on
        // unchanged.
        return getBigDecimal(findColumn(label), scale);
    }
    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }
    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }
    public Date getDate(String label, Calendar cal) throws SQLException {
        return getDate(findColumn(label), cal);
    }
    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }
    public Time getTime(String label, Calendar cal) throws SQLException {
        return getTime(findColumn(label), cal);
    }
    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(label), cal);
    }
    public Object getObject(String label) throws SQLException {
        return getObject(findColumn(label));
    }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(label), map);
    }
    public <T> T getObject(String label, Class<T> type) throws SQLException {
        return getObject(findColumn(label), type);
    }
    public InputStream getBinaryStream(String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }
    public InputStream getAsciiStream(String label) throws SQLException {
        return getAsciiStream(findColumn(label));
    }
    @Deprecated
    public InputStream getUnicodeStream(String label) throws SQLException {
        return getUnicodeStream(findColumn(label));
    }
    public Reader getCharacterStream(String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }
    public Reader getNCharacterStream(String label) throws SQLException {
        return getNCharacterStream(findColumn(label));
    }
    public URL getURL(String label) throws SQLException {
        return getURL(findColumn(label));
    }
    //-->

    // <-- position: forward only

    private SQLException forwardOnly() {
        // One exception type serves every positioning method other than next().
        return new SQLException("Not allowed on a TYPE_FORWARD_ONLY result set.", "24000");
    }
    public boolean absolute(int row) throws SQLException {
        // The closed check comes first, so a closed result set reports S1010 rather than the
        // forward-only error.
        throwIfClosed();
        throw forwardOnly();
    }
    public boolean relative(int rows) throws SQLException {
        throwIfClosed();
        throw forwardOnly();
    }
    public boolean previous() throws SQLException {
        throwIfClosed();
        throw forwardOnly();
    }
    public boolean first() throws SQLException {
        throwIfClosed();
        throw forwardOnly();
    }
    public boolean last() throws SQLException {
        throwIfClosed();
        throw forwardOnly();
    }
    public void beforeFirst() throws SQLException {
        throwIfClosed();
        throw forwardOnly();
    }
    public void afterLast() throws SQLException {
        throwIfClosed();
        throw forwardOnly();
    }
    public boolean isBeforeFirst() throws SQLException {
        throwIfClosed();
        // True only before the first next() when rows may exist: either the server has more or the
        // first reply has bytes after the first row's offset; an empty, finished result gives
        // false.
        return currentRow == 0 && !isAfterLast
                && (!statement.fetchDone || firstRowOffset < statement.input.wire.getEndLength());
    }
    public boolean isAfterLast() throws SQLException {
        throwIfClosed();
        // A result with no rows never counts as after last, even once next() has returned false.
        return isAfterLast && currentRow > 0;
    }
    public boolean isFirst() throws SQLException {
        throwIfClosed();
        // True only while positioned on the first row.
        return currentRow == 1 && !isAfterLast;
    }
    /** The server marks the reply that holds the last row with error 100. */
    public boolean isLast() throws SQLException {
        throwIfClosed();
        // The current row is last only when the server has sent its final reply and no bytes
        // remain in the buffer after the row index's last offset.
        return currentRow > 0 && !isAfterLast && statement.fetchDone
                && rsRow.getLastOffset() >= statement.input.wire.getEndLength();
    }
    public int getRow() throws SQLException {
        throwIfClosed();
        // Zero both before the first row and after the last.
        return isAfterLast ? 0 : currentRow;
    }
    public int getFetchDirection() throws SQLException {
        throwIfClosed();
        return ResultSet.FETCH_FORWARD;
    }
    public void setFetchDirection(int direction) throws SQLException {
        throwIfClosed();
        // Any direction but FETCH_FORWARD is rejected with S1C00.
        if (direction != ResultSet.FETCH_FORWARD)
            throw new SQLException("Only FETCH_FORWARD is supported.", "S1C00");
    }
    public int getFetchSize() throws SQLException {
        throwIfClosed();
        return fetchSize;
    }
    public void setFetchSize(int rows) throws SQLException {
        throwIfClosed();
        // Zero is accepted; a negative size fails with S1009 and changes nothing.
        if (rows < 0)
            throw new SQLException("Fetch size cannot be negative.", "S1009");
        // a scrollable result set fetches its windows in the statement's fetch size
        fetchSize = statement.fetchSize = rows;
    }
    public int getType() throws SQLException {
        throwIfClosed();
        return ResultSet.TYPE_FORWARD_ONLY;
    }
    public int getConcurrency() throws SQLException {
        throwIfClosed();
        return ResultSet.CONCUR_READ_ONLY;
    }
    public int getHoldability() throws SQLException {
        throwIfClosed();
        // This value is fixed and does not depend on the connection's setting.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }
    public SQLWarning getWarnings() throws SQLException {
        throwIfClosed();
        return warnings;
    }
    public void clearWarnings() throws SQLException {
        throwIfClosed();
        // Afterwards getWarnings returns null.
        warnings = null;
    }
    //-->

    public void cancelRowUpdates() throws SQLException {
        // This class is read-only, so row changes, cursor names and the LOB, array, ref, row id
        // and XML getters below throw SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    /**
     * LOB and other structured values are not read by this class; getString or getBytes reads such
     * columns as plain values where the wire allows.
     */
    public Array getArray(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Array getArray(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Blob getBlob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Blob getBlob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Clob getClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Clob getClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public NClob getNClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public NClob getNClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Ref getRef(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Ref getRef(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public RowId getRowId(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public RowId getRowId(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public SQLXML getSQLXML(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public SQLXML getSQLXML(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateArray(String p0, Array p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateArray(int p0, Array p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBlob(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBlob(String p0, Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBlob(int p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBlob(int p0, Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBoolean(String p0, boolean p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBoolean(int p0, boolean p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateByte(String p0, byte p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateByte(int p0, byte p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBytes(String p0, byte[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateBytes(int p0, byte[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateClob(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateClob(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateClob(String p0, Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateClob(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateClob(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateClob(int p0, Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateDate(String p0, Date p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateDate(int p0, Date p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateDouble(String p0, double p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateDouble(int p0, double p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateFloat(String p0, float p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateFloat(int p0, float p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateInt(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateInt(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateLong(String p0, long p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateLong(int p0, long p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNClob(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNClob(String p0, NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNClob(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNClob(int p0, NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNString(int p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNull(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateNull(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateObject(String p0, Object p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateObject(String p0, Object p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateObject(int p0, Object p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateObject(int p0, Object p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateRef(String p0, Ref p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateRef(int p0, Ref p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateRowId(String p0, RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateRowId(int p0, RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    /**
     * As with the other update methods, no row is changed and the call always throws.
     */
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateShort(String p0, short p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateShort(int p0, short p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateString(int p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateTime(String p0, Time p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateTime(int p0, Time p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    /**
     * The last of the update methods; like the others it throws without checking whether the
     * result set is closed.
     */
    public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
