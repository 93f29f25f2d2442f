/*
 * Checks the plain data source and the pooled one against the StandIn server. Each call to pool
 * makes a new CacheConnectionPoolDataSource with its own size limit. The pool tests check three
 * things: a closed connection comes back with the same server job and auto-commit reset, a full
 * pool waits out its timeout before failing, and a waiter receives a connection that was closed
 * during its wait.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** J9 the data source and its log writer, J10 the connection pool. */
class DataSourceTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    private static CacheConnectionPoolDataSource pool(int maxPoolSize) throws SQLException {
        CacheConnectionPoolDataSource ds = new CacheConnectionPoolDataSource();
        ds.setURL(standIn.url());
        ds.setUser(StandIn.USER);
        ds.setPassword(StandIn.PASSWORD);
        ds.setMaxPoolSize(maxPoolSize);
        return ds;
    }

    @Test
    void j9DataSourceWithLogWriter() throws Exception {
        CacheDataSource ds = new CacheDataSource();
        ds.setURL(standIn.url());
        ds.setUser(StandIn.USER);
        ds.setPassword(StandIn.PASSWORD);
        StringWriter trace = new StringWriter();
        // The log writer receives the same wire trace a trace file would, and it is checked after
        // close.
        ds.setLogWriter(new PrintWriter(trace));

        CacheConnection c = (CacheConnection) ds.getConnection();
        String job = c.getCacheJobID();
        assertNotNull(standIn.server().findSession(job), "job " + job + " is a stand-in session");
        c.ping(1);
        c.close();
        assertTrue(c.isClosed());
        for (String s : new String[] {"sent type CN", "job " + job, "sent type PG", "received error 0", "sent type DC"})
            assertTrue(trace.toString().contains(s), s);
    }

    @Test
    void j10ClosedConnectionIsHandedOutAgainReset() throws Exception {
        CacheConnectionPoolDataSource ds = pool(2);
        CacheConnection c = (CacheConnection) ds.getConnection();
        String job = c.getCacheJobID();
        // Turned off so that the reset on reuse can be seen.
        c.setAutoCommit(false);
        c.close();

        CacheConnection again = (CacheConnection) ds.getConnection();
        // The same job ID means the pool handed back the same server session.
        assertEquals(job, again.getCacheJobID());
        assertTrue(again.getAutoCommit());
        again.ping(1); // answered, so the server has reset the session before it
        assertTrue(standIn.server().findSession(job).autoCommit, "auto-commit is back on on the server");
        again.close();
    }

    @Test
    void j10FullPoolWaitsThenFails() throws Exception {
        CacheConnectionPoolDataSource ds = pool(2);
        // With a wait timeout of 1 and a pool of 2, the third request must fail after at least 0.9
        // s with the message below; the margin allows for timer granularity.
        ds.setConnectionWaitTimeout(1);
        Connection a = ds.getConnection();
        Connection b = ds.getConnection();
        long start = System.nanoTime();
        SQLException ex = assertThrows(SQLException.class, ds::getConnection);
        assertTrue(System.nanoTime() - start >= 900_000_000L, "waited the timeout");
        assertEquals("Unable to get a connection: max pool size exceeded.", ex.getMessage());
        a.close();
        b.close();
    }

    @Test
    void j10WaiterGetsAConnectionClosedDuringItsWait() throws Exception {
        CacheConnectionPoolDataSource ds = pool(2);
        ds.setConnectionWaitTimeout(2);
        Connection a = ds.getConnection();
        Connection b = ds.getConnection();
        // Closes a after 0.5 s, well inside the waiter's 2 s timeout.
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(500);
                a.close();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        CompletableFuture<String> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return ((CacheConnection) ds.getConnection()).getCacheJobID();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        });
        // Gives the waiter time to receive a before the other pool is timed.
        Thread.sleep(1000);
        long start = System.nanoTime();
        pool(1).getConnection().close(); // another data source's pool does not wait for this one
        assertTrue(System.nanoTime() - start < 900_000_000L, "no wait on another pool");
        // The waiter's job matches a's, so it received the connection that a released.
        assertEquals(((CacheConnection) a).getCacheJobID(), waiter.get(10, TimeUnit.SECONDS));
        b.close();
    }
}
