/*
 * Null-handling helpers: a null Long becomes 0, and a null or empty String becomes null.
 */
package concorde.util;

public class Convert {
    public static Long nullToZero(Long value) {
        return value == null ? 0L : value;
    }

    public static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
};
