/*
 * Buffers timed events in memory, writes them to the tbl_events SQLite table in batches, and once
 * a day appends completed rows to text files in logDir. recordEvent and endEvent may be called
 * from any thread; they update the pending set and the open-event map under the instance lock and
 * wake the worker when a flush is due. run is meant for one dedicated thread: it swaps out the
 * pending set, writes it outside the lock and dumps. close sets the closed flag and wakes run,
 * which then saves still-open events and dumps everything.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

final class EventRepository implements Closeable, Runnable {
    /**
     * One row of tbl_events. rowId -1 means the record is not yet inserted, and elapsedAtEnd 0
     * marks an event that has not ended, which is how the dump query tells open rows from
     * completed ones.
     */
    static class EventRecord {
        public long rowId;
        public String type;
        public String component;
        public String tag;
        public long utcAtStart;
        public long elapsedAtStart;
        public long elapsedAtEnd;
        public long upAtStart;
        public long upAtEnd;
        
        public EventRecord(final Events.EventDescriptor event, final long utcAtStart, final long elapsedAtStart, final long upAtStart) {
            this.rowId = -1;
            this.type = event.getType();
            this.component = event.getComponent();
            this.tag = event.getTag();
            this.utcAtStart = utcAtStart;
            this.elapsedAtStart = elapsedAtStart;
            this.elapsedAtEnd = 0;
            this.upAtStart = upAtStart;
            this.upAtEnd = 0;
        }
    }

    /**
     * Records awaiting a write. EventRecord keeps Object's identity equality, so adding a record
     * that is already in the set does nothing.
     */
    private HashSet<EventRecord> pending;
    private HashMap<String, EventRecord> openEvents;
    /**
     * lastFlush and lastDump hold elapsedRealtime values and start at 0. A flush is therefore due
     * as soon as the device has been up two minutes, and a dump only if it has been up a day.
     */
    private long lastFlush;
    private long lastDump;
    private SQLiteOpenHelper dbHelper;
    private boolean closed;
    private File logDir;

    EventRepository(final SQLiteOpenHelper dbHelper, final File logDir) {
        this.pending = new HashSet<EventRecord>();
        this.openEvents = new HashMap<String, EventRecord>();
        this.dbHelper = dbHelper;
        this.logDir = logDir;
    }

    public void recordEvent(final Events.EventDescriptor event, final long utcAtStart, final long elapsedAtStart, final long upAtStart) {
        EventRecord record = new EventRecord(event, utcAtStart,  elapsedAtStart, upAtStart);

        synchronized(this) {
            if (!closed) {
                pending.add(record);
                // A second event with the same key replaces the first in openEvents, so the first
                // can no longer be ended, though it is still written.
                openEvents.put(event.getKey(), record);
                flushIfDue();
            }
        }
    }

    public void endEvent(final String eventKey, final long elapsedAtEnd, final long upAtEnd) {
        synchronized(this) {
            if (!closed) {
                EventRecord record = openEvents.remove(eventKey);
                if (null != record) {
                    record.elapsedAtEnd = elapsedAtEnd;
                    record.upAtEnd = upAtEnd;
                    // If the record has not been flushed yet, it is still in pending and is
                    // inserted once with its end values; otherwise it already has a rowId and is
                    // written as an update.
                    pending.add(record);
                    flushIfDue();
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized(this) {
            this.closed = true;
            notifyAll();
        }
    }

    @Override
    public void run() {
        // Dumps and deletes every row left in the table, open or not, before any new record is
        // written.
        dumpFromDatabase(true);

        while(true) {
            HashSet<EventRecord> recordSet = null;
            boolean dumpTime;

            synchronized(this) {
                waitForFlush();

                if (this.closed) {
                    break;
                }

                dumpTime = isDumpDue();

                if (dumpTime) {
                    lastDump = SystemClock.elapsedRealtime();
                }

                // Swapping in a fresh set lets recordEvent and endEvent keep adding while the
                // batch is written outside the lock.
                if (dumpTime || isFlushDue()) {
                    if (!pending.isEmpty()) {
                        recordSet = pending;
                        pending = new HashSet<EventRecord>();
                        lastFlush = SystemClock.elapsedRealtime();
                    }
                }
            }

            if (null != recordSet) {
                writeToDatabase(recordSet);
            }

            // The write comes first so the just-flushed records are in the table when it is
            // dumped; the periodic dump leaves open rows in place for their later updates.
            if (dumpTime) {
                dumpFromDatabase(false);
            }
        }

        // Once closed is set, recordEvent and endEvent change nothing, so these sets are read here
        // without the lock; open events are saved with end values of 0 and then dumped with
        // everything else.
        this.pending.addAll(this.openEvents.values());
        writeToDatabase(this.pending);
        dumpFromDatabase(true);
    }

    private void waitForFlush() {
        try {
            // For example, 3 hours after boot with lastDump 0 the timeout is 86400000 - 10800000 =
            // 75600000 ms. Once a day has passed the timeout is negative, so wait throws
            // IllegalArgumentException, the empty catch swallows it, and run goes on at once.
            if (!this.closed) {
                // wait until the next daily dump is due
                wait(lastDump + DateUtils.DAY_IN_MILLIS - SystemClock.elapsedRealtime());
            }
        } catch (Exception ex) {
        }
    }

    private void flushIfDue() {
        if (isFlushDue()) {
            // Before two minutes have passed nothing wakes the worker, so records wait for a later
            // due call or the daily timeout.
            notifyAll();
        }
    }

    // records are flushed at most every two minutes
    private boolean isFlushDue() {
        return SystemClock.elapsedRealtime() >= lastFlush + 120000L;
    }

    // the database is dumped to a file once a day
    private boolean isDumpDue() {
        return SystemClock.elapsedRealtime() >= lastDump + DateUtils.DAY_IN_MILLIS;
    }

    private void writeToDatabase(Collection<EventRecord> records) {
        ContentValues values;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (EventRecord record: records) {
            values = new ContentValues();

            if (-1 == record.rowId) {
                values.put("type", record.type);
                values.put("component", record.component);
                values.put("tag", record.tag);
                values.put("utc_at_start", record.utcAtStart);
                values.put("elapsed_mills_at_start", record.elapsedAtStart);
                values.put("elapsed_mills_at_end", record.elapsedAtEnd);
                values.put("up_mills_at_start", record.upAtStart);
                values.put("up_mills_at_end", record.upAtEnd);

                // The returned row id is kept so that endEvent's later write becomes an update of
                // this row.
                record.rowId = db.insert("tbl_events", null, values);
            } else {
                values.put("elapsed_mills_at_end", record.elapsedAtEnd);
                values.put("up_mills_at_end", record.upAtEnd);

                db.update("tbl_events", values, "rowid = ?", new String[]{String.valueOf(record.rowId)});
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        dbHelper.close();
    }


    private void dumpFromDatabase(boolean includeOpen) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Rows come out in order of elapsed start time; the periodic dump takes only completed
        // rows.
        Cursor c = db.rawQuery(includeOpen 
                               ? "SELECT * FROM tbl_events ORDER BY elapsed_mills_at_start;"
                               : "SELECT * FROM tbl_events WHERE elapsed_mills_at_end <> 0 ORDER BY elapsed_mills_at_start;", null);
        // An empty result creates no file. A write failure is logged, and the matching rows are
        // deleted below either way.
        if (c.moveToFirst()) {
            try {
                writeCursorToFile(c);
            } catch (Exception ex) {
                Logger2.warn("EventRepository", "dumpFromDatabase()", ex);
            }
        }
        c.close();

        db.execSQL(includeOpen ? "DELETE FROM tbl_events;" : "DELETE FROM tbl_events WHERE elapsed_mills_at_end <> 0;");
        dbHelper.close();
        
    }

    
    private void writeCursorToFile(Cursor cursor) throws Exception {
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // The file name holds the current local time to the second, and the stream appends, so
        // dumps within the same second share one file.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.US);
        File file = new File(logDir, "event_" + format.format(new Date()) + ".txt");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        StringBuilder line = null;

        try {
            line = new StringBuilder();
            format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);

            int idxType = cursor.getColumnIndex("type");
            int idxComponent = cursor.getColumnIndex("component");
            int idxTag = cursor.getColumnIndex("tag");
            int idxUtcAtStart = cursor.getColumnIndex("utc_at_start");
            int idxMsAtStart = cursor.getColumnIndex("elapsed_mills_at_start");
            int idxMsAtEnd = cursor.getColumnIndex("elapsed_mills_at_end");
            int idxUpAtStart = cursor.getColumnIndex("up_mills_at_start");
            int idxUpAtEnd = cursor.getColumnIndex("up_mills_at_end");

            do {
                line.setLength(0);
                // Each line holds the start wall-clock time formatted as yyyy.MM.dd HH:mm:ss, then
                // type, component, tag and the four elapsed and uptime counters, separated by
                // tabs.
                line.append(format.format(new Date(cursor.getLong(idxUtcAtStart)))).append('\t');
                line.append(cursor.getString(idxType)).append('\t');
                line.append(cursor.getString(idxComponent)).append('\t');
                line.append(cursor.getString(idxTag)).append('\t');
                line.append(cursor.getLong(idxMsAtStart)).append('\t');
                line.append(cursor.getLong(idxMsAtEnd)).append('\t');
                line.append(cursor.getLong(idxUpAtStart)).append('\t');
                line.append(cursor.getLong(idxUpAtEnd)).append('\n');

                writer.write(line.toString());
            } while (cursor.moveToNext());
        } finally {
            writer.close();
        }
    }
}
