/*
 * Reads a big-endian unsigned 32-bit value from a byte array.
 */
package com.dallania.config;

public final class ByteUtils {
    /**
     * Needs four bytes from offset; bytes FF 00 00 00 sum to a negative int, and the 0xFFFFFFFFL
     * mask turns it into 4278190080.
     */
    public static long readUInt32(byte[] from, int offset) {
        int b0 = from[offset+0] & 0xFF;
        int b1 = from[offset+1] & 0xFF;
        int b2 = from[offset+2] & 0xFF;
        int b3 = from[offset+3] & 0xFF;

        return ((b3) + (b2 << 8) + (b1 << 16) + (b0 << 24)) & 0xFFFFFFFFL;
    }
}
