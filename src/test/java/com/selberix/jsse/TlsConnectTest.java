package com.selberix.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selberix.standin.SecureTransport;
import com.selberix.standin.StandInServer;

/**
 * J16 over TLS: connection security level 10 with a named SSL configuration (a properties file
 * naming the trust store, and the key store for a client certificate).
 */
class TlsConnectTest {

	@TempDir
	Path dir;

	@Test
	void trustedServerWorksAndUntrustedIsRefused() throws Exception {
		// key material made now: the stand-in's key (named for localhost), a client key, and a trust
		// store for each of their certificates
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "EC", "-dname", "CN=localhost",
				"-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2",
				"-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "server-pw");
		keytool("-genkeypair", "-alias", "client", "-keyalg", "EC", "-dname", "CN=client", "-validity", "2",
				"-keystore", "client.p12", "-storetype", "PKCS12", "-storepass", "recover-me");
		trustStore("server.p12", "server-pw", "standin", "trust.p12");
		trustStore("client.p12", "recover-me", "client", "clients.p12");

		// SSL configurations as a user writes them; relative paths are taken from the file's folder
		write("trusting.properties", "trustStore=trust.p12\ntrustStorePassword=trust-pw\n");
		write("other.properties", "trustStore=clients.p12\ntrustStorePassword=trust-pw\n");
		write("with-key.properties", "trustStore=trust.p12\ntrustStorePassword=trust-pw\n"
				+ "keyStore=client.p12\nkeyStoreType=PKCS12\n");

		String serverStore = dir.resolve("server.p12").toString();
		try (StandInServer server = StandInServer.start(0, Map.of("tls", "tls-pw"), List.of("USER"),
				SecureTransport.tls(serverStore, "server-pw", null, null));
				StandInServer needsClientKey = StandInServer.start(0, Map.of("tls", "tls-pw"), List.of("USER"),
						SecureTransport.tls(serverStore, "server-pw", dir.resolve("clients.p12").toString(), "trust-pw"))) {

			try (Connection c = connect(server, "trusting", null)) {
				assertQueryWorks(c);
			}

			SQLException refused = assertThrows(SQLException.class, () -> connect(server, "other", null).close());
			assertTrue(refused.getMessage().contains("PKIX path building failed"), refused.getMessage());

			// the client certificate, unlocked with the key recovery password
			try (Connection c = connect(needsClientKey, "with-key.properties", "recover-me")) {
				assertQueryWorks(c);
			}
			assertThrows(SQLException.class, () -> connect(needsClientKey, "trusting", null).close());
		}
	}

	/** Connects with the SSL configuration of that name in dir (a path, with or without ".properties"). */
	private Connection connect(StandInServer server, String config, String keyRecoveryPassword) throws SQLException {
		Properties props = new Properties();
		props.setProperty("user", "tls");
		props.setProperty("password", "tls-pw");
		props.setProperty("connection security level", "10");
		props.setProperty("SSL configuration name", dir.resolve(config).toString());
		if (keyRecoveryPassword != null)
			props.setProperty("key recovery password", keyRecoveryPassword);
		return DriverManager.getConnection("jdbc:Cache://localhost:" + server.getPort() + "/USER", props);
	}

	private static void assertQueryWorks(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 6 * 7")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
	}

	/** A PKCS12 trust store (password trust-pw) holding the certificate of a key store's entry. */
	private void trustStore(String keyStore, String password, String alias, String trustStore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve(keyStore))) {
			keys.load(in, password.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(alias, keys.getCertificate(alias));
		try (OutputStream out = Files.newOutputStream(dir.resolve(trustStore))) {
			trust.store(out, "trust-pw".toCharArray());
		}
	}

	private void write(String name, String text) throws IOException {
		Files.writeString(dir.resolve(name), text);
	}

	private void keytool(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), "keytool " + String.join(" ", args) + ": " + output);
	}
}
