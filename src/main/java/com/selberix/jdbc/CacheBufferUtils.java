package com.selberix.jdbc;

/**
 * Byte array helpers. Raw integers are little-endian: the low byte comes first.
 */
final class CacheBufferUtils {

    /**
     * Returns a new array holding len bytes of src from offset.
     */
    static byte[] copyByteArray(byte[] src, int offset, int len) {
        byte[] b = new byte[len];
        System.arraycopy(src, offset, b, 0, len);
        return b;
    }

    static void copyByteArray(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
        System.arraycopy(src, srcOffset, dst, dstOffset, len);
    }

    /**
     * Returns a new array holding src from offset on, followed by extra bytes of free room.
     */
    static byte[] growByteArray(byte[] src, int offset, int extra) {
        int keep = src.length - offset;
        byte[] b = new byte[keep + extra];
        System.arraycopy(src, offset, b, 0, keep);
        return b;
    }

    static int get4ByteIntRaw(byte[] b, int offset) {
        return (b[offset] & 0xFF)
                | ((b[offset + 1] & 0xFF) << 8)
                | ((b[offset + 2] & 0xFF) << 16)
                | ((b[offset + 3] & 0xFF) << 24);
    }

    static void setRaw4ByteInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Unsigned: 0xFF, 0xFF gives 65535.
     */
    static int get2ByteIntRaw(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    static void set2ByteIntRaw(byte[] b, int offset, short value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }
}
