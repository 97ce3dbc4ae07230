/*
 * Exercises EscrowLock.updateStatus and EscrowMain against an HTTP server on a free loopback port
 * that answers the node's getTransaction call. Each test builds transactions with message(), which
 * stores them in the shared map under fresh numeric ids, wraps them in a lock with lock(), and
 * asserts the status at a given block. The server derives confirmations from the fixed
 * chainHeight, so the heights passed to message() decide which messages count as confirmed, while
 * the block passed to updateStatus decides which timeouts have passed.
 */
package concorde;

import static concorde.EscrowLock.EscrowLockStatus.*;
import static concorde.EscrowMessage.EscrowMessageType.*;
import static org.junit.Assert.*;

import concorde.EscrowMessage.EscrowMessageType;
import concorde.sync.SyncApi;
import concorde.sync.SyncApiContainer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

//getTransaction answers come from a loopback node holding the transactions each test adds
public class EscrowLockTest {
    /**
     * Fixed chain tip that the fake node uses for every confirmation count, whatever block is
     * passed to updateStatus.
     */
    private static final long                    chainHeight = 1100L;
    /**
     * Shared across tests and never cleared; ids stay unique because lastTxid only grows.
     */
    private static final Map<String, JSONObject> transactions = new HashMap<>();
    private static HttpServer                    node;
    private static String                        nodeUrl;
    /**
     * Incremented before use, so the first id handed out is "1".
     */
    private static int                           lastTxid = 0;

    @BeforeClass
    public static void startNode() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build
        // nodeUrl.
        node = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        node.createContext("/nxt", exchange -> {
            JSONObject answer = new JSONObject();
            // The transaction id is whatever follows the last "transaction=" in the query; ids are
            // plain numbers, so they come through unchanged.
            JSONObject transaction = transactions.get(exchange.getRequestURI().getQuery().replaceAll(".*transaction=", ""));
            if(transaction == null) {
                // Unknown ids get an errorCode, which SyncApi turns into a null transaction.
                answer.put("errorCode", 5L);
            } else {
                answer.putAll(transaction);
                // A transaction stored at height 1000, for example, reports 1100 - 1000 = 100
                // confirmations.
                answer.put("confirmations", chainHeight - (Long)transaction.get("height"));
            }
            byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client can read the body to its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        node.start();
        // nodeUrl already carries the /nxt path, so SyncApi appends its query straight onto it.
        nodeUrl = "http://localhost:"+node.getAddress().getPort()+"/nxt";
    }

    @AfterClass
    public static void stopNode() {
        node.stop(0);
    }

    @Before
    public void pointApiAtNode() {
        // Reset before each test because main and the unreachable-node test both replace the
        // shared client.
        SyncApiContainer.api = new SyncApi(nodeUrl);
    }

    /**
     * Stores a transaction whose attachment message is the given text, which the tests use as the
     * lock's JSON options, such as lock_timeout.
     */
    private static EscrowMessage message(EscrowMessageType type, long height, String text) {
        JSONObject attachment = new JSONObject();
        attachment.put("message", text);
        JSONObject transaction = new JSONObject();
        transaction.put("height", height);
        transaction.put("attachment", attachment);
        String txid = String.valueOf(++lastTxid);
        transactions.put(txid, transaction);
        return new EscrowMessage(txid, type);
    }

    /**
     * The order of the arguments is the order the lock sees its requests in; lockTxId is left
     * unset here.
     */
    private static EscrowLock lock(EscrowMessage... messages) {
        EscrowLock lock = new EscrowLock();
        Collections.addAll(lock.requestIds, messages);
        return lock;
    }

    @Test
    public void mainPrintsTheStatusOfTheLock() {
        String lockTxid = message(LOCK, 1000L, "{}").txid;
        String freezeTxid = message(FREEZE_A, 1010L, "{}").txid;
        // main only reports through System.out, so its output is captured in a buffer, and stdout
        // is restored in finally even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EscrowMain.main(new String[] {nodeUrl, "1020", "LOCK:"+lockTxid, "FREEZE_A:"+freezeTxid});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Lock "+lockTxid+" status: FROZEN_A"));
    }

    @Test
    public void lockCountsOnlyWithEnoughConfirmations() {
        // At chainHeight - requestConfirmations + 1 = 1091 the node reports 9 confirmations, one
        // short of 10, so nothing counts; at 1090 it reports exactly 10 and the lock is LOCKED.
        assertEquals(NONE, lock(message(LOCK, chainHeight - EscrowMain.requestConfirmations + 1, "{}")).updateStatus(chainHeight));
        assertEquals(LOCKED, lock(message(LOCK, chainHeight - EscrowMain.requestConfirmations, "{}")).updateStatus(chainHeight));
    }

    @Test
    public void lockTimeoutsComeFromTheMessageWithinTheMaximum() {
        // Timeouts are offsets from the lock's height 1000, so 50 and 20 give blocks 1050 and
        // 1020.
        EscrowLock given = lock(message(LOCK, 1000L, "{\"lock_timeout\": 50, \"rollback_timeout\": 20}"));
        // Zero counts as unset and falls back to the maximum, 1000 + 1440 = 2440; the absent
        // rollback_timeout likewise gives 1000 + 720.
        EscrowLock zero = lock(message(LOCK, 1000L, "{\"lock_timeout\": 0}"));
        // Values past the maximum, 1441 and 721, are capped at 1440 and 720.
        EscrowLock over = lock(message(LOCK, 1000L, "{\"lock_timeout\": 1441, \"rollback_timeout\": 721}"));
        for (EscrowLock lock : new EscrowLock[] {given, zero, over})
            lock.updateStatus(1000L);
        assertEquals(Long.valueOf(1050L), given.lockTimeout);
        assertEquals(Long.valueOf(1020L), given.rollbackTimeout);
        assertEquals(Long.valueOf(1000L + EscrowMain.maxLockTimeout), zero.lockTimeout);
        assertEquals(Long.valueOf(1000L + EscrowMain.maxRollbackTimeout), zero.rollbackTimeout);
        assertEquals(Long.valueOf(1000L + EscrowMain.maxLockTimeout), over.lockTimeout);
        assertEquals(Long.valueOf(1000L + EscrowMain.maxRollbackTimeout), over.rollbackTimeout);
    }

    @Test
    public void timeoutsReachedAtTheBlockOverrideTheStatus() {
        EscrowLock locked = lock(message(LOCK, 1000L, "{\"lock_timeout\": 50}"));
        // The timeout block itself counts: 1049 is still LOCKED, and 1050 = 1000 + 50 unlocks side
        // A.
        assertEquals(LOCKED, locked.updateStatus(1049L));
        assertEquals(UNLOCKED_A, locked.updateStatus(1050L));

        EscrowLock frozenA = lock(message(LOCK, 1000L, "{\"lock_timeout\": 50}"), message(FREEZE_A, 1010L, "{}"));
        // A freeze at 1010 holds until 1010 + 10080 = 11090, when side B is unlocked; the lock's
        // own 1050 timeout does not unlock A while the lock is frozen.
        assertEquals(FROZEN_A, frozenA.updateStatus(1010L + EscrowMain.maxFreezeTimeout - 1));
        assertEquals(UNLOCKED_B, frozenA.updateStatus(1010L + EscrowMain.maxFreezeTimeout));

        // With both sides frozen, the second freeze's height 1020 sets the deadline 1020 + 10080 =
        // 11100, from which the status is REWARD.
        EscrowLock frozen = lock(message(LOCK, 1000L, "{}"), message(FREEZE_A, 1010L, "{}"), message(FREEZE_B, 1020L, "{}"));
        assertEquals(FROZEN, frozen.updateStatus(1020L + EscrowMain.maxFreezeTimeout - 1));
        assertEquals(REWARD, frozen.updateStatus(1020L + EscrowMain.maxFreezeTimeout));
    }

    @Test
    public void rollbackIsHonouredFromTheRollbackTimeoutOn() {
        String lockMessage = "{\"rollback_timeout\": 20}";
        // With rollback_timeout 20 the boundary is block 1020: a rollback at 1019 leaves the lock
        // LOCKED, and one at 1020 unlocks side B.
        assertEquals(LOCKED, lock(message(LOCK, 1000L, lockMessage), message(ROLLBACK, 1019L, "{}")).updateStatus(1019L));
        assertEquals(UNLOCKED_B, lock(message(LOCK, 1000L, lockMessage), message(ROLLBACK, 1020L, "{}")).updateStatus(1020L));
    }

    @Test
    public void paymentsCountOnlyWhereTheStatusAllowsThem() {
        // A payment with no lock behind it is ignored.
        assertEquals(NONE, lock(message(PAYMENT_B, 1000L, "{}")).updateStatus(1000L));
        // A payment for side A before A is unlocked leaves the lock LOCKED; after UNLOCK_A the
        // same payment gives PAYED_A.
        assertEquals(LOCKED, lock(message(LOCK, 1000L, "{}"), message(PAYMENT_A, 1010L, "{}")).updateStatus(1010L));
        assertEquals(PAYED_A, lock(message(LOCK, 1000L, "{}"), message(UNLOCK_A, 1010L, "{}"), message(PAYMENT_A, 1020L, "{}")).updateStatus(1020L));
    }

    @Test
    public void unknownTransactionsAreSkippedAndBadMessagesGiveNone() throws Exception {
        // A txid the node does not know is skipped, and the earlier LOCK still stands.
        assertEquals(LOCKED, lock(message(LOCK, 1000L, "{}"), new EscrowMessage("unknown", UNLOCK_A)).updateStatus(1000L));
        // An empty or non-JSON message text makes the whole status NONE instead of being skipped.
        assertEquals(NONE, lock(message(LOCK, 1000L, "{}"), message(UNLOCK_A, 1010L, "")).updateStatus(1010L));
        assertEquals(NONE, lock(message(LOCK, 1000L, "{}"), message(UNLOCK_A, 1010L, "unlock")).updateStatus(1010L));
        EscrowLock unreachable = lock(message(LOCK, 1000L, "{}"));
        // The socket reserves a port and the try block closes it, so connections there are
        // refused; the failed request also yields NONE.
        try (ServerSocket closed = new ServerSocket(0)) {
            SyncApiContainer.api = new SyncApi("http://localhost:"+closed.getLocalPort()+"/nxt");
        }
        assertEquals(NONE, unreachable.updateStatus(1000L));
    }
}
