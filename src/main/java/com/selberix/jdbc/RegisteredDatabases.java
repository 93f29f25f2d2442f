package com.selberix.jdbc;

/**
 * The databases registered on a connection; closed with it.
 */
public class RegisteredDatabases {

	void onClose() {
	}
}
