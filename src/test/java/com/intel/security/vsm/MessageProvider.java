/*
 * Serves SMS, MMS and conversation lookups to the scan code under test from a private in-memory
 * SQLite database. Tests fill the tables with add(). The scanners then read them through a content
 * resolver, and query() maps each URI onto a table plus an optional key column. The list of
 * queried URIs lets a test check which lookups a scan made. openFile() reuses the same routing to
 * find a part's _data path. Writes through the resolver are refused.
 */
package com.intel.security.vsm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The telephony provider for the {@code sms}, {@code mms} and {@code mms-sms} authorities, kept in
 * an in-memory database: the tables and columns the message enumerators and message classes read.
 */
public class MessageProvider extends ContentProvider {

    /** The boxes that have a path of their own, and their type (SMS) or msg_box (MMS). */
    private static final Map<String, String> BOXES = Map.of("draft", "3", "drafts", "3", "outbox", "4",
            "queued", "6");

    /** The URIs queried, in turn. */
    public final List<String> queried = new CopyOnWriteArrayList<>();
    /**
     * Created in onCreate, so add and query may only be used once the provider has been created.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that is not shared, so each provider instance
        // starts with empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms (_id integer primary key, thread_id integer, address, subject,"
                + " body, date integer, type integer)");
        db.execSQL("create table pdu (_id integer primary key, sub, date integer, msg_box integer,"
                + " tr_id)");
        db.execSQL("create table part (_id integer primary key, mid integer, ct, text, _data, cl)");
        db.execSQL("create table addr (_id integer primary key, msg_id integer, address)");
        db.execSQL("create table threads (_id integer primary key, recipient_ids)");
        db.execSQL("create table canonical_addresses (_id integer primary key, address)");
        return true;
    }

    /** Adds a row: table, then column names and values in turn. */
    public MessageProvider add(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The arguments are read as name/value pairs, so an odd count fails with
        // ArrayIndexOutOfBoundsException on i + 1.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // Every Number is stored as a long, so Integer 1 and Long 1 give the same row. Any
            // value that is neither a Number nor a String fails the cast.
            if (value instanceof Number) {
                values.put((String) columnsAndValues[i], ((Number) value).longValue());
            } else {
                values.put((String) columnsAndValues[i], (String) value);
            }
        }
        // A repeated _id raises SQLException instead of being silently skipped.
        db.insertOrThrow(table, null, values);
        return this;
    }

    /**
     * sms/ and mms/ are the message tables (sms/draft, mms/drafts, outbox, queued: one box of
     * them), mms/ID/part/, mms/ID/addr, mms/part[/ID] the parts and
     * addresses, mms-sms/conversations/ID/recipients and mms-sms/canonical-address/ID the lookups.
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        queried.add(uri.toString());
        List<String> path = uri.getPathSegments();
        String table;
        String key = null;
        // By default the second segment is the key's value: "mms/part/100" gives "100", and
        // "mms-sms/canonical-address/7" gives "7".
        String value = path.size() > 1 ? path.get(1) : null;
        // Only the first segment is looked up, so "sms/draft" gives "3" and "mms/outbox" gives
        // "4".
        String box = path.isEmpty() ? null : BOXES.get(path.get(0));
        // On the sms authority only a box segment filters the rows. Any other segment is ignored,
        // and the whole sms table is searched.
        if ("sms".equals(uri.getAuthority())) {
            table = "sms";
            key = null == box ? null : "type";
            value = box;
        } else if (null != box) {
            table = "pdu";
            key = "msg_box";
            value = box;
        } else if ("mms-sms".equals(uri.getAuthority())) {
            // "conversations" reads threads, and any other first segment reads
            // canonical_addresses. Both are keyed on _id with the second segment.
            table = "conversations".equals(path.get(0)) ? "threads" : "canonical_addresses";
            key = "_id";
        } else if (path.isEmpty()) {
            table = "pdu";
        } else if ("part".equals(path.get(0))) {
            table = "part";
            key = path.size() > 1 ? "_id" : null;
        } else {
            table = "part".equals(path.get(1)) ? "part" : "addr";
            key = "part".equals(table) ? "mid" : "msg_id";
            value = path.get(0);
        }
        List<String> all = new ArrayList<>();
        // The key's value is bound before the caller's args, because its placeholder comes first.
        // For example, "type=? and (date>?)" takes ["3", caller's date].
        String where = selection;
        if (null != key) {
            all.add(value);
            where = key + "=?" + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
        }
        // Without args, only the key value, if there is one, is bound.
        if (null != args) {
            all.addAll(Arrays.asList(args));
        }
        return db.query(table, columns, where, all.toArray(new String[0]), null, null, order);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Routing through query() means "mms/part/102" opens the _data file of part 102. The
        // cursor is closed before the descriptor is returned.
        try (Cursor part = query(uri, new String[] {"_data"}, null, null, null)) {
            // An empty match, or a URI whose row has no row at all, is reported as a missing file.
            if (!part.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is always opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(part.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are only added through add(), so every write through a resolver fails.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
