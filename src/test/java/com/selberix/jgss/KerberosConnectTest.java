/*
 * Starts a Kerby key distribution center on a free loopback TCP port, registers a user and a
 * service principal with its keytab, then runs a server with Kerberos transport. Each security
 * level is tried through a relay thread that forwards bytes both ways and records only what the
 * client sends. Whether the namespace marker shows up in that record reveals whether the traffic
 * was plain or encrypted. A final level-3 connect with a wrong password must fail, and the KDC is
 * stopped in finally.
 */
package com.selberix.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selberix.standin.SecureTransport;
import com.selberix.standin.StandInServer;

/**
 * J16 over Kerberos: connection security levels 1, 2 and 3 through the same relay, which records
 * what crosses the wire; a wrong password is refused. The key distribution center is Apache Kerby's
 * SimpleKdcServer, its stand-in, started here on the loopback address.
 */
class KerberosConnectTest {

	private static final String REALM = "EXAMPLE.COM";
	/**
	 * The server reads this principal's key from the keytab, and the client names it in its
	 * properties.
	 */
	private static final String SERVICE = "db/localhost@" + REALM;
	/** The namespace: the driver sends it as plain text on connect, so the relay sees it unless encrypted. */
	private static final String MARKER = "MARKER_7F3A";

	@TempDir
	Path dir;

	@Test
	void levelsOneToThreeWorkAndWrongPasswordIsRefused() throws Exception {
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm(REALM);
		kdc.setAllowUdp(false);
		// UDP is off and the TCP port comes from freePort, so all KDC traffic uses TCP on
		// loopback.
		kdc.setKdcTcpPort(freePort());
		kdc.init();
		kdc.start();
		try {
			// the JDK's Kerberos reads this the first time it is used
			System.setProperty("java.security.krb5.conf", new File(dir.toFile(), "krb5.conf").getAbsolutePath());
			kdc.createPrincipal("alice@" + REALM, "alice-pw");
			kdc.createPrincipal(SERVICE);
			File keytab = new File(dir.toFile(), "service.keytab");
			// The service key is exported to a keytab in the temp dir for the server.
			kdc.exportPrincipal(SERVICE, keytab);

			try (StandInServer server = StandInServer.start(0, Map.of("alice", "alice-pw"), List.of(MARKER),
					SecureTransport.kerberos(SERVICE, keytab.getAbsolutePath()))) {
				assertTrue(queryThroughRelay(server, 1).contains(MARKER), "level 1 carries plain bytes");
				assertTrue(queryThroughRelay(server, 2).contains(MARKER), "level 2 signs, it does not hide");
				assertFalse(queryThroughRelay(server, 3).contains(MARKER), "level 3 carries encrypted bytes");

				Properties props = props(3);
				props.setProperty("password", "wrong");
				// A connect failure is expected here; close only runs if the connect succeeds.
				SQLException refused = assertThrows(SQLException.class, () -> DriverManager
						.getConnection("jdbc:Cache://localhost:" + server.getPort() + "/" + MARKER, props).close());
				assertTrue(refused.getMessage().contains("Kerberos login failed"), refused.getMessage());
			}
		} finally {
			kdc.stop();
		}
	}

	/** Connects through a relay at the given level, runs a query; gives what the client sent. */
	private static String queryThroughRelay(StandInServer server, int level) throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The relay listens on an ephemeral loopback port and calls accept once, so it serves
		// exactly one client, the driver.
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread relaying = new Thread(() -> {
				try (Socket client = relay.accept(); Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
					// Replies flow back on a second thread without recording. This thread records
					// the client's bytes, then waits for the reply pump to end.
					Thread back = new Thread(() -> pump(target, client, null));
					back.start();
					pump(client, target, sent);
					back.join();
				} catch (Exception ignored) {
				}
			});
			relaying.start();
			try (Connection c = DriverManager.getConnection("jdbc:Cache://localhost:" + relay.getLocalPort() + "/" + MARKER,
					props(level))) {
				assertQueryWorks(c);
			}
			// Waits up to ten seconds for the relay to finish before the record is read.
			relaying.join(10000);
		}
		// pump writes under the same lock. ISO-8859-1 maps each byte to one char, so any bytes
		// decode and the ASCII marker can be searched for.
		synchronized (sent) {
			return sent.toString(StandardCharsets.ISO_8859_1);
		}
	}

	private static void assertQueryWorks(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 'secret ' || 6 * 7")) {
			assertTrue(rs.next());
			assertEquals("secret 42", rs.getString(1));
		}
	}

	private static void pump(Socket from, Socket to, ByteArrayOutputStream record) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			// The loop ends when read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				if (record != null)
					synchronized (record) {
						record.write(buffer, 0, n);
					}
				out.write(buffer, 0, n);
			}
			// Half-closing the target passes end of stream along, so the pump on the other side
			// can finish too.
			to.shutdownOutput();
		} catch (IOException ignored) {
		}
	}

	private static Properties props(int level) {
		Properties props = new Properties();
		props.setProperty("user", "alice");
		props.setProperty("password", "alice-pw");
		// Each connect asks for the given level and names the service principal.
		props.setProperty("connection security level", Integer.toString(level));
		props.setProperty("service principal name", SERVICE);
		return props;
	}

	private static int freePort() throws IOException {
		// The socket closes before the port is returned, leaving the port free for the KDC to
		// bind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
