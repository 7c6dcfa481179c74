// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** What ActiveAndroid.initialize needs: context, file name, version, migration and model classes. */
public class Configuration {
	final Context context;
	final String databaseName;
	final int databaseVersion;
	final Migration migration;
	final List<Class<? extends Model>> modelClasses;

	private Configuration(Builder b) {
		context = b.context;
		databaseName = b.databaseName;
		databaseVersion = b.databaseVersion;
		migration = b.migration;
		modelClasses = new ArrayList<Class<? extends Model>>(b.modelClasses);
	}

	public static class Builder {
		private final Context context;
		private String databaseName = "Application.db";
		private int databaseVersion = 1;
		private Migration migration;
		private final List<Class<? extends Model>> modelClasses = new ArrayList<Class<? extends Model>>();

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		@SafeVarargs
		public final Builder addModelClasses(Class<? extends Model>... classes) {
			for (Class<? extends Model> type : classes) {
				modelClasses.add(type);
			}
			return this;
		}

		public Builder setDatabaseName(String name) {
			databaseName = name;
			return this;
		}

		public Builder setDatabaseVersion(int version) {
			databaseVersion = version;
			return this;
		}

		public Builder setMigration(Migration migration) {
			this.migration = migration;
			return this;
		}

		public Configuration create() {
			return new Configuration(this);
		}
	}
}
