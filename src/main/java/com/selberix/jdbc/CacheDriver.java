/*
 * Registers itself with DriverManager when the class loads, and turns accepted URLs into
 * CacheConnections. connect checks the prefix, splits the URL with parseURL, and lets connection
 * properties override or add settings before calling the connection constructor.
 * CacheDataSource.setURL reuses parseURL. A malformed URL raises SQLState 08001.
 */
package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs of the form jdbc:Cache://host:port/NAMESPACE (an IPv6 host in
 * brackets, as in jdbc:Cache://[::1]:port/NAMESPACE), optionally followed by /logfile.
 * Connection properties: user, password, logfile (a file that gets a trace of each message),
 * eventclass (sent to the server at connect), nodelay (TCP_NODELAY, true unless "false"),
 * and those CacheConnection reads itself.
 */
public class CacheDriver implements Driver {

	static final String URL_PREFIX = "jdbc:Cache://";

	static {
		// A registration failure becomes ExceptionInInitializerError, so loading the class fails
		// rather than leaving the driver unregistered.
		try {
			DriverManager.registerDriver(new CacheDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public CacheDriver() {
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for another driver's URL lets DriverManager try the next driver.
		if (!acceptsURL(url))
			return null;
		Properties props = info != null ? info : new Properties();
		String[] parts = parseURL(url);
		// A logfile property overrides the log file named in the URL.
		String logfile = props.getProperty("logfile", parts[3]);
		String eventClass = props.getProperty("eventclass");
		// Only "false", in any letter case, turns TCP_NODELAY off; a missing property or any other
		// value, such as "no", leaves it on.
		boolean nodelay = !"false".equalsIgnoreCase(props.getProperty("nodelay", "true"));
		return new CacheConnection(url, parts[0], Integer.parseInt(parts[1]), parts[2], logfile, eventClass, nodelay, props,
				props.getProperty("user"), props.getProperty("password"));
	}

	/**
	 * Host, port, namespace and log file (null when the URL names none) of
	 * jdbc:Cache://host:port/NAMESPACE[/logfile].
	 */
	static String[] parseURL(String url) throws SQLException {
		if (url == null || !url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length()))
			throw badURL(url);
		String rest = url.substring(URL_PREFIX.length());
		String host;
		int colon;
		if (rest.startsWith("[")) {
			int close = rest.indexOf(']');
			if (close < 0)
				throw badURL(url);
			host = rest.substring(1, close);
			colon = close + 1;
		} else {
			// Without brackets the first colon ends the host, so a bare IPv6 address fails at the
			// port parse.
			colon = rest.indexOf(':');
			if (colon < 0)
				throw badURL(url);
			host = rest.substring(0, colon);
		}
		int slash = rest.indexOf('/', colon);
		// Rejects an empty host, nothing after a closing bracket, a bracket not followed by a
		// colon, or no slash before the namespace.
		if (host.isEmpty() || colon >= rest.length() || rest.charAt(colon) != ':' || slash < 0)
			throw badURL(url);
		int port;
		try {
			port = Integer.parseInt(rest.substring(colon + 1, slash));
		} catch (NumberFormatException ex) {
			throw badURL(url);
		}
		String namespace = rest.substring(slash + 1);
		String logfile = null;
		// Text after the namespace's first slash is the log file: USER/tmp/trace.log gives
		// namespace USER and log file tmp/trace.log; a trailing slash alone gives no log file.
		int logSlash = namespace.indexOf('/');
		if (logSlash >= 0) {
			logfile = namespace.substring(logSlash + 1);
			namespace = namespace.substring(0, logSlash);
		}
		// parseInt accepts a sign, so a port of -1 gets this far and is rejected here.
		if (port < 0 || port > 65535 || namespace.isEmpty())
			throw badURL(url);
		return new String[] {host, Integer.toString(port), namespace, logfile == null || logfile.isEmpty() ? null : logfile};
	}

	public boolean acceptsURL(String url) throws SQLException {
		// Checks only the prefix, so connect may still throw for a URL accepted here.
		return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		Properties props = info != null ? info : new Properties();
		String[][] names = {
				{"user", "User name"},
				{"password", "Password"},
				{"logfile", "File that gets a trace of each message"},
				{"eventclass", "Event class sent to the server at connect"},
				{"nodelay", "TCP_NODELAY on the socket (true or false)"}};
		DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new DriverPropertyInfo(names[i][0], props.getProperty(names[i][0]));
			result[i].description = names[i][1];
		}
		// Index 4 is nodelay, the only property with fixed choices.
		result[4].choices = new String[] {"true", "false"};
		return result;
	}

	public int getMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	public int getMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private static SQLException badURL(String url) {
		return new SQLException("Invalid URL " + url + ": expected jdbc:Cache://host:port/NAMESPACE[/logfile]", "08001");
	}
}
