/*
 * Reads and writes settings in the SETTING table as KEY/VALUE pairs. Typed loads return the
 * caller's default when the key is absent, and every save overload upserts through a single
 * replace call.
 */
package com.privinex.selene.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SettingDao extends BaseDao{

	public SettingDao(Context context) {
		super(context);
	}

	public boolean loadBoolean(String key, boolean defalt){
		Cursor cursor = null;
		String query = "SELECT KEY,VALUE FROM SETTING WHERE KEY= ?";
		boolean result = defalt;
		cursor = database.rawQuery(query, new String[]{key});
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Only a stored 1 reads as true; booleans are saved as 1 or 0.
					result = cursor.getInt(cursor.getColumnIndex("VALUE")) == 1;
					break;
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	public int loadInt(String key, int defalt){
		Cursor cursor = null;
		String query = "SELECT KEY,VALUE FROM SETTING WHERE KEY= ?";
		int result = defalt;
		cursor = database.rawQuery(query, new String[]{key});
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					result = cursor.getInt(cursor.getColumnIndex("VALUE"));
					break;
				}
			} catch (Exception e){
				e.printStackTrace();
				result = -1;
			}finally {
				// close is wrapped as well, so an exception there is logged and the method still
				// returns.
				try{
					cursor.close();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public String loadString(String key, String defalt){
		Cursor cursor = null;
		String query = "SELECT KEY,VALUE FROM SETTING WHERE KEY= ?";
		String result = defalt;
		cursor = database.rawQuery(query, new String[]{key});
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					result = cursor.getString(cursor.getColumnIndex("VALUE"));
					break;
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	private boolean save(ContentValues values){
		boolean result = false;
		// KEY is unique, so replace removes any existing row with this KEY before inserting; -1
		// signals a failed write and maps to false.
		long insert_id = database.replace("SETTING", null, values);
		if(insert_id != -1){
			result = true;
		}
		return result;
	}

	public boolean save(String key, boolean value){
		ContentValues values = new ContentValues();
		values.put("KEY", key);
		values.put("VALUE", value?1:0);
		
		return save(values);
	}
	
	public boolean save(String key, int value){
		ContentValues values = new ContentValues();
		values.put("KEY", key);
		values.put("VALUE", value);
		
		return save(values);
	}
	
	public boolean save(String key, String value){
		ContentValues values = new ContentValues();
		values.put("KEY", key);
		values.put("VALUE", value);
		
		return save(values);
	}
}
