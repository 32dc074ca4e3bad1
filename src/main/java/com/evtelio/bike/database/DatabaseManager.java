/*
 * Wraps a single writable SQLite database and exposes queries, inserts, updates and deletes on it,
 * mostly on the push-info table. The database is opened through DatabaseHelper when the one
 * instance is first built. Most operations first check isAvailable, then call waitUntilUnlocked,
 * and turn any exception into a default result (-1 or null) or into doing nothing. The query,
 * queryAllPushInfo, querySorted and queryTable methods skip both checks and go straight to the
 * database. Callers own and must close any Cursor they get back.
 */
package com.evtelio.bike.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evtelio.bike.database.contract.PushInfoTable;
import com.evtelio.bike.util.LogUtil;

/**
 * Singleton access to the app's SQLite database.
 */
public class DatabaseManager {
	
	private DatabaseHelper	helper;
	private SQLiteDatabase	database;
	Context context;

	private static DatabaseManager	instance	= null;
	
	/**
	 * singleton to get an instance
	 * @param context
	 * @return
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		// Only the first call's context is used; later calls return the same instance and ignore
		// their argument.
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	/**
	 * Constructor
	 * @param context Context of the application resources and classes
	 */
	private DatabaseManager(Context context) {
		this.context = context;
		open();
	}
	
	public int getUnreadCount(int type) {
		// A result of -1 means the database was unavailable or the query failed, which keeps it
		// distinct from zero unread rows.
		int result = -1;
		if (!isAvailable()) {
			return result;
		}
		waitUntilUnlocked();
		Cursor cursor = null;
		try {
			String sql = "select * from push_info_table where is_read= 0 and type=" + type;
			cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				// The row count is the answer, so no rows are read.
				result = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Execute arbitrary sql, return a cursor
	 * @param sql
	 * @return
	 */
	public Cursor rawQuery(String sql) {
		Cursor cursor = null;
		if (!isAvailable()) {
			return cursor;
		}
		waitUntilUnlocked();
		try {
			cursor = database.rawQuery(sql , null);
			if (cursor != null) {
				return cursor;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null both when the database is unavailable and when the query throws.
		return null;
	}
	
	public Cursor queryById(int rowId) {
		Cursor cursor = null;
		if (!isAvailable()) {
			return cursor;
		}
		waitUntilUnlocked();
		try {
			String[] whereArgs = new String[] { String.valueOf(rowId) };
			cursor = database.query(PushInfoTable.TABLE_NAME, null, "_id =? ", whereArgs, null, null, null, null);
		} catch (Exception e) {
		}
		// Returns null when the database is unavailable or the query throws. Otherwise the cursor
		// holds at most one row, because _id is the primary key.
		return cursor;
	}
	
	public void deleteById(int rowId) {
		if (!isAvailable()) {
			return;
		}
		waitUntilUnlocked();
		try {
			String[] whereArgs = new String[] { String.valueOf(rowId) };
			database.delete(PushInfoTable.TABLE_NAME, "_id=?", whereArgs);
		} catch (Exception e) {
		}
	}
	
	public void clearPushInfo() {
		if (!isAvailable()) {
			return;
		}
		waitUntilUnlocked();
		try {
			database.delete(PushInfoTable.TABLE_NAME, null, null);
		} catch (Exception e) {
		}
	}
	
	public void clearTable(String tableName) {
		if (!isAvailable()) {
			return;
		}
		waitUntilUnlocked();
		try {
			database.delete(tableName, null, null);
		} catch (Exception e) {
		}
	}
	
	public Cursor queryAllPushInfo() {
		return database.query(PushInfoTable.TABLE_NAME, null, null, null, null, null, PushInfoTable.COLUMN_DATE + " DESC");
	}
	
	/**
	 * return sorted cursor
	 * @return
	 */
	public Cursor querySorted(String table, String field, boolean descending) {
		
		// A null or empty field means no ORDER BY clause; for example, field "date" with
		// descending true gives "date DESC".
		return database.query(table, null, null, null, null, null, TextUtils.isEmpty(field) ? null : field + (descending ? " DESC" : " ASC"));
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public Cursor queryTable(String table) {
		return querySorted(table , null , false);
	}

	/**
	 * insertValueInfo to the table
	 *
	 * @param values
	 */
	public synchronized void insert(ContentValues values, String tableName) {
		if (!isAvailable() || values == null) {
			return;
		}
		waitUntilUnlocked();
		try {
			database.insert(tableName, null, values);
		} catch (Exception e) {
			LogUtil.log("insertValueInfo ERROR====" + e.getLocalizedMessage());
		}
	}
	

	/**
	 * insertValueInfo to the table
	 *
	 * @param values
	 */
	public synchronized void save(ContentValues values, String tableName, String rowId) {
		if (!isAvailable() || values == null) {
			return;
		}
		waitUntilUnlocked();
		try {
			// An empty rowId inserts a new row. Otherwise the row whose _id equals rowId is
			// updated, and nothing is written if no row matches.
			if(TextUtils.isEmpty(rowId)) {
				database.insert(tableName, null, values);
			} else {
				String[] whereArgs = new String[] { rowId };
				database.update(tableName, values , "_id=?", whereArgs);
			}
		} catch (Exception e) {
			LogUtil.log("insertValueInfo ERROR====" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * The given is_read value is written as is; getUnreadCount counts the rows where it is 0.
	 */
	public synchronized void markAsRead(int is_read , int rowId) {
		if (!isAvailable()) {
			return;
		}
		waitUntilUnlocked();
		try {
			ContentValues values = new ContentValues();
			values.put(PushInfoTable.COLUMN_IS_READ, is_read);
			String[] whereArgs = new String[] { String.valueOf(rowId) };
			database.update(PushInfoTable.TABLE_NAME, values , "_id=?", whereArgs);
		} catch (Exception e) {
		}
	}

	public void close() {
		closeDatabase();
		// Clearing the singleton makes the next getInstance build a new manager and open the
		// database again.
		instance = null;
	}

	private boolean isAvailable() {
		// The instance check makes a manager that has been closed report itself as unavailable.
		return (instance != null && helper != null && database != null && database.isOpen());
	}

	private void waitUntilUnlocked() {
		// Polls every 50 ms while the database reports a lock; an interrupt is only logged and the
		// loop continues.
		while (database != null && (database.isDbLockedByOtherThreads()  || database.isDbLockedByCurrentThread())) {
			LogUtil.log("insert === db is locked by other or current threads!");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void open() {
		// Opening is skipped when a database is already held, so repeated calls reuse it.
		if (null == database) {
			helper = new DatabaseHelper(context);
			database = helper.getWritableDatabase();
		}
	}

	private synchronized void closeDatabase() {
		// Nulls both fields after closing, so isAvailable returns false from then on.
		if (helper != null && database.isOpen()) {
			database.close();
			helper = null;
			database = null;
		}
	}

}
