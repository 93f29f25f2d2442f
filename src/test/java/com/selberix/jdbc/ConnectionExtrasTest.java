package com.selberix.jdbc;

import com.selberix.standin.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.sql.SQLException;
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
            Session session = standIn.server().findSession(c.getCacheJobID());
            assertTrue(c.isValid(2));
            assertEquals("PUBLIC", c.getSchema());

            c.setClientInfo("ApplicationName", "extras test");
            assertEquals("extras test", c.getClientInfo("ApplicationName"));
            assertEquals("extras test", session.exeName);

            c.setNetworkTimeout(null, 5000);
            assertEquals(5000, c.getNetworkTimeout());
            c.setStreamPrefetchSize(4096);
            assertEquals(4096, c.getStreamPrefetchSize());
            c.setQueryPrefetchSize(1000);
            assertEquals(1000, c.getQueryPrefetchSize());
            assertEquals(1000, session.queryPrefetchSize);

            assertNotNull(c.sendCustomMessage("PG".getBytes(), new byte[0]), "PING as a custom message");
            assertThrows(SQLException.class, () -> c.sendCustomMessage("ZZ".getBytes(), new byte[0]));

            assertSame(c, c.createQuickStatement().connection);
            c.registerDatabase().register(() -> registeredClosed.set(true));
        }
        assertTrue(registeredClosed.get(), "registered database closed with the connection");
    }

    @Test
    void j14TwoFactor() throws Exception {
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            assertFalse(c.isTwoFactorEnabled());
        }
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
}
