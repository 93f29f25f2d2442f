package com.selberix.tbd;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AddressTest {

    @Test
    void parsesUriAndGivesJdbcString() throws Exception {
        Address a = new Address("Cache://host:1972/USER", "u", "p");
        assertEquals("host", a.host);
        assertEquals(1972, a.port);
        assertEquals("USER", a.namespace);
        assertTrue(a.hasCredentials());
        assertEquals("jdbc:Cache://host:1972/USER", a.getJDBCString());
        assertEquals("Cache://host:1972/USER", a.toString());
    }

    @Test
    void refusesUriWithoutNamespaceOrHost() {
        // Any exception type passes here, as long as construction fails.
        assertThrows(Exception.class, () -> new Address("Cache://host:1972/"));
        assertThrows(Exception.class, () -> new Address("Cache:///USER"));
    }
}
