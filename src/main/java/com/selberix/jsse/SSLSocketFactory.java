package com.selberix.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes TLS sockets from a named SSL configuration.
 * <p>
 * The configuration is a properties file. Its name, with ".properties" added unless it ends so,
 * is looked up as a file path first and then as a resource on the class path. Its keys:
 * <ul>
 * <li>{@code trustStore}: the key store holding the certificates of the servers (or of the
 * authorities that signed them) to trust; without it the JDK's default trust applies;</li>
 * <li>{@code trustStoreType}: its type, by default the JDK's default type (PKCS12);</li>
 * <li>{@code trustStorePassword}: its password, if it has one;</li>
 * <li>{@code keyStore}: a key store with the client's own key and certificate, for servers that
 * ask for one; the key recovery password unlocks both the store and the key;</li>
 * <li>{@code keyStoreType}: its type, by default the JDK's default type (PKCS12).</li>
 * </ul>
 * Relative store paths are taken from the directory of the configuration file (from the working
 * directory when the configuration came from the class path). Without a configuration name the
 * JDK's default TLS settings apply. The server's certificate must be trusted and must name the
 * host connected to; otherwise the handshake fails with an IOException.
 */
public class SSLSocketFactory {

	private final String configName;
	private final String keyRecoveryPassword;

	public SSLSocketFactory(String configName, String keyRecoveryPassword) {
		this.configName = configName;
		this.keyRecoveryPassword = keyRecoveryPassword;
	}

	public Socket createSocket(String host, int port) throws IOException {
		SSLContext context;
		try {
			context = configName == null ? SSLContext.getDefault() : configuredContext();
		} catch (GeneralSecurityException ex) {
			throw new IOException("SSL configuration " + configName + ": " + ex.getMessage(), ex);
		}
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
		try {
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
			socket.startHandshake();
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}
		return socket;
	}

	private SSLContext configuredContext() throws IOException, GeneralSecurityException {
		String fileName = configName.endsWith(".properties") ? configName : configName + ".properties";
		Properties settings = new Properties();
		File file = new File(fileName);
		File base;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
			base = file.getAbsoluteFile().getParentFile();
		} else {
			try (InputStream in = SSLSocketFactory.class.getClassLoader().getResourceAsStream(fileName)) {
				if (in == null)
					throw new IOException("SSL configuration " + configName + " not found (" + fileName + ")");
				settings.load(in);
			}
			base = null;
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		String trustStore = settings.getProperty("trustStore");
		if (trustStore == null) {
			tmf.init((KeyStore) null);
		} else {
			String password = settings.getProperty("trustStorePassword");
			tmf.init(load(base, trustStore, settings.getProperty("trustStoreType"), password));
		}

		KeyManagerFactory kmf = null;
		String keyStore = settings.getProperty("keyStore");
		if (keyStore != null) {
			char[] password = keyRecoveryPassword == null ? null : keyRecoveryPassword.toCharArray();
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(base, keyStore, settings.getProperty("keyStoreType"), keyRecoveryPassword), password);
		}

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private static KeyStore load(File base, String path, String type, String password)
			throws IOException, GeneralSecurityException {
		File file = new File(path);
		if (!file.isAbsolute() && base != null)
			file = new File(base, path);
		KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password == null ? null : password.toCharArray());
		}
		return store;
	}
}
