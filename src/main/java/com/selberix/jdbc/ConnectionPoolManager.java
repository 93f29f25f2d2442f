package com.selberix.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Registered on every connection it hands out. A close returns that connection to its data
 * source's pool, and an error closes it.
 */
public final class ConnectionPoolManager implements
		ConnectionEventListener {
	
	ConnectionPoolManager(){}

	/**
	 * Method to get pooled connection object from connection pool
	 * 
	 * @param ds CacheConnectionPoolDataSource
	 * @param user  connection user id
	 * @param pswd connection password
	 * @return cache pooled connection object
	 * @throws SQLException
	 */

	synchronized PooledConnection lookup(CacheConnectionPoolDataSource ds,
			String user, String pswd) throws SQLException {
		PooledConnection free = takeFromPool(ds, user, pswd);
		if (free != null)
			return free;

		// if user connection is absent and there is no free space for
		// this suggest that active connections count already equal to maximum
		if (ds.getMaxPoolSize() <= ds.getPoolCount() + ds.activeConnections) {
			// if timeout setup
			if (ds.getConnectionWaitTimeout() > 0) {
				// Waits the whole timeout in seconds once, while holding this manager's lock, so
				// other lookups on this data source wait too. An interrupt ends the sleep early,
				// and the pool and the capacity are checked once more.
				try {
					// go to sleep in expectation of free space
					Thread.sleep(ds.getConnectionWaitTimeout() * 1000);
				} catch (InterruptedException e1) {
					// ignore exception
				}
			}
			// check after sleep: a connection returned meanwhile, or new free space?
			free = takeFromPool(ds, user, pswd);
			if (free != null)
				return free;
			if (ds.getMaxPoolSize() <= ds.getPoolCount() + ds.activeConnections) {
				// generate error if still case of full space
				throw new SQLException(
						"Unable to get a connection: max pool size exceeded.");
			}
		}
		// create new connection
		CachePooledConnection conn = new CachePooledConnection(ds, user, pswd);
		// A new connection counts as active, not as pooled.
		conn.addConnectionEventListener(this);
		// increase accounting value of active connections
		ds.activeConnections++;
		return conn;
	}

	/** A free connection of the pool for these user parameters, taken out and made active; null if none. */
	private PooledConnection takeFromPool(CacheConnectionPoolDataSource ds, String user, String pswd) {
		// check, is there connection of this user parameters in pool of available connections
		for (CachePooledConnection conn : ds.pool) {
			// check related to user parameters
			if (conn.checkConnectionParameters(ds.getURL(), user, pswd)) {
				// remove from available connections
				ds.pool.remove(conn); 
				// increase accounting value of active connections
				ds.activeConnections++; 
				// The loop returns right after removing from ds.pool, so iteration never continues
				// over the changed list.
				conn.addConnectionEventListener(this);
				return conn;
			}
		}
		return null;
	}

    // close connection
    public void connectionClosed(ConnectionEvent event) {
    	((CachePooledConnection)event.getSource()).returnToPool();
    }

    // close connection with exception
    public void connectionErrorOccurred(ConnectionEvent event) {
    	// Failures while closing the errored connection are dropped.
    	try {((PooledConnection)event.getSource()).close();} catch (SQLException e) {}
    }
}
