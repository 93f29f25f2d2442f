package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * javax.sql.PooledConnection holding one physical CacheConnection. Its user's close() reaches
 * the listeners through release(), and the pool takes it back.
 */
public class CachePooledConnection implements PooledConnection {

	private final CacheConnectionPoolDataSource ds;
	private final String url;
	private final String user;
	private final String password;
	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
	private CacheConnection connection;
	private boolean released;

	CachePooledConnection(CacheConnectionPoolDataSource ds, String user, String password) throws SQLException {
		this.ds = ds;
		this.url = ds.getURL();
		this.user = user;
		this.password = password;
		connection = new CacheConnection(ds, user, password, this);
	}

	public synchronized Connection getConnection() throws SQLException {
		if (connection == null)
			throw new SQLException("Pooled connection is closed.", "08003");
		released = false;
		return connection;
	}

	boolean checkConnectionParameters(String url, String user, String password) {
		return this.url.equals(url) && Objects.equals(this.user, user) && Objects.equals(this.password, password);
	}

	/** The user closed the connection: the listeners are told once. */
	void release() {
		synchronized (this) {
			if (released)
				return;
			released = true;
		}
		ConnectionEvent event = new ConnectionEvent(this);
		for (ConnectionEventListener listener : listeners)
			listener.connectionClosed(event);
	}

	/**
	 * Resets the session on the server and puts this connection back into its pool; if the reset
	 * fails, the listeners hear of the error instead. Either way it is no longer active.
	 */
	void returnToPool() {
		try {
			connection.resetConnection(true);
		} catch (SQLException ex) {
			synchronized (ds) {
				ds.activeConnections--;
			}
			ConnectionEvent event = new ConnectionEvent(this, ex);
			for (ConnectionEventListener listener : listeners)
				listener.connectionErrorOccurred(event);
			return;
		}
		synchronized (ds) {
			ds.activeConnections--;
			ds.pool.add(this);
		}
	}

	public void close() throws SQLException {
		CacheConnection physical;
		synchronized (this) {
			physical = connection;
			connection = null;
		}
		ds.pool.remove(this);
		if (physical != null) {
			physical.pooled = null;
			physical.close();
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	public void addStatementEventListener(StatementEventListener listener) {
	}

	public void removeStatementEventListener(StatementEventListener listener) {
	}
}
