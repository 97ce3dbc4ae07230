/*
 * Command-line entry that points the shared node client at a URL, builds a lock from TYPE:txid
 * arguments, and prints the lock's status at the given block.
 */
package concorde;

import concorde.EscrowMessage.EscrowMessageType;
import concorde.sync.SyncApi;
import concorde.sync.SyncApiContainer;
import concorde.util.Logger;

public class EscrowMain {
    public static final int     requestConfirmations = 10;
    public static final int     maxLockTimeout = 1440;
    public static final int     maxRollbackTimeout = 720;
    public static final int     maxFreezeTimeout = 10080;
    public static final boolean rollbackSupport = true;

    public static void main(String[] args) {
        if(args.length < 3) {
            Logger.logMessage("Usage: EscrowMain <node api url> <block> <TYPE:txid>...");
            return;
        }
        SyncApiContainer.api = new SyncApi(args[0]);
        EscrowLock lock = new EscrowLock();
        for (int i = 2; i < args.length; i++) {
            String[] message = args[i].split(":", 2);
            // The split limit of 2 keeps any further colons in the txid; the type must match an
            // enum name exactly.
            lock.requestIds.add(new EscrowMessage(message[1], EscrowMessageType.valueOf(message[0])));
        }
        // The first listed message supplies the lock's id.
        lock.lockTxId = lock.requestIds.get(0).txid;
        Logger.logMessage("Lock "+lock.lockTxId+" status: "+lock.updateStatus(Long.valueOf(args[1])));
    }
};
