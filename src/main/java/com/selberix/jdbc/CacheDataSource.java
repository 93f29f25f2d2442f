/*
 * Holds connection settings as bean properties and opens a new CacheConnection from them on each
 * getConnection call. The server address lives either as a URL string or as server name, port
 * number and database name. setURL parses a URL into those three parts. Any setter of the three
 * drops the stored URL, so getURL rebuilds it from the parts.
 */
package com.selberix.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;
import javax.sql.DataSource;

/**
 * javax.sql.DataSource: hands out connections to the server its URL, or its server name, port
 * number and database name, point at.
 */
public class CacheDataSource extends CacheWrapper implements DataSource {

	/**
	 * Set only by setURL and kept verbatim, so a /logfile suffix shows up in getURL; null until
	 * then, and null again after any of the three address setters.
	 */
	private String url;
	private String serverName = "127.0.0.1";
	private int portNumber = 1972;
	private String databaseName;
	private String user;
	private String password;
	private int loginTimeout;
	private PrintWriter logWriter;
	private int defaultTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
	private boolean nodelay = true;
	private String eventClass;
	private int connectionSecurityLevel;
	private String servicePrincipalName;
	private String sslConfigurationName;
	private String keyRecoveryPassword;

	/**
	 * Falls back to the stored credentials; either is null if its setter was never called.
	 */
	public Connection getConnection() throws SQLException {
		return getConnection(user, password);
	}

	/**
	 * Each call builds a new connection object, passing this source along with the given
	 * credentials in place of the stored ones.
	 */
	public Connection getConnection(String user, String password) throws SQLException {
		return new CacheConnection(this, user, password, null);
	}

	/** jdbc:Cache://host:port/NAMESPACE; also sets the server name, port number and database name. */
	public void setURL(String url) throws SQLException {
		// Parsing runs before any assignment, so an invalid URL throws SQLException and leaves the
		// old settings intact.
		String[] parts = CacheDriver.parseURL(url);
		serverName = parts[0];
		// Cannot fail: parseURL produced this string from an int it has already range-checked.
		portNumber = Integer.parseInt(parts[1]);
		databaseName = parts[2];
		this.url = url;
	}

	public String getURL() {
		if (url != null)
			return url;
		String host = serverName.indexOf(':') >= 0 ? "[" + serverName + "]" : serverName;
		return "jdbc:Cache://" + host + ":" + portNumber + "/" + databaseName;
	}

	public String getServerName() { return serverName; }
	/**
	 * Clearing url keeps getURL in step with the parts; a log file named in an earlier URL is left
	 * out of the rebuilt one.
	 */
	public void setServerName(String serverName) { this.serverName = serverName; url = null; }
	public int getPortNumber() { return portNumber; }
	public void setPortNumber(int portNumber) { this.portNumber = portNumber; url = null; }
	public String getDatabaseName() { return databaseName; }
	public void setDatabaseName(String databaseName) { this.databaseName = databaseName; url = null; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getLoginTimeout() { return loginTimeout; }
	public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
	public PrintWriter getLogWriter() { return logWriter; }
	public void setLogWriter(PrintWriter out) { logWriter = out; }
	public int getDefaultTransactionIsolation() { return defaultTransactionIsolation; }
	public void setDefaultTransactionIsolation(int level) { defaultTransactionIsolation = level; }
	public boolean getNodelay() { return nodelay; }
	public void setNodelay(boolean nodelay) { this.nodelay = nodelay; }
	public String getEventClass() { return eventClass; }
	public void setEventClass(String eventClass) { this.eventClass = eventClass; }
	public int getConnectionSecurityLevel() { return connectionSecurityLevel; }
	public void setConnectionSecurityLevel(int level) { connectionSecurityLevel = level; }
	public String getServicePrincipalName() { return servicePrincipalName; }
	public void setServicePrincipalName(String name) { servicePrincipalName = name; }
	public String getSSLConfigurationName() { return sslConfigurationName; }
	public void setSSLConfigurationName(String name) { sslConfigurationName = name; }
	public String getKeyRecoveryPassword() { return keyRecoveryPassword; }
	public void setKeyRecoveryPassword(String password) { keyRecoveryPassword = password; }

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
