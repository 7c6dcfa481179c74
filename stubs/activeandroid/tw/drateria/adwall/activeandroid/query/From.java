// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid.query;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import tw.drateria.adwall.activeandroid.ActiveAndroid;
import tw.drateria.adwall.activeandroid.Model;

/** SELECT * FROM the model table, with optional WHERE, GROUP BY and ORDER BY. */
public class From<T extends Model> {
	private final Class<T> type;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();
	private String groupBy;
	private String orderBy;

	From(Class<T> type) {
		this.type = type;
	}

	/** The clause uses ? for the args, which are bound as parameters. Several calls are AND-ed. */
	public From<T> where(String clause, Object... args) {
		and(where, this.args, clause, args);
		return this;
	}

	/** Adds one clause and its args to a WHERE being built; Delete builds its own the same way. */
	static void and(StringBuilder where, List<Object> args, String clause, Object[] values) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append('(').append(clause).append(')');
		for (Object value : values) {
			args.add(value);
		}
	}

	public From<T> groupBy(String groupBy) {
		this.groupBy = groupBy;
		return this;
	}

	public From<T> orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/** All matching rows; an empty list when none. */
	public List<T> execute() {
		return query(false);
	}

	/** The first matching row, or null. */
	public T executeSingle() {
		List<T> rows = query(true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<T> query(boolean single) {
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(Model.tableName(type)).append('"');
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (groupBy != null) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (single) {
			sql.append(" LIMIT 1");
		}
		// rawQuery binds strings; SQLite converts them for comparisons with INTEGER columns.
		String[] bind = new String[args.size()];
		for (int i = 0; i < bind.length; i++) {
			Object arg = args.get(i);
			bind[i] = arg instanceof Boolean ? (((Boolean) arg) ? "1" : "0") : (arg == null ? null : arg.toString());
		}
		List<T> rows = new ArrayList<T>();
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), bind);
		try {
			while (cursor.moveToNext()) {
				T row = type.getDeclaredConstructor().newInstance();
				row.loadFromCursor(cursor);
				rows.add(row);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}
}
