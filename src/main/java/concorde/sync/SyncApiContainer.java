/*
 * Holds the one SyncApi shared statically; it stays null until main or a test assigns it.
 */
package concorde.sync;

public class SyncApiContainer {
    public static SyncApi api = null;
};
