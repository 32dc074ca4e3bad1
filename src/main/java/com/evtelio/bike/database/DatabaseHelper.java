package com.evtelio.bike.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtelio.bike.constants.AppConstants;
import com.evtelio.bike.database.contract.LocationHistory;
import com.evtelio.bike.database.contract.PushInfoTable;
import com.evtelio.bike.util.LogUtil;

/**
 * Database helper class used to manage the creation and upgrading of your database. 
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * Constructor
	 * @param context Context of the application resources and classes
	 */
	public DatabaseHelper(Context context) {
		// The version comes from AppConstants.CURRENT_MODE; raising it makes existing installs run
		// onUpgrade instead of onCreate.
		super(context, "evtelio.db", null, AppConstants.CURRENT_MODE);
	}

	/**
	 * This callback is called when the database is created for the first time. 
	 * This is usually where the creation of tables and the initial population of the tables should happen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both statements share one try, so if the first fails the second table is not created and
		// the error is only printed.
		try {  
			LogUtil.log(TAG, "creat table ---> " + LocationHistory.CREATE_TABLE_SQL);
			LogUtil.log(TAG, "creat table ---> " + PushInfoTable.CREATE_TABLE_SQL);
			// IF NOT EXISTS lets these statements run again on a database that already has the
			// tables.
			db.execSQL(LocationHistory.CREATE_TABLE_SQL);
			db.execSQL(PushInfoTable.CREATE_TABLE_SQL);
		} catch(Exception e){  
			e.printStackTrace();  
		}
	}

	/**
	 * This callback is called when your application is upgraded and it has a higher version 
	 * number. This allows you to adjust the various data to match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
