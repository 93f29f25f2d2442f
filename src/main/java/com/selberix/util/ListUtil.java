package com.selberix.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts single characters to UTF-8 for the stream writers.
 */
public final class ListUtil {

    /**
     * Writes the byte src[srcIdx], read in the charset named by locale (null means ISO-8859-1), as
     * UTF-8 at dst[dstOff]. Returns the bytes written, or 0 when they need more than room.
     */
    public static int getUTF8FromAscii(byte[] src, int srcIdx, byte[] dst, int dstOff, int room, String locale) {
        char c;
        if (locale == null)
            c = (char) (src[srcIdx] & 0xFF);
        else
            c = new String(src, srcIdx, 1, charset(locale)).charAt(0);
        return getUTFBytes(c, dst, dstOff, room);
    }

    /**
     * Writes c as one to three UTF-8 bytes at dst[off]; a surrogate is encoded on its own.
     * Returns the bytes written, or 0 when they need more than room.
     */
    public static int getUTFBytes(char c, byte[] dst, int off, int room) {
        if (c < 0x80) {
            if (room < 1)
                return 0;
            dst[off] = (byte) c;
            return 1;
        }
        if (c < 0x800) {
            if (room < 2)
                return 0;
            dst[off] = (byte) (0xC0 | (c >> 6));
            dst[off + 1] = (byte) (0x80 | (c & 0x3F));
            return 2;
        }
        if (room < 3)
            return 0;
        dst[off] = (byte) (0xE0 | (c >> 12));
        dst[off + 1] = (byte) (0x80 | ((c >> 6) & 0x3F));
        dst[off + 2] = (byte) (0x80 | (c & 0x3F));
        return 3;
    }

    // An unknown charset name falls back to ISO-8859-1.
    private static Charset charset(String name) {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }
}
