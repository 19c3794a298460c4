/*
 * Tests the EventDatabase that EventStoreFactory creates from SessionConfigManager.sessionFlags.
 * They cover storing and reading events by session, deleting rows, trimming on overflow and
 * encrypting rows under a configured public key. They also cover EventCrawler passing each session
 * to a CrawlCoordinator and deleting the sessions it accepts. Each test sets the flags through
 * store before creating the store.
 */
package analytics.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.events.Event;
import app.events.EventImpl;
import app.events.Payload;
import app.events2.EventType;
import config.SessionConfigManager;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * sessionFlags is static and outlives each test, so a flag such as encryptionPublicKey would
     * otherwise carry over into the next test.
     */
    @After
    public void resetConfig() {
        SessionConfigManager.sessionFlags = new HashMap<>();
    }

    private static Event event(String session, int number, String desc, Payload snapshot) {
        // The number passed here is the event number that counters reads back and that the
        // overflow test matches against the counter column.
        return new EventImpl(session, EventType.custom, desc, snapshot, number, null, null, 0, null);
    }

    /**
     * Replaces the whole flag map with one entry before the store is created, so that entry is in
     * place when the store is built.
     */
    private EventDatabase store(String key, Object value) {
        SessionConfigManager.sessionFlags = new HashMap<>();
        SessionConfigManager.sessionFlags.put(key, value);
        return new EventStoreFactory(context).createStore();
    }

    private List<Integer> counters(String session, EventDatabase store) {
        List<Integer> counters = new ArrayList<>();
        for (Event e : store.getEvents(session)) {
            counters.add(e.getEventNumber());
        }
        return counters;
    }

    @Test
    public void storesAndReadsEventsBySessionAndCloseClearsThem() {
        EventDatabase store = store("maxBackupEvents", 10);
        // The payload holds five bytes but a length of 3, and only the first three bytes are
        // expected back (see the snapshot assertion below).
        Payload snapshot = new Payload(new byte[]{1, 2, 3, 0, 0}, 3);
        // insertEvents returns how many events it stored: 3 here.
        assertEquals(3, store.insertEvents(Arrays.asList(event("s1", 2, "{\"b\":2}", null),
                event("s1", 1, "{\"a\":1}", snapshot), event("s2", 1, "{}", null))));

        List<Event> events = new ArrayList<>(store.getEvents("s1"));
        assertEquals(2, events.size());
        // Event 1 was inserted after event 2 but is expected to come back first.
        assertEquals(1, events.get(0).getEventNumber());
        assertArrayEquals("{\"a\":1}".getBytes(), events.get(0).getPayload());
        assertArrayEquals(new byte[]{1, 2, 3}, events.get(0).getSnapshot().getBytes());
        assertEquals(EventType.custom, events.get(1).getType());
        // Stored rows are expected to report themselves encrypted even though only maxBackupEvents
        // was set.
        assertTrue(events.get(1).isEncrypted());
        assertEquals(Arrays.asList("s1", "s2"), store.getSessionIds());

        // Deleting the first returned event, number 1, leaves only number 2 in s1.
        assertTrue(store.deleteEvents(events.subList(0, 1)));
        assertEquals(Arrays.asList(2), counters("s1", store));
        assertTrue(store.clear());
        assertTrue(store.isEmpty());
    }

    @Test
    public void overflowDeletesOldestDateGroupsUntilTwiceTheOverflowIsGone() {
        // A limit of 4 rows, which the four events below fill exactly.
        EventDatabase store = store("maxBackupEvents", 4);
        store.insertEvents(Arrays.asList(event("s", 1, "{}", null), event("s", 2, "{}", null),
                event("s", 3, "{}", null), event("s", 4, "{}", null)));
        // Writes dates straight into the reports table, giving counters 1 and 2 the older date and
        // counters 3 and 4 the newer one.
        ReportsDbHelper helper = new ReportsDbHelper(context);
        for (int i = 1; i <= 4; i++) {
            helper.getWritableDatabase().execSQL("UPDATE reports SET date=? WHERE counter=?",
                    new Object[]{i <= 2 ? "2020-01-01 00:00:00" : "2020-01-02 00:00:00", i});
        }
        helper.close();

        // The fifth event overflows the limit by one. Twice that is two rows, and the oldest date
        // group, counters 1 and 2, holds exactly two, so it is deleted whole. That leaves 3, 4 and
        // 5, and the insert still returns 1.
        assertEquals(1, store.insertEvents(Arrays.asList(event("s", 5, "{}", null))));
        assertEquals(Arrays.asList(3, 4, 5), counters("s", store));
    }

    @Test
    public void publicKeyConfigEncryptsRowsForThePrivateKeyHolder() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // Public key in unwrapped Base64; the stored payload is then expected to differ from the
        // plain JSON.
        EventDatabase store = store("encryptionPublicKey",
                Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        store.insertEvents(Arrays.asList(event("s", 1, "{\"secret\":1}", null)));

        Event stored = store.getEvents("s").iterator().next();
        assertFalse(Arrays.equals("{\"secret\":1}".getBytes(), stored.getPayload()));
        // The row's storage key is expected to be an AES key encrypted for the public key. Code 4
        // with the private key recovers it, and code 5 with that key decrypts the payload.
        Encryptor rsa = (Encryptor) CryptoRegistry.createDefaultCipher(4, context,
                Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        String aesKey = Base64.encodeToString(rsa.decrypt(Base64.decode(stored.getStorageKey(), Base64.NO_WRAP)), Base64.NO_WRAP);
        Encryptor aes = (Encryptor) CryptoRegistry.createDefaultCipher(5, context, aesKey);
        assertArrayEquals("{\"secret\":1}".getBytes(), aes.decrypt(stored.getPayload()));
    }

    @Test
    public void crawlerHandsEachSessionToTheCoordinatorAndDeletesIt() {
        EventDatabase store = store("maxBackupEvents", 10);
        store.insertEvents(Arrays.asList(event("a", 1, "{}", null), event("b", 1, "{}", null)));
        List<Event> crawled = new ArrayList<>();
        new EventCrawler(new CrawlCoordinator<Event>() {
            public boolean shouldContinue() {
                return true;
            }

            public boolean acceptChunk(Iterable<Event> events) {
                events.forEach(crawled::add);
                return true;
            }

            public void onCrawlFailed() {
            }
        }, context).run();

        assertEquals(2, crawled.size());
        assertTrue(store.isEmpty());
    }

    @Test
    public void crawlerKeepsASessionTheCoordinatorRejectsOrFailsOn() {
        EventDatabase store = store("maxBackupEvents", 10);
        store.insertEvents(Arrays.asList(event("a", 1, "{}", null), event("b", 1, "{}", null)));
        new EventCrawler(new CrawlCoordinator<Event>() {
            public boolean shouldContinue() {
                return true;
            }

            // Session a is rejected by returning false, and session b makes the coordinator throw;
            // both sessions are expected to stay in the store.
            public boolean acceptChunk(Iterable<Event> events) {
                if ("b".equals(events.iterator().next().getSessionId())) {
                    throw new IllegalStateException("queue full");
                }
                return false;
            }

            public void onCrawlFailed() {
            }
        }, context).run();

        assertEquals(Arrays.asList("a", "b"), store.getSessionIds());
    }
}
