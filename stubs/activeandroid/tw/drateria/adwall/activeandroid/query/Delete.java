// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid.query;

import java.util.ArrayList;
import java.util.List;

import tw.drateria.adwall.activeandroid.ActiveAndroid;
import tw.drateria.adwall.activeandroid.Model;

/** new Delete().from(Type.class).where(sql, args...).execute() deletes the matching rows. */
public class Delete {
	private String table;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	public Delete from(Class<? extends Model> type) {
		table = Model.tableName(type);
		return this;
	}

	/** The clause uses ? for the args, which are bound as parameters. Several calls are AND-ed. */
	public Delete where(String clause, Object... args) {
		From.and(where, this.args, clause, args);
		return this;
	}

	public void execute() {
		String sql = "DELETE FROM \"" + table + "\"" + (where.length() > 0 ? " WHERE " + where : "");
		ActiveAndroid.getDatabase().execSQL(sql, args.toArray());
	}
}
