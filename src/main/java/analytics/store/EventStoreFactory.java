/*
 * Builds a SQLite-backed event store and implements it. Events go into the reports table, keyed by
 * session and counter. Their description and snapshot are encrypted with the storage cipher unless
 * the event is already encrypted, and the remaining fields are packed into a JSON attrs column.
 * Before inserting, the store compares the row count with a config-derived cap and deletes the
 * oldest whole date groups to make room. Reads query one session ordered by counter and rebuild
 * EventImpl objects. The query, insert and delete methods close the helper when they finish, so
 * each call opens the database again.
 */
package analytics.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.events.Payload;
import app.events.Event;
import app.events.EventImpl;
import app.events2.EventType;
import app.telemetry2.JsonUtils;
import errors.CryptoException;
import logging.Logger;
import logging.LoggerFactory;
import config.ConfigNode;
import config.Encryptor;
import config.SessionConfigManager;

public class EventStoreFactory {
    public final Context context;
    public final int maxEvents;
    /**
     * Shared by every store this factory creates; it supplies the storage cipher and the encrypt
     * calls used on insert.
     */
    public final Encryptor keyManager;

    public EventStoreFactory(Context context) {
        this(context, SessionConfigManager.createCurrentConfig());
    }

    // Lets the current config be read once and shared by the encryptor and the store limits
    private EventStoreFactory(Context context, ConfigNode config) {
        this(context, Encryptor.fromConfig(config), config);
    }

    public EventStoreFactory(Context context, Encryptor keyManager, ConfigNode config) {
        this.context = context;
        // The row cap is read from maxBackupEvents, with 500 passed as the fallback.
        // insertEventsWithIds trims the table when a batch would exceed it.
        this.maxEvents = config.getInteger("maxBackupEvents", 500);
        this.keyManager = keyManager;
    }

    /**
     * Each call makes a new helper and a new store; the stores share only this factory's encryptor
     * and cap.
     */
    public EventDatabase createStore() {
        SQLiteOpenHelper dbHelper = new ReportsDbHelper(this.context);
        return new SqliteEventStore(dbHelper, this.keyManager, this.maxEvents);
    }

/**
 * Each instance wraps one helper. Reads use getReadableDatabase, writes use getWritableDatabase,
 * and both are released through closeDatabase.
 */
public static class SqliteEventStore implements EventDatabase {
        public static final Logger logger = LoggerFactory.getLogger(SqliteEventStore.class);
        public final Encryptor keyManager;
        public final int maxEvents;
        public final SQLiteOpenHelper dbHelper;

        public SqliteEventStore(SQLiteOpenHelper dbHelper, Encryptor keyManager, int maxEvents) {
            this.dbHelper = dbHelper;
            this.keyManager = keyManager;
            this.maxEvents = maxEvents;
        }

        public final void closeDatabase() {
            if (this.dbHelper != null) {
                this.dbHelper.close();
            }

        }

        /**
         * The isClosed check makes a second call harmless. deleteOldEntries relies on this, since
         * it closes the cursor both in its body and in finally.
         */
        public final void closeCursor(Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        // Deletes whole date groups, oldest first, until at least n rows are gone
        @SuppressLint({"Range"})
        public final int deleteOldEntries(int n) {
            int totalDeleted = 0;
            Cursor cursor = null;

            try {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                // Returns distinct date values in ascending order, so the earliest group comes
                // first. Dates default to CURRENT_TIMESTAMP, so one group is every row inserted in
                // the same second.
                cursor = writableDatabase
                        .query(true,
                                "reports",
                                new String[]{"date"},
                                null,
                                null,
                                null,
                                null,
                                "date",
                                null);

                if (cursor != null) {
                    logger.log('d', "database contain %d different dates", cursor.getCount());
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("date");

                        String date;
                        // The loop test runs after each delete. At least one group goes even when
                        // n is zero or less, and the last group can overshoot: with groups of 3
                        // and 4 rows and n = 5, both groups go and 7 is returned.
                        do {
                            date = cursor.getString(index);
                            logger.log('d', "Deleting entries with date %s", date);
                            totalDeleted += writableDatabase.delete("reports", "date=?", new String[]{date});
                        } while (n > totalDeleted && cursor.moveToNext());

                    }

                    this.closeCursor(cursor);
                    logger.log('d',
                            "%d entries were requested to be deleted from db, %d where deleted",
                            n,
                            totalDeleted);
                }
            } catch (SQLException e) {
                logger.log('e',
                        "exception %s while deleting %d values from the database",
                        e.getMessage(),
                        n);
            } finally {
                // The cursor and the helper are closed even after an SQLException. In that case the
                // count of rows deleted before the failure is returned.
                this.closeCursor(cursor);
                this.closeDatabase();
            }
            return totalDeleted;
        }

        /**
         * A payload's array can be longer than its valid size, and only the first getSize bytes
         * are kept. For a 1024-byte array with size 300, a 300-byte copy is returned; when the
         * length matches, the same array is returned. The size must not exceed the array length,
         * or arraycopy throws.
         */
        public final byte[] trimBytes(Payload compressedImage) {
            if (compressedImage == null) {
                return null;
            } else {
                byte[] data = compressedImage.getBytes();
                if (data.length == compressedImage.getSize()) {
                    return data;
                } else {
                    byte[] trimmed = new byte[compressedImage.getSize()];
                    System.arraycopy(data, 0, trimmed, 0, compressedImage.getSize());
                    return trimmed;
                }
            }
        }

    @Override
    public int insertEvents(Collection<Event> events) {
        Collection<Integer> ids = new HashSet<>();
        return this.insertEventsWithIds(events, ids);
    }

    @Override
    public int insertEventsWithIds(Collection<Event> events, Collection<Integer> ids) {
        ids.clear();
        long startTime = System.currentTimeMillis();
        // getEntryCount yields -1 on a query error. That lowers the computed total by one rather
        // than stopping the insert.
        int size = (int)this.getEntryCount();
        int totalSize = events.size() + size;
        int currentEntries;
        // Over capacity: make room for twice the overflow
        if (totalSize > this.maxEvents) {
            currentEntries = totalSize - this.maxEvents;
            totalSize = 2 * currentEntries;
            logger.log('w', "db exceed max size, deleting %d old entries", totalSize);
            currentEntries = this.deleteOldEntries(totalSize);
            if (currentEntries < totalSize) {
                logger.log('w', "only %d out of the required %d were deleted", currentEntries, totalSize);
            }
        }

        // From here on this counts the rows inserted.
        currentEntries = 0;
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();

        try {
            for(Iterator eventIterator = events.iterator(); eventIterator.hasNext(); ) {
                Event event = (Event)eventIterator.next();

                try {
                    boolean isEventEncrypted = event.isEncrypted();
                    HashMap<String, Object> attributes = new HashMap();
                    attributes.put("event", event.getType().id);
                    // Fetched for each event. For plain events, its first element is recorded as
                    // the storage value, and its second is the cipher that encrypts their
                    // description and snapshot.
                    Pair<String, DataCipher> storageCipher = this.keyManager.getStorageCipher();
                    // An already-encrypted event keeps its own storage key and payload, and both
                    // are written as they are.
                    attributes.put("storage", isEventEncrypted ? event.getStorageKey() : storageCipher.first);
                    if (!TextUtils.isEmpty(event.getCorrelationId())) {
                        attributes.put("correlation_uuid", event.getCorrelationId());
                    }

                    if (!TextUtils.isEmpty(event.getEncryption())) {
                        attributes.put("group_key", event.getEncryption());
                    }

                    if (!TextUtils.isEmpty(event.getIntegrationId())) {
                        attributes.put("integration_id", event.getIntegrationId());
                    }

                    attributes.put("num_events_in_batch", event.getNumEventsInBatch());
                    // Only the first two entries of the batch state are kept, as first_host and
                    // second_host; a longer array loses the rest.
                    int[] batchMembers = event.getBatchState();
                    if (batchMembers != null) {
                        if (batchMembers.length > 0) {
                            attributes.put("first_host", batchMembers[0]);
                        }

                        if (batchMembers.length > 1) {
                            attributes.put("second_host", batchMembers[1]);
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("session", event.getSessionId());
                    // Plain events store their description encrypted; encrypted events store their
                    // payload unchanged.
                    values.put("metadata", isEventEncrypted ? event.getPayload() : this.keyManager.encrypt(event.getDesc(), storageCipher.second));
                    values.put("counter", event.getEventNumber());
                    // Trimmed to its valid size before encryption, so unused buffer bytes are not
                    // stored.
                    byte[] snapshot = this.trimBytes(event.getSnapshot());
                    if (snapshot != null) {
                        if (!isEventEncrypted) {
                            snapshot = this.keyManager.encrypt(snapshot, storageCipher.second);
                        }

                        values.put("snapshot", snapshot);
                    } else {
                        // The snapshot column stays null when the event has none, and readEvents
                        // then leaves the rebuilt snapshot null.
                        values.put("snapshot", (byte[])null);
                    }

                    values.put("attrs", JsonUtils.toJsonString(attributes, Collections.emptyList()));
                    // insertOrThrow raises SQLException, for example on a repeated session and
                    // counter pair, and that ends the whole loop at the outer catch. The inserts
                    // are not in a transaction, so rows already written stay.
                    long rowId = writableDatabase.insertOrThrow("reports", null, values);
                    if (rowId == -1L) {
                        logger.log('e', "Failed inserting event %s to database", event);
                        // The finally block still closes the helper on this early return.
                        return currentEntries;
                    }

                    ids.add(event.getEventNumber());
                    ++currentEntries;
                } catch (CryptoException e) {
                    logger.log('w', "Failed encrypting a db item before writing it to the database. error %s; this item will be lost", e.getMessage());
                }
            }
        } catch (SQLException e) {
            logger.log('e', "exception %s when writing entry number %d", e.getMessage(), currentEntries);
        } finally {
            this.closeDatabase();
        }
        logger.log('d', "%d entries were entered to the database which took %d milliseconds", currentEntries, System.currentTimeMillis() - startTime);
        return currentEntries;

    }

        @SuppressLint({"Range"})
        public final Collection<Event> readEvents(Cursor cursor) {
            if (cursor != null && cursor.getCount() != 0) {
                long startTime = System.currentTimeMillis();
                ArrayList<Event> events = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            String session = cursor.getString(cursor.getColumnIndex("session"));

                            byte[] metaData = cursor.getBlob(cursor.getColumnIndex("metadata"));
                            Payload snapshot = null;

                            int counter = cursor.getInt(cursor.getColumnIndex("counter"));
                            byte[] compressedSnapshot = cursor.getBlob(cursor.getColumnIndex("snapshot"));

                            if (compressedSnapshot != null) {
                                // The size is the full blob length, since trimming already
                                // happened before the row was written.
                                snapshot = new Payload(compressedSnapshot, compressedSnapshot.length);
                            }

                            Map<String, Object> attributes = JsonUtils.toMap(cursor.getString(cursor.getColumnIndex("attrs")));
                            // Attribute values are cast back to the types put in on insert:
                            // integers for the event type, the batch count and the hosts, and
                            // strings for keys and ids.
                            EventType type = EventType.fromId((Integer)attributes.get("event"));
                            String storageKey = (String)attributes.get("storage");
                            String correlationId = (String)attributes.get("correlation_uuid");
                            String integrationId = (String)attributes.get("integration_id");

                            int numInBatch = 0;

                            if (attributes.containsKey("num_events_in_batch")) {
                                numInBatch = (Integer)attributes.get("num_events_in_batch");
                            }

                            int[] batchMembers = null;
                            int[] temp = null;
                            int firstHost = -1;

                            // Rebuilds the batch array: first_host alone gives a one-element
                            // array, and both keys give two elements. If only second_host is
                            // present, the first slot is -1, e.g. {-1, 7}.
                            if (attributes.get("first_host") != null) {
                                firstHost = (Integer)attributes.get("first_host");
                                temp = new int[1];
                                temp[0] = firstHost;
                                batchMembers = temp;
                            }

                            if (attributes.get("second_host") != null) {
                                batchMembers = new int[]{firstHost, (Integer) attributes.get("second_host")};
                            }

                            String groupKey = (String) attributes.get("group_key");
                            events.add(new EventImpl(session,
                                    type,
                                    metaData,
                                    snapshot,
                                    counter,
                                    storageKey,
                                    correlationId,
                                    groupKey,
                                    numInBatch,
                                    integrationId,
                                    true,
                                    batchMembers));

                        } catch (JSONException ex) {
                            // A row whose attrs cannot be parsed is skipped, and reading continues
                            // with the next row.
                            logger.logThrowable('e', "Failed reading event attribute of persisted event error %s. this item will be lost.", ex, ex.getMessage());
                        }
                    } while (cursor.moveToNext());
                }

                // The logged count is the cursor's row count, including any rows skipped above.
                logger.log('d', "%d entries were fetched from the database which took %d milliseconds", cursor.getCount(), System.currentTimeMillis() - startTime);
                this.closeCursor(cursor);
                return events;
            } else {
                logger.log('d', "No result returned from query");
                this.closeCursor(cursor);
                return null;
            }
        }

        @Override
        public Collection<Event> getEvents(String sessionId) {
            // Integer.MAX_VALUE is the no-limit marker, so getEventsBatch passes a null LIMIT.
            return this.getEventsBatch(sessionId, Integer.MAX_VALUE);
        }

        @Override
        public Collection<Event> getEventsBatch(String sessionId, int limit) {
            logger.log('d', "On getBySession for session : %s, limit : %d", sessionId, limit);
            Collection<Event> events = null;

            try {
                String[] columns = new String[]{"session", "counter", "metadata", "attrs", "snapshot"};
                // Returns distinct rows of one session in ascending counter order, with the limit
                // sent as a LIMIT string.
                Cursor cursor = this.dbHelper.getReadableDatabase()
                        .query(true,
                                "reports",
                                columns,
                                "session=?",
                                new String[]{sessionId},
                                null,
                                null,
                                "counter",
                                limit != Integer.MAX_VALUE ? String.valueOf(limit) : null);

                events = this.readEvents(cursor);
            } catch (SQLException e) {
                logger.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), sessionId);
            } finally {
                this.closeDatabase();
            }

            return events;
        }

        /**
         * Emits one placeholder per id, so three ids give "? ,? ,?". An empty list still yields a
         * single "?", which would not match the selection args, so callers pass non-empty lists.
         */
        public final String buildPlaceholders(List<Integer> ids) {
            StringBuilder placeholders = new StringBuilder();

            for(int i = 0; i < ids.size() - 1; ++i) {
                placeholders.append("? ,");
            }

            placeholders.append("?");
            return placeholders.toString();
        }

        /**
         * The session goes first, then each id as a string in iteration order. This lines the
         * array up with "session=? AND counter IN (...)" when both are built from the same list.
         */
        public final String[] buildSelectionArgs(String sessionId, Collection<Integer> ids) {
            String[] args = new String[ids.size() + 1];
            int i = 0;
            args[i++] = sessionId;

            Iterator<Integer> iterator = ids.iterator();
            while (iterator.hasNext()) {
                args[i++] = iterator.next().toString();
            }

            return args;
        }

        @Override
        public Iterable<Event> getEventsByIds(String sessionId, List<Integer> ids) {
            logger.log('d', "On getBySession for session %s", sessionId);
            // Rejected before any query, since buildPlaceholders cannot express an empty IN list.
            if (ids.isEmpty()) {
                throw new IllegalArgumentException("Expecting ids");
            }
            else {
                Collection<Event> events = null;

                Cursor cursor;
                try {
                    String[] columns = new String[]{"session", "counter", "metadata", "attrs", "snapshot"};
                    String placeholders = this.buildPlaceholders(ids);
                    cursor = this.dbHelper.getReadableDatabase()
                            .query(true,
                                    "reports",
                                    columns,
                                    "session=? AND counter IN (" + placeholders + ")",
                                    this.buildSelectionArgs(sessionId, ids),
                                    null,
                                    null,
                                    "counter",
                                    null);
                    events = this.readEvents(cursor);
                } catch (SQLException e) {
                    logger.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), sessionId);
                } finally {
                    this.closeDatabase();
                }

                return events;
            }
        }

        @Override
        @SuppressLint({"Range"})
        public Iterable<String> getSessionIds() {
            // Returns distinct session values in ascending order. On an SQLException the sessions
            // read so far are returned, not null.
            List<String> sessionIdList = new ArrayList<>();

            try {
                Cursor cursor = this.dbHelper.getReadableDatabase()
                        .query(true,
                                "reports",
                                new String[]{"session"},
                                null, null, null, null,
                                "session",
                                null);

                if (cursor != null) {
                    logger.log('d',
                            "database contain %d different sessions",
                            cursor.getCount());

                    if (cursor.moveToFirst()) {

                        int index = cursor.getColumnIndex("session");

                        do {
                            sessionIdList.add(cursor.getString(index));
                        } while (cursor.moveToNext());
                    }

                    this.closeCursor(cursor);
                }
            } catch (SQLException e) {
                logger.log('e',
                        "Exception %s when trying to query db to get all sessions",
                        e.getMessage());
            } finally {
                this.closeDatabase();
            }

            return sessionIdList;

        }

        @Override
        public boolean deleteSession(String sessionId) {
            // True once the delete statement runs, even if no rows matched; false only after an
            // SQLException.
            boolean result = false;

            try {
                int deleted = this.dbHelper.getWritableDatabase().delete("reports", "session=?", new String[]{sessionId});
                result = true;

                logger.log('d',
                        "Session %s delete from database. %d hits were deleted successfully",
                        sessionId,
                        deleted);

            } catch (SQLException e) {
                logger.log('e', "exception %s while deleting session %s from database", e.getMessage(), sessionId);

            } finally {
                closeDatabase();
            }

            return result;
        }

    @Override
    public boolean deleteEvents(Iterable<Event> events) {
        // Groups event numbers by session so that each session costs one DELETE with an IN list.
        // Each list gets at least one entry, which buildPlaceholders needs.
        Map<String, List<Integer>> sessions = new HashMap();

        for (Event event : events) {
            String sessionId = event.getSessionId();
            List<Integer> eventNumbers = sessions.get(sessionId);
            if (eventNumbers == null) {
                eventNumbers = new ArrayList();
                sessions.put(sessionId, eventNumbers);
            }
            eventNumbers.add(Integer.valueOf(event.getEventNumber()));
        }

        boolean allDeleted = true;

        for (Map.Entry<String, List<Integer>> entry : sessions.entrySet()) {
            try {
                String placeholders = this.buildPlaceholders(entry.getValue());
                int deleted = this.dbHelper.getWritableDatabase().delete("reports", "session=? AND counter IN (" + placeholders + ")", this.buildSelectionArgs(entry.getKey(), entry.getValue()));
                // Only a group that removed nothing clears the flag. Asking for counters 1, 2 and
                // 3 when only 2 exists deletes one row and still reports success.
                if (deleted < 1) {
                    allDeleted = false;
                }
                logger.log('d', "successfully deleted events: %s", events);
            } catch (SQLException e) {
                logger.logThrowable('e', "exception %s while deleting event %s from database", e, entry);
                allDeleted = false;
            }
        }

        // Closed after the loop rather than in finally; an SQLException caught for one group does
        // not skip this close.
        this.closeDatabase();
        return allDeleted;

    }

        @Override
        public boolean clear() {
            // False only when the DELETE throws; the table itself is kept.
            boolean result = true;

            try {
                this.dbHelper.getWritableDatabase().execSQL("DELETE FROM reports");
            } catch (SQLException e) {
                result = false;
            } finally {
                this.closeDatabase();
            }

            return result;
        }

        @Override
        public boolean isEmpty() {
            // getEntryCount returns -1 when the count query fails, so a failed count also reports
            // the store as empty.
            return this.getEntryCount() <= 0L;
        }

        public final long getEntryCount() {
            // Stays -1 when the count query throws; the helper is closed either way.
            long entryCount = -1L;

            try {
                entryCount = DatabaseUtils.queryNumEntries(this.dbHelper.getReadableDatabase(), "reports");
            } catch (SQLException e) {
                logger.log('e', "exception %s when querying size of database", e.getMessage());
            } finally {
                this.closeDatabase();
            }

            return entryCount;
        }

    }
}
