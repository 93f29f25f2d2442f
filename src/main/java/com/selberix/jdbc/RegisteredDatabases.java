package com.selberix.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * The databases registered on a connection; closed with it.
 */
public class RegisteredDatabases {

	private final List<AutoCloseable> databases = new ArrayList<>();

	/** Registers a database to be closed when the connection closes. */
	public synchronized void register(AutoCloseable database) {
		databases.add(database);
	}

	/**
	 * Closes what was registered, the last first, and forgets it, so a database that closes the
	 * connection itself does not come back here. A database that fails to close does not keep the
	 * others or the connection open.
	 */
	void onClose() {
		List<AutoCloseable> open;
		synchronized (this) {
			open = new ArrayList<>(databases);
			databases.clear();
		}
		for (int i = open.size() - 1; i >= 0; i--) {
			try {
				open.get(i).close();
			} catch (Exception ignored) {
			}
		}
	}
}
