package com.selberix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

/**
 * A scrollable result set whose rows carry the row id column, so that they can be changed.
 * <p/>
 * The pre-parser puts the row id column (%ID) first in the query; the server does not describe
 * it, and each row holds it as the item before the described columns. updateRow, insertRow and
 * deleteRow send new SQL on the table of the columns (from their descriptions) through a
 * prepared statement of the connection, the values and the row id as parameters. The rows held
 * are those the query found: the changes are seen by a new query.
 */
public class CacheUpdatableResultSet extends CacheStaticResultSet {

	/** new values by column index, for the row changedRow, or for the insert row */
	private final Map<Integer, Object> changes = new TreeMap<Integer, Object>();
	private int changedRow;
	private boolean onInsertRow;

	CacheUpdatableResultSet(CacheStatement stmt) throws SQLException {
		super(stmt);
	}

	/** Column i is the item after the row id. */
	int offset(int column) throws SQLException {
		if (onInsertRow)
			throw new SQLException("No current row: on the insert row.", "24000");
		super.offset(column);
		return rsRow.getOffset(column);
	}

	public int getConcurrency() throws SQLException {
		throwIfClosed();
		return ResultSet.CONCUR_UPDATABLE;
	}

	private void set(int column, Object value) throws SQLException {
		throwIfClosed();
		if (column < 1 || column > columns.size())
			throw new SQLException("Invalid column index " + column, "S1002");
		if (!onInsertRow) {
			if (currentRow == 0 || isAfterLast)
				throw new SQLException("No current row.", "24000");
			if (changedRow != currentRow)
				changes.clear();
			changedRow = currentRow;
		}
		changes.put(column, value);
	}

	/** A name in SQL, quoted when the connection has delimited identifiers. */
	private String name(String name) {
		return statement.connection.delimitedIds == 0 ? name : '"' + name.replace("\"", "\"\"") + '"';
	}

	/** The table the columns come from, as schema.table. */
	private String table() throws SQLException {
		for (CacheStatement.Column c : columns)
			if (c.tableName != null && c.tableName.length() > 0)
				return c.schemaName == null || c.schemaName.length() == 0 ? name(c.tableName) : name(c.schemaName) + "." + name(c.tableName);
		throw new SQLException("The result set's columns name no table.", "S1000");
	}

	/** The row id of the current row, the row's first item. */
	private String rowId() throws SQLException {
		if (onInsertRow)
			throw new SQLException("Not allowed on the insert row.", "24000");
		super.offset(1);
		return wire().getString(rsRow.getOffset(0));
	}

	/** Runs sql with the changed values and then the row id (if any) as its parameters. */
	private void run(String sql, String rowId) throws SQLException {
		PreparedStatement ps = statement.connection.prepareStatement(sql);
		try {
			int i = 1;
			for (Map.Entry<Integer, Object> e : changes.entrySet()) {
				if (e.getValue() == null)
					ps.setNull(i++, columns.get(e.getKey() - 1).type);
				else
					ps.setObject(i++, e.getValue());
			}
			if (rowId != null)
				ps.setString(i, rowId);
			if (ps.executeUpdate() != 1)
				throw new SQLException("The row was not found in " + table() + ".", "S1000");
		} finally {
			ps.close();
			changes.clear();
		}
	}

	public synchronized void updateRow() throws SQLException {
		String rowId = rowId();
		if (changedRow != currentRow)
			changes.clear();
		if (changes.isEmpty())
			return;
		StringBuilder sql = new StringBuilder("UPDATE ").append(table()).append(" SET ");
		for (int column : changes.keySet())
			sql.append(name(columns.get(column - 1).name)).append(" = ?, ");
		sql.setLength(sql.length() - 2);
		run(sql.append(" WHERE %ID = ?").toString(), rowId);
	}

	public synchronized void insertRow() throws SQLException {
		throwIfClosed();
		if (!onInsertRow)
			throw new SQLException("Not on the insert row.", "24000");
		if (changes.isEmpty())
			throw new SQLException("No values set on the insert row.", "S1000");
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table()).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int column : changes.keySet()) {
			sql.append(name(columns.get(column - 1).name)).append(", ");
			marks.append("?, ");
		}
		sql.setLength(sql.length() - 2);
		marks.setLength(marks.length() - 2);
		run(sql.append(") VALUES (").append(marks).append(')').toString(), null);
	}

	public synchronized void deleteRow() throws SQLException {
		String rowId = rowId();
		changes.clear();
		run("DELETE FROM " + table() + " WHERE %ID = ?", rowId);
	}

	public synchronized void cancelRowUpdates() throws SQLException {
		throwIfClosed();
		if (onInsertRow)
			throw new SQLException("Not allowed on the insert row.", "24000");
		changes.clear();
	}

	public synchronized void moveToInsertRow() throws SQLException {
		throwIfClosed();
		onInsertRow = true;
		changes.clear();
	}

	public synchronized void moveToCurrentRow() throws SQLException {
		throwIfClosed();
		if (onInsertRow)
			changes.clear();
		onInsertRow = false;
	}

	public void updateNull(int column) throws SQLException { set(column, null); }
	public void updateBoolean(int column, boolean x) throws SQLException { set(column, x); }
	public void updateByte(int column, byte x) throws SQLException { set(column, x); }
	public void updateShort(int column, short x) throws SQLException { set(column, x); }
	public void updateInt(int column, int x) throws SQLException { set(column, x); }
	public void updateLong(int column, long x) throws SQLException { set(column, x); }
	public void updateFloat(int column, float x) throws SQLException { set(column, x); }
	public void updateDouble(int column, double x) throws SQLException { set(column, x); }
	public void updateBigDecimal(int column, BigDecimal x) throws SQLException { set(column, x); }
	public void updateString(int column, String x) throws SQLException { set(column, x); }
	public void updateNString(int column, String x) throws SQLException { set(column, x); }
	public void updateBytes(int column, byte[] x) throws SQLException { set(column, x); }
	public void updateDate(int column, Date x) throws SQLException { set(column, x); }
	public void updateTime(int column, Time x) throws SQLException { set(column, x); }
	public void updateTimestamp(int column, Timestamp x) throws SQLException { set(column, x); }
	public void updateObject(int column, Object x) throws SQLException { set(column, x); }
	public void updateObject(int column, Object x, int scaleOrLength) throws SQLException { set(column, x); }

	public void updateNull(String label) throws SQLException { set(findColumn(label), null); }
	public void updateBoolean(String label, boolean x) throws SQLException { set(findColumn(label), x); }
	public void updateByte(String label, byte x) throws SQLException { set(findColumn(label), x); }
	public void updateShort(String label, short x) throws SQLException { set(findColumn(label), x); }
	public void updateInt(String label, int x) throws SQLException { set(findColumn(label), x); }
	public void updateLong(String label, long x) throws SQLException { set(findColumn(label), x); }
	public void updateFloat(String label, float x) throws SQLException { set(findColumn(label), x); }
	public void updateDouble(String label, double x) throws SQLException { set(findColumn(label), x); }
	public void updateBigDecimal(String label, BigDecimal x) throws SQLException { set(findColumn(label), x); }
	public void updateString(String label, String x) throws SQLException { set(findColumn(label), x); }
	public void updateNString(String label, String x) throws SQLException { set(findColumn(label), x); }
	public void updateBytes(String label, byte[] x) throws SQLException { set(findColumn(label), x); }
	public void updateDate(String label, Date x) throws SQLException { set(findColumn(label), x); }
	public void updateTime(String label, Time x) throws SQLException { set(findColumn(label), x); }
	public void updateTimestamp(String label, Timestamp x) throws SQLException { set(findColumn(label), x); }
	public void updateObject(String label, Object x) throws SQLException { set(findColumn(label), x); }
	public void updateObject(String label, Object x, int scaleOrLength) throws SQLException { set(findColumn(label), x); }
}
