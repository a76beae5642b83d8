package com.dallania.ui;

/**
 * Activity results carry their kind in the upper 16 bits and a sub-code in the lower 16 bits, so
 * 0x10001 matches the mask 0x10000.
 */
public final class ResultCodes {
    public static boolean matchesResultMask(int code, int mask) {
        return (code & 0xFFFF0000) == mask;
    }
}
