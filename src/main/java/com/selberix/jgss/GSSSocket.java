package com.selberix.jgss;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A socket secured with Kerberos through GSS: level 1 authenticates, 2 adds integrity and 3
 * encryption.
 * <p>
 * The user signs in to the Kerberos key distribution center with the password (JAAS, the JDK's
 * Krb5LoginModule; no JAAS file is needed, the krb5.conf the JDK finds names the realm and its
 * KDC). Then, on the freshly connected socket and before any protocol message:
 * <ol>
 * <li>the client sends one frame holding one byte, the security level (1, 2 or 3);</li>
 * <li>the client and the server exchange the tokens of a Kerberos V5 GSS context with mutual
 * authentication, each token in one frame: the client sends what initSecContext gives, the server
 * answers with what acceptSecContext gives, until both ends are established. A server that does
 * not accept the client closes the connection;</li>
 * <li>level 1: the protocol's bytes then flow plain, unframed. Levels 2 and 3: each chunk of
 * protocol bytes (each write, or what flush sends) travels in one frame holding its GSS wrap
 * token, with integrity only for 2 and with encryption for 3, both ways; the reader unwraps it
 * and refuses a frame not protected as the level says.</li>
 * </ol>
 * A frame is a 4-byte big-endian length followed by that many bytes.
 */
public class GSSSocket extends Socket {

	/** Kerberos V5 mechanism. */
	private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";
	/** Kerberos principal name type: "service/host@REALM", the realm defaulting to krb5.conf's. */
	private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";
	/** Largest frame accepted from the server. */
	private static final int MAX_FRAME = 1 << 20;
	/** Largest chunk of protocol bytes put into one wrap token. */
	private static final int MAX_CHUNK = 1 << 16;

	private final int level;
	private GSSContext context;
	private InputStream in;
	private OutputStream out;

	public GSSSocket(String host, int port, String principal, int level, String user, String password) throws IOException {
		this.level = level;
		try {
			if (level < 1 || level > 3)
				throw new IOException("Kerberos connection security level must be 1, 2 or 3, not " + level);
			Subject subject = login(user, password);
			connect(new InetSocketAddress(host, port));
			// unbuffered reads: nothing past the context tokens is taken from the socket
			DataInputStream tokenIn = new DataInputStream(super.getInputStream());
			DataOutputStream tokenOut = new DataOutputStream(new BufferedOutputStream(super.getOutputStream()));
			context = Subject.doAs(subject,
					(PrivilegedExceptionAction<GSSContext>) () -> establish(principal, tokenIn, tokenOut));
			if (level == 1) {
				in = super.getInputStream();
				out = super.getOutputStream();
			} else {
				in = new UnwrappingInputStream(new DataInputStream(new BufferedInputStream(super.getInputStream())));
				out = new WrappingOutputStream(new DataOutputStream(new BufferedOutputStream(super.getOutputStream())));
			}
		} catch (PrivilegedActionException ex) {
			close();
			Exception cause = ex.getException();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException("Kerberos: " + cause.getMessage(), cause);
		} catch (IOException | RuntimeException ex) {
			close();
			throw ex;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return out;
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			super.close();
		} finally {
			if (context != null) {
				try {
					context.dispose();
				} catch (GSSException ignored) {
				}
			}
		}
	}

	private static Subject login(String user, String password) throws IOException {
		Configuration configuration = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						Map.of("useTicketCache", "false", "storeKey", "false")) };
			}
		};
		CallbackHandler handler = callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback)
					((NameCallback) callback).setName(user);
				else if (callback instanceof PasswordCallback)
					((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
				else
					throw new UnsupportedCallbackException(callback);
			}
		};
		try {
			LoginContext login = new LoginContext("GSSSocket", null, handler, configuration);
			login.login();
			return login.getSubject();
		} catch (LoginException ex) {
			throw new IOException("Kerberos login failed for " + user + ": " + ex.getMessage(), ex);
		}
	}

	private GSSContext establish(String principal, DataInputStream rawIn, DataOutputStream rawOut)
			throws IOException, GSSException {
		GSSManager manager = GSSManager.getInstance();
		GSSName service = manager.createName(principal, new Oid(KRB5_PRINCIPAL_NAME));
		GSSContext ctx = manager.createContext(service, new Oid(KRB5_MECHANISM), null, GSSContext.DEFAULT_LIFETIME);
		try {
			ctx.requestMutualAuth(true);
			ctx.requestInteg(level >= 2);
			ctx.requestConf(level == 3);
			writeFrame(rawOut, new byte[] { (byte) level });
			byte[] token = new byte[0];
			while (!ctx.isEstablished()) {
				token = ctx.initSecContext(token, 0, token.length);
				if (token != null)
					writeFrame(rawOut, token);
				if (!ctx.isEstablished())
					token = readFrame(rawIn);
			}
			if (level >= 2 && !ctx.getIntegState() || level == 3 && !ctx.getConfState())
				throw new IOException("Kerberos context without the protection of level " + level);
			return ctx;
		} catch (IOException | GSSException | RuntimeException ex) {
			ctx.dispose();
			throw ex;
		}
	}

	private static void writeFrame(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	private static byte[] readFrame(DataInputStream in) throws IOException {
		int length;
		try {
			length = in.readInt();
		} catch (EOFException ex) {
			throw new EOFException("Connection closed by the server during the Kerberos exchange");
		}
		if (length < 0 || length > MAX_FRAME)
			throw new IOException("Bad Kerberos frame length " + length);
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/** Reads frames of wrap tokens and gives their unwrapped bytes. */
	private class UnwrappingInputStream extends InputStream {
		private final DataInputStream rawIn;
		private byte[] buffer = new byte[0];
		private int position;

		UnwrappingInputStream(DataInputStream rawIn) {
			this.rawIn = rawIn;
		}

		/** Reads the next non-empty frame; false at the end of the stream. */
		private boolean fill() throws IOException {
			while (position >= buffer.length) {
				int length;
				try {
					length = rawIn.readInt();
				} catch (EOFException ex) {
					return false;
				}
				if (length < 0 || length > MAX_FRAME)
					throw new IOException("Bad Kerberos frame length " + length);
				byte[] token = new byte[length];
				rawIn.readFully(token);
				MessageProp prop = new MessageProp(0, level == 3);
				try {
					synchronized (context) {
						buffer = context.unwrap(token, 0, token.length, prop);
					}
				} catch (GSSException ex) {
					throw new IOException("Kerberos unwrap failed: " + ex.getMessage(), ex);
				}
				if (level == 3 && !prop.getPrivacy())
					throw new IOException("Unencrypted frame on a level 3 connection");
				position = 0;
			}
			return true;
		}

		@Override
		public synchronized int read() throws IOException {
			if (!fill())
				return -1;
			return buffer[position++] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (!fill())
				return -1;
			int n = Math.min(len, buffer.length - position);
			System.arraycopy(buffer, position, b, off, n);
			position += n;
			return n;
		}

		@Override
		public synchronized int available() {
			return buffer.length - position;
		}
	}

	/**
	 * Sends each write (with single bytes written before it) as one frame of a wrap token; flush
	 * sends single bytes still pending.
	 */
	private class WrappingOutputStream extends OutputStream {
		private final DataOutputStream rawOut;
		private final byte[] pending = new byte[MAX_CHUNK];
		private int pendingLength;

		WrappingOutputStream(DataOutputStream rawOut) {
			this.rawOut = rawOut;
		}

		private void send(byte[] b, int off, int len) throws IOException {
			byte[] token;
			try {
				synchronized (context) {
					token = context.wrap(b, off, len, new MessageProp(0, level == 3));
				}
			} catch (GSSException ex) {
				throw new IOException("Kerberos wrap failed: " + ex.getMessage(), ex);
			}
			rawOut.writeInt(token.length);
			rawOut.write(token);
		}

		private void sendPending() throws IOException {
			if (pendingLength > 0) {
				send(pending, 0, pendingLength);
				pendingLength = 0;
			}
		}

		@Override
		public synchronized void write(int b) throws IOException {
			if (pendingLength == pending.length)
				sendPending();
			pending[pendingLength++] = (byte) b;
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			while (len > 0 && pendingLength > 0) {
				int n = Math.min(len, pending.length - pendingLength);
				System.arraycopy(b, off, pending, pendingLength, n);
				pendingLength += n;
				off += n;
				len -= n;
				sendPending();
			}
			while (len > 0) {
				int n = Math.min(len, MAX_CHUNK);
				send(b, off, n);
				off += n;
				len -= n;
			}
			rawOut.flush();
		}

		@Override
		public synchronized void flush() throws IOException {
			sendPending();
			rawOut.flush();
		}
	}
}
