package com.obmevan.share.utils.bytes;

import java.util.Arrays;

/**
 * Helpers over primitive arrays.
 */
public final class PrimitiveUtils {
    private PrimitiveUtils() {}

    /** A new array holding the first amt bytes of the source. */
    public static byte[] deepCopyAmt(byte[] $source, int $amt) {
        return Arrays.copyOf($source, $amt);
    }
}
