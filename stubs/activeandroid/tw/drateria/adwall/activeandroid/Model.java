// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import tw.drateria.adwall.activeandroid.annotation.Column;
import tw.drateria.adwall.activeandroid.annotation.Table;

/**
 * Base of the stored models. Each row has an auto-increment "Id" column; fields annotated with
 * Column are stored (String as TEXT; int, long, boolean and their boxes as INTEGER). Other fields
 * are not stored.
 */
public abstract class Model {
	private Long mId;

	/**
	 * Inserts the row, or updates it when this instance already has an id. An insert dropped by a
	 * UNIQUE ... ON CONFLICT IGNORE column leaves the id null. Returns the id.
	 */
	public final Long save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		String table = tableName(getClass());
		ContentValues values = new ContentValues();
		for (Field field : columnFields(getClass())) {
			String name = columnName(field);
			Object value = get(field);
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				values.put(name, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Integer) {
				values.put(name, (Integer) value);
			} else if (value instanceof Long) {
				values.put(name, (Long) value);
			} else {
				values.put(name, value.toString());
			}
		}
		if (mId == null) {
			long id = db.insert(table, null, values);
			if (id != -1) {
				mId = id;
			}
		} else {
			db.update(table, values, "Id = ?", new String[] { mId.toString() });
		}
		return mId;
	}

	/** Fills the id and the stored fields from the current row of the cursor. */
	public final void loadFromCursor(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		for (Field field : columnFields(getClass())) {
			int i = cursor.getColumnIndex(columnName(field));
			if (i < 0) {
				continue;
			}
			Class<?> type = field.getType();
			Object value;
			if (cursor.isNull(i)) {
				if (type.isPrimitive()) {
					continue;
				}
				value = null;
			} else if (type == String.class) {
				value = cursor.getString(i);
			} else if (type == int.class || type == Integer.class) {
				value = cursor.getInt(i);
			} else if (type == long.class || type == Long.class) {
				value = cursor.getLong(i);
			} else {
				value = cursor.getInt(i) != 0;
			}
			try {
				field.set(this, value);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The Table name of the class, else its simple name. */
	public static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	/** CREATE TABLE IF NOT EXISTS, plus CREATE INDEX IF NOT EXISTS for indexed columns. */
	static void createTable(SQLiteDatabase db, Class<? extends Model> type) {
		String table = tableName(type);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
				.append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		List<String> indexed = new ArrayList<String>();
		for (Field field : columnFields(type)) {
			Column column = field.getAnnotation(Column.class);
			String name = columnName(field);
			sql.append(", \"").append(name).append("\" ")
					.append(field.getType() == String.class ? "TEXT" : "INTEGER");
			if (column.unique()) {
				sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflicts().name());
			}
			if (column.index()) {
				indexed.add(name);
			}
		}
		db.execSQL(sql.append(')').toString());
		for (String name : indexed) {
			db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + table + "_" + name + "\" ON \""
					+ table + "\" (\"" + name + "\")");
		}
	}

	private static List<Field> columnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static String columnName(Field field) {
		String name = field.getAnnotation(Column.class).name();
		return name.isEmpty() ? field.getName() : name;
	}

	private Object get(Field field) {
		try {
			return field.get(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
