/*
 * Holds a string helper that treats null and the empty string alike.
 */
package org.garlebex.util;

public class IOUtils {
    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
