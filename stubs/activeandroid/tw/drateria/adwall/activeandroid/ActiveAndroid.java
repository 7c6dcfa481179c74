// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the database of a Configuration and hands it to Model and the queries. */
public final class ActiveAndroid {
	private static volatile Helper helper;

	private ActiveAndroid() {
	}

	/**
	 * Opens the database (running the migration when the version rose) and creates the table of
	 * every model class that is missing. A later call with the same name and version reuses the
	 * open database; another name or version closes it and opens the new one.
	 */
	public static synchronized void initialize(Configuration config) {
		Helper h = helper;
		if (h == null || !h.name.equals(config.databaseName) || h.version != config.databaseVersion) {
			if (h != null) {
				h.close();
			}
			h = new Helper(config);
			helper = h;
		}
		SQLiteDatabase db = h.getWritableDatabase();
		for (Class<? extends Model> type : config.modelClasses) {
			Model.createTable(db, type);
		}
	}

	/** Accepted for the callers; this stand-in writes no SQL log. */
	public static void setLoggingEnabled(boolean enabled) {
	}

	/** The open database; initialize must have run. */
	public static SQLiteDatabase getDatabase() {
		Helper h = helper;
		if (h == null) {
			throw new IllegalStateException("ActiveAndroid.initialize has not been called");
		}
		return h.getWritableDatabase();
	}

	private static final class Helper extends SQLiteOpenHelper {
		final String name;
		final int version;
		private final Migration migration;

		Helper(Configuration config) {
			super(config.context, config.databaseName, null, config.databaseVersion);
			name = config.databaseName;
			version = config.databaseVersion;
			migration = config.migration;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created by initialize, for old and new files alike.
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (migration != null) {
				migration.onUpgrade(db, oldVersion, newVersion);
			}
		}
	}
}
