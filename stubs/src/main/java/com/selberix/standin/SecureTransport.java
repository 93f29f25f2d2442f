/*
 * STAND-IN SERVER, secure transports. Part of the stand-in for the real database server (see
 * StandInServer); for tests and the example only.
 *
 * TLS: the stand-in's listening socket is a TLS server socket whose key and certificate come from
 * a key store; it can also require client certificates trusted by a second store.
 *
 * Kerberos: the stand-in logs in as its service principal from a keytab and accepts, on each new
 * connection and before any protocol message, the exchange the driver's GSSSocket starts
 * (frames of a 4-byte big-endian length and that many bytes):
 *   1. the client's first frame holds one byte, the connection security level (1, 2 or 3);
 *   2. the Kerberos V5 GSS context tokens, one per frame, client first, until the context is
 *      established (a client not accepted gets the connection closed);
 *   3. level 1: plain bytes from then on; levels 2 and 3: every chunk both ways is one frame
 *      holding a GSS wrap token, with integrity for 2 and encryption for 3.
 *
 * Start from the command line with the stand-in's own arguments after the transport:
 *   SecureTransport tls KEYSTORE PASSWORD PORT USERS NAMESPACES
 *   SecureTransport kerberos SERVICE_PRINCIPAL KEYTAB PORT USERS NAMESPACES
 * (for Kerberos the JDK must find the realm's krb5.conf, e.g. -Djava.security.krb5.conf=...).
 */
package com.selberix.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/** How the stand-in's listening socket secures its connections: TLS or Kerberos. */
public abstract class SecureTransport {

    private static final int MAX_FRAME = 1 << 20;
    private static final int MAX_CHUNK = 1 << 16;

    /** The listening socket, on the given loopback address. */
    abstract ServerSocket open(int port, int backlog, InetAddress address) throws IOException;

    /**
     * TLS with the key and certificate in a PKCS12 key store (store and key under one password).
     *
     * @param clientTrustStore null, or a PKCS12 store of the client certificates to require and
     *                         trust (password clientTrustPassword)
     */
    public static SecureTransport tls(String keyStore, String password, String clientTrustStore,
            String clientTrustPassword) throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore, password), password.toCharArray());
        TrustManagerFactory tmf = null;
        if (clientTrustStore != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(clientTrustStore, clientTrustPassword));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        boolean needClientAuth = clientTrustStore != null;
        return new SecureTransport() {
            @Override
            ServerSocket open(int port, int backlog, InetAddress address) throws IOException {
                SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory()
                        .createServerSocket(port, backlog, address);
                socket.setNeedClientAuth(needClientAuth);
                return socket;
            }
        };
    }

    /** Kerberos: logs in now as the service principal with the key in the keytab. */
    public static SecureTransport kerberos(String servicePrincipal, String keytab) throws IOException {
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new LinkedHashMap<>();
                options.put("useKeyTab", "true");
                options.put("keyTab", keytab);
                options.put("principal", servicePrincipal);
                options.put("storeKey", "true");
                options.put("isInitiator", "false");
                options.put("doNotPrompt", "true");
                options.put("useTicketCache", "false");
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        Subject subject;
        try {
            LoginContext login = new LoginContext("stand-in", new Subject(), null, configuration);
            login.login();
            subject = login.getSubject();
        } catch (LoginException ex) {
            throw new IOException("stand-in: Kerberos login as " + servicePrincipal + " failed: " + ex.getMessage(), ex);
        }
        return new SecureTransport() {
            @Override
            ServerSocket open(int port, int backlog, InetAddress address) throws IOException {
                return new KerberosServerSocket(port, backlog, address, subject, servicePrincipal);
            }
        };
    }

    private static KeyStore load(String path, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }

    private static final class KerberosServerSocket extends ServerSocket {
        private final Subject subject;
        private final String servicePrincipal;

        KerberosServerSocket(int port, int backlog, InetAddress address, Subject subject, String servicePrincipal)
                throws IOException {
            super(port, backlog, address);
            this.subject = subject;
            this.servicePrincipal = servicePrincipal;
        }

        @Override
        public Socket accept() throws IOException {
            KerberosSocket socket = new KerberosSocket(subject, servicePrincipal);
            implAccept(socket);
            return socket;
        }
    }

    /**
     * An accepted connection; the Kerberos exchange runs on the first call for its streams.
     */
    private static final class KerberosSocket extends Socket {
        private final Subject subject;
        private final String servicePrincipal;
        /** Held by the exchange; not the socket's own lock, so close() never waits for a client. */
        private final Object exchange = new Object();
        private int level;
        private volatile GSSContext context;
        private InputStream in;
        private OutputStream out;

        KerberosSocket(Subject subject, String servicePrincipal) {
            this.subject = subject;
            this.servicePrincipal = servicePrincipal;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            synchronized (exchange) {
                accept();
                return in;
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            synchronized (exchange) {
                accept();
                return out;
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            GSSContext context = this.context;
            if (context != null) {
                try {
                    context.dispose();
                } catch (GSSException ignored) {
                }
            }
        }

        private void accept() throws IOException {
            if (in != null)
                return;
            try {
                // the stand-in may run this in its accept thread: a silent client must not hold it long
                int timeout = getSoTimeout();
                setSoTimeout(10000);
                DataInputStream tokenIn = new DataInputStream(super.getInputStream());
                DataOutputStream tokenOut = new DataOutputStream(new BufferedOutputStream(super.getOutputStream()));
                byte[] first = readFrame(tokenIn);
                if (first.length != 1 || first[0] < 1 || first[0] > 3)
                    throw new IOException("bad connection security level frame");
                level = first[0];
                context = Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
                    GSSManager manager = GSSManager.getInstance();
                    Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                    GSSName name = manager.createName(servicePrincipal, new Oid("1.2.840.113554.1.2.2.1"));
                    GSSCredential credential = manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME,
                            krb5, GSSCredential.ACCEPT_ONLY);
                    GSSContext ctx = manager.createContext(credential);
                    while (!ctx.isEstablished()) {
                        byte[] token = readFrame(tokenIn);
                        token = ctx.acceptSecContext(token, 0, token.length);
                        if (token != null)
                            writeFrame(tokenOut, token);
                    }
                    return ctx;
                });
                if (level == 3 && !context.getConfState() || level == 2 && !context.getIntegState())
                    throw new IOException("context without the protection of level " + level);
                setSoTimeout(timeout);
                if (level == 1) {
                    in = super.getInputStream();
                    out = super.getOutputStream();
                } else {
                    in = new Unwrapping(new DataInputStream(new BufferedInputStream(super.getInputStream())));
                    out = new Wrapping(new DataOutputStream(new BufferedOutputStream(super.getOutputStream())));
                }
            } catch (PrivilegedActionException | IOException ex) {
                close();
                Exception cause = ex instanceof PrivilegedActionException
                        ? ((PrivilegedActionException) ex).getException() : ex;
                throw new IOException("stand-in: Kerberos client refused: " + cause, cause);
            }
        }

        private final class Unwrapping extends InputStream {
            private final DataInputStream raw;
            private byte[] buffer = new byte[0];
            private int position;

            Unwrapping(DataInputStream raw) {
                this.raw = raw;
            }

            private boolean fill() throws IOException {
                while (position >= buffer.length) {
                    byte[] token;
                    try {
                        token = readFrame(raw);
                    } catch (EOFException ex) {
                        return false;
                    }
                    MessageProp prop = new MessageProp(0, false);
                    try {
                        synchronized (context) {
                            buffer = context.unwrap(token, 0, token.length, prop);
                        }
                    } catch (GSSException ex) {
                        throw new IOException("unwrap failed: " + ex.getMessage(), ex);
                    }
                    if (level == 3 && !prop.getPrivacy())
                        throw new IOException("unencrypted frame on a level 3 connection");
                    position = 0;
                }
                return true;
            }

            @Override
            public synchronized int read() throws IOException {
                return fill() ? buffer[position++] & 0xFF : -1;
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

        /** Each write is sent at once as wrapped frames; single bytes wait for the next write or flush. */
        private final class Wrapping extends OutputStream {
            private final DataOutputStream raw;
            private byte[] pending = new byte[0];

            Wrapping(DataOutputStream raw) {
                this.raw = raw;
            }

            private void send(byte[] b, int off, int len) throws IOException {
                for (int done = 0; done < len; done += MAX_CHUNK) {
                    int n = Math.min(MAX_CHUNK, len - done);
                    byte[] token;
                    try {
                        synchronized (context) {
                            token = context.wrap(b, off + done, n, new MessageProp(0, level == 3));
                        }
                    } catch (GSSException ex) {
                        throw new IOException("wrap failed: " + ex.getMessage(), ex);
                    }
                    writeFrame(raw, token);
                }
            }

            @Override
            public synchronized void write(int b) {
                pending = Arrays.copyOf(pending, pending.length + 1);
                pending[pending.length - 1] = (byte) b;
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                if (pending.length > 0) {
                    byte[] all = Arrays.copyOf(pending, pending.length + len);
                    System.arraycopy(b, off, all, pending.length, len);
                    pending = new byte[0];
                    send(all, 0, all.length);
                } else {
                    send(b, off, len);
                }
            }

            @Override
            public synchronized void flush() throws IOException {
                if (pending.length > 0) {
                    byte[] all = pending;
                    pending = new byte[0];
                    send(all, 0, all.length);
                }
                raw.flush();
            }
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME)
            throw new IOException("bad frame length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeFrame(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Starts a stand-in with TLS or Kerberos; see the top of this file. */
    public static void main(String[] args) throws Exception {
        if (args.length != 6 || !args[0].equals("tls") && !args[0].equals("kerberos")) {
            System.err.println("usage: SecureTransport tls KEYSTORE PASSWORD PORT USER:PASSWORD[,...] NAMESPACE[,...]");
            System.err.println("       SecureTransport kerberos SERVICE_PRINCIPAL KEYTAB PORT USER:PASSWORD[,...] NAMESPACE[,...]");
            System.exit(2);
        }
        SecureTransport transport = args[0].equals("tls") ? tls(args[1], args[2], null, null)
                : kerberos(args[1], args[2]);
        Map<String, String> users = new LinkedHashMap<>();
        for (String pair : args[4].split(",")) {
            int colon = pair.indexOf(':');
            users.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        List<String> namespaces = Arrays.asList(args[5].split(","));
        StandInServer server = StandInServer.start(Integer.parseInt(args[3]), users, namespaces, transport);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Stand-in server (" + args[0] + ") listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
