package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * A scrollable result set whose rows carry the row id column, so that they can be changed.
 */
public class CacheUpdatableResultSet extends CacheStaticResultSet {

	CacheUpdatableResultSet(CacheStatement stmt) throws SQLException {
		super(stmt);
	}
}
