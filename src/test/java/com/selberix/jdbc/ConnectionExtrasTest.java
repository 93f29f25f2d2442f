/*
 * Exercises CacheConnection features beyond plain JDBC and reads the matching Session fields to
 * confirm that each setting reached the server. StandIn is shared by every test in the class, so
 * the two-factor test restores the server's token in a finally block.
 */
package com.selberix.jdbc;

import com.selberix.standin.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** J14 the connection's extras. */
class ConnectionExtrasTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    @Test
    void j14Extras() throws Exception {
        AtomicBoolean registeredClosed = new AtomicBoolean();
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            // The server-side session for this job, read directly to see what each setter sent.
            Session session = standIn.server().findSession(c.getCacheJobID());
            assertTrue(c.isValid(2));
            assertEquals("PUBLIC", c.getSchema());

            c.setClientInfo("ApplicationName", "extras test");
            assertEquals("extras test", c.getClientInfo("ApplicationName"));
            // Setting ApplicationName replaces the program name the server holds for the session.
            assertEquals("extras test", session.exeName);

            c.setNetworkTimeout(null, 5000);
            assertEquals(5000, c.getNetworkTimeout());
            // Only the query prefetch size is checked on the server as well; the stream size is
            // checked locally.
            c.setStreamPrefetchSize(4096);
            assertEquals(4096, c.getStreamPrefetchSize());
            c.setQueryPrefetchSize(1000);
            assertEquals(1000, c.getQueryPrefetchSize());
            assertEquals(1000, session.queryPrefetchSize);

            // A PG message gets an answer, while ZZ is expected to fail with an SQLException.
            assertNotNull(c.sendCustomMessage("PG".getBytes(), new byte[0]), "PING as a custom message");
            assertThrows(SQLException.class, () -> c.sendCustomMessage("ZZ".getBytes(), new byte[0]));

            assertSame(c, c.createQuickStatement().connection);
            // The callback runs when the connection closes; the flag is checked once the try block
            // has ended.
            c.registerDatabase().register(() -> registeredClosed.set(true));
        }
        assertTrue(registeredClosed.get(), "registered database closed with the connection");

        Properties props = new Properties();
        props.setProperty("user", StandIn.USER);
        props.setProperty("password", StandIn.PASSWORD);
        // With the mssql dialect, bracketed names, TOP, LEN and ISNULL are expected to work, while
        // prepareStatement is expected to fail.
        props.setProperty("dialect", "mssql");
        try (Connection c = DriverManager.getConnection(standIn.url(), props); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE [Tsql] ([Id] INT, [V] VARCHAR(10))");
            assertEquals(1, st.executeUpdate("INSERT INTO [Tsql] VALUES (7, 'abc')"));
            try (ResultSet rs = st.executeQuery("SELECT TOP 1 [Id], LEN([V]), ISNULL(NULL, 'none') FROM [Tsql]")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                assertEquals(3, rs.getInt(2));
                assertEquals("none", rs.getString(3));
            }
            assertThrows(SQLException.class, () -> c.prepareStatement("SELECT 1"), "Statement only");
        }
    }

    @Test
    void j14TwoFactor() throws Exception {
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            assertFalse(c.isTwoFactorEnabled());
        }
        // A set token turns two-factor on for the next connection; until the right token is sent,
        // even getSchema fails, including after a wrong token.
        standIn.server().twoFactorToken = "271828";
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            assertTrue(c.isTwoFactorEnabled());
            assertThrows(SQLException.class, c::getSchema, "nothing before the token");
            assertThrows(SQLException.class, () -> c.sendTwoFactorToken("000000"));
            assertThrows(SQLException.class, c::getSchema, "nothing after a wrong token");
            c.sendTwoFactorToken("271828");
            assertEquals("PUBLIC", c.getSchema());
        } finally {
            standIn.server().twoFactorToken = null;
        }
    }

    @Test
    void j14CancelFromAnotherThread() throws Exception {
        try (Connection c = standIn.connect(); Statement st = c.createStatement()) {
            CompletableFuture<Object> query = CompletableFuture.supplyAsync(() -> {
                // A cross join of 100000 by 100000 rows, 10^10 in all, so the count runs long
                // enough to be cancelled. The SQLException is returned rather than thrown, so
                // query.get hands it back.
                try (ResultSet rs = st.executeQuery(
                        "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B")) {
                    return rs.next();
                } catch (SQLException ex) {
                    return ex;
                }
            });
            // Gives up after 30 s; if the query never ended, the 1 s get below then times out.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (!query.isDone() && System.nanoTime() < deadline) {
                st.cancel(); // until the query is running on the server and ends
                Thread.sleep(200);
            }
            assertInstanceOf(SQLException.class, query.get(1, TimeUnit.SECONDS));
            // The same statement must still run a query after the cancel.
            try (ResultSet rs = st.executeQuery("SELECT 1")) {
                assertTrue(rs.next(), "the connection still works");
            }
        }
    }

    @Test
    void userInfoIsSentAndKept() throws Exception {
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            Properties info = new Properties();
            info.setProperty("UserInfo", "shift-b");
            info.setProperty("MachineName", "other-host"); // known here only
            // Both keys go in one call, and UserInfo must reach the session's state map.
            c.setClientInfo(info);
            assertEquals("shift-b", c.getClientInfo("UserInfo"));
            assertEquals("shift-b", standIn.server().findSession(c.getCacheJobID()).state.get("UserInfo"));
        }
    }

    @Test
    void customMessageSendsItsBytesOnly(@TempDir Path dir) throws Exception {
        Properties props = new Properties();
        props.setProperty("user", StandIn.USER);
        props.setProperty("password", StandIn.PASSWORD);
        // The logfile property names the trace file, as the URL suffix does in ConnectTest.
        props.setProperty("logfile", dir.resolve("wire.log").toString());
        try (CacheConnection c = (CacheConnection) DriverManager.getConnection(standIn.url(), props)) {
            c.sendCustomMessage("PG".getBytes(), new byte[] {1, 2, 3});
        }
        // The trace records length 3, which is the payload alone, for the three bytes sent.
        assertTrue(Files.readString(dir.resolve("wire.log")).contains("sent type PG, length 3,"));
    }

    @Test
    void isValidPutsBackTheNetworkTimeout() throws Exception {
        try (Connection c = standIn.connect()) {
            // isValid(1) has a one-second limit, yet the 4321 ms network timeout must still be in
            // place afterwards.
            c.setNetworkTimeout(null, 4321);
            assertTrue(c.isValid(1));
            assertEquals(4321, c.getNetworkTimeout());
        }
    }
}
