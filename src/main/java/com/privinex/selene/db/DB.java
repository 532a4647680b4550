/*
 * Keeps one process-wide writable SQLite database named "selene", created the first time
 * getInstance or ensureOpenedDB runs with a Context. OpenHelper builds the four tables in a single
 * transaction when the database file is first created. The DAOs then read the shared handle
 * through getSQLiteDatabase. Later calls reuse the first instance and ignore the Context they
 * pass.
 */
package com.privinex.selene.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {

	private final Context context;

	private final SQLiteDatabase database;

	/**
	 * Set once by ensureOpenedDB and never reset here, so the database stays open for the life of
	 * the process.
	 */
	private static DB instance = null;

	public DB(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		database = openHelper.getWritableDatabase();
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	/**
	 * Synchronized, with its own null check, so two threads racing on first use build only one DB.
	 */
	public static synchronized void ensureOpenedDB(Context context) {
		if (instance == null) {
			instance = new DB(context);
		}
	}

	/**
	 * Checks without locking first and enters the synchronized ensureOpenedDB only while no
	 * instance exists yet.
	 */
	public static DB getInstance(Context context) {
		if (instance == null) {
			ensureOpenedDB(context);
		}
		return instance;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			// Version 1 with the default cursor factory; the framework calls onCreate only when
			// the "selene" database does not yet exist.
			super(context, "selene", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All four CREATE TABLE statements share one transaction; if any execSQL throws,
			// endTransaction runs without setTransactionSuccessful and every table is rolled back.
			db.beginTransaction();

			try {

				StringBuilder builderSchedule = new StringBuilder();
				// DATE is unique, so a second row with the same DATE value breaks that constraint.
				builderSchedule.append(
						"create table SHCEDULE ( ").append(
						"ID integer not null primary key autoincrement,").append(
						"DATE integer unique,").append(
						"PERIOD_START integer not null default 0, ").append(
						"PERIOD_STOP integer not null default 0, ").append(
						"WEIGHT text null ,").append(
						"EVENT_STAMP text null ,").append(
						"EMOTION_STAMP text null ,").append(
						"MEMO text null ,").append(
						"NEXT_PERIOD_START integer not null default 0,").append(
						"NEXT_OVULA integer not null default 0,").append(
						"NEXT_PREG integer not null default 0").append(")");
				String createScheduleSql = builderSchedule.toString();
				db.execSQL(createScheduleSql);

				StringBuilder builderSetting = new StringBuilder();
				// VALUE has no declared type, so each row keeps whatever integer or text
				// SettingDao stored in it.
				builderSetting.append(
						"create table SETTING ( ").append(
						"ID integer not null primary key autoincrement,").append(
						"KEY text not null unique,").append(
						"VALUE" + ")");
				String createSettingSql = builderSetting.toString();
				db.execSQL(createSettingSql);

				StringBuilder builderEventFlag = new StringBuilder();
				// PRAMETER likewise has no declared type and holds the text, int, long or 0/1
				// values EventFlagDao writes.
				builderEventFlag.append(
						"create table EVENT_FLAG ( ").append(
						"ID integer not null primary key autoincrement,")
						.append("NAME text not null unique,").append(
								"PRAMETER" + ")");
				String createEventFlagSql = builderEventFlag.toString();
				db.execSQL(createEventFlagSql);

				StringBuilder builderNekoWord = new StringBuilder();
				builderNekoWord.append(
						"create table NEKO_WORD ( ").append(
						"ID integer not null primary key autoincrement,")
						.append("WORD text not null ,").append(
								"STATUS text not null ,").append(
								"LANGUAGE text not null ,").append(
								"PHASE integer not null"
								+ ")");
				String createNekoWordSql = builderNekoWord.toString();
				db.execSQL(createNekoWordSql);
				// Marks the transaction for commit; reached only after every execSQL above has
				// succeeded.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
