/*
 * Writes log lines to standard output, and appends an exception's text after a colon when one is
 * given.
 */
package concorde.util;

public class Logger {
    public static void logMessage(String message) {
        System.out.println(message);
    }

    public static void logMessage(String message, Exception e) {
        System.out.println(message+": "+e);
    }
};
