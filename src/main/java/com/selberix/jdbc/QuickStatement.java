package com.selberix.jdbc;

/**
 * A statement for the quick object messages, bound to its connection.
 */
public class QuickStatement {

	final CacheConnection connection;

	QuickStatement(CacheConnection connection) {
		this.connection = connection;
	}
}
