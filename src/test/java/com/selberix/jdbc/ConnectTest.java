/*
 * Runs the driver against the StandIn server through DriverManager and through CacheConnection's
 * static namespace lookup. The tests check the sessions the server holds and the text written to
 * trace files.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** J1 connect and close, J13 namespaces, J15 the wire trace. */
class ConnectTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    @Test
    void j1ConnectPingAndClose() throws Exception {
        assertInstanceOf(CacheDriver.class, DriverManager.getDriver(standIn.url()));
        // A URL the driver does not handle gives null rather than an exception, as JDBC requires,
        // so DriverManager can try other drivers.
        assertNull(new CacheDriver().connect("jdbc:h2:mem:x", new Properties()));

        Connection c = DriverManager.getConnection(standIn.url(), StandIn.USER, StandIn.PASSWORD);
        CacheConnection cc = assertInstanceOf(CacheConnection.class, c);
        String job = cc.getCacheJobID();
        assertNotNull(standIn.server().findSession(job), "job " + job + " is a stand-in session");
        // The server sees the client's user.name, the same property that MachineInfo.getUserName
        // reads.
        assertEquals(System.getProperty("user.name"), standIn.server().findSession(job).clientUser);
        cc.ping(3);
        cc.ping(3, 10, 4, 0, 2, true, 0);
        c.close();
        assertTrue(c.isClosed());
        // close can return before the server drops the session, so this polls up to 100 times at
        // 20 ms, about 2 s in all.
        for (int i = 0; i < 100 && standIn.server().findSession(job) != null; i++)
            Thread.sleep(20);
        assertNull(standIn.server().findSession(job), "the session ended");

        assertThrows(SQLException.class,
                () -> DriverManager.getConnection(standIn.url(), StandIn.USER, "wrong"));
    }

    @Test
    void j13Namespaces() throws Exception {
        String[] names = CacheConnection.getNamespaces("127.0.0.1", standIn.port(), StandIn.USER, StandIn.PASSWORD, null);
        assertEquals(List.of("USER", "SAMPLES"), Arrays.asList(names));
        assertThrows(SQLException.class,
                () -> CacheConnection.getNamespaces("127.0.0.1", standIn.port(), StandIn.USER, "wrong", null));
    }

    @Test
    void j15TraceFile(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("wire.log");
        // The trace file path is appended to the URL after a slash.
        CacheConnection c = (CacheConnection) DriverManager.getConnection(standIn.url() + "/" + log, StandIn.USER, StandIn.PASSWORD);
        String job = c.getCacheJobID();
        c.ping(1);
        c.close();
        String trace = Files.readString(log);
        // Each message the connection sent must appear under its two-letter type, and replies
        // under error code 0.
        for (String type : new String[] {"sent type HS", "sent type CN", "sent type PG", "sent type DC"})
            assertTrue(trace.contains(type), type);
        assertTrue(trace.contains("received error 0"));
        assertTrue(trace.contains("job " + job));

        Path nsLog = dir.resolve("namespaces.log");
        // The namespace lookup writes its trace to the file named by its last argument.
        CacheConnection.getNamespaces("127.0.0.1", standIn.port(), StandIn.USER, StandIn.PASSWORD, nsLog.toString());
        assertTrue(Files.readString(nsLog).contains("sent type CI"));
    }
}
