package com.selberix.standin;

/**
 * The central list of the stand-in's features: one line per feature class, each of which
 * registers the handlers of its messages.
 */
final class Features {

    private Features() {
    }

    static void registerAll(Registry r) {
        ConnectHandlers.register(r);
        XepHandlers.register(r);
        ShardHandlers.register(r);
        CallHandlers.register(r);
        PoolHandlers.register(r);
        ExtrasHandlers.register(r);
        SqlHandlers.register(r);
        PreparedHandlers.register(r);
        MetaDataHandlers.register(r);
        StaticCursorHandlers.register(r);
    }
}
