package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * javax.sql.ConnectionPoolDataSource, and a DataSource whose connections come from its pool:
 * a connection closed by its user goes back to the pool and is handed out again.
 */
public class CacheConnectionPoolDataSource extends CacheDataSource implements ConnectionPoolDataSource {

	/** this data source's own, so that a wait for room in its pool stalls no other pool */
	private final ConnectionPoolManager manager = new ConnectionPoolManager();

	/** Pooled connections that are free to hand out. */
	final List<CachePooledConnection> pool = new CopyOnWriteArrayList<CachePooledConnection>();
	/** Pooled connections handed out and not yet closed by their users. */
	volatile int activeConnections;
	private int maxPoolSize = 40;
	private int connectionWaitTimeout;

	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(getUser(), getPassword());
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		return new CachePooledConnection(this, user, password);
	}

	public Connection getConnection() throws SQLException {
		return getConnection(getUser(), getPassword());
	}

	public Connection getConnection(String user, String password) throws SQLException {
		return manager.lookup(this, user, password).getConnection();
	}

	public int getMaxPoolSize() { return maxPoolSize; }
	public void setMaxPoolSize(int size) { maxPoolSize = size; }
	/** Free connections in the pool. */
	public int getPoolCount() { return pool.size(); }
	/** Seconds to wait for room in a full pool. */
	public int getConnectionWaitTimeout() { return connectionWaitTimeout; }
	public void setConnectionWaitTimeout(int seconds) { connectionWaitTimeout = seconds; }
}
