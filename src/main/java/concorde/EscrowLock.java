/*
 * Tracks one escrow lock and derives its state by replaying the lock's on-chain messages.
 * updateStatus walks requestIds in list order, fetches each transaction through
 * SyncApiContainer.api, parses the JSON carried in its attachment message, and feeds the message
 * type into a state machine that starts at NONE. The replay also writes the absolute lockHeight,
 * lockTimeout, rollbackTimeout and freezeTimeout fields. A final check against the caller's block
 * number can turn an expired LOCKED, FROZEN_A or FROZEN state into its timeout outcome. The result
 * is stored in knownStatus as well as returned.
 */
package concorde;

import concorde.EscrowMessage.EscrowMessageType;
import concorde.sync.SyncApiContainer;
import concorde.util.Convert;
import concorde.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds public mutable fields read and written elsewhere; requestIds must already be in replay
 * order, since updateStatus applies its entries one by one and each transition depends on the
 * state left by the previous ones.
 */
public class EscrowLock {
    /**
     * States of the replay: LOCKED after a confirmed LOCK, UNLOCKED_ and FROZEN_ states from the
     * matching UNLOCK_ and FREEZE_ messages, FROZEN once both freezes are seen, PAYED_ after a
     * payment message, and REWARD when a two-sided freeze outlives freezeTimeout.
     */
    public enum EscrowLockStatus {
        NONE,
        LOCKED,
        UNLOCKED_A,
        UNLOCKED_B,
        FROZEN_A,
        FROZEN_B,
        FROZEN,
        PAYED_A,
        PAYED_B,
        REWARD
    }

    /**
     * Messages of this lock in replay order; updateStatus reads only each entry's txid and type.
     */
    public List<EscrowMessage> requestIds = new ArrayList<>();
    public Long                lastIndex = 0L;
    public String              lockTxId = null;//transaction id of the locking request
    public String              peerA = null;
    public String              peerB = null;
    public Long                paymentNQT = 0L;
    /**
     * Block height of the confirmed LOCK message, written by updateStatus.
     */
    public Long                lockHeight = 0L;
    /**
     * Absolute block height, not a duration: LOCK sets it to the lock message's block plus the
     * clamped lock_timeout, and FREEZE_A replaces it with that message's block plus
     * maxFreezeTimeout.
     */
    public Long                lockTimeout = 0L;
    /**
     * Absolute height at or after which a ROLLBACK message is accepted.
     */
    public Long                rollbackTimeout = 0L;
    /**
     * Absolute height set when the lock becomes FROZEN; messages mined at or past it are skipped,
     * and the final check turns FROZEN into REWARD.
     */
    public Long                freezeTimeout = 0L;
    /**
     * Last result of updateStatus; each call resets it to NONE first, so a replay that aborts
     * early leaves it NONE.
     */
    public EscrowLockStatus    knownStatus = EscrowLockStatus.NONE;        

    /**
     * Sets the same values as the field initializers, giving an empty lock in state NONE.
     */
    public EscrowLock() {
        this.requestIds = new ArrayList<>();
        this.lastIndex = 0L;
        this.lockTxId = null;
        this.peerA = null;
        this.peerB = null;
        this.paymentNQT = 0L;
        this.lockHeight = 0L;
        this.lockTimeout = 0L;
        this.rollbackTimeout = 0L;
        this.freezeTimeout = 0L;
        this.knownStatus = EscrowLockStatus.NONE;
    }

    /**
     * Copies every field; requestIds becomes a new list holding the same message objects, so
     * appending to one lock's list does not affect the other, but the message objects themselves
     * are shared.
     */
    public EscrowLock(EscrowLock lockInfo) {
        for (EscrowMessage msg : lockInfo.requestIds)
            this.requestIds.add(msg);
        this.lastIndex = lockInfo.lastIndex;
        this.lockTxId = lockInfo.lockTxId;
        this.peerA = lockInfo.peerA;
        this.peerB = lockInfo.peerB;
        this.paymentNQT = lockInfo.paymentNQT;
        this.lockHeight = lockInfo.lockHeight;
        this.lockTimeout = lockInfo.lockTimeout;
        this.rollbackTimeout = lockInfo.rollbackTimeout;
        this.freezeTimeout = lockInfo.freezeTimeout;
        this.knownStatus = lockInfo.knownStatus;
    }

    /**
     * Rebuilds the status from scratch on every call rather than continuing from knownStatus, so
     * it can be called again as messages are appended. blockNum is used only for the final timeout
     * checks. A fetch error, zero height, missing attachment, empty message or unparseable JSON
     * aborts the whole replay with NONE; a transaction returned as null is skipped instead.
     */
    public EscrowLockStatus updateStatus(final Long blockNum) {
        final JSONParser          parser = new JSONParser();
        JSONObject                json, attach, transaction;
        String                    txid, message;
        EscrowLockStatus                    status = EscrowLockStatus.NONE;//intermediate status
        Set<EscrowMessageType>              allowedTypes;
        knownStatus = EscrowLockStatus.NONE;//resulted status
        //replay all lock messages in order to derive the current lock state
        for (EscrowMessage message_info : this.requestIds) {
            txid = message_info.txid;
            transaction = null;
            try {
                transaction = SyncApiContainer.api.getTransaction(txid);
            }catch (Exception e) {
                Logger.logMessage("updateStatus failed", e);
                return EscrowLockStatus.NONE;
            }
            if(transaction == null) {
                continue;
            }
            final Long messageBlock = Convert.nullToZero((Long)transaction.get("height"));
            if(messageBlock == 0) {
                Logger.logMessage("updateStatus failed: height == 0");
                return EscrowLockStatus.NONE;
            }
            Long confirmations = Convert.nullToZero((Long)transaction.get("confirmations"));
            attach = (JSONObject)transaction.get("attachment");
            if(attach == null) {
                Logger.logMessage("updateStatus failed: attach == null");
                return EscrowLockStatus.NONE;
            }
            // An empty string is treated the same as no message.
            message = Convert.emptyToNull((String)attach.get("message"));
            if(message == null) {
                Logger.logMessage("updateStatus failed: message == null");
                return EscrowLockStatus.NONE;
            }
            json = null;
            try {
                // Parse errors are swallowed here and surface through the null check below. Every
                // message must parse, even though only the LOCK branch reads fields from the JSON.
                json = (JSONObject)parser.parse(message);
            }catch (Exception e) {}
            if(json == null) {
                Logger.logMessage("updateStatus failed: json == null");
                return EscrowLockStatus.NONE;
            }

            // These two checks run before the state dispatch and need no confirmations: from
            // UNLOCKED_A a PAYMENT_A, and from UNLOCKED_B a PAYMENT_B, moves to the matching paid
            // state. Other pairings fall through to the unlocked branch further down.
            if (message_info.type == EscrowMessageType.PAYMENT_A && status == EscrowLockStatus.UNLOCKED_A) {
                Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_A");
                status = EscrowLockStatus.PAYED_A;
            } else if (message_info.type == EscrowMessageType.PAYMENT_B && status == EscrowLockStatus.UNLOCKED_B) {
                Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_B");
                status = EscrowLockStatus.PAYED_B;
            } else if (status == EscrowLockStatus.NONE) {
                if(message_info.type == EscrowMessageType.LOCK && confirmations >= EscrowMain.requestConfirmations) {
                    //missing or out-of-range timeouts fall back to the configured maximum
                    Long lockTimeout = Convert.nullToZero((Long)json.get("lock_timeout"));
                    Long rollbackTimeout = Convert.nullToZero((Long)json.get("rollback_timeout"));
                    // Example with maxLockTimeout 100: a lock_timeout of 0 or 150 becomes 100,
                    // while 40 stays 40. Rollback timeouts are clamped the same way.
                    if(lockTimeout > EscrowMain.maxLockTimeout || lockTimeout == 0)
                        lockTimeout = Long.valueOf(EscrowMain.maxLockTimeout);
                    if(rollbackTimeout > EscrowMain.maxRollbackTimeout || rollbackTimeout == 0)
                        rollbackTimeout = Long.valueOf(EscrowMain.maxRollbackTimeout);

                    // The local lockTimeout shadows the field, so the fields are written through
                    // this. A LOCK mined at block 1000 with lock_timeout 40 and rollback_timeout
                    // 60 gives lockTimeout 1040 and rollbackTimeout 1060.
                    this.lockHeight = messageBlock;
                    this.lockTimeout = lockTimeout + messageBlock;
                    this.rollbackTimeout = rollbackTimeout + messageBlock;
                    Logger.logMessage("Lock "+this.lockTxId+" status updated to LOCKED");
                    status = EscrowLockStatus.LOCKED;
                }
            } else if (status == EscrowLockStatus.LOCKED) {
                // From LOCKED, only confirmed messages of these six types are considered; anything
                // else leaves the status at LOCKED.
                allowedTypes = new HashSet<EscrowMessageType>();
                allowedTypes.add(EscrowMessageType.UNLOCK_A);
                allowedTypes.add(EscrowMessageType.UNLOCK_B);
                allowedTypes.add(EscrowMessageType.FREEZE_A);
                allowedTypes.add(EscrowMessageType.FREEZE_B);
                allowedTypes.add(EscrowMessageType.ROLLBACK);
                allowedTypes.add(EscrowMessageType.PAYMENT_B);
                if(allowedTypes.contains(message_info.type) && confirmations >= EscrowMain.requestConfirmations) {
                    if (message_info.type == EscrowMessageType.UNLOCK_A) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_A");
                        status = EscrowLockStatus.UNLOCKED_A;
                    } else if (message_info.type == EscrowMessageType.UNLOCK_B) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_B");
                        status = EscrowLockStatus.UNLOCKED_B;
                    } else if (message_info.type == EscrowMessageType.FREEZE_A) {
                        // FREEZE_A swaps the lock deadline for a freeze deadline counted from this
                        // message, which the final check uses to turn an unresolved FROZEN_A into
                        // UNLOCKED_B. FREEZE_B leaves lockTimeout unchanged.
                        this.lockTimeout = (EscrowMain.maxFreezeTimeout + messageBlock);
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to FROZEN_A");
                        status = EscrowLockStatus.FROZEN_A;
                    } else if (message_info.type == EscrowMessageType.FREEZE_B) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to FROZEN_B");
                        status = EscrowLockStatus.FROZEN_B;
                    } else if (message_info.type == EscrowMessageType.ROLLBACK && EscrowMain.rollbackSupport && messageBlock >= this.rollbackTimeout) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_B");
                        status = EscrowLockStatus.UNLOCKED_B;
                    } else if (message_info.type == EscrowMessageType.PAYMENT_B && messageBlock >= this.lockTimeout) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_B");
                        status = EscrowLockStatus.PAYED_B;
                    }
                }
            } else if (status == EscrowLockStatus.FROZEN_A) {
                // With side A frozen, a FREEZE_B makes the lock FROZEN and starts freezeTimeout
                // from that message; PAYMENT_A needs its block to be at or past lockTimeout, which
                // after FREEZE_A is the freeze deadline.
                allowedTypes = new HashSet<EscrowMessageType>();
                allowedTypes.add(EscrowMessageType.UNLOCK_A);
                allowedTypes.add(EscrowMessageType.UNLOCK_B);
                allowedTypes.add(EscrowMessageType.FREEZE_B);
                allowedTypes.add(EscrowMessageType.PAYMENT_A);
                if(allowedTypes.contains(message_info.type) && confirmations >= EscrowMain.requestConfirmations) {
                    if (message_info.type == EscrowMessageType.UNLOCK_A) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_A");
                        status = EscrowLockStatus.UNLOCKED_A;
                    } else if (message_info.type == EscrowMessageType.UNLOCK_B) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_B");
                        status = EscrowLockStatus.UNLOCKED_B;
                    } else if (message_info.type == EscrowMessageType.FREEZE_B) {
                        this.freezeTimeout = (EscrowMain.maxFreezeTimeout + messageBlock);
                        status = EscrowLockStatus.FROZEN;
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to FROZEN");
                    } else if (message_info.type == EscrowMessageType.PAYMENT_A && messageBlock >= this.lockTimeout) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_A");
                        status = EscrowLockStatus.PAYED_A;
                    }
                }
            } else if (status == EscrowLockStatus.FROZEN_B) {
                // Mirror of FROZEN_A, except that FREEZE_B did not move lockTimeout, so PAYMENT_B
                // here is checked against the original lock deadline.
                allowedTypes = new HashSet<EscrowMessageType>();
                allowedTypes.add(EscrowMessageType.UNLOCK_A);
                allowedTypes.add(EscrowMessageType.UNLOCK_B);
                allowedTypes.add(EscrowMessageType.FREEZE_A);
                allowedTypes.add(EscrowMessageType.PAYMENT_B);
                if(allowedTypes.contains(message_info.type) && confirmations >= EscrowMain.requestConfirmations) {
                    if (message_info.type == EscrowMessageType.UNLOCK_A) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_A");
                        status = EscrowLockStatus.UNLOCKED_A;
                    } else if (message_info.type == EscrowMessageType.UNLOCK_B) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_B");
                        status = EscrowLockStatus.UNLOCKED_B;
                    } else if (message_info.type == EscrowMessageType.FREEZE_A) {
                        this.freezeTimeout = (EscrowMain.maxFreezeTimeout + messageBlock);
                        status = EscrowLockStatus.FROZEN;
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to FROZEN");
                    } else if (message_info.type == EscrowMessageType.PAYMENT_B && messageBlock >= this.lockTimeout) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_B");
                        status = EscrowLockStatus.PAYED_B;
                    }
                }
            } else if (status == EscrowLockStatus.FROZEN) {
                //messages mined at or after the freeze timeout are ignored
                if(messageBlock >= this.freezeTimeout) {
                    continue;
                }
                // Before the freeze deadline, only a confirmed UNLOCK_A or UNLOCK_B leaves FROZEN.
                allowedTypes = new HashSet<EscrowMessageType>();
                allowedTypes.add(EscrowMessageType.UNLOCK_A);
                allowedTypes.add(EscrowMessageType.UNLOCK_B);
                if(allowedTypes.contains(message_info.type) && confirmations >= EscrowMain.requestConfirmations) {
                    if (message_info.type == EscrowMessageType.UNLOCK_A) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_A");
                        status = EscrowLockStatus.UNLOCKED_A;
                    } else if (message_info.type == EscrowMessageType.UNLOCK_B) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_B");
                        status = EscrowLockStatus.UNLOCKED_B;
                    }
                }
            } else if(status == EscrowLockStatus.UNLOCKED_A || status == EscrowLockStatus.UNLOCKED_B) {
                // From either unlocked state, a PAYMENT_A or PAYMENT_B is accepted without a
                // confirmation check. PAYED_A and PAYED_B have no branch of their own, so once
                // reached, later messages leave the status unchanged.
                allowedTypes = new HashSet<EscrowMessageType>();
                allowedTypes.add(EscrowMessageType.PAYMENT_A);
                allowedTypes.add(EscrowMessageType.PAYMENT_B);
                if(allowedTypes.contains(message_info.type)) {
                    if (message_info.type == EscrowMessageType.PAYMENT_A) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_A");
                        status = EscrowLockStatus.PAYED_A;
                    } else if (message_info.type == EscrowMessageType.PAYMENT_B) {
                        Logger.logMessage("Lock "+this.lockTxId+" status updated to PAYED_B");
                        status = EscrowLockStatus.PAYED_B;
                    }
                }
            }
        }

        //timeouts reached at the current block override the replayed status
        if(status == EscrowLockStatus.LOCKED) {
            // Example: LOCKED with lockTimeout 1040 and blockNum 1040 returns UNLOCKED_A, while at
            // 1039 it stays LOCKED. The != 0 test keeps the unset default from counting as a
            // deadline.
            if(lockTimeout != 0 && blockNum >= lockTimeout) {
                Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_A");
                this.knownStatus = EscrowLockStatus.UNLOCKED_A;
                return EscrowLockStatus.UNLOCKED_A;
            }
        } else if(status == EscrowLockStatus.FROZEN_A) {
            // For FROZEN_A the deadline is the one set by FREEZE_A, so an A-side freeze left
            // unresolved until then resolves to UNLOCKED_B.
            if(lockTimeout != 0 && blockNum >= lockTimeout) {
                Logger.logMessage("Lock "+this.lockTxId+" status updated to UNLOCKED_B");
                this.knownStatus = EscrowLockStatus.UNLOCKED_B;
                return EscrowLockStatus.UNLOCKED_B;
            }
        } else if(status == EscrowLockStatus.FROZEN) {
            // A two-sided freeze past freezeTimeout becomes REWARD; FROZEN_B has no timeout check
            // here and stays FROZEN_B.
            if(freezeTimeout != 0 && blockNum >= freezeTimeout) {
                Logger.logMessage("Lock "+this.lockTxId+" status updated to REWARD");
                this.knownStatus = EscrowLockStatus.REWARD;
                return EscrowLockStatus.REWARD;
            }
        }
        // Any state without a timeout check, or whose deadline is not yet reached at blockNum, is
        // stored and returned as replayed.
        this.knownStatus = status;
        return status;
    }
};
