// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/** Called by the open helper when the configured database version rises. */
public abstract class Migration {
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
