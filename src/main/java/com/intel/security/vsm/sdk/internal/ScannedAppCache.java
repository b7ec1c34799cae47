/*
 * Stores what a scan found for each app in a single SQLite table keyed by package name, so an app
 * whose size, modification time and engine version are unchanged can reuse the stored result.
 * insert writes or replaces a row, findScannedInfo copies a fully matching row back into the
 * caller's record, and clearRecords empties the table. Each public call takes the helper's lock
 * and opens and closes its own database handle, so calls run one at a time. Infections are stored
 * as a serialized array of InfectionRecord copies and turned back into Infection objects on read.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.engine.Infection;

import java.io.Serializable;

public class ScannedAppCache {

    private ScannedAppDbHelper dbHelper = null;
    private Context context = null;

    private final String packageSelection = "pkg= ?";
    /**
     * All four columns must match, so a different file size, timestamp or engine version makes the
     * lookup miss and forces a rescan.
     */
    private final String fullSelection =
            " (pkg=?) and (file_size=?) and (last_modified=?) and (engine_ver=?)";

    private static ScannedAppCache instance = null;

    private ScannedAppCache(Context context) {
        this.context = context.getApplicationContext();
        dbHelper = new ScannedAppDbHelper(this.context, "VSM_ScannedApps");
    }

    /**
     * Returns null if the first call passes a null context.
     */
    public static synchronized ScannedAppCache getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ScannedAppCache(context);
        }
        return instance;
    }

    /**
     * Returns 0 when the row was written and -1 for a null record or any failure; failures are
     * logged, not thrown.
     */
    public long insert(AppScanRecord record) {
        long status = -1;
        Logger2.debug("ScannedAppDBHelper", "add app info");
        if (record != null) {
            synchronized (dbHelper) {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    status = insertRecord(db, record);
                } catch (Exception e) {
                    Logger2.debug("ScannedAppDBHelper", "add failed", e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }

        }
        return status;
    }

    private long insertRecord(SQLiteDatabase db, AppScanRecord record) {
        ContentValues values = new ContentValues();
        long status = -1;
        Cursor cursor = null;
        try {
            values.put("file_size", record.fileSize);
            values.put("last_modified", record.lastModified);
            values.put("engine_ver", record.engineVersion);
            values.put("subitems", record.subItems);
            // With no infections the column is left out and keeps its NULL default, which
            // findScannedInfo reads as nothing to restore.
            if (record.infections != null && record.infections.length > 0) {
                values.put("infection", SerializationUtil.serialize(toRecords(record.infections)));
            }
            values.put("pkg", record.packageName);

            // pkg is the primary key, so REPLACE leaves one row per package and the latest write
            // wins.
            status = db.insertWithOnConflict("AppInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger2.debug("ScannedAppDBHelper", "addRecord()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // SQLite's row id, or its -1 on failure, is collapsed to 0 or -1.
        return status < 0 ? -1 : 0;
    }

    /**
     * Returns true only on a full match, after writing the row's subitems and, if stored, its
     * infections into the given record. A miss returns false and leaves the record untouched; an
     * exception is logged and also returns false.
     */
    public boolean findScannedInfo(AppScanRecord record) {
        boolean retVal = false;
        if (record != null) {
            synchronized (dbHelper) {
                SQLiteDatabase db = null;
                Cursor cursor = null;

                try {
                    String[] projection = { "subitems", "infection" };
                    db = dbHelper.getReadableDatabase();
                    cursor = db.query("AppInfo",
                                        projection, fullSelection,
                                        new String[] { record.packageName,
                                        Long.toString(record.fileSize),
                                        Long.toString(record.lastModified),
                                        record.engineVersion },
                                        null, null, null);
                    // Only the first matching row is read; the primary key allows at most one.
                    if (null != cursor && cursor.moveToFirst()) {
                        // Store in record
                        record.subItems = cursor.getLong(cursor
                                .getColumnIndex("subitems"));
                        byte[] infection = cursor.getBlob(cursor.getColumnIndex("infection"));
                        // When the row has no infection blob, record.infections keeps whatever the
                        // caller put there.
                        if (infection != null) {
                            record.infections = toInfections((InfectionRecord[]) SerializationUtil
                                                                                 .deserialize(infection));
                        }
                        retVal = true;
                    }
                } catch (Exception e) {
                    Logger2.debug("ScannedAppDBHelper", "getScannedAppInfo failed", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Deletes every row, so every later lookup misses until rows are inserted again.
     */
    public void clearRecords() {
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.delete("AppInfo", null, null);
            } catch (Exception e) {
                Logger2.debug("ScannedAppDBHelper", "clear Record failed", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Copies by position, walking from the end; null entries stay null, so [a, null, b] becomes
     * [rec(a), null, rec(b)]. The caller must pass a non-null array.
     */
    InfectionRecord[] toRecords(Infection[] infections) {
        InfectionRecord[] result = new InfectionRecord[infections.length];
        int x = infections.length;
        while (--x >= 0) {
            if (infections[x] != null) {
                result[x] = new InfectionRecord(infections[x]);
            }
        }
        return result;
    }

    /**
     * A null or empty array gives null rather than an empty array, and null slots stay null.
     */
    Infection[] toInfections(InfectionRecord[] infectionRecord) {
        Infection[] result = null;
        if (infectionRecord != null && infectionRecord.length > 0) {
            result = new Infection[infectionRecord.length];
            int x = infectionRecord.length;
            while (--x >= 0) {
                if (infectionRecord[x] != null) {
                    result[x] = infectionRecord[x].toInfection();
                }
            }
        }
        return result;
    }


    /**
     * Opens the named database at schema version 1 and creates the AppInfo table on first use.
     */
    public class ScannedAppDbHelper extends SQLiteOpenHelper {

        public ScannedAppDbHelper(Context context, String dbName) {
            super(context.getApplicationContext(), dbName, null,
                    1);
        }

        /**
         * Only called if db doesn't yet exist, so we just create a table
         *
         * @param db
         *            handle to the database
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger2.debug("ScannedAppDBHelper", "onCreate called...");
            createTable(db);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Creates AppInfo table
         *
         * @param db
         *            handle to the database
         */
        public void createTable(SQLiteDatabase db) {
            // pkg is TEXT PRIMARY KEY, which makes insert's REPLACE overwrite; the numeric columns
            // default to 0 and infection defaults to NULL.
            String createTableString = "CREATE TABLE IF NOT EXISTS " + "AppInfo"
                    + " (" + "pkg" + " TEXT PRIMARY KEY, " + "file_size"
                    + " INTEGER NOT NULL DEFAULT 0, " + "last_modified" + " INTEGER NOT NULL DEFAULT 0, " + "engine_ver"
                    + " INTEGER NOT NULL DEFAULT 0, " + "subitems"
                    + " INTEGER NOT NULL DEFAULT 0, " + "infection" + " BLOB DEFAULT NULL " + "); ";
            db.execSQL(createTableString);
        }
    }

    // Serializable copy of an Infection's data
    static class InfectionRecord implements Serializable {
        /**
         * Holds exactly the six values that toInfection passes back to the Infection constructor,
         * so both must change together.
         */
        private String path, name, variant;
        private int action, type, purpose;

        InfectionRecord(Infection infection) {
            path = infection.getPath();
            name = infection.getName();
            variant = infection.getVariant();
            action = infection.getAction();
            type = infection.getType();
            purpose = infection.getPurpose();
        }

        Infection toInfection() {
            return new Infection(path, name, variant, action, type, purpose);
        }
    }
}
