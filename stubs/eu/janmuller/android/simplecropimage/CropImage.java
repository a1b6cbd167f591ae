// Stands in for simplecropimage's CropImage activity: crops the picture at extra "image-path" to the largest
// centred aspectX:aspectY region at once, without a crop screen, and returns the new JPEG's path in "image-path".
// The user's picture is never written.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	// Pictures larger than this on a side are decoded down-sampled.
	private static final int MAX_SIDE = 2048;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "scale" and "border-color" only style the library's crop frame on screen, which this one has not.
		Intent in = getIntent();
		String path = in.getStringExtra("image-path");
		int aspectX = in.getIntExtra("aspectX", 1);
		int aspectY = in.getIntExtra("aspectY", 1);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (opts.outWidth / opts.inSampleSize > MAX_SIDE || opts.outHeight / opts.inSampleSize > MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		Bitmap bm = opts.outWidth > 0 ? BitmapFactory.decodeFile(path, opts) : null;
		if (bm == null) {
			Log.e("CropImage", "cannot read " + path);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int w = bm.getWidth();
		int h = bm.getHeight();
		int cw = w;
		int ch = (int) ((long) w * aspectY / aspectX);
		if (ch > h) {
			ch = h;
			cw = (int) ((long) h * aspectX / aspectY);
		}
		Bitmap crop = Bitmap.createBitmap(bm, (w - cw) / 2, (h - ch) / 2, cw, ch);
		try {
			// One file in the app's cache, replaced by the next crop; the caller reads it at once.
			File out = new File(getCacheDir(), "crop.jpg");
			FileOutputStream os = new FileOutputStream(out);
			crop.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			setResult(RESULT_OK, new Intent().putExtra("image-path", out.getAbsolutePath()));
		} catch (IOException e) {
			Log.e("CropImage", "write " + e.getMessage());
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
