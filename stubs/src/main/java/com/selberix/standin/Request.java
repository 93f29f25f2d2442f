package com.selberix.standin;

import com.selberix.jdbc.CacheListReader;

/**
 * One message from the driver, continuation parts already joined: the header fields, the raw
 * payload and a reader over it (list items, read in the order the driver wrote them).
 */
public final class Request {
    /** the two-character message type, e.g. "CN" */
    public final String type;
    /** the message count, echoed in the reply */
    public final int count;
    /** the statement id without the continuation bit, echoed in the reply */
    public final int statementId;
    /** the payload, all parts joined */
    public final byte[] payload;
    /** a reader over the payload */
    public final CacheListReader in;

    boolean replied;

    Request(String type, int count, int statementId, byte[] payload) {
        this.type = type;
        this.count = count;
        this.statementId = statementId;
        this.payload = payload;
        this.in = new CacheListReader(payload, payload.length, "ISO8859_1");
    }

    /** A raw 2-byte int of the payload (HANDSHAKE sends one first). */
    public int raw2(int offset) {
        return Wire.get2(payload, offset);
    }

    /** Whether a reply was sent for this request. */
    public boolean replied() {
        return replied;
    }
}
