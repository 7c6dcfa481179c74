/*
 * Migration hook for the SDK's database, plus a helper that reports whether a table has a given
 * column; onUpgrade only logs.
 */
package tw.drateria.adwall;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tw.drateria.adwall.activeandroid.Migration;
import tw.drateria.adwall.util.Logger;

public class DataMigration extends Migration {
	public static boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		
		try{
			// LIMIT 0 returns no rows, but the cursor still carries the column names. Any
			// exception, such as a missing table, leaves the result false.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			result = cursor != null && cursor.getColumnIndex(columnName) != -1;
		}catch(Exception e){
			
		}finally {
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		Logger.log("--------- onUpgrade -----------");
	}

}
