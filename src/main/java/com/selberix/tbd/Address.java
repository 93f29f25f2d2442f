package com.selberix.tbd;

import java.io.Serializable;
import java.net.URI;

/** Store, verify, and provide simple access to an Intersystems Cache'
  * database instance addresses in Cache' URL format.
  *
  * The <em>address</em> string format is:
  *
  * {@code  Cache://<host>:<port>/<namespace>}
  *
  */
public final
class Address implements Serializable
{
    private static final long serialVersionUID = 1L; // compatibility

    public final String host;
    public final int port;
    public final String namespace;
    public final String user;
    public final String password;

    /** Initializes fields of this instance with the argument values.
      *
      */
    public Address(final String uri) throws Exception
    {
        // With empty user and password, hasCredentials() is false.
        this(uri, "", "");
    }

    /** Initializes fields of this instance with the argument values.
      *
      */
    public Address(final URI uri) throws Exception
    {
        this(uri, "", "");
    }

    /** Initializes fields of this instance with the argument values.
      *
      * The user and password will be absent.
      *
      */
    public Address(final String h, final int p, final String n)
    {
        this(h, p, n, "", "");
    }

    public Address(final String uri, final String user, final String password) throws Exception
    {
        this(new URI(uri), user, password);
    }

    /** Initializes fields of this instance with the argument values.
      *
      * @throws Exception some property is missing or
      * some value is bad
      *
      */
    public Address(final URI uri, final String user, final String password) throws Exception
    {
        assert uri != null;
        assert user != null;
        assert password != null;

        // retrieve Cache server properties from the URI struct
        String h = uri.getHost();
        // URI.getPort() returns -1 when no port is given, so the range check below makes a port
        // mandatory.
        int p = uri.getPort();
        String n = uri.getPath();

        // verify them
        if (h == null || h.isEmpty())
            Utl.fail("bad Caché instance host name");
        if (p < 0 || p > 65535)
            Utl.fail("bad Caché instance port (%d)", p);
        // Utl.fail always throws, so n is non-null and longer than "/" past this point.
        if (n == null || n.isEmpty() || n.compareTo("/") == 0)
            Utl.fail("bad Caché instance namespace");

        // Strips one leading slash: "/USER" becomes "USER".
        if (n.charAt(0) == '/')
            n = n.substring(1);

        // persist
        this.host = h;
        this.port = p;
        this.namespace = n;
        this.user = user;
        this.password = password;
    }

    /**
     * Values are stored as given. Unlike the URI constructor, nothing is range-checked or
     * stripped.
     */
    public Address(final String h, final int p, final String n, final String user, final String password)
    {
        assert h != null;
        assert n != null;
        assert user != null;
        assert password != null;

        this.host = h;
        this.port = p;
        this.namespace = n;
        this.user = user;
        this.password = password;
    }

    /** Whether the address contains a non-empty user and password.
      *
      */
    public boolean hasCredentials()
    {
        // Both user and password must be non-empty for this to be true.
        return !user.isEmpty() && !password.isEmpty();
    }

    /** Returns the normalized JDBC connection string.
      *
      */
    public String getJDBCString()
    {
        return String.format("jdbc:Cache://%s:%d/%s", host, port, namespace);
    }

    /** Returns the normalized URL.
      *
      */
    public String getURL()
    {
        return String.format("Cache://%s:%d/%s", host, port, namespace);
    }


    @Override
    public String toString()
    {
        return getURL();
    }
}
