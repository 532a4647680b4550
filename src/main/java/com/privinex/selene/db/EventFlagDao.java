/*
 * Stores named flags in the EVENT_FLAG table as NAME/PRAMETER pairs. Typed load methods fall back
 * to the caller's default, and the save overloads upsert through one private replace call.
 * Booleans are written as 1 or 0 and read back as true only for 1, so save and loadBoolean must
 * stay in step. Each load runs a parameterised query on the shared database and reads only the
 * first row.
 */
package com.privinex.selene.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class EventFlagDao extends BaseDao {

    public EventFlagDao(Context context) {
        super(context);
    }

    /**
     * Returns defalt when no row has this NAME; because NAME is unique, at most one row can match.
     */
    public String loadString(String key, String defalt) {
        Cursor cursor = null;
        String query = "SELECT NAME,PRAMETER FROM EVENT_FLAG WHERE NAME= ?";
        String result = defalt;
        cursor = database.rawQuery(query, new String[]{key});
        if (cursor != null) {
            try {
                // The body breaks after the first row, so the loop acts as an if on the first
                // match.
                while (cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex("PRAMETER"));
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public boolean loadBoolean(String key, boolean defalt) {
        Cursor cursor = null;
        String query = "SELECT NAME,PRAMETER FROM EVENT_FLAG WHERE NAME= ?";
        boolean result = defalt;
        cursor = database.rawQuery(query, new String[]{key});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Only a stored 1 reads as true; 0, 2 or any other number reads as false.
                    result = cursor.getInt(cursor.getColumnIndex("PRAMETER")) == 1;
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public int loadInt(String key, int defalt) {
        Cursor cursor = null;
        String query = "SELECT NAME,PRAMETER FROM EVENT_FLAG WHERE NAME= ?";
        int result = defalt;
        cursor = database.rawQuery(query, new String[]{key});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A value saved through save(String, long) that exceeds the int range does not
                    // fit here; read such values with loadLong.
                    result = cursor.getInt(cursor.getColumnIndex("PRAMETER"));
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public long loadLong(String key, long defalt) {
        Cursor cursor = null;
        String query = "SELECT NAME,PRAMETER FROM EVENT_FLAG WHERE NAME= ?";
        long result = defalt;
        cursor = database.rawQuery(query, new String[]{key});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result = cursor.getLong(cursor.getColumnIndex("PRAMETER"));
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    private boolean save(ContentValues values) {
        boolean result = false;
        // Because NAME is unique, replace deletes any row with the same NAME and then inserts, so
        // saving a key twice keeps only the latest value. A result of -1 means the write failed
        // and becomes false.
        long insert_id = database.replace("EVENT_FLAG", null, values);
        if (insert_id != -1) {
            result = true;
        }
        return result;
    }

    public boolean save(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("NAME", key);
        values.put("PRAMETER", value);

        return save(values);
    }

    public boolean save(String key, int value) {
        ContentValues values = new ContentValues();
        values.put("NAME", key);
        values.put("PRAMETER", value);

        return save(values);
    }

    public boolean save(String key, long value) {
        ContentValues values = new ContentValues();
        values.put("NAME", key);
        values.put("PRAMETER", value);

        return save(values);
    }

    public boolean save(String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put("NAME", key);
        // Written as 1 or 0 so that loadBoolean's == 1 test reads it back correctly.
        values.put("PRAMETER", value ? 1 : 0);

        return save(values);
    }
}
