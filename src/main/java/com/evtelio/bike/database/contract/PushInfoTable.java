/*
 * Names the push-info table and its columns, and holds the CREATE TABLE statement that
 * DatabaseHelper runs.
 */
package com.evtelio.bike.database.contract;

import android.provider.BaseColumns;

public class PushInfoTable implements BaseColumns {
	public static final String TABLE_NAME = "push_info_table";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_IS_READ = "is_read";

	/**
	 * _id is the autoincrement key that DatabaseManager matches with "_id=?". queryAllPushInfo
	 * sorts descending on the TEXT date column.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_TYPE + " INTEGER, " + COLUMN_TITLE + " TEXT, " + COLUMN_MESSAGE + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_URI
			+ " TEXT, " + COLUMN_IS_READ + " TEXT)";
}
