package jp.cyriria.sdk.services.actionlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQLite store of the action log rows waiting to be sent. Rows are read and dropped oldest
 * first (by uid). The size of a row is the UTF-8 byte length of its ts, type_name and
 * request_body together.
 */
public class ActionLogDB extends SQLiteOpenHelper {

    static final String DB_NAME = "cyriria_action_log.db";
    static final int DB_VERSION = 1;
    static final String TABLE = "action_log";

    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_TS = "ts";
    public static final String COLUMN_TYPE_NAME = "type_name";
    public static final String COLUMN_REQUEST_BODY = "request_body";

    public ActionLogDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TS + " TEXT, "
                + COLUMN_TYPE_NAME + " TEXT, "
                + COLUMN_REQUEST_BODY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Stores one row and returns its uid (-1 if it could not be stored).
     */
    public synchronized long insertDB(String ts, String typeName, String requestBody) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TS, ts);
        values.put(COLUMN_TYPE_NAME, typeName);
        values.put(COLUMN_REQUEST_BODY, requestBody);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * All rows, oldest first, in groups whose sizes add up to at most the given bytes. A row
     * larger than the limit on its own makes a group of its own. With no rows the result is one
     * empty group.
     */
    public synchronized ArrayList<ArrayList<HashMap<String, String>>> getListWithLimit(long bytes) {
        ArrayList<ArrayList<HashMap<String, String>>> groups = new ArrayList<ArrayList<HashMap<String, String>>>();
        ArrayList<HashMap<String, String>> group = new ArrayList<HashMap<String, String>>();
        long groupSize = 0;

        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[] { COLUMN_UID, COLUMN_TS, COLUMN_TYPE_NAME, COLUMN_REQUEST_BODY },
                null, null, null, null, COLUMN_UID + " ASC");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                row.put(COLUMN_UID, String.valueOf(cursor.getLong(0)));
                row.put(COLUMN_TS, cursor.getString(1));
                row.put(COLUMN_TYPE_NAME, cursor.getString(2));
                row.put(COLUMN_REQUEST_BODY, cursor.getString(3));

                long size = size(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                if (!group.isEmpty() && groupSize + size > bytes) {
                    groups.add(group);
                    group = new ArrayList<HashMap<String, String>>();
                    groupSize = 0;
                }
                group.add(row);
                groupSize += size;
            }
        } finally {
            cursor.close();
        }
        groups.add(group);
        return groups;
    }

    public synchronized void deleteDB(int uid) {
        getWritableDatabase().delete(TABLE, COLUMN_UID + " = ?", new String[] { String.valueOf(uid) });
    }

    /**
     * Drops the oldest rows until the sizes of the rows left add up to at most the given bytes.
     */
    public synchronized void deleteToLimit(long bytes) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<long[]> rows = new ArrayList<long[]>();
        long total = 0;

        Cursor cursor = db.query(TABLE,
                new String[] { COLUMN_UID, COLUMN_TS, COLUMN_TYPE_NAME, COLUMN_REQUEST_BODY },
                null, null, null, null, COLUMN_UID + " ASC");
        try {
            while (cursor.moveToNext()) {
                long size = size(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                rows.add(new long[] { cursor.getLong(0), size });
                total += size;
            }
        } finally {
            cursor.close();
        }

        long lastDropped = -1;
        for (long[] row : rows) {
            if (total <= bytes) {
                break;
            }
            total -= row[1];
            lastDropped = row[0];
        }
        if (lastDropped >= 0) {
            db.delete(TABLE, COLUMN_UID + " <= ?", new String[] { String.valueOf(lastDropped) });
        }
    }

    private static long size(String ts, String typeName, String requestBody) {
        return utf8Length(ts) + utf8Length(typeName) + utf8Length(requestBody);
    }

    private static long utf8Length(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }
}
