package com.selberix.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;

/**
 * A savepoint in the connection's transaction.
 */
public class CacheSavepoint implements Savepoint {

	private final CacheConnection connection;
	private final String name;
	private final int id;

	CacheSavepoint(CacheConnection connection, String name, int id) {
		this.connection = connection;
		this.name = name;
		this.id = id;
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
		throw new SQLFeatureNotSupportedException();
	}

	void rollback() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
