/*
 * Supplies picture locations: the MediaStore images collection for id lookups, and files in a
 * private pictures folder that falls back to internal storage. getFileTemp creates the folder on
 * every call, and deleteTempFile reuses it to locate the one fixed temp name before removing it.
 */
package co.vallemex.tiniroom.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * Where picked and shared pictures live.
 */
public class ImageHelper {

	/** The helper's own temp picture; deleteTempFile removes only this one. */
	private static final String TEMP_FILE = "temp_image.jpg";

	/** The MediaStore images collection the pickers look ids up in. */
	public static Uri getUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * A file named fileName in the app's pictures folder on external storage (other apps can read
	 * it), or in the app's files folder when there is none. The folder is created.
	 */
	public static File getFileTemp(Context ct, String fileName) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = ct.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}
		// getExternalFilesDir can return null even with storage mounted, so this also covers that
		// case.
		if (dir == null) dir = ct.getFilesDir();
		dir.mkdirs();
		return new File(dir, fileName);
	}

	/** Deletes the helper's own temp picture if there is one; the user's picture is never touched. */
	public static void deleteTempFile(Context ct) {
		try {
			File f = getFileTemp(ct, TEMP_FILE);
			if (f.exists()) f.delete();
		} catch (Exception e) {
			// Failures are only logged, so callers never see an exception from here.
			Log.e("ImageHelper", "deleteTempFile: " + e);
		}
	}
}
