/*
 * Opens the app's SQLite database at version 1 and, when the file is first created, creates one
 * generic table; upgrades change nothing.
 */
package cn.aldevia.tools.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final int DB_VERSION = 1;// 数据库版本，只是用来在升级时的版本判断
	/**
	 * 数据库名称DB_NAME
	 */
	public static final String DB_NAME = "data_base";

	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Log.v("onCreate", "populating new database");

		// Each classtable row has an autoincrement _id plus a text payload and key and table-name
		// columns.
		String sql_class_table = "create table if not exists classtable(_id integer primary key autoincrement,_data text,_key varchar(200),_table varchar(100))";

		db.execSQL(sql_class_table);

		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

	}
	
	
}
