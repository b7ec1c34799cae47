/*
 * Stores scanned-app records in one SQLite table keyed by a unique hash, through a single
 * process-wide instance. save turns an AppInfo into a row, with dex hashes and developers as
 * serialized blobs, then trims the oldest rows so the table holds at most maxRecords; findByHash
 * reads a row back into an AppInfo. Every query and update after construction runs while holding
 * the dbHelper monitor, which also guards maxRecords, and replace runs delete then save in one
 * transaction. Exceptions are caught and turned into -1, false or null rather than thrown.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class AppInfoDatabase {

    private static final String DATABASE_NAME = "isec_scanned_apps_tbl";
    public static final String TABLE = "isec_scanned_apps_tbl";

    public static final String ROW_ID = "rowid";
    public static final String PK_COLUMN = "hash_id";
    public static final String PKG_COLUMN = "pkg";
    public static final String VERCODE_COLUMN = "ver_code";
    public static final String APP_HASH_COLUMN = "app_hash";
    public static final String DEX_COLUMN = "dex";
    public static final String DEVELOP_COLUMN = "develop_id";
    
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE
        + " (" + PK_COLUMN + " TEXT PRIMARY KEY, "
        + PKG_COLUMN + " TEXT, " 
        + VERCODE_COLUMN + " INTEGER, " 
        + APP_HASH_COLUMN + " TEXT NOT NULL, "
        + DEX_COLUMN + " BLOB NOT NULL, "
        + DEVELOP_COLUMN + " BLOB)";
 
    private static final String DATABASE_DROP = "DROP TABLE IF EXISTS "  + TABLE + ";";

    /**
     * Row cap applied after each save; setMaxRecords can change it at any time.
     */
    private static final int DEFAULT_RECORDS = 1000; 
    
    private static final String TAG = "AppInfoDB";

    private static AppInfoDatabase instance = null;
    
    private final DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    private int maxRecords = DEFAULT_RECORDS;
    
    /**
     * Creates the singleton on the first call that has a non-null context; before that, a null
     * context returns null, and later calls ignore their context.
     */
    public synchronized static AppInfoDatabase getInstance(Context context) {
    	if (instance == null && context != null)
    		instance = new AppInfoDatabase(context);
    	return instance;
    }
    
    private AppInfoDatabase(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity.
        dbHelper = new DatabaseHelper(context.getApplicationContext());
        try{
        	// If opening fails the error is only logged and database stays null.
        	database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        	Logger2.debug(TAG, "", e);
        }
        setMaxRecords(this.maxRecords);
    }

    public void setMaxRecords(int numRecs) {
        synchronized(dbHelper) {
            this.maxRecords = numRecs;
        }
    }

    /**
     * Returns the new rowid, or -1 when the record is null, has an empty unique hash, has no dex
     * hashes or the insert fails. Counting and trimming run under the same lock as the insert, so
     * the cap holds after every call: with maxRecords 1000 and 1003 rows after the insert, the
     * three lowest rowids are deleted.
     */
    public long save (AppInfo record) {
    	long rowId = -1;
    	if (record == null || TextUtils.isEmpty(record.getUniqueHash())) return rowId;
    	
        try {
            synchronized(dbHelper) {
                ContentValues values = toContentValues(record);
                // toContentValues gives null when there are no dex hashes, which the NOT NULL dex
                // column needs.
                if (values == null) return -1;
                rowId = database.insert(TABLE, null, values);
                int count = countRows(database);
                if (count > maxRecords) 
                	trimRows(database, (count - maxRecords));
                return rowId;
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "", e);
        }
        return rowId;
    }
    
    /**
     * Returns true only when the new row got a positive rowid; a null record or any exception
     * gives false. delete and save lock dbHelper again, which Java allows because monitors are
     * reentrant.
     */
    public boolean replace(AppInfo info) {
    	long rowId = -1;
    	if (info == null) 
    		return false;
    	
    	try {
    		synchronized(dbHelper) {
    			// One transaction, so a failed save leaves the old record in place.
    			database.beginTransaction();
				delete(info);
				rowId = save(info);
    			// Without setTransactionSuccessful, endTransaction rolls back the delete too.
    			if (rowId > 0)
    				database.setTransactionSuccessful();
    			database.endTransaction();
			}
    	} catch (Exception e) {}
    	
    	return rowId > 0;
    }
    
    /**
     * The hash is matched with LIKE, so % or _ in it act as wildcards; true is returned only when
     * exactly one row was removed.
     */
    public boolean delete(AppInfo record) {
    	int ret = 0;
    	if (record == null || TextUtils.isEmpty(record.getUniqueHash())) return false;
    	
    	try{
			
    		synchronized(dbHelper) {
    			ret = database.delete(TABLE, PK_COLUMN + " like ?", new String[] { record.getUniqueHash() });
    		}
    		
    	} catch (Exception e) {
    		Logger2.debug(TAG, "", e);
    	}
    	
    	return ret == 1;
    }

    /**
     * Returns the first matching row as an AppInfo, or null for an empty hash, no match or a read
     * error; the cursor is closed in every case.
     */
    public AppInfo findByHash(String uniqueHash) {
    	if (TextUtils.isEmpty(uniqueHash)) 
    		return null;

        final String SELECT_QUERY = "SELECT * FROM " + TABLE 
    			+ " WHERE " + PK_COLUMN + " like ?";
    	AppInfo record = null;
        Cursor cursor = null;
        try {
            synchronized(dbHelper) {
                cursor = database.rawQuery(SELECT_QUERY, new String[] { uniqueHash });
                if(null != cursor && cursor.moveToFirst()) {
                    record = readRow(cursor);
                }
            } 
        } catch (Exception e) { 
            Logger2.debug(TAG, "", e);
        } finally {
            if(cursor != null) cursor.close();
        }
        return record;
    }

    /**
     * Maps the cursor's current row back to an AppInfo; blob columns are deserialized with
     * unchecked casts, and a null blob leaves that field unset.
     */
    private AppInfo readRow(Cursor c) throws Exception{
    	AppInfo record = new AppInfo();
    	
    	record.setAppHash(c.getString(c.getColumnIndex(APP_HASH_COLUMN)));
    	record.setUniqueHash(c.getString(c.getColumnIndex(PK_COLUMN)));
    	record.setPackageName(c.getString(c.getColumnIndex(PKG_COLUMN)));
    	record.setVersionCode(c.getInt(c.getColumnIndex(VERCODE_COLUMN)));
    	byte[] blob = c.getBlob(c.getColumnIndex(DEX_COLUMN));
    	if (blob != null)
    		record.setDexHashes((List<AppInfo.DexHash>)SerializationUtil.deserialize(blob));
    	blob = c.getBlob(c.getColumnIndex(DEVELOP_COLUMN));
    	if (blob != null)
    		record.setDevelopers((List<String>)SerializationUtil.deserialize(blob));
    	
        return record;
    }

    /**
     * Developers are stored only when the list is non-empty, and a serialization failure there
     * just leaves the nullable column out.
     */
    private ContentValues toContentValues(AppInfo record) {
        ContentValues values = new ContentValues();
        
        values.put(PK_COLUMN, record.getUniqueHash());
        values.put(PKG_COLUMN, record.getPackageName());
        values.put(VERCODE_COLUMN, record.getVersionCode());
        values.put(APP_HASH_COLUMN, record.getAppHash());
        
        if(Logger2.isLoggable(TAG, Log.DEBUG))
        	Logger2.debug(TAG, record.toString());

        if (record.getDevelopers() != null && record.getDevelopers().size() > 0) {
        	try {
				values.put(DEVELOP_COLUMN, SerializationUtil.serialize(record.getDevelopers()));
			} catch(Exception e){}
        }
        
        // The else below belongs to this if, so a null or empty dex list makes the whole method
        // return null. If serializing the dex hashes throws, the values lack the dex column and
        // the insert fails on its NOT NULL rule.
        if (record.getDexHashes() != null && record.getDexHashes().size() > 0) 
        	try{
        		values.put(DEX_COLUMN, SerializationUtil.serialize(record.getDexHashes()));
        	} catch (Exception e) { 
            	Logger2.debug(TAG, "", e);
            }
       	  else return null;
        return values;
    }

    /**
     * Returns 0 when the query fails, so save then skips trimming.
     */
    private int countRows(SQLiteDatabase db) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) from " + TABLE, null);
            
            if(null != cursor) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            
        } catch (Exception e) {
            Logger2.debug(TAG, "", e);
        } finally {
            if(null != cursor) cursor.close();
        }
        return count;
    }

    // Removes the oldest rows (lowest rowid) from the table
    private void trimRows(SQLiteDatabase db, int numRows) {
        // A count of 0 or less deletes nothing.
        if(numRows <= 0) return;
        
        final String DELETE_QUERY = "DELETE from " + TABLE +
            " WHERE rowid IN (select " + ROW_ID + " from " + TABLE +
            " order by " + ROW_ID + " LIMIT " + numRows + ")";
        try {
            db.execSQL(DELETE_QUERY);
        } catch (Exception e) {
            Logger2.debug(TAG, "", e);
        }
    }

    /**
     * Opens the database file named by DATABASE_NAME at schema version 1; onUpgrade does nothing.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        
        @Override
        public void onCreate(SQLiteDatabase database) {
            // Dropping first means onCreate always ends with an empty table in this schema.
            database.execSQL(DATABASE_DROP);
            database.execSQL(DATABASE_CREATE);
        }
    }
}
