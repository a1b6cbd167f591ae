// Stands in for ActiveAndroid's ActiveAndroid: opens the SQLite database named by the manifest meta-data
// AA_DB_NAME / AA_DB_VERSION and creates the model tables, those listed in AA_MODELS at once, others on first use.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteOpenHelper sHelper;
	private static final Set<Class<?>> sTables = new HashSet<Class<?>>();

	public static void initialize(Context ct) {
		Bundle meta = null;
		try {
			meta = ct.getPackageManager().getApplicationInfo(ct.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ActiveAndroid", e.toString());
		}
		// aapt stores the numeric version as an Integer, a plain manifest parser as a String.
		int version = Integer.parseInt(String.valueOf(meta.get("AA_DB_VERSION")));
		if (sHelper != null) {
			sHelper.close();
		}
		sHelper = new SQLiteOpenHelper(ct.getApplicationContext(), meta.getString("AA_DB_NAME"), null, version) {
			// Both callbacks are empty here, unlike ActiveAndroid, whose helper creates every
			// model table in onCreate and runs migration scripts in onUpgrade. Here tables come
			// only from getDatabase.
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// A new helper may open a new database file (as in each Robolectric test), so tables are checked again.
		sTables.clear();
		String models = meta.getString("AA_MODELS");
		if (models != null) {
			for (String name : models.split(",")) {
				try {
					getDatabase(Class.forName(name.trim(), false, ct.getClassLoader()).asSubclass(Model.class));
				} catch (ClassNotFoundException e) {
					Log.e("ActiveAndroid", e.toString());
				}
			}
		}
	}

	/**
	 * The open database, with the table of type created if this process has not done so yet (type may be
	 * null). Used by Model and SQLiteUtils.
	 */
	public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		SQLiteDatabase db = sHelper.getWritableDatabase();
		if (type != null && sTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + Model.tableName(type)
					+ " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			// String -> TEXT; long, int and boolean (0/1) -> INTEGER.
			for (Field f : Model.columns(type)) {
				sql.append(", ").append(f.getAnnotation(Column.class).name())
						.append(f.getType() == String.class ? " TEXT" : " INTEGER");
			}
			db.execSQL(sql.append(")").toString());
		}
		return db;
	}
}
