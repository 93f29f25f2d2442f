package com.selberix.standin;

import java.sql.Connection;

/**
 * RESET_CONNECTION, sent when a pooled connection goes back to its pool.
 */
final class PoolHandlers {

    private PoolHandlers() {
    }

    static void register(Registry r) {
        r.onNoReply("RN", PoolHandlers::reset);
    }

    /**
     * in: two ints (the driver sends 1 and 0); no reply. Rolls back, closes the session's
     * cursors, and puts auto-commit back on and the isolation level back to the driver's default
     * (read uncommitted), as the driver itself assumes after a reset.
     */
    private static void reset(Session s, Request r) throws Exception {
        Connection db = s.db();
        if (!db.getAutoCommit())
            db.rollback();
        for (Object cursor : s.cursors.values())
            if (cursor instanceof AutoCloseable)
                ((AutoCloseable) cursor).close();
        s.cursors.clear();
        db.setAutoCommit(true);
        s.autoCommit = true;
        int level = Connection.TRANSACTION_READ_UNCOMMITTED;
        if (db.getMetaData().supportsTransactionIsolationLevel(level))
            db.setTransactionIsolation(level);
        s.isolation = level;
    }
}
