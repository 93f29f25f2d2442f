package com.selberix.standin;

/**
 * Answers one message type. A handler registered with Registry.on replies through
 * s.reply(...)/s.replyError(...) (if it sends nothing, an empty reply is sent for it); one
 * registered with Registry.onNoReply must send nothing, because the driver reads no reply.
 * Throwing ErrorReply, an SQLException or any other exception sends an error reply (for on(...)
 * handlers) whose GET_SERVER_ERROR text is the exception's message.
 */
@FunctionalInterface
public interface Handler {
    void handle(Session s, Request r) throws Exception;
}
