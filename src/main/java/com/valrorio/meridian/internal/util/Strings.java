/*
 * Null-safe emptiness test: both null and "" count as empty.
 */
package com.valrorio.meridian.internal.util;

public class Strings {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
