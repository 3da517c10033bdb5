/*
 * Compares two values with equals, counting two nulls as equal.
 */
package com.britero.SaludosyBendiciones;

public final class ObjectUtils {

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
