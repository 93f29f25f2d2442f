package com.selberix.standin;

/**
 * Thrown by a handler to answer with a given error code; the message is what GET_SERVER_ERROR
 * returns (and what an error 417 reply carries as its payload string).
 */
public class ErrorReply extends Exception {
    public final int code;

    public ErrorReply(int code, String message) {
        super(message);
        this.code = code;
    }
}
