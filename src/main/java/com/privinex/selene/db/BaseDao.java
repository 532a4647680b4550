/*
 * Gives each DAO subclass the shared writable SQLite database from DB, fetched on construction and
 * again by open.
 */
package com.privinex.selene.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

	protected SQLiteDatabase database;
	protected Context context;

	public BaseDao(Context context) {
		this.context = context;
		open();
	}

	public void open() {
		database = DB.getInstance(context).getSQLiteDatabase();
	}
}
