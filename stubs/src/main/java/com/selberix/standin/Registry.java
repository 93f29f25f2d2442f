package com.selberix.standin;

import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Message handlers by their two-character message type (the two bytes the driver writes into
 * header bytes 12-13, e.g. "DQ" for DIRECT_QUERY). Each feature registers its handlers in a
 * static register(Registry) method of its own class, listed once in Features.
 */
public final class Registry {

    static final class Entry {
        final Handler handler;
        final boolean replies;

        Entry(Handler handler, boolean replies) {
            this.handler = handler;
            this.replies = replies;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /** A message the driver reads a reply to. */
    public void on(String type, Handler handler) {
        put(type, new Entry(handler, true));
    }

    /** A message the driver reads no reply to. */
    public void onNoReply(String type, Handler handler) {
        put(type, new Entry(handler, false));
    }

    /**
     * A message the driver reads a reply to, except for the requests noReply picks (e.g. by the
     * mode in their statement id): those are handled as onNoReply's are, so the handler must send
     * nothing for them.
     */
    public void onReplyUnless(String type, Predicate<Request> noReply, Handler handler) {
        put(type, new Entry((s, q) -> {
            if (noReply.test(q)) {
                handler.handle(s, q);
                return;
            }
            try {
                handler.handle(s, q);
            } catch (UncheckedIOException ex) {
                throw ex;
            } catch (Exception ex) {
                if (q.replied)
                    throw ex;
                if (!(ex instanceof ErrorReply) && !(ex instanceof SQLException))
                    System.err.println("stand-in: " + q.type + " failed: " + ex);
                s.replyError(q, ex);
                return;
            }
            if (!q.replied && !s.ending())
                s.reply(q);
        }, false));
    }

    Entry get(String type) {
        return entries.get(type);
    }

    private void put(String type, Entry e) {
        if (type.length() != 2)
            throw new IllegalArgumentException("message type must be two characters: " + type);
        if (entries.putIfAbsent(type, e) != null)
            throw new IllegalStateException("two handlers for message type " + type);
    }
}
