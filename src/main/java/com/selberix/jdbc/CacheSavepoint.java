package com.selberix.jdbc;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * A savepoint in the connection's transaction: SAVEPOINT, ROLLBACK TO SAVEPOINT and RELEASE
 * SAVEPOINT run as statements of the connection, the name quoted as an identifier.
 */
public class CacheSavepoint implements Savepoint {

	private final CacheConnection connection;
	private final String name;
	private final int id;

	/** Sets the savepoint on the server. */
	CacheSavepoint(CacheConnection connection, String name, int id) throws SQLException {
		if (name == null || name.isEmpty())
			throw new SQLException("Savepoint name cannot be empty.");
		this.connection = connection;
		this.name = name;
		this.id = id;
		run("SAVEPOINT ");
	}

	public int getSavepointId() throws SQLException {
		if (id < 0)
			throw new SQLException("Named savepoint has no id.");
		return id;
	}

	public String getSavepointName() throws SQLException {
		if (id >= 0)
			throw new SQLException("Unnamed savepoint has no name.");
		return name;
	}

	void release() throws SQLException {
		run("RELEASE SAVEPOINT ");
	}

	void rollback() throws SQLException {
		run("ROLLBACK TO SAVEPOINT ");
	}

	private void run(String command) throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.execute(command + '"' + name.replace("\"", "\"\"") + '"');
		}
	}
}
