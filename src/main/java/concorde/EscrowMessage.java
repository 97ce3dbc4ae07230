/*
 * Pairs a transaction id with the kind of escrow request it carries; EscrowMain matches the enum
 * names exactly when it parses its arguments.
 */
package concorde;

public class EscrowMessage {
    public enum EscrowMessageType {
        LOCK,
        UNLOCK_A,
        UNLOCK_B,
        FREEZE_A,
        FREEZE_B,
        ROLLBACK,
        PAYMENT_A,
        PAYMENT_B
    }

    public String            txid;
    public EscrowMessageType type;

    public EscrowMessage(String txid, EscrowMessageType type) {
        this.txid = txid;
        this.type = type;
    }
};
