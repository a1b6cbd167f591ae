// Stands in for ActiveAndroid's SQLiteUtils: runs the app's own SQL on the ActiveAndroid database.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {

	/**
	 * One new object of type for each row the query selects.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		Cursor c = ActiveAndroid.getDatabase(type).rawQuery(sql, selectionArgs);
		try {
			while (c.moveToNext()) {
				// A fresh object is made for every row. ActiveAndroid first reuses a cached object
				// with the same Id.
				T m = (T) type.getConstructor().newInstance();
				m.loadFromCursor(c);
				list.add(m);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public static void execSql(String sql, Object[] bindArgs) {
		ActiveAndroid.getDatabase(null).execSQL(sql, bindArgs);
	}
}
