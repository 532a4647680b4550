/*
 * Buffers events in an on-device SQLite table so that they are kept until they are sent. The
 * constructor clamps the row limit, opens the database through DatabaseHelper, compiles the insert
 * and count statements, and then sets running and starts the queue thread inherited from
 * EventBuffer. persist and insertEvent write rows and set hasPending. prepareToFlush reads up to
 * 40 rows, in ID order, into a JSON array and an ID list, and delete later removes those IDs. trim
 * drops the rows with the oldest TIMESTAMP beyond maxRows. A failure caught in delete, trim,
 * prepareToFlush or insertEvent calls cleanup() and then flush().
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SqliteEventBuffer extends EventBuffer {

	/**
	 * Run in array order when the database is first created: a RowCount table and two triggers are
	 * dropped if present, and then EventLog and its timestamp index are created. IF EXISTS and IF
	 * NOT EXISTS make each statement harmless when it is repeated.
	 */
	private static final String[] CREATE_STATEMENTS = {
		"DROP TABLE IF EXISTS RowCount;",
		"DROP TRIGGER IF EXISTS test_trigger_update;",
		"DROP TRIGGER IF EXISTS test_trigger_del;",
		"CREATE TABLE IF NOT EXISTS EventLog (" +
			"ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"TIMESTAMP INTEGER, " +
			"TIMESTAMP_MS INTEGER, " +
			"ETYPE INTEGER, " +
			"SPACEID INTEGER, " +
			"PAGEPARAMS TEXT, " +
			"LINKDATA TEXT, " +
			"CLICKINFO TEXT, " +
			"LOGLEVEL INTEGER, " +
			"RESERVED TEXT);",
		"CREATE INDEX IF NOT EXISTS eventlog_ts_idx ON EventLog (timestamp ASC);"
	};

	private SQLiteDatabase database = null;
	private SqliteEventBuffer.DatabaseHelper dbHelper = null;
	/**
	 * Upper bound on stored rows, used by isFull and trim. The constructor clamps the requested
	 * value into 5..256, so 3 becomes 5 and 1000 becomes 256.
	 */
	private int maxRows = 256;
	// Prepared statements
	private SQLiteStatement insertStatement = null;
	/**
	 * Reused by every getRowCount call, which is synchronized on the same lock as insertEvent.
	 */
	private SQLiteStatement countStatement = null;
	// flags
	private boolean ready = false;

	/**
	 * SQLite DB ヘルパクラス。
	 * onCreate メソッド、onUpgrade メソッドをオーバーライドし、必要な処理を実行する。
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Kept so that onCreate can write to the same "yssens_preferences" file that DeviceIdStore
		 * uses.
		 */
		private Context context = null;

		public DatabaseHelper(Context context) {
			// Database name and schema version 1. onUpgrade runs only when this number is raised
			// above the version stored on the device.
			super(context, "YSmartSensor", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (int i = 0; i < CREATE_STATEMENTS.length; i++) {
				db.execSQL(CREATE_STATEMENTS[i]);
			}

			// 初回作成フラグを保存
			SharedPreferences preferences = context.getSharedPreferences("yssens_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Records under "makedb" that the database file was created on this device.
			editor.putString("makedb", "1");

			// apply() writes asynchronously and exists from API 9 (GINGERBREAD). Older versions
			// fall back to the blocking commit().
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				 editor.commit();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops only the same table and triggers that onCreate drops. EventLog is
			// left as it is, so buffered rows survive.
			db.execSQL("DROP TABLE IF EXISTS RowCount;");
			db.execSQL("DROP TRIGGER IF EXISTS test_trigger_update;");
			db.execSQL("DROP TRIGGER IF EXISTS test_trigger_del;");
		}

	}


	/**
	 * numRows is the requested capacity before clamping. SensCore's context must be set before
	 * construction. If anything fails, the exception is logged, database is set to null and
	 * running to false, so isAvailable() returns false and every operation returns early.
	 */
	public SqliteEventBuffer(int numRows) {
		super();

		try {
			if (database != null) {
				SdkUtils.logDebug("dbpointer 作成済み");
				return;
			}
			this.maxRows = numRows;

			// 保持したいイベント数に制限をかける。(5 以上 256 以下)
			if (maxRows < 5) {
				maxRows = 5;
			} else if (maxRows > 256) {
				maxRows = 256;
			}

			// The helper, the database and both statements are assigned under the instance lock
			// that insertEvent and getRowCount also hold. ready is set only after both statements
			// compile.
			synchronized (this) {
				dbHelper = new DatabaseHelper(SensCore.getInstance().context);
				database = dbHelper.getWritableDatabase();
				this.insertStatement = database.compileStatement(
					"INSERT INTO EventLog (ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, " +
						"PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED) " +
						"VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				this.countStatement = database.compileStatement("SELECT COUNT(id) FROM EventLog");
				ready = true;
			}
			// Reached only if opening the database succeeded, because an exception above skips the
			// thread start.
			running = true;
			startQueueThread();

		} catch (Exception e) {
			database = null;
			running = false;
			SdkUtils.logException("YSSensSQLiteEventBuffer.YSSensSQLiteEventBuffer", e);
		}
	}

	/**
	 * Produces the text bound into the RESERVED column: the string of a new JSONObject with no
	 * entries, whatever the event.
	 */
	private static String eventToJson(Event event) {
		JSONObject obj = new JSONObject();
		return obj.toString();
	}

	@Override
	public void cleanup() {
		try {
			// running is cleared and pending events are discarded first, so the DUMMY event
			// offered next is the only item left in the queue.
			running = false;
			if (queue != null) {
				queue.clear();
			}
			Event dummy = new Event();
			dummy.init(Event.EventType.DUMMY, 0, null, null, null);
			this.enqueue(dummy);

			// Closing makes isAvailable() false. Nulling the fields afterwards makes later calls
			// return early instead of using a closed handle.
			if (database != null && database.isOpen()) {
				database.close();
			}

			ready = false;
			database = null;
			dbHelper = null;

		} catch (Exception e) {
			SdkUtils.logException("YSSensSQLiteEventBuffer.cleanup", e);
		}
	}

	@Override
	public void delete(ArrayList<Integer> idList) {
		try {
			if (isAvailable()) {
				// The IDs gathered by prepareToFlush are joined with commas into an IN list. ID is
				// an INTEGER PRIMARY KEY, so it is the same value as rowid.
				String where = "rowid IN (" + SdkUtils.join(idList, ',') + ")";
				database.delete("EventLog", where, null);
			}
		} catch (Exception e) {
			// A failure tears the buffer down through cleanup() and then calls flush(). trim,
			// prepareToFlush and insertEvent use the same recovery.
			cleanup();
			flush();
			SdkUtils.logException("YSSensSQLiteEventBuffer.delete", e);
		}
		return;
	}

	@Override
	public void enqueue(Event event) {
		// Null events are ignored, and so is everything when there is no queue.
		if (queue != null && event != null) {
			queue.offer(event);
		}
	}

	@Override
	public void prepareToFlush(JSONArray eventArray, ArrayList<Integer> idList, int numEvents) {
		Cursor cursor = null;
		try {
			if (isAvailable()) {
				String query = "SELECT ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, " +
					"PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED " +
					"FROM EventLog ORDER BY ID ASC";

				cursor = database.rawQuery(query, null);
				if (cursor != null) {
					cursor.moveToFirst();
					int count;
					// Stops at the end of the cursor or after 40 rows. With 100 rows stored, one
					// call returns the 40 lowest IDs, and those rows stay in the table until
					// delete removes them.
					for (count = 0; !cursor.isAfterLast() && count < 40; count++) {
						long id = cursor.getLong(0);
						long timestamp = cursor.getLong(1);
						int tms = cursor.getInt(2);
						long type = cursor.getLong(3);
						long spaceId = cursor.getLong(4);
						long logLevel = cursor.getLong(8);
						String pageParamData = cursor.getString(5);
						String linkViewData = cursor.getString(6);
						String clickInfo = cursor.getString(7);
						String reserved = cursor.getString(9);

						@SuppressWarnings("unused")
						JSONObject reservedObject = null;
						if (reserved != null) {
							try {
								reservedObject = new JSONObject(reserved);
							} catch (JSONException e) {
								SdkUtils.logException("YSSensSQLiteEventBuffer.prepareToFlush(1st)", e);
							}
						}
						int typeIndex;
						// ETYPE holds an enum ordinal. Any value outside 0..values().length-1
						// falls back to EVENT, so values()[typeIndex] cannot go out of range.
						if ((int) type >= 0 && (int) type <= (Event.EventType.values().length - 1)) {
							typeIndex = (int) type;
						} else {
							typeIndex = Event.EventType.EVENT.ordinal();
						}

						YSSensPageParams pageParams = YSSensPageParams.fromJSON(pageParamData);
						ParamsList linkViews = ParamsList.parse(linkViewData);
						ClickParams clickParams = ClickParams.fromJson(clickInfo);

						Event event = new Event();
						event.init(Event.EventType.values()[typeIndex], spaceId, pageParams, linkViews, clickParams);

						// The stored seconds and milliseconds replace the timestamps set by init.
						// They are also written into the page params as _ts and _ms, so the JSON
						// carries the time the event was captured.
						event.timestampSec = String.valueOf(timestamp);
						event.timestampMs = String.valueOf(tms);
						event.pageParams._put("_ts", event.timestampSec);
						event.pageParams._put("_ms", event.timestampMs);

						eventArray.put(event.toJson());

						// IDs are added in the same order as the JSON entries, so the caller can
						// delete exactly the rows it sent.
						idList.add((int)id);

						cursor.moveToNext();
					}
					cursor.close();
					// Only a read that finds no rows clears hasPending. If exactly 40 rows were
					// stored, the flag stays set until the next call finds none.
					if (count == 0) {
						this.hasPending = false;
					}
				}
			}
		} catch (Exception e) {
			// Needed because the normal close above is skipped when an exception is thrown inside
			// the loop.
			if (cursor != null) {
				cursor.close();
			}
			cleanup();
			flush();
			SdkUtils.logException("YSSensSQLiteEventBuffer.prepareToFlush(2nd)", e);
		}
	}

	@Override
	public void trim() {
		try {
			if (isAvailable()) {
				// Deletes only the surplus, ordered by TIMESTAMP rather than ID. For example, with
				// maxRows 256 and 260 rows, numOverLimit is 4 and the four earliest-stamped rows
				// are removed.
				int numOverLimit = getRowCount() - maxRows;
				if (numOverLimit <= 0) {
					return;
				}
				String query = "rowid IN (SELECT rowid FROM EventLog ORDER BY timestamp ASC LIMIT " + numOverLimit + ")";
				database.delete("EventLog", query, null);
			}
		} catch (Exception e) {
			cleanup();
			flush();
			SdkUtils.logException("YSSensSQLiteEventBuffer.trim", e);
		}
	}

	@Override
	public void persist(Event event) {
		insertEvent(event);
	}

	/**
	 * DB へ現在のイベントを登録する。
	 * @param e イベント
	 */
	public synchronized void insertEvent(Event e) {
		try {
			// Returns without inserting when the database is closed or the statement did not
			// compile.
			if (!isAvailable() || insertStatement == null) {
				return;
			}

			// Columns: ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED

			insertStatement.bindLong(1, Long.valueOf(e.timestampSec));
			// Long.valueOf parses the string fields. A non-numeric value throws
			// NumberFormatException, which the SQLException handler below does not catch.
			insertStatement.bindLong(2, Long.valueOf(e.timestampMs));
			// Stored as an ordinal, which prepareToFlush maps back through
			// Event.EventType.values().
			insertStatement.bindLong(3, e.type.ordinal());
			insertStatement.bindLong(4, Long.valueOf(e.spaceId));
			// Null parts are stored as empty strings. On read, these strings go to fromJSON, parse
			// and fromJson.
			String pageParamsJson = (e.pageParams != null) ? e.pageParams.toJSON() : "";
			String linkViewsJson = (e.linkViews != null) ? e.linkViews.toJsonArray().toString(): "";
			String clickInfoJson = (e.clickInfo != null) ? e.clickInfo.toJSON() : "";
			insertStatement.bindString(5, pageParamsJson);
			insertStatement.bindString(6, linkViewsJson);
			insertStatement.bindString(7, clickInfoJson);
			// Index 9 is the RESERVED column.
			insertStatement.bindString(9, eventToJson(e));

			insertStatement.executeInsert();

			// Tells the flush side that rows are waiting.
			this.hasPending = true;

			SdkUtils.logDebug("SQLite への INSERT 完了");
		} catch (SQLException exception) {
			cleanup();
			flush();
			SdkUtils.logException("YSSensSQLiteEventBuffer.appendToDB", exception);
		}
		return;
	}


	@Override
	public boolean isFull() {
		// Runs a COUNT query on each call. A failed count gives 0, so a broken database reads as
		// not full.
		return this.getRowCount() >= maxRows;
	}

	@Override
	public boolean isAvailable() {
		// Every false result also writes an error log line.
		if (database != null  && database.isOpen()) {
			return true;
		}
		SdkUtils.logError("SQLite not open but attempt to access made.");
		return false;
	}

	@Override
	public void flush() {
		// Delegates to the inherited settings object.
		settings.flush();
	}

	synchronized int getRowCount() {
		int nRows = 0;
		if (isAvailable() && countStatement != null) {
			try {
				// The long count is narrowed to int. An SQLiteException is logged and leaves the
				// result at 0.
				nRows = (int) countStatement.simpleQueryForLong();
			} catch (SQLiteException e) {
				SdkUtils.logException("YSSensSQLiteEventBuffer.getRowCount", e);
			}
		}

		return nRows;
	}

}
