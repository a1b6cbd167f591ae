// Stands in for ActiveAndroid's Model: a row of the @Table its subclass names, one column per @Column field
// (String, long/int, boolean as 0/1), plus the Id primary key. Subclasses need a public no-arg constructor.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
	// Null until the object was saved or loaded.
	private Long mId;

	/**
	 * Inserts a new row, or updates the row this object was loaded from or saved to before.
	 */
	public final void save() {
		// Nothing is returned here, unlike ActiveAndroid's Model.save, which returns the row id.
		Class<? extends Model> type = getClass();
		SQLiteDatabase db = ActiveAndroid.getDatabase(type);
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(type)) {
				String name = f.getAnnotation(Column.class).name();
				Object v = f.get(this);
				if (v == null) {
					values.putNull(name);
				} else if (v instanceof Boolean) {
					values.put(name, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Number) {
					values.put(name, ((Number) v).longValue());
				} else {
					values.put(name, v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (mId == null) {
			mId = db.insert(tableName(type), null, values);
		} else {
			db.update(tableName(type), values, "Id = ?", new String[] { mId.toString() });
		}
	}

	/**
	 * Fills this object from the cursor's current row. Used by SQLiteUtils.rawQuery.
	 */
	public final void loadFromCursor(Cursor c) {
		int id = c.getColumnIndex("Id");
		if (id >= 0) {
			mId = c.getLong(id);
		}
		try {
			for (Field f : columns(getClass())) {
				int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
				Class<?> t = f.getType();
				if (i < 0) {
					continue;
				} else if (c.isNull(i)) {
					if (!t.isPrimitive()) {
						f.set(this, null);
					}
				} else if (t == String.class) {
					f.set(this, c.getString(i));
				} else if (t == long.class || t == Long.class) {
					f.set(this, c.getLong(i));
				} else if (t == int.class || t == Integer.class) {
					f.set(this, c.getInt(i));
				} else if (t == boolean.class || t == Boolean.class) {
					// Fields of any other type are left unset here. ActiveAndroid also maps types
					// such as double, Date and Model references.
					f.set(this, c.getInt(i) != 0);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static String tableName(Class<? extends Model> type) {
		return type.getAnnotation(Table.class).name();
	}

	static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> k = type; k != Model.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}
}
